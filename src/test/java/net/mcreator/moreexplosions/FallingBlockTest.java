/*
 * Checks the falling-block and lightning handler through its effects. The effects are explosions
 * with power equal to mass × 9.8 × drop height / 1e6, the grouping of neighbouring columns, the
 * need for a player nearby, massless blocks, lightning that fires all struck places on the tenth
 * bolt, and state that survives a save. A static listener records every ExplosionEvent.Start,
 * canceled or not, so each test reads what the handlers set off. Before each test both handlers
 * are constructed and the record is cleared. The handlers act on player ticks, so the tests count
 * ticks exactly.
 */
package net.mcreator.moreexplosions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.moreexplosions.ExplosionCancelHandler.ShockwaveSavedData;
import net.mcreator.moreexplosions.FallingBlockHandler.FallingBlockSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FallingBlockTest {
    /**
     * Static, so the single listener added in the static block below feeds one list across all
     * tests; start() empties it before each test.
     */
    static final List<ExplosionEvent.Start> EXPLOSIONS = new ArrayList<>();

    static {
        // LOWEST priority with receiveCanceled true: it runs after the mod's handlers and still
        // sees the events the shockwave handler cancels.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ExplosionEvent.Start.class, EXPLOSIONS::add);
    }

    ServerLevel level;
    ServerPlayer player;

    // A level with stone at y = 63 under x and z from 0 to 15, and a player on it
    @BeforeEach
    void start() {
        // Constructing the handlers registers them on the bus, as
        // constructingTheModsRegistersTheirHandlers in ShockwaveTest shows.
        new ExplosionCancelHandler();
        new FallingBlockHandler();
        EXPLOSIONS.clear();
        level = ground(new ServerLevel());
    }

    /**
     * Also sets the player field, so a reloaded level gets its own player when passed through
     * here.
     */
    ServerLevel ground(ServerLevel level) {
        // BlockPos.containing(Vec3.ZERO) is (0, 0, 0), so chunk (0, 0) is loaded, which covers x
        // and z 0 to 15.
        level.loadChunk(BlockPos.containing(Vec3.ZERO));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        player = new ServerPlayer(level);
        player.setPos(2.5, 64, 2.5);
        level.addFreshEntity(player);
        return level;
    }

    // Falls from y = 73, 10 blocks above the stone, and lands on the next tick
    FallingBlockEntity drop(int x, int z, Block block) {
        // Starting at y = 73 over the stone at y = 63 gives a drop height of 73 − 63 = 10.
        FallingBlockEntity falling = FallingBlockEntity.fall(level, new BlockPos(x, 73, z), block.defaultBlockState());
        level.tick();
        // The entity is discarded after its landing tick, but it is still returned so its UUID can
        // be used.
        falling.discard();
        return falling;
    }

    void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            level.tick();
        }
    }

    @Test
    void aLandedFallingBlockExplodesOnceWithItsEnergyAtTheGround() {
        drop(8, 8, Blocks.ANVIL);
        // The drop already ran one tick, so 9 more make 10, and the explosion is due when the
        // counter wraps modulo 10.
        tick(9);
        assertEquals(1, EXPLOSIONS.size());
        ExplosionEvent.Start explosion = EXPLOSIONS.get(0);
        // 7800 × 9.8 × 10 / 1e6 = 0.7644. The tolerance of 1 only checks the order of size.
        assertEquals(7800 * 9.8 * 10 / 1e6, explosion.getExplosion().radius(), 1);
        // The centre is the column's x and z and the ground block's y, not a block centre.
        assertEquals(new Vec3(8, 63, 8).toString(), explosion.getExplosion().center().toString());
        // taken over by the shockwave handler like any other
        assertTrue(explosion.isCanceled());
        assertEquals(1, ShockwaveSavedData.get(level).pendingExplosions.size());
        // Thirty more ticks bring no second explosion, so the landed block's energy is used only
        // once.
        tick(30);
        assertEquals(1, EXPLOSIONS.size());
    }

    @Test
    void adjacentColumnsExplodeAsOneGroupAndOthersApart() {
        drop(8, 8, Blocks.ANVIL);
        // The columns at x = 8 and x = 9 touch and form one group, while x = 12 stands apart. That
        // gives 2 explosions, and the group's power comes from 7800 + 1600.
        drop(9, 8, Blocks.SAND);
        drop(12, 8, Blocks.ANVIL);
        // Three drop ticks plus 7 make 10, which is the point where the counter fires.
        tick(7);
        assertEquals(2, EXPLOSIONS.size());
        ExplosionEvent.Start group = EXPLOSIONS.stream().filter(e -> e.getExplosion().center().x < 10).findFirst().get();
        assertEquals((7800 + 1600) * 9.8 * 10 / 1e6, group.getExplosion().radius(), 1);
        // 8.5 lies midway between the columns at x = 8 and x = 9.
        assertEquals(8.5, group.getExplosion().center().x);
    }

    @Test
    void noExplosionWithoutAPlayerInRange() {
        drop(8, 8, Blocks.ANVIL);
        // With the only player 20000 blocks away, nothing goes off.
        player.setPos(20000, 64, 2.5);
        tick(20);
        assertTrue(EXPLOSIONS.isEmpty());
    }

    @Test
    void aBlockWithNoMassReleasesNothing() {
        // Stone's mass is 0, as massIsByIdForAnvilsAndByForgeTagForTheRest asserts, so it releases
        // nothing.
        drop(8, 8, Blocks.STONE);
        tick(20);
        assertTrue(EXPLOSIONS.isEmpty());
    }

    void strike(double x, double z) {
        LightningBolt bolt = new LightningBolt(level);
        bolt.setPos(x, 64, z);
        level.addFreshEntity(bolt);
    }

    @Test
    void eachBoltCountsOnceAndEveryTenthExplodesEachStruckPlace() {
        // A second player also ticks the handler, but a bolt must still be counted only once.
        ServerPlayer other = new ServerPlayer(level);
        other.setPos(3.5, 64, 3.5);
        level.addFreshEntity(other);
        // One bolt after 20 ticks gives nothing. A place's key rounds (5.4, 5.6) to (5, 6), which
        // becomes the explosion centre checked below.
        strike(5.4, 5.6);
        tick(20);
        assertTrue(EXPLOSIONS.isEmpty());
        // This bolt and the eight below make ten bolts over nine places, so there are 9
        // explosions. The place struck twice gets power 2 × 4, and every other place gets 4.
        strike(5.4, 5.6);
        for (int x = 7; x < 15; x++) {
            strike(x, 10);
        }
        level.tick();
        assertEquals(9, EXPLOSIONS.size());
        ExplosionEvent.Start twice = EXPLOSIONS.stream().filter(e -> e.getExplosion().center().x == 5).findFirst().get();
        assertEquals(2 * 4, twice.getExplosion().radius());
        assertEquals(new Vec3(5, 64, 6).toString(), twice.getExplosion().center().toString());
        assertTrue(EXPLOSIONS.stream().allMatch(e -> e == twice || e.getExplosion().radius() == 4));
        // Firing empties the stored lightning energy.
        assertTrue(FallingBlockSavedData.get(level).lightningEnergyMap.isEmpty());
    }

    @Test
    void aPlayerInAnotherLevelLeavesThisLevelsFallingBlocksAlone() {
        // The anvil is tracked after one tick in this level. Ticks for a player in another level
        // must neither fire it nor drop its entry.
        FallingBlockEntity anvil = FallingBlockEntity.fall(level, new BlockPos(8, 73, 8), Blocks.ANVIL.defaultBlockState());
        level.tick();
        ServerLevel nether = new ServerLevel();
        nether.addFreshEntity(new ServerPlayer(nether));
        for (int tick = 0; tick < 20; tick++) {
            nether.tick();
        }
        assertTrue(EXPLOSIONS.isEmpty());
        assertTrue(FallingBlockSavedData.get(level).fallingBlockVelocities.containsKey(anvil.getUUID()));
    }

    @Test
    void theGroundIsFoundBelowZeroAndUnderNegativeCoordinates() {
        // The stone sits at y = −10 and the anvil starts at y = 0, so the height is 0 − (−10) =
        // 10. The tight tolerance shows the ground is found with the same energy as above y = 0.
        level.setBlockAndUpdate(new BlockPos(-4, -10, 4), Blocks.STONE.defaultBlockState());
        FallingBlockEntity anvil = FallingBlockEntity.fall(level, new BlockPos(-4, 0, 4), Blocks.ANVIL.defaultBlockState());
        level.tick();
        anvil.discard();
        tick(10);
        assertEquals(1, EXPLOSIONS.size());
        assertEquals(7800 * 9.8 * 10 / 1e6, EXPLOSIONS.get(0).getExplosion().radius(), 1e-3);
    }

    @Test
    void massIsByIdForAnvilsAndByForgeTagForTheRest() {
        assertEquals(7800, FallingBlockHandler.getBlockMass(Blocks.ANVIL.defaultBlockState()));
        assertEquals(1600, FallingBlockHandler.getBlockMass(Blocks.SAND.defaultBlockState()));
        assertEquals(3000, FallingBlockHandler.getBlockMass(Blocks.OBSIDIAN.defaultBlockState()));
        assertEquals(0, FallingBlockHandler.getBlockMass(Blocks.STONE.defaultBlockState()));
        FallingBlockEntity anvil = FallingBlockEntity.fall(level, new BlockPos(4, 70, 4), Blocks.ANVIL.defaultBlockState());
        FallingBlockEntity dirt = FallingBlockEntity.fall(level, new BlockPos(5, 70, 4), Blocks.DIRT.defaultBlockState());
        // Mass can also be looked up from a falling entity's UUID. Dirt, which has no mass of its
        // own in the asserts above, gets 1600 like sand.
        assertEquals(7800, FallingBlockHandler.getBlockMassFromUUID(anvil.getUUID(), level));
        assertEquals(1600, FallingBlockHandler.getBlockMassFromUUID(dirt.getUUID(), level));
    }

    @Test
    void trackedBlocksLightningAndEnergyComeBackAfterAReload() {
        // The sand stays in the air with only one tick behind it, so it remains tracked. The anvil
        // from drop() lands and leaves energy under column key "8,8".
        FallingBlockEntity sand = FallingBlockEntity.fall(level, new BlockPos(4, 73, 4), Blocks.SAND.defaultBlockState());
        drop(8, 8, Blocks.ANVIL);
        // Rounding turns (12.5, 64, 12.5) into key "13,64,13", and one bolt stores 4e6.
        strike(12.5, 12.5);
        level.tick();
        FallingBlockSavedData data = FallingBlockSavedData.get(level);
        Map<String, Double> lightning = Map.copyOf(data.lightningEnergyMap);
        Set<String> energies = Set.copyOf(data.fallingBlockEnergyMap.keySet());
        CompoundTag saved = level.getDataStorage().save();

        ServerLevel reloaded = ground(new ServerLevel(saved));
        FallingBlockSavedData back = FallingBlockSavedData.get(reloaded);
        // Only the sand is still tracked after the reload, because the landed anvil's entry is
        // gone.
        assertEquals(Set.of(sand.getUUID()), back.fallingBlockVelocities.keySet());
        assertEquals(10, back.fallingBlockVelocities.get(sand.getUUID()).getInitialHeight());
        assertEquals(Map.of("13,64,13", 4e6), lightning);
        assertEquals(lightning, back.lightningEnergyMap);
        assertEquals(Set.of("8,8"), energies);
        assertEquals(energies, back.fallingBlockEnergyMap.keySet());
        // Two player ticks have run, one in drop() and the tick above.
        assertEquals(2, back.fallingBlockTickCounter);

        // Eight more ticks bring the counter to 10, so the anvil's stored energy fires in the
        // reloaded level.
        for (int tick = 0; tick < 8; tick++) {
            reloaded.tick();
        }
        assertTrue(EXPLOSIONS.stream().anyMatch(e -> e.getLevel() == reloaded && e.getExplosion().radius() == (float) (7800 * 9.8 * 10 / 1e6)));
    }
}
