/*
 * Checks the handler that cancels server explosions and replaces them with shockwaves run tick by
 * tick. The tests cover queueing, merging within two ticks with TNT minecarts, and ray passes that
 * break blocks, push entities, launch falling blocks and set off TNT. They also cover fluids moved
 * up, rays that wait at unloaded chunks behind an ender pearl, the end of passes, and a save and
 * reload mid-shockwave. The helpers build a cube of wall around one air cell, read a shockwave's
 * NBT by its place in the queue, count the first shockwave's rays, and post a bare
 * ExplosionEvent.Start to see whether it is canceled. Each test constructs both handlers before it
 * starts.
 */
package net.mcreator.moreexplosions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.mcreator.moreexplosions.ExplosionCancelHandler.ShockwaveSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShockwaveTest {
    @BeforeEach
    void start() {
        new ExplosionCancelHandler();
        new FallingBlockHandler();
    }

    // Air at pos in a cube of wall blocks reaching `size` blocks around it, in a loaded chunk
    static ServerLevel room(BlockPos pos, Block wall, int size) {
        ServerLevel level = new ServerLevel();
        level.loadChunk(pos);
        for (int x = -size; x <= size; x++) {
            for (int y = -size; y <= size; y++) {
                for (int z = -size; z <= size; z++) {
                    level.setBlockAndUpdate(new BlockPos(pos.getX() + x, pos.getY() + y, pos.getZ() + z), wall.defaultBlockState());
                }
            }
        }
        // The centre is cleared after the walls, so the explosion starts in air.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        return level;
    }

    static CompoundTag simulation(ServerLevel level, int index) {
        // The queue is copied to a list to pick an index. toNbt gives a snapshot that is read
        // here, not kept.
        return List.copyOf(ShockwaveSavedData.get(level).simulationsToTick).get(index).toNbt();
    }

    static int rays(ServerLevel level) {
        return simulation(level, 0).getList("ActiveRays").get().size();
    }

    static boolean explode(Level level, double x, double y, double z, float power) {
        // Posts the event without Level.explode and reports whether a handler canceled it.
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, new Explosion(new Vec3(x, y, z), power))).isCanceled();
    }

    @Test
    void constructingTheModsRegistersTheirHandlers() {
        // The handlers are unregistered by class. With them gone, the explosion stays uncanceled
        // and a player tick leaves the counter unchanged.
        NeoForge.EVENT_BUS.unregister(ExplosionCancelHandler.class);
        NeoForge.EVENT_BUS.unregister(FallingBlockHandler.class);
        ServerLevel level = new ServerLevel();
        ServerPlayer player = new ServerPlayer(level);
        int playerTicks = FallingBlockHandler.FallingBlockSavedData.get(level).fallingBlockTickCounter;
        assertFalse(explode(level, 0, 64, 0, 4));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        assertEquals(playerTicks, FallingBlockHandler.FallingBlockSavedData.get(level).fallingBlockTickCounter);

        new ExplosionCancelHandler();
        new FallingBlockHandler();
        assertTrue(explode(level, 0, 64, 0, 4));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        // Once the handlers are registered again, the player tick advances the counter, which
        // wraps modulo 10.
        assertEquals((playerTicks + 1) % 10, FallingBlockHandler.FallingBlockSavedData.get(level).fallingBlockTickCounter);
    }

    @Test
    void serverExplosionsAreCanceledAndQueuedClientOnesLeftAlone() {
        ServerLevel level = new ServerLevel();
        assertTrue(explode(level, 0.5, 64, 0.5, 4));
        // The explosion is only queued as pending; no shockwave exists yet.
        assertEquals(1, ShockwaveSavedData.get(level).pendingExplosions.size());
        // A plain Level is not a ServerLevel, so the event is not canceled.
        assertFalse(explode(new Level(), 0.5, 64, 0.5, 4));
    }

    @Test
    void nearbyExplosionsMergeAfterTwoTicksWithTheirMinecarts() {
        ServerLevel level = new ServerLevel();
        // The explosions at x = 0 and x = 1 lie close enough to merge, and the one at x = 10 stays
        // apart.
        level.explode(null, 0, 64, 0, 4, Level.ExplosionInteraction.TNT);
        level.explode(null, 1, 64, 0, 4, Level.ExplosionInteraction.TNT);
        level.explode(null, 10, 64, 0, 4, Level.ExplosionInteraction.TNT);
        MinecartTNT[] carts = {new MinecartTNT(level), new MinecartTNT(level), new MinecartTNT(level)};
        for (MinecartTNT cart : carts) {
            cart.setPos(0.5, 64, 0.5);
            level.addFreshEntity(cart);
        }
        level.tick();
        // No shockwave exists after one tick, so merging waits for the second.
        assertTrue(ShockwaveSavedData.get(level).simulationsToTick.isEmpty());
        level.tick();

        assertEquals(2, ShockwaveSavedData.get(level).simulationsToTick.size());
        CompoundTag merged = simulation(level, 0);
        assertEquals(0.5, merged.getDouble("OriginX").get());
        // 4 + 4, and 4 for each minecart beyond the one merge
        assertEquals(16, merged.getFloat("InitialPower").get());
        assertTrue(carts[0].isRemoved() && carts[1].isRemoved() && carts[2].isRemoved());
        // The lone explosion keeps its own origin and power 4.
        assertEquals(10, simulation(level, 1).getDouble("OriginX").get());
        assertEquals(4, simulation(level, 1).getFloat("InitialPower").get());
        // Every pending explosion has become a shockwave.
        assertTrue(ShockwaveSavedData.get(level).pendingExplosions.isEmpty());

        // A later pair counts only its own merge against its carts
        level.explode(null, 20, 64, 0, 4, Level.ExplosionInteraction.TNT);
        level.explode(null, 21, 64, 0, 4, Level.ExplosionInteraction.TNT);
        for (int cart = 0; cart < 2; cart++) {
            MinecartTNT minecart = new MinecartTNT(level);
            minecart.setPos(20.5, 64, 0.5);
            level.addFreshEntity(minecart);
        }
        level.tick();
        level.tick();
        // 4 + 4 for the merge plus 4 for the second cart gives 12. The earlier carts and merge add
        // nothing here.
        assertEquals(12, simulation(level, 2).getFloat("InitialPower").get());
    }

    @Test
    void anExplosionStillPendingAtThreeTicksGoesAlone() {
        ServerLevel level = new ServerLevel();
        level.explode(null, 0, 64, 0, 4, Level.ExplosionInteraction.TNT);
        level.explode(null, 1, 64, 0, 4, Level.ExplosionInteraction.TNT);
        // Moving currentTick on by 2 makes the pair three ticks old on the next tick, so each goes
        // alone with power 4 and no merge.
        ShockwaveSavedData.get(level).currentTick += 2;
        level.tick();
        assertEquals(2, ShockwaveSavedData.get(level).simulationsToTick.size());
        assertEquals(4, simulation(level, 0).getFloat("InitialPower").get());
    }

    @Test
    void raysBreakWeakBlocksPushEntitiesAndLaunchTheBlocksThenTheNextPassFollows() {
        // A stone cube of size 3 has obsidian to the south, TNT to the north and sand to the east
        // of the air cell.
        ServerLevel level = room(new BlockPos(8, 64, 8), Blocks.STONE, 3);
        level.setBlockAndUpdate(new BlockPos(8, 64, 9), Blocks.OBSIDIAN.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(8, 64, 7), Blocks.TNT.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(9, 64, 8), Blocks.SAND.defaultBlockState());
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(8.5, 64, 8.5);
        level.addFreshEntity(player);
        level.explode(null, 8.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        level.tick();
        level.tick();
        // Passes still needed, read after the merging tick.
        int passes = simulation(level, 0).getInt("Pass_Need").get();

        // Waits until a falling block shows up in the sand's cell.
        while (level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(new BlockPos(9, 64, 8))).isEmpty()) {
            level.tick();
        }
        // The TNT cell and the stone above are broken, but the obsidian holds.
        assertTrue(level.getBlockState(new BlockPos(7, 64, 8)).isAir());
        assertTrue(level.getBlockState(new BlockPos(8, 65, 8)).isAir());
        assertSame(Blocks.OBSIDIAN, level.getBlockState(new BlockPos(8, 64, 9)).getBlock());
        assertTrue(player.getDeltaMovement().x != 0 && player.getDamageTaken() > 0);
        // The TNT block was set off: its explosion is the second shockwave
        assertEquals(2, ShockwaveSavedData.get(level).simulationsToTick.size());
        // The TNT's shockwave has its origin at the TNT block's z = 7.
        assertEquals(7, simulation(level, 1).getDouble("OriginZ").get());
        FallingBlockEntity east = level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(new BlockPos(9, 64, 8))).get(0);
        assertSame(Blocks.SAND, east.getBlockState().getBlock());
        // The sand is launched east, away from the origin.
        assertTrue(east.getDeltaMovement().x > 0);
        // Stone has no mass in the table: it falls where it was, with no endless speed
        assertTrue(level.getEntitiesOfClass(FallingBlockEntity.class, AABB.INFINITE).stream()
                .allMatch(falling -> Double.isFinite(falling.getDeltaMovement().distanceTo(Vec3.ZERO))));

        // Waits for the current pass to end (0 rays) and the next to start.
        while (rays(level) == 0) {
            level.tick();
        }
        // A new pass starts with 5000 rays, and the count of passes to go drops by one.
        assertEquals(5000, rays(level));
        assertEquals(passes - 1, simulation(level, 0).getInt("Pass_Need").get());
    }

    @Test
    void primedTntAndTntMinecartsInARaysPathGoOff() {
        ServerLevel level = room(new BlockPos(8, 64, 8), Blocks.STONE, 5);
        // Clears a corridor east of the centre so the rays reach the cart and the primed TNT.
        for (int x = 9; x <= 11; x++) {
            level.setBlockAndUpdate(new BlockPos(x, 64, 8), Blocks.AIR.defaultBlockState());
        }
        MinecartTNT cart = new MinecartTNT(level);
        cart.setPos(10.5, 64.5, 8.5);
        level.addFreshEntity(cart);
        PrimedTnt tnt = new PrimedTnt(level, 11.5, 64.5, 8.5, null);
        // The fuse is so long that only a ray can set it off during the loop.
        tnt.setFuse(100000);
        level.addFreshEntity(tnt);
        level.explode(null, 8.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        for (int tick = 0; tick < 2000 && !(cart.isRemoved() && tnt.isRemoved()); tick++) {
            level.tick();
        }
        assertTrue(cart.isRemoved() && tnt.isRemoved());
        // Each went off: with the first, three explosions, pending or become shockwaves
        ShockwaveSavedData data = ShockwaveSavedData.get(level);
        // The first explosion, the cart and the TNT make three.
        assertEquals(3, data.pendingExplosions.size() + data.simulationsToTick.size());
    }

    @Test
    void aFluidIsPutFiveBlocksUpInstead() {
        ServerLevel level = room(new BlockPos(8, 64, 8), Blocks.WATER, 1);
        // Power 70 in a water cube of size 1.
        level.explode(null, 8.5, 64.5, 8.5, 70, Level.ExplosionInteraction.TNT);
        // Waits for water to appear at y = 69, five blocks above the moved block at (9, 64, 8).
        while (!level.getBlockState(new BlockPos(9, 69, 8)).getBlock().isFluid()) {
            level.tick();
        }
        assertTrue(level.getBlockState(new BlockPos(9, 64, 8)).isAir());
        // Fluids are moved, never launched as falling blocks.
        assertTrue(level.getEntitiesOfClass(FallingBlockEntity.class, AABB.INFINITE).stream()
                .noneMatch(falling -> falling.getBlockState().getBlock() == Blocks.WATER));
    }

    @Test
    void aRayPausesAtAnUnloadedChunkLeavingAPearlAndGoesOnOnceItLoads() {
        // The wall at x = 16 lies in chunk (1, 0), which is not loaded.
        ServerLevel level = room(new BlockPos(15, 64, 8), Blocks.STONE, 1);
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(15.5, 64, 8.5);
        level.addFreshEntity(player);
        level.explode(null, 15.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        BlockPos beyond = new BlockPos(16, 64, 8);
        while (level.getEntitiesOfClass(ThrownEnderpearl.class, AABB.INFINITE).isEmpty()) {
            level.tick();
        }
        ThrownEnderpearl pearl = level.getEntitiesOfClass(ThrownEnderpearl.class, AABB.INFINITE).get(0);
        assertSame(player, pearl.getOwner());
        // The pearl rests at x = 16, in the chunk the ray could not enter, and belongs to the
        // player.
        assertEquals(Vec3.ZERO, pearl.getDeltaMovement());
        assertEquals(16, pearl.blockPosition().getX());
        assertFalse(level.isLoaded(beyond));
        // The stone beyond is untouched while its chunk is unloaded.
        assertSame(Blocks.STONE, level.getBlockState(beyond).getBlock());

        // Ticks, at most 2000, until the block beyond is broken, which happens only after the
        // chunk loads.
        for (int tick = 0; tick < 2000 && !level.getBlockState(beyond).isAir(); tick++) {
            level.tick();
        }
        assertTrue(level.isLoaded(beyond));
        assertTrue(level.getBlockState(beyond).isAir());
    }

    @Test
    void aShockwaveEndsWhenItsPassesAreDone() {
        ServerLevel level = room(new BlockPos(8, 64, 8), Blocks.STONE, 2);
        level.explode(null, 8.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        level.tick();
        level.tick();
        // Two ticks for merging, then up to 5000 more until the shockwave leaves the queue.
        for (int tick = 0; tick < 5000 && !ShockwaveSavedData.get(level).simulationsToTick.isEmpty(); tick++) {
            level.tick();
        }
        assertTrue(ShockwaveSavedData.get(level).simulationsToTick.isEmpty());
    }

    @Test
    void raysWaitingAtAnUnloadedChunkHoldUpNoOthers() {
        // No player is on to load the chunk east of x = 16
        ServerLevel level = room(new BlockPos(15, 64, 8), Blocks.STONE, 1);
        level.explode(null, 15.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        BlockPos above = new BlockPos(15, 65, 8);
        // Rays going up must break the stone above while the eastern rays wait.
        for (int tick = 0; tick < 3000 && !level.getBlockState(above).isAir(); tick++) {
            level.tick();
        }
        assertTrue(level.getBlockState(above).isAir());
    }

    @Test
    void aRayGoingOnFromAnUnloadedChunkTakesItsPearlAway() {
        ServerLevel level = room(new BlockPos(15, 64, 8), Blocks.STONE, 1);
        // With air at x = 16, the ray still stops at the unloaded chunk and leaves a pearl.
        level.setBlockAndUpdate(new BlockPos(16, 64, 8), Blocks.AIR.defaultBlockState());
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(15.5, 64, 8.5);
        level.addFreshEntity(player);
        level.explode(null, 15.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        while (level.getEntitiesOfClass(ThrownEnderpearl.class, AABB.INFINITE).isEmpty()) {
            level.tick();
        }
        for (int tick = 0; tick < 1000; tick++) {
            level.tick();
        }
        // After 1000 ticks no pearl remains, so a ray going on removes the pearl it left.
        assertTrue(level.getEntitiesOfClass(ThrownEnderpearl.class, AABB.INFINITE).isEmpty());
    }

    @Test
    void aShockwaveSavedMidwayGoesOnAfterAReload() {
        BlockPos center = new BlockPos(8, 64, 8);
        ServerLevel level = room(center, Blocks.STONE, 3);
        level.explode(null, 8.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        // Runs 1000 ticks into the shockwave, then a second explosion leaves one pending.
        for (int tick = 0; tick < 1000; tick++) {
            level.tick();
        }
        level.explode(null, 8.5, 64.5, 8.5, 4, Level.ExplosionInteraction.TNT);
        CompoundTag before = simulation(level, 0);

        // The world comes back with its blocks as they were
        ServerLevel reloaded = new ServerLevel(level.getDataStorage().save());
        reloaded.loadChunk(center);
        for (int x = 5; x <= 11; x++) {
            for (int y = 61; y <= 67; y++) {
                for (int z = 5; z <= 11; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    reloaded.setBlockAndUpdate(pos, level.getBlockState(pos));
                }
            }
        }
        assertEquals(1, ShockwaveSavedData.get(reloaded).pendingExplosions.size());
        CompoundTag after = simulation(reloaded, 0);
        // Rays, resistance and pending falling blocks are all nonempty and return with the same
        // sizes.
        for (String list : List.of("ActiveRays", "ResistanceMap", "PendingFallingBlocks")) {
            assertFalse(before.getList(list).get().isEmpty());
            assertEquals(before.getList(list).get().size(), after.getList(list).get().size());
        }
        assertEquals(before.getInt("Pass_Need"), after.getInt("Pass_Need"));
        CompoundTag ray = (CompoundTag) before.getList("ActiveRays").get().get(0);
        // The first ray keeps its position, so the order of the rays is kept.
        assertEquals(ray.getDouble("PosX"), ((CompoundTag) after.getList("ActiveRays").get().get(0)).getDouble("PosX"));

        // Finishes the current pass, then waits for the next one to begin.
        while (rays(reloaded) > 0) {
            reloaded.tick();
        }
        while (rays(reloaded) == 0) {
            reloaded.tick();
        }
        assertEquals(before.getInt("Pass_Need").get() - 1, simulation(reloaded, 0).getInt("Pass_Need").get());
        // The new pass's rays start again at the explosion's power of 4.
        assertEquals(4, ((CompoundTag) simulation(reloaded, 0).getList("ActiveRays").get().get(0)).getFloat("Power").get());
    }
}
