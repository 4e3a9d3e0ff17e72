// Example: does the host's part on the stand-in server and prints what each of the mod's jobs did.
package net.mcreator.moreexplosions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.mcreator.moreexplosions.ExplosionCancelHandler.ShockwaveSavedData;
import net.mcreator.moreexplosions.ExplosionCancelHandler.ShockwaveSimulation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Example {
    public static void main(String[] args) {
        // NeoForge constructs each @Mod class of the mod
        new ExplosionCancelHandler();
        new FallingBlockHandler();
        // Lowest priority and receiving canceled events, so this sees each explosion after the
        // mod's handler has decided and prints it even when canceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ExplosionEvent.Start.class, event -> System.out.printf(
                "  explosion at %s power %.1f: %s%n", event.getExplosion().center(), event.getExplosion().radius(),
                event.isCanceled() ? "canceled, queued for a shockwave" : "left to the game"));

        System.out.println("Start: the mod's handlers are on NeoForge.EVENT_BUS");
        System.out.println("Interception, on a client's level and then of two TNT half a block apart on the server:");
        // A plain Level is not a ServerLevel, so the handler leaves this explosion to the game.
        new Level().explode(null, 0.5, 65, 0.5, 4.0F, Level.ExplosionInteraction.TNT);

        // A room walled with four layers of stone, one wall of obsidian, a TNT block in a corner,
        // and its east side in chunk (1, 0), which is not loaded
        ServerLevel level = new ServerLevel();
        level.loadChunk(new BlockPos(0, 0, 0));
        for (BlockPos pos : roomAndWalls()) {
            level.setBlockAndUpdate(pos, built(pos).defaultBlockState());
        }
        // This overwrites a room block with TNT, so a ray sets it off and it becomes another
        // shockwave.
        level.setBlockAndUpdate(new BlockPos(13, 64, 7), Blocks.TNT.defaultBlockState());
        // The player's ender pearl is what the ray leaves in the unloaded chunk, and it is what
        // brings that chunk in.
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(13.5, 64, 8.5);
        level.addFreshEntity(player);

        // Half a block apart and pending together, these two merge: origin z is the mean, (8.5 +
        // 9.0) / 2 = 8.75, and power is 4 + 4 = 8.
        level.explode(null, 14.5, 65.5, 8.5, 4.0F, Level.ExplosionInteraction.TNT);
        level.explode(null, 14.5, 65.5, 9.0, 4.0F, Level.ExplosionInteraction.TNT);
        ShockwaveSavedData data = ShockwaveSavedData.get(level);
        // Pending explosions become shockwaves only on the second tick, so one tick would leave
        // the queue empty.
        level.tick();
        level.tick();
        CompoundTag sim = data.simulationsToTick.peek().toNbt();
        System.out.printf("Merging: %d shockwave at (%.2f, %.2f, %.2f) with power %.1f%n", data.simulationsToTick.size(),
                sim.getDouble("OriginX").get(), sim.getDouble("OriginY").get(), sim.getDouble("OriginZ").get(), sim.getFloat("InitialPower").get());

        System.out.println("Shockwave (the explosions it sets off are listed as they come):");
        ShockwaveSimulation shockwave = data.simulationsToTick.peek();
        // Two ticks have already run.
        int ticks = 2;
        long pearls = 0;
        while (!level.isLoaded(new BlockPos(16, 65, 8))) {
            // Counted before each tick, so the printed number is from the last tick while chunk
            // (1, 0) was still unloaded.
            pearls = level.getEntitiesOfClass(ThrownEnderpearl.class, AABB.INFINITE).stream().filter(p -> p.getOwner() == player).count();
            level.tick();
            ticks++;
        }
        System.out.printf("  unloaded chunks: a ray reached chunk (1, 0) and left %d ender pearl of the player there; loaded at tick %d%n", pearls, ticks);
        // This stops only at a multiple of 100, so the printed tick is a bound, not the exact tick
        // the rays ran out.
        while (ticks % 100 != 0 || !shockwave.toNbt().getList("ActiveRays").get().isEmpty()) {
            level.tick();
            ticks++;
        }
        System.out.printf("  its rays are done by tick %d%n", ticks);
        // x >= 9 is the whole room and x >= 16 only chunk (1, 0). The obsidian is the wall at z =
        // 10.
        System.out.printf("  stone broken: %d (%d of them in chunk (1, 0)); obsidian broken: %d%n",
                broken(level, 9, Blocks.STONE), broken(level, 16, Blocks.STONE), broken(level, 9, Blocks.OBSIDIAN));
        System.out.printf("  player pushed by %s and hurt %.3f%n", player.getDeltaMovement(), player.getDamageTaken());
        // This waits for rays again, which means the next pass has begun, and checks only every
        // tenth tick.
        while (ticks % 10 != 0 || shockwave.toNbt().getList("ActiveRays").get().isEmpty()) {
            level.tick();
            ticks++;
        }
        System.out.printf("  falling blocks launched: %d; the next pass began by tick %d with %d rays%n",
                level.getEntitiesOfClass(FallingBlockEntity.class, AABB.INFINITE).size(), ticks, shockwave.toNbt().getList("ActiveRays").get().size());

        System.out.println("Save mid-shockwave, just after another TNT went off, and reload into a new level:");
        // The save then holds one pending explosion as well as the shockwaves.
        level.explode(null, 14.5, 65.5, 8.5, 4.0F, Level.ExplosionInteraction.TNT);
        ServerLevel reloaded = new ServerLevel(level.getDataStorage().save());
        // The world's blocks come back with it
        reloaded.loadChunk(new BlockPos(0, 0, 0));
        // The room reaches x = 19, so chunk (1, 0) must be loaded too before its blocks are
        // copied.
        reloaded.loadChunk(new BlockPos(16, 0, 0));
        for (BlockPos pos : roomAndWalls()) {
            reloaded.setBlockAndUpdate(pos, level.getBlockState(pos));
        }
        ShockwaveSavedData back = ShockwaveSavedData.get(reloaded);
        CompoundTag first = back.simulationsToTick.peek().toNbt();
        System.out.printf("  back: %d pending explosion, %d shockwaves; the first at (%.2f, %.2f, %.2f) with %d rays, "
                        + "%d blocks' resistance, %d falling blocks to launch and %d passes to go%n",
                back.pendingExplosions.size(), back.simulationsToTick.size(), first.getDouble("OriginX").get(), first.getDouble("OriginY").get(),
                first.getDouble("OriginZ").get(), first.getList("ActiveRays").get().size(), first.getList("ResistanceMap").get().size(),
                first.getList("PendingFallingBlocks").get().size(), first.getInt("Pass_Need").get());
        for (int tick = 0; tick < 1000; tick++) {
            reloaded.tick();
        }
        CompoundTag ray = (CompoundTag) back.simulationsToTick.peek().toNbt().getList("ActiveRays").get().get(0);
        System.out.printf("  1000 ticks on: %d shockwaves; the first has %d rays left, going on with power %.1f%n",
                back.simulationsToTick.size(), back.simulationsToTick.peek().toNbt().getList("ActiveRays").get().size(), ray.getFloat("Power").get());

        // Another level: stone at y = 63, a player on it
        ServerLevel ground = new ServerLevel();
        ground.loadChunk(new BlockPos(0, 0, 0));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                ground.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        ServerPlayer watcher = new ServerPlayer(ground);
        watcher.setPos(2.5, 64, 2.5);
        ground.addFreshEntity(watcher);
        System.out.println("Impact: an anvil falls from y = 80 onto the stone at y = 63 and lands:");
        // Landing on stone at y = 63 from y = 80 is a 17 block drop: 7800 * 9.8 * 17 / 1e6 is
        // about 1.3 power.
        FallingBlockEntity anvil = FallingBlockEntity.fall(ground, new BlockPos(8, 80, 8), Blocks.ANVIL.defaultBlockState());
        ground.tick();
        // Discarding the entity after one tick stands for it landing, and the anvil block set
        // below is what it became.
        anvil.discard();
        ground.setBlockAndUpdate(new BlockPos(8, 64, 8), Blocks.ANVIL.defaultBlockState());
        // The handler's counter turns landings into explosions once every ten player ticks, so ten
        // ticks are enough.
        for (int tick = 0; tick < 10; tick++) {
            ground.tick();
        }
        System.out.println("Lightning: ten bolts, two at (12.5, 64, 12.5) and eight along z = 14.5, each seen for a tick; the tenth sets them off:");
        for (int strike = 0; strike < 10; strike++) {
            LightningBolt bolt = new LightningBolt(ground);
            // Both (12.5, 12.5) bolts round to "13,64,13": 2 * 4e6 gives power 8. The eight at z =
            // 14.5 each give power 4.
            bolt.setPos(strike < 2 ? 12.5 : strike, 64, strike < 2 ? 12.5 : 14.5);
            ground.addFreshEntity(bolt);
            ground.tick();
            bolt.discard();
        }
    }

    // Every position of the room and its walls
    private static List<BlockPos> roomAndWalls() {
        List<BlockPos> positions = new ArrayList<>();
        // An 11 by 11 by 11 cube: a 3 by 3 by 3 room with four layers on each side, and x 16 to 19
        // in chunk (1, 0).
        for (int x = 9; x <= 19; x++) {
            for (int y = 60; y <= 70; y++) {
                for (int z = 3; z <= 13; z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    // The block that the room has at pos when it is built
    private static Block built(BlockPos pos) {
        boolean room = pos.getX() >= 13 && pos.getX() <= 15 && pos.getY() >= 64 && pos.getY() <= 66 && pos.getZ() >= 7 && pos.getZ() <= 9;
        // The z = 10 plane is obsidian across the whole cube, the layer just south of the room.
        return room ? Blocks.AIR : pos.getZ() == 10 ? Blocks.OBSIDIAN : Blocks.STONE;
    }

    // How many blocks of the given kind, from x0 eastwards, are gone
    private static long broken(ServerLevel level, int x0, Block block) {
        // The room's air and the TNT count as AIR in built(), so they are never counted here.
        return roomAndWalls().stream()
                .filter(pos -> pos.getX() >= x0 && built(pos) == block && level.getBlockState(pos).isAir()).count();
    }
}
