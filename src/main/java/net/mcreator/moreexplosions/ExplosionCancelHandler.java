/*
 * Replaces every explosion in a server level with a ray-marched shockwave that breaks blocks,
 * throws them as falling blocks and pushes and hurts entities, and keeps that work alive across
 * saves. Explosion start events are cancelled and recorded as pending explosions. On each level
 * tick the handler merges pending explosions that are close in space and time, starts one
 * ShockwaveSimulation per group, then advances every queued simulation. A simulation fires batches
 * of 5000 rays that all share one resistance map and one list of blocks to throw. It steps 30 rays
 * per tick and spawns the thrown blocks only once a batch's rays are spent. All per-level state
 * lives in ShockwaveSavedData, which writes pending explosions and running simulations to NBT and
 * rebuilds them once a level is attached.
 */
package net.mcreator.moreexplosions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Mod entry class; the mod loader creates one instance, and its only job is to hook the static
 * event handlers below onto the game event bus.
 */
@Mod("more_explosions_")
public class ExplosionCancelHandler {
    /**
     * Age in ticks at which a pending explosion is fired alone; it is also the largest gap in
     * creation ticks allowed between two explosions that merge.
     */
    private static final int MAX_PENDING_AGE = 3;

    public ExplosionCancelHandler() {
        register();
    }

    public static void register() {
        // Registering the class object, not an instance, subscribes only its static
        // @SubscribeEvent methods, which is why both handlers are static.
        NeoForge.EVENT_BUS.register(ExplosionCancelHandler.class);
    }

    /**
     * Runs for every explosion; on a server level it stops the vanilla blast and stores its centre
     * and radius so onLevelTick can replace it with a shockwave two ticks later.
     */
    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        Level level = event.getLevel();
        Vec3 explosionPos = event.getExplosion().center();
        float explosionPower = event.getExplosion().radius();

        if (level instanceof ServerLevel serverLevel) {
            ShockwaveSavedData data = ShockwaveSavedData.get(serverLevel);
            // Cancelling here means the vanilla explosion breaks nothing and pushes nothing;
            // client-side levels are left alone.
            event.setCanceled(true);
            // Age is measured against the saved per-level counter, so a pending explosion keeps
            // its age across a save and reload.
            data.pendingExplosions.add(new PendingExplosion(level, explosionPos, explosionPower, data.currentTick));
            data.setDirty(true);
        }
    }


    /**
     * Called from ShockwaveSimulation.start(); a simulation started on a non-server level is never
     * queued and so never ticks.
     */
    public static void queueSimulation(Level level, ShockwaveSimulation sim) {
        if (level instanceof ServerLevel serverLevel) {
            ShockwaveSavedData data = ShockwaveSavedData.get(serverLevel);
            data.simulationsToTick.add(sim);
            data.setDirty(true);
        }
    }

    /**
     * Runs in three phases each tick: bump the counter, turn ripe pending explosions into
     * simulations, then tick every queued simulation once.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        Level level = event.getLevel();

        if (level instanceof ServerLevel serverLevel) {
            ShockwaveSavedData data = ShockwaveSavedData.get(serverLevel);
            data.currentTick++;
            data.setDirty(true);

            // Removals are deferred to toRemove and applied after the loop, so the list and its
            // indices stay fixed while it is scanned.
            for (int i = 0; i < data.pendingExplosions.size(); i++) {
                PendingExplosion e1 = data.pendingExplosions.get(i);
                // Wait at least 2 ticks so nearby explosions can be merged
                if (data.currentTick - e1.tickCreated >= 2) {
                    // An entry aged 3 or more is fired alone, at its own position and power, with
                    // no merging.
                    if (data.currentTick - e1.tickCreated >= MAX_PENDING_AGE) {
                        data.toProcessSolo.add(e1);
                        data.toRemove.add(e1);
                        data.setDirty(true);

                    } else {
                        // Group sums start with e1; later partners add their positions and powers,
                        // and the group fires at the average position with the total power.
                        Vec3 posSum = e1.pos;
                        float powerSum = e1.power;
                        int count = 1;
                        // Reset for each group so it counts only the partners absorbed into this
                        // one.
                        data.mergedCount = 0;

                        for (int j = i + 1; j < data.pendingExplosions.size(); j++) {
                            PendingExplosion e2 = data.pendingExplosions.get(j);
                            // Only later entries are compared, so each pair is tested once, and an
                            // entry already claimed is skipped. The squared-distance test means
                            // centres under 1.75 blocks apart. Example: two power-4 blasts created
                            // at tick 10, one block apart, merge at tick 12 into count 2, powerSum
                            // 8, mergedCount 1.
                            if (Math.abs(e1.tickCreated - e2.tickCreated) <= MAX_PENDING_AGE && e1.pos.distanceToSqr(e2.pos) < 1.75 * 1.75 && !data.toRemove.contains(e2)) {
                                posSum = posSum.add(e2.pos);
                                count++;
                                powerSum += e2.power;
                                data.mergedCount++;
                                data.toRemove.add(e2);
                                data.setDirty(true);
                            }
                        }

                        // Half-width of the search box, 1.75 blocks, the same as the merge
                        // distance.
                        double radius = 5.0 * 0.35;

                        // Check for minecarts of tnt near the explosion


                        Vec3 pos = e1.pos;
                        AABB checkArea = new AABB(
                                pos.x - radius, pos.y - radius, pos.z - radius,
                                pos.x + radius, pos.y + radius, pos.z + radius);

                        List<MinecartTNT> nearbyCarts = e1.level.getEntitiesOfClass(
                                MinecartTNT.class, checkArea);
                        int minecartsNearby = nearbyCarts.size() ;
                        // Each TNT minecart near e1 beyond the number of merged partners adds 4
                        // power. Example: mergedCount 1 with 3 carts found gives diff 2 and 8
                        // extra power, so a merged 8 becomes 16.
                        if (minecartsNearby > data.mergedCount) {
                            int diff = minecartsNearby - data.mergedCount;
                            float extraPower = diff * 4.0f;
                            powerSum += extraPower;
                        }

                        // An e1 already claimed by an earlier group in this tick starts no
                        // simulation of its own.
                        if (!data.toRemove.contains(e1)) {
                            data.toRemove.add(e1);
                            data.setDirty();
                            // Example: posSum (0,64,0)+(1,64,0) with count 2 averages to
                            // (0.5,64,0).
                            Vec3 avgPos = posSum.scale(1.0 / count);
                            // TNT minecarts around the group centre are discarded before the
                            // shockwave starts, so the rays do not find them and set them off.
                            cleanupLingeringEntities(e1.level, avgPos);

                            // start() queues the simulation into simulationsToTick, and the
                            // snapshot below is taken afterwards, so a new simulation gets its
                            // first tick in this same call.
                            ShockwaveSimulation sim = new ShockwaveSimulation(e1.level, avgPos, powerSum);
                            sim.start();
                        }
                    }

                }
            }

            // Solo entries fire with their own position and power; they are cleared right after so
            // none fires twice.
            for (PendingExplosion solo : data.toProcessSolo) {
                cleanupLingeringEntities(solo.level, solo.pos);
                ShockwaveSimulation sim = new ShockwaveSimulation(solo.level, solo.pos, solo.power);
                sim.start();
            }
            data.toProcessSolo.clear();

            // PendingExplosion does not override equals, so removal matches these exact objects,
            // not equal-looking copies.
            data.pendingExplosions.removeAll(data.toRemove);
            data.toRemove.clear();
            data.setDirty(true);

            if (data.simulationsToTick == null) {
                data.setDirty(true);
                return;
            }

            // The loop works on a snapshot, so removing finished simulations from the live queue
            // does not disturb it.
            List<ShockwaveSimulation> sims = new ArrayList<>(data.simulationsToTick);
            // Starts at the saved resume index; the index is advanced after every simulation
            // ticked and reset to 0 below once it reaches the end of the queue.
            for (int i = data.simTickIndex; i < sims.size(); i++) {
                ShockwaveSimulation sim = sims.get(i);
                // Drop null entries
                if (sim == null) {
                    data.simulationsToTick.remove(sim);
                    data.setDirty(true);
                } else {
                    try {
                        sim.tick(); // Tick the simulation
                        data.setDirty(true);
                        // isRunning turns false only after the last batch of rays is spent and
                        // every thrown block has been spawned.
                        if (!sim.isRunning) {
                            data.simulationsToTick.remove(sim);
                            data.setDirty(true);
                        }
                    } catch (Exception e) {
                        // Log the exception to identify the issue
                        e.printStackTrace();
                        // A simulation that throws is dropped for good; blocks it already broke
                        // stay broken and its unspawned falling blocks are lost.
                        data.simulationsToTick.remove(sim); // Drop the simulation on error
                        data.setDirty(true);
                    }
                    data.simTickIndex = i + 1;
                    data.setDirty(true);
                }
            }
            // Compared against the live queue size after this tick's removals, so a queue that
            // shrank also sends the index back to 0.
            if (data.simTickIndex >= data.simulationsToTick.size()) {
                data.simTickIndex = 0;
                data.setDirty(true);
            }
        }
    }

    /**
     * Discards every TNT minecart in a box of half-width 1.75 blocks around the given point.
     */
    private static void cleanupLingeringEntities(Level level, Vec3 origin) {
        double radius = 5.0 * 0.35; // same as merge radius

        AABB originAABB = new AABB(
                origin.x - radius, origin.y - radius, origin.z - radius,
                origin.x + radius, origin.y + radius, origin.z + radius
        );

        List<MinecartTNT> nearby = level.getEntitiesOfClass(MinecartTNT.class, originAABB);
        for (Entity entity : nearby) {
            if (entity instanceof MinecartTNT) {
                entity.discard();
            }
        }
    }

    /**
     * Holds one cancelled explosion waiting to be merged or fired. The level is kept in memory but
     * never written to NBT, so fromNbt must be given it.
     */
    private static class PendingExplosion {
        final Level level;
        final Vec3 pos;
        final float power;
        final int tickCreated;

        PendingExplosion(Level level, Vec3 pos, float power, int tickCreated) {
            this.level = level;
            this.pos = pos;
            this.power = power;
            this.tickCreated = tickCreated;
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("X", pos.x);
            tag.putDouble("Y", pos.y);
            tag.putDouble("Z", pos.z);
            tag.putFloat("Power", power);
            tag.putInt("TickCreated", tickCreated);
            return tag;
        }

        /**
         * Missing fields fall back to the origin, power 1 and creation tick 0, so a damaged entry
         * still loads and will count as old.
         */
        public static PendingExplosion fromNbt(Level level, CompoundTag tag) {
            double x = tag.getDouble("X").orElse(0.0); // returns 0.0 if not present
            double y = tag.getDouble("Y").orElse(0.0);
            double z = tag.getDouble("Z").orElse(0.0);
            Vec3 pos = new Vec3(x, y, z);

            float power = tag.getFloat("Power").orElse(1.0f); // returns 1.0 if not present

            int tickCreated = tag.getInt("TickCreated").orElse(0); // returns 0 if not present

            return new PendingExplosion(level, pos, power, tickCreated);
        }
    }

    /**
     * Runs one shockwave over many ticks: rays march out from the origin in small steps, breaking
     * blocks and pushing entities, and the broken blocks are later thrown as falling blocks.
     * Create it, then call start() once to fire the first batch and queue it; after that
     * onLevelTick calls tick() until isRunning is false.
     */
    public static class ShockwaveSimulation {
        private final Level level;
        private final Vec3 origin;
        private final float initialPower;
        /**
         * Filled by rays as they break blocks and drained by tick(); the same list object is
         * handed to every ray.
         */
        private final List<BlockSpawnInfo> pendingFallingBlocks =  new ArrayList<>();
        private final ConcurrentLinkedQueue<ShockwaveRay> activeRays =  new ConcurrentLinkedQueue<>();
        /**
         * Keyed by BlockPos.asLong(). Holds the explosion resistance of each block position a ray
         * has met, and keeps it after the block has become air. It is shared by all rays, so every
         * later ray through that spot pays that cost again.
         */
        private final Long2FloatOpenHashMap resistanceMap  = new Long2FloatOpenHashMap();
        private static final Set<String> EXPLOSIVE_KEYWORDS = Set.of("tnt", "explosive", "dynamite", "nuke", "charge", "bomb");
        /**
         * Cap on falling blocks spawned per tick for this simulation.
         */
        private static final int maxBlocksPerTick = 20;
        /**
         * Cap on ray steps per tick for the whole simulation, not per ray.
         */
        private static final int rayStepsPerTick = 30;
        private int currenttick = 0;
        private boolean isRunning = false;
        /**
         * Step length in blocks, so a ray takes about ten steps to cross one block.
         */
        private final float stepSize = 0.1f;
        private float perRayPower;
        /**
         * Extra batches of 5000 rays still to fire after the current one; initialPasses keeps the
         * starting count and sets the rotation of each batch.
         */
        private int passesNeeded = 0;
        private int initialPasses = 0;



        //method to serialize the simulation data to nbt to be saved to file
        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("OriginX", origin.x);
            tag.putDouble("OriginY", origin.y);
            tag.putDouble("OriginZ", origin.z);
            tag.putFloat("InitialPower", initialPower);
            tag.putInt("CurrentTick", currenttick);
            tag.putInt("Pass_Need", passesNeeded);
            tag.putInt("InitPass", initialPasses);
            tag.putBoolean("Running", isRunning);

            ListTag resistList = new ListTag();
            for (Long2FloatMap.Entry entry : resistanceMap.long2FloatEntrySet()) {
                CompoundTag resTag = new CompoundTag();
                resTag.putLong("Pos", entry.getLongKey());
                resTag.putFloat("Resistance", entry.getFloatValue());
                resistList.add(resTag);
            }
            tag.put("ResistanceMap", resistList);

            // Each ray is saved with only its direction, position and power; pause state, locked
            // position and pending chunk are not written, so a ray paused at an unloaded chunk
            // comes back unpaused after a reload.
            ListTag rayList = new ListTag();
            for (ShockwaveRay ray : activeRays) {
                rayList.add(ray.toNbt());
            }
            tag.put("ActiveRays", rayList);

            ListTag blockList = new ListTag();
            for (BlockSpawnInfo info : pendingFallingBlocks) {
                blockList.add(info.toNbt());
            }
            tag.put("PendingFallingBlocks", blockList);

            return tag;
        }

        /**
         * Rebuilds a simulation from toNbt output without calling start(), so no new rays are
         * fired and it is not queued again; ShockwaveSavedData adds it to its queue itself.
         */
        public static ShockwaveSimulation fromNbt(Level level, CompoundTag tag) {
            double originX = tag.getDouble("OriginX").orElse(0.0); // returns 0.0 if not present
            double originY = tag.getDouble("OriginY").orElse(0.0);
            double originZ = tag.getDouble("OriginZ").orElse(0.0);
            Vec3 origin = new Vec3(originX, originY, originZ);

            float initialPower = tag.getFloat("InitialPower").orElse(1.0f); // returns 1.0 if not present

            ShockwaveSimulation sim = new ShockwaveSimulation(level, origin, initialPower);
            sim.perRayPower = initialPower; // start() sets it for a new simulation
            sim.currenttick = tag.getInt("CurrentTick").orElse(0); // returns 0 if not present
            sim.passesNeeded = tag.getInt("Pass_Need").orElse(0); // returns 0 if not present
            sim.initialPasses = tag.getInt("InitPass").orElse(0); // returns 0 if not present
            sim.isRunning = tag.getBoolean("Running").orElse(false); // returns false if not present

            ListTag resistList = tag.getList("ResistanceMap").orElse(new ListTag());
            for (Tag t : resistList) {
                if (t instanceof CompoundTag res) {
                    long pos = res.getLong("Pos").orElse(0L); // returns 0 if not present
                    float resistance = res.getFloat("Resistance").orElse(0f); // returns 0f if not present
                    sim.resistanceMap.put(pos, resistance);
                }
            }

            ListTag rayList = tag.getList("ActiveRays").orElse(new ListTag());
            for (Tag t : rayList) {
                if (t instanceof CompoundTag rayTag) {
                    // Every rebuilt ray is handed the simulation's own resistance map and block
                    // list, which restores the sharing that start() sets up.
                    sim.activeRays.add(ShockwaveRay.fromNbt(rayTag, sim.origin, sim.level, sim.stepSize, sim.resistanceMap, sim.pendingFallingBlocks));
                }
            }

            ListTag blockList = tag.getList("PendingFallingBlocks").orElse(new ListTag());
            for (Tag t : blockList) {
                if (t instanceof CompoundTag blockTag) {
                    sim.pendingFallingBlocks.add(
                            BlockSpawnInfo.fromNbt(blockTag));
                }
            }

            return sim;
        }



        /**
         * Only stores its inputs; no rays exist until start() or fromNbt fills the queue.
         */
        public ShockwaveSimulation(Level level, Vec3 origin, float initialPower) {
            this.level = level;
            this.origin = origin;
            this.initialPower = initialPower;
        }


        /**
         * Fires the first batch of 5000 rays, works out how many more batches follow, and queues
         * the simulation for ticking.
         */
        public void start() {

            isRunning = true;


            double minPower = 1.0; // Power below which a ray is taken as spent
            // Estimate max radius if the ray never gets blocked
            double maxRadius = Math.sqrt(initialPower / (4 * Math.PI * minPower));
            int totalRays = (int) (4 * Math.PI * maxRadius * maxRadius);
            int maxrays = 5000;
            // ceil(totalRays / 5000) extra batches follow this first one. Example: power 12000
            // gives 3, so 4 batches of 5000 in all; any power under 1 gives 0 and a single batch.
            passesNeeded = (int)Math.ceil((double)totalRays / maxrays);
            initialPasses = (int)Math.ceil((double)totalRays / maxrays);
            // On this first call initialPasses equals passesNeeded, so the rotation angle is 0 and
            // the directions are the plain Fibonacci sphere.
            float[] directions = generateFibonacciSphereRays(maxrays);

            // Every ray starts with the full explosion power, not a share of it.
            perRayPower = initialPower;

            for (int i = 0; i < maxrays; i++) {
                int base = i * 3;
                Vec3 dir = new Vec3(directions[base], directions[base + 1], directions[base + 2]);

                activeRays.add(new ShockwaveRay(dir, perRayPower , origin, level, stepSize, resistanceMap, pendingFallingBlocks));
            }

            ExplosionCancelHandler.queueSimulation(level, this);
        }

        public class Vec3f {
            public float x, y, z;

            public Vec3f(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }



        /**
         * One tick of work: spawn up to 20 thrown blocks if no rays are left, step up to 30 rays,
         * then fire the next batch or finish once rays and blocks are both gone.
         */
        public void tick() {

            int spawned = 0;
            // Blocks broken by a batch are spawned only after that batch has no live rays left.
            if (activeRays.isEmpty()) {
                int size = pendingFallingBlocks.size();
                int limit = Math.min(size, maxBlocksPerTick);

                // Only the first min(size, 20) entries are examined. A success removes its entry
                // and both i and limit step back, so the next entry slides into the same index.
                // Entries whose chunk is not loaded stay for a later tick.
                for (int i = 0; i < limit; i++) {
                    BlockSpawnInfo info = pendingFallingBlocks.get(i);
                    if (spawnFallingBlock(info)) {
                        pendingFallingBlocks.remove(i);
                        // The list shifted left, stay on this index
                        i--;
                        limit--;
                    }
                }
            }


            // Step up to rayStepsPerTick rays, then send them to the back of the queue
            int rayStepped = 0;
            // Each ray stepped is moved to the tail of the queue, so over several ticks the steps
            // rotate through all rays. With 5000 rays, each one moves about once every 167 ticks.
            for (ShockwaveRay ray : activeRays) {
                if (rayStepped >= rayStepsPerTick) break;
                boolean alive = ray.tickStep();
                // A ray that reports false is simply not re-added, which is how spent rays leave
                // the queue.
                activeRays.remove(ray);
                if (alive) activeRays.add(ray);
                rayStepped++;
            }



            // A new batch waits until every block thrown by the previous one has been spawned.
            if (activeRays.isEmpty() && pendingFallingBlocks.isEmpty()) {
                if (passesNeeded > 0) {
                    passesNeeded--;

                    // passesNeeded was just lowered, so these directions are turned by the next
                    // rotation angle.
                    float[] directions = generateFibonacciSphereRays(5000);


                    for (int i = 0; i < 5000; i++) {
                        int base = i * 3;
                        Vec3 dir = new Vec3(directions[base], directions[base + 1], directions[base + 2]);
                        activeRays.add(new ShockwaveRay(dir, perRayPower, origin, level, stepSize, resistanceMap, pendingFallingBlocks));
                    }
                } else {
                    isRunning = false;
                }
            }
        }

        /**
         * Returns true when the block was spawned or placed, and false to keep it pending while
         * its position is not loaded.
         */
        private boolean spawnFallingBlock(BlockSpawnInfo info) {
            if (level.isLoaded(info.pos)) {
                Vec3 posCenter = Vec3.atCenterOf(info.pos);
                Vec3 direction = posCenter.subtract(this.origin).normalize();

                double mass = FallingBlockHandler.getBlockMass(info.state);
                // Speed comes from power = ½·mass·v², so v = √(2·power/mass). Example: power 8 and
                // mass 2 give √8 ≈ 2.83.
                double vel_scale = mass > 0 ? Math.sqrt((info.power * 2 / mass)) : 0; // A block of unknown mass is not launched
                // Points away from the origin in x and z, but the vertical part is flipped, so a
                // block above the origin is sent downward.
                Vec3 velocity = new Vec3(direction.x,-direction.y,direction.z).scale(vel_scale);


                // States carrying a fluid are not thrown; their block's default state is placed
                // five blocks higher instead.
                if (info.state.getFluidState().isEmpty()) {
                    FallingBlockEntity falling = FallingBlockEntity.fall(level, info.pos, info.state);
                    falling.setDeltaMovement(velocity);
                } else {
                    BlockPos newPos =info.pos.above(5);
                    level.setBlockAndUpdate(newPos, info.state.getBlock().defaultBlockState());
                }
                return true;
            }
            // Ender pearls in the unloaded block's space are discarded on each failed attempt, and
            // the block stays in the list.
            List<ThrownEnderpearl> pearls = level.getEntitiesOfClass(
                    ThrownEnderpearl.class,
                    new AABB(info.pos)
            );

            for (ThrownEnderpearl pearl : pearls) {
                pearl.discard();
            }



            return false;
        }


        // Fibonacci sphere directions, rotated around the (1, 1, 1) axis by a different angle each pass
        private float[] generateFibonacciSphereRays(int count) {

            // Fibonacci sphere: y runs evenly from just above -1 to just below 1, and each point
            // turns by the golden angle π(3−√5) ≈ 2.4 rad. This spreads count directions almost
            // evenly over the sphere, after which every point is rotated about the (1,1,1) axis.
            float[] dirs = new float[count * 3];
            double offset = 2.0 / count;
            double increment = Math.PI * (3.0 - Math.sqrt(5.0));
            // Stops a division by zero when power is too low for any extra pass; it also writes 1
            // into the field.
            if (initialPasses <= 0) {
                initialPasses = 1;
            }
            // Example: with initialPasses 2 the batches use angles 0, π and 2π. With initialPasses
            // 1 the second batch turns a full 2π and repeats the first batch's directions.
            int offsetIndex = initialPasses - passesNeeded;
            double angle = 2 * Math.PI * offsetIndex / initialPasses;

            // Normalized rotation axis (1, 1, 1)
            double ax = 1 / Math.sqrt(3), ay = 1 / Math.sqrt(3), az = 1 / Math.sqrt(3);

            // Unit quaternion for that angle about the axis; the products below expand it into the
            // usual 3×3 rotation matrix.
            double qw = Math.cos(angle/2);
            double qx = ax * Math.sin(angle/2);
            double qy = ay * Math.sin(angle/2);
            double qz = az * Math.sin(angle/2);

            double xx = qx * qx,   yy = qy * qy,   zz = qz * qz;
            double xy = qx * qy,   xz = qx * qz,   yz = qy * qz;
            double wx = qw * qx,   wy = qw * qy,   wz = qw * qz;

            // Rotation matrix.
            double m00 = 1 - 2*(yy + zz), m01 = 2*(xy - wz),     m02 = 2*(xz + wy);
            double m10 = 2*(xy + wz),     m11 = 1 - 2*(xx + zz), m12 = 2*(yz - wx);
            double m20 = 2*(xz - wy),     m21 = 2*(yz + wx),     m22 = 1 - 2*(xx + yy);


            for (int j = 0; j < count; j++) {
                // Example: count 5000 gives offset 0.0004, so y runs from -0.9998 to 0.9998 in
                // steps of 0.0004.
                double y = j * offset - 1 + (offset / 2);
                double r = Math.sqrt(1 - y * y);
                double phi = j * increment;
                double x = Math.cos(phi) * r;
                double z = Math.sin(phi) * r;


                // Rotate direction vector
                double rx = m00 * x + m01 * y + m02 * z;
                double ry = m10 * x + m11 * y + m12 * z;
                double rz = m20 * x + m21 * y + m22 * z;


                int base = j * 3;
                dirs[base] = (float) rx;
                dirs[base + 1] = (float) ry;
                dirs[base + 2] = (float) rz;

            }
            return dirs;
        }



        // Nested class for a single ray

        private static class ShockwaveRay {
            /**
             * Unit direction taken from the sphere; each step moves 0.1 blocks along it.
             */
            private final Vec3 direction;
            private Vec3 currentPos;
            private float power;
            private final Level level;
            private final float stepSize;
            private int currenttick = 0;
            private final Vec3 origin;
            private final Long2FloatOpenHashMap resistanceMap;
            private final List<BlockSpawnInfo> pendingFallingBlocks;
            /**
             * When paused, lockedPos is where the ray stopped and pendingChunkLoad is the block it
             * is waiting to enter; all three are cleared together on resume.
             */
            private boolean paused = false;
            private BlockPos pendingChunkLoad = null;
            private Vec3 lockedPos = null;

            /**
             * A new ray starts at the origin. The map and list passed in are shared with its
             * simulation and with every sibling ray.
             */
            public ShockwaveRay(Vec3 dir, float power, Vec3 origin, Level level, float stepSize,
                                Long2FloatOpenHashMap resistanceMap, List<BlockSpawnInfo> pendingFallingBlocks) {
                this.direction = dir;
                this.power = power;
                this.origin = origin;
                this.level = level;
                this.stepSize = stepSize;
                this.resistanceMap = resistanceMap;
                this.pendingFallingBlocks = pendingFallingBlocks;
                this.currentPos = origin;
            }

            public CompoundTag toNbt() {
                CompoundTag tag = new CompoundTag();
                tag.putDouble("DirX", direction.x);
                tag.putDouble("DirY", direction.y);
                tag.putDouble("DirZ", direction.z);
                tag.putDouble("PosX", currentPos.x);
                tag.putDouble("PosY", currentPos.y);
                tag.putDouble("PosZ", currentPos.z);
                tag.putFloat("Power", power);
                return tag;
            }

            /**
             * Rebuilds a moving ray at its saved position; pause state is not restored, so the
             * next step checks the chunk again.
             */
            public static ShockwaveRay fromNbt(CompoundTag tag, Vec3 origin, Level level, float stepSize,
                                               Long2FloatOpenHashMap resistanceMap, List<BlockSpawnInfo> pendingFallingBlocks) {
                double dirX = tag.getDouble("DirX").orElse(0.0); // returns 0.0 if not present
                double dirY = tag.getDouble("DirY").orElse(0.0);
                double dirZ = tag.getDouble("DirZ").orElse(0.0);
                Vec3 dir = new Vec3(dirX, dirY, dirZ);

                double posX = tag.getDouble("PosX").orElse(0.0); // returns 0.0 if not present
                double posY = tag.getDouble("PosY").orElse(0.0);
                double posZ = tag.getDouble("PosZ").orElse(0.0);
                Vec3 currentPos = new Vec3(posX, posY, posZ);

                float power = tag.getFloat("Power").orElse(1.0f); // returns 1.0 if not present

                ShockwaveRay ray = new ShockwaveRay(dir, power, origin, level, stepSize, resistanceMap, pendingFallingBlocks);
                ray.currentPos = currentPos;



                return ray;
            }





            /**
             * Only TntBlock counts. The primed TNT is spawned at the block's minimum corner
             * coordinates with fuse 0, and its later blast goes through onExplosionStart like any
             * other.
             */
            public static boolean tryPrimeTNT(Level level, BlockPos pos, Block block) {
                if (!(block instanceof TntBlock)) return false;

                PrimedTnt primedTnt = new PrimedTnt(level, pos.getX(), pos.getY(), pos.getZ(), null);
                trySetFuseToZero(primedTnt);
                level.addFreshEntity(primedTnt);
                return true;
            }
            /**
             * PrimedTnt is handled directly; any other entity is tried through a public
             * setFuse(int) found by reflection. Having no such method is silently ignored, and
             * other reflection failures are printed.
             */
            private static void trySetFuseToZero(Entity entity) {
                if (entity instanceof PrimedTnt tnt) {
                    tnt.setFuse(0);
                    return;
                }

                try {
                    Method setFuseMethod = entity.getClass().getMethod("setFuse", int.class);
                    setFuseMethod.invoke(entity, 0);
                } catch (NoSuchMethodException e) {
                    // Entity does not have setFuse, skip
                } catch (Exception e) {
                    e.printStackTrace(); // Log if reflection fails
                }
            }


            /**
             * Moves the ray one step. It returns true to keep it queued, including while paused,
             * and false once it is spent or stopped by a block.
             */
            public boolean tickStep() {
                if (paused) {
                    // A paused ray does nothing until its target chunk is loaded, then resumes
                    // from the locked position and removes the ender pearl placed for that chunk.
                    if (level.isLoaded (pendingChunkLoad)) {
                        // Resume tick logic


                        this.currentPos = lockedPos;
                        paused = false;
                        lockedPos = null;
                        for (ThrownEnderpearl pearl : level.getEntitiesOfClass(ThrownEnderpearl.class, new AABB(pendingChunkLoad))) {
                            pearl.discard();
                        }
                        pendingChunkLoad = null;

                    } else {
                        return true; // keep paused
                    }
                }

                // No float lies between 0 and Float.MIN_VALUE, so this ends any ray whose power
                // has reached 0 or below.
                if (power < Float.MIN_VALUE) return false;

                Vec3 nextPos = currentPos.add(direction.scale(stepSize));
                BlockPos nextBlockPos = BlockPos.containing(nextPos);


                // The ray will not step into an unloaded chunk; it pauses and, further on, places
                // one ender pearl at the block it wanted to enter.
                if (!level.isLoaded(nextBlockPos)) {
                    paused = true;
                    lockedPos = currentPos;
                    pendingChunkLoad = nextBlockPos;

                    // Only runs once when first hit unloaded chunk
                    if (level instanceof ServerLevel serverLevel) {
                        MinecraftServer server = serverLevel.getServer();

                        // Fetch a random player
                        List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
                        // With no players online no pearl is placed, and the ray stays paused
                        // until the chunk is loaded some other way.
                        if (!allPlayers.isEmpty()) {
                            ServerPlayer randomPlayer = allPlayers.get(serverLevel.random.nextInt(allPlayers.size()));

                            // Place a motionless ender pearl owned by that player at the unloaded position
                            ThrownEnderpearl pearl = new ThrownEnderpearl(serverLevel, randomPlayer,new ItemStack(Items.ENDER_PEARL));
                            // The pearl sits at the block centre, has no gravity, motion or
                            // physics, and is invulnerable, so it stays where it was put.
                            pearl.setPos(pendingChunkLoad.getX() + 0.5, pendingChunkLoad.getY() + 0.5, pendingChunkLoad.getZ() + 0.5);
                            pearl.setDeltaMovement(Vec3.ZERO);
                            pearl.setNoGravity(true);
                            pearl.noPhysics = true;
                            pearl.setInvulnerable(true);
                            level.addFreshEntity(pearl);
                        }
                    }

                    return true;
                }


                Vec3 previousPos = currentPos;
                currentPos = nextPos;
                BlockPos pos = BlockPos.containing(currentPos);
                BlockState state = level.getBlockState(pos);
                long key = pos.asLong();



                // Plain air costs nothing, and neither falloff nor resistance is applied. Air
                // whose key is in the map is a resistant block broken earlier, so it falls through
                // to the resistance branch below.
                if (state.isAir() && !resistanceMap.containsKey(key)) {
                    // Air block, continue ray
                    List<Entity> entities = level.getEntities(null, new AABB(currentPos.subtract(0.5, 0.5, 0.5), currentPos.add(0.5, 0.5, 0.5)));

                    for (Entity entity : entities) {
                        // Falling blocks, invulnerable entities and ender pearls are skipped, so
                        // thrown blocks and the pearls placed above are not pushed.
                        if (!(entity instanceof FallingBlockEntity) && !entity.isInvulnerable() && !(entity instanceof ThrownEnderpearl)) {
                            if (entity instanceof PrimedTnt || entity instanceof MinecartTNT) {
                                entity.discard();
                                // Lit TNT and TNT minecarts are removed and replaced by a power-4
                                // vanilla explosion, which onExplosionStart cancels and queues as
                                // a new pending explosion.
                                level.explode(null, entity.getX(), entity.getY(), entity.getZ(), 4.0f, Level.ExplosionInteraction.TNT);
                            }
                            Vec3 direction = entity.position().subtract(origin).normalize();
                            direction = new Vec3(direction.x, -direction.y, direction.z);
                            // Push strength equals the ray's current power, with the vertical part
                            // flipped as for thrown blocks.
                            Vec3 velocity = direction.scale(power);
                            entity.setDeltaMovement(entity.getDeltaMovement().add(velocity));
                            entity.hurtMarked = true;
                            // Damage is power/1000. Since the box is checked on every 0.1-block
                            // step, an entity can be hit about ten times by one ray passing
                            // through it.
                            entity.hurt(new DamageSource(level.holderOrThrow(DamageTypes.EXPLOSION)), power / 1000);

                        }
                    }
                    return true;
                }

                // The first resistance met at a position is recorded. Zero values are not stored,
                // so a block with no resistance leaves no entry and its space reads as free air
                // once broken.
                if (!resistanceMap.containsKey(key) && (state.getBlock().getExplosionResistance() != 0)) {
                    resistanceMap.put(key, state.getBlock().getExplosionResistance());
                }

                // Positions without an entry count as zero resistance, so any positive power
                // breaks such blocks.
                float resistance = resistanceMap.getOrDefault(key, 0.0f);

                // A block breaks when power exceeds 0.6 × its resistance. Example: resistance 6
                // needs more than 3.6, and each later step inside that same space costs 3.6 again.
                if (power > (resistance * 0.6f)) {
                    // Break block
                    Block block = state.getBlock();
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);


                    // Breaking only queues the block; it is thrown later by tick() with the power
                    // the ray had here.
                    pendingFallingBlocks.add(new BlockSpawnInfo(pos.immutable(), state, power));
                    // A TNT block is not thrown: it becomes primed TNT, and the spawn entry just
                    // added for it is taken back out.
                    if (tryPrimeTNT(level, pos, block)) {
                        pendingFallingBlocks.removeIf(info -> (info.pos.equals(pos)) && info.state.equals(state));
                    }

                    List<Entity> entities = level.getEntities(null, new AABB(currentPos.subtract(0.5, 0.5, 0.5), currentPos.add(0.5, 0.5, 0.5)));

                    for (Entity entity : entities) {
                        if (!(entity instanceof FallingBlockEntity) && !entity.isInvulnerable() && !(entity instanceof ThrownEnderpearl)) {
                            if (entity instanceof PrimedTnt || entity instanceof MinecartTNT) {
                                entity.discard();
                                level.explode(null, entity.getX(), entity.getY(), entity.getZ(), 4.0f, Level.ExplosionInteraction.TNT);
                            }
                            Vec3 direction = entity.position().subtract(origin).normalize();
                            direction = new Vec3(direction.x, -direction.y, direction.z);
                            Vec3 velocity = direction.scale(power);
                            entity.setDeltaMovement(entity.getDeltaMovement().add(velocity));
                            entity.hurtMarked = true;
                            entity.hurt(new DamageSource(level.holderOrThrow(DamageTypes.EXPLOSION)), power / 1000);

                        }
                    }

                    // Apply distance falloff first

                    float r1 =(float) previousPos.distanceTo(origin);
                    float r2 =(float) currentPos.distanceTo(origin);

                    // Inverse-square loss between the two points. Example: from 1.0 to 1.1 blocks
                    // away, power is multiplied by about 0.826. On a ray's first step r1 is 0, so
                    // breaking a block there drops power to 0.
                    float falloff = (r1 / r2) * (r1 / r2);

                    power *= falloff;
                    // Then reduce by block resistance
                    power -= (resistance * 0.6f);


                    // Matches Float.MIN_VALUE, so this test agrees with the power check at the top
                    // of tickStep.
                    double minPower = 1.4e-45; // Almost zero

                    // Any ender pearl within half a block of the point is removed, including ones
                    // placed earlier by paused rays.
                    List<ThrownEnderpearl> pearls = level.getEntitiesOfClass(
                            ThrownEnderpearl.class,
                            new AABB(currentPos.subtract(0.5, 0.5, 0.5),
                                    currentPos.add(0.5, 0.5, 0.5))
                    );
                    for (ThrownEnderpearl pearl : pearls) {
                        pearl.discard();
                    }

                    if (power > minPower) {
                        return true; // Continue moving through

                    } else {

                        return false; // Absorbed and stopped
                    }
                } else {
                    // Ray absorbed
                    return false;
                }
            }
        }





        /**
         * Carries a broken block's position, state and the ray power at the moment it broke until
         * the block can be thrown.
         */
        public static class BlockSpawnInfo {
            public final BlockPos pos;
            public final BlockState state;
            public final float power;

            public BlockSpawnInfo(BlockPos pos, BlockState state, float power) {
                this.pos = pos;
                this.state = state;
                this.power = power;
            }

            /**
             * Both a registry name and the full state are written. fromNbt reads back only State,
             * so the Block string serves no purpose on load.
             */
            public CompoundTag toNbt() {
                CompoundTag tag = new CompoundTag();
                tag.putInt("X", pos.getX());
                tag.putInt("Y", pos.getY());
                tag.putInt("Z", pos.getZ());

                // Save block registry key (string)
                tag.putString("Block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());

                // Save block state properties
                tag.put("State", NbtUtils.writeBlockState(state));

                tag.putFloat("Power", power);

                return tag;
            }

            /**
             * Missing coordinates fall back to the origin and a missing power to 1; the state is
             * read from the State compound against the block registry.
             */
            public static BlockSpawnInfo fromNbt(CompoundTag tag) {
                int x = tag.getInt("X").orElse(0); // returns 0 if not present
                int y = tag.getInt("Y").orElse(0);
                int z = tag.getInt("Z").orElse(0);
                BlockPos pos = new BlockPos(x, y, z);


                CompoundTag stateTag = tag.getCompound("State").orElse(new CompoundTag()); // returns empty tag if not present
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, stateTag);

                float power = tag.getFloat("Power").orElse(1.0f); // returns 1.0 if not present

                return new BlockSpawnInfo(pos, state, power);
            }
        }
    }



    /**
     * Per-level store for the handler. It holds the pending explosions, the removal and solo
     * scratch collections, the tick counter and the simulation queue. Stored lists are first kept
     * as raw NBT and only turned into objects once a level is attached, because PendingExplosion
     * and ShockwaveSimulation both need a level to exist.
     */
    public static class ShockwaveSavedData extends SavedData {

        public static final String DATA_NAME = "shockwave_simulation_data";

        /**
         * Concurrent queue of live simulations; onLevelTick ticks a snapshot of it and removes
         * finished entries from this live queue.
         */
        final Queue<ShockwaveSimulation> simulationsToTick = new ConcurrentLinkedQueue<>();
        final List<PendingExplosion> pendingExplosions = new ArrayList<>();
        /**
         * Scratch collections for one tick that are normally empty between ticks; they are still
         * saved and restored.
         */
        Set<PendingExplosion> toRemove = new HashSet<>();
        List<PendingExplosion> toProcessSolo = new ArrayList<>();
        private Level level;
        /**
         * Decoded but not yet rebuilt lists, set by the codec or by load and set back to null by
         * setLevel once consumed.
         */
        private ListTag rawPendingExplosions;
        private ListTag rawSimulationsToTick;
        private ListTag rawToRemoveExplosions;
        private ListTag rawToProcessSoloExplosions;
        /**
         * Per-level tick counter used to age pending explosions; it is saved, so ages carry over a
         * reload.
         */
        int currentTick = 0;

        /**
         * Only a scratch count for the merge in progress, yet it is saved and loaded too.
         */
        int mergedCount = 0;
        int simTickIndex = 0;
        /**
         * Each list getter calls save on a fresh tag and pulls one list out of it, so one encode
         * serializes everything four times, and each call also clears the dirty flag. Decoding
         * leaves the lists raw for setLevel.
         */
        public static final Codec<ShockwaveSavedData> CODEC = RecordCodecBuilder.create(inst -> inst
                .group(
                        Codec.INT.fieldOf("CurrentTick").orElse(0).forGetter(sd -> sd.currentTick),
                        Codec.INT.fieldOf("MergedCount").orElse(0).forGetter(sd -> sd.mergedCount),
                        Codec.INT.fieldOf("SimTickIndex").orElse(0).forGetter(sd -> sd.simTickIndex),

                        // rawPendingExplosions as optional list of CompoundTags
                        CompoundTag.CODEC.listOf()
                                .optionalFieldOf("PendingExplosions")
                                .forGetter(sd -> sd.save(new CompoundTag()).getList("PendingExplosions")
                                        .map(list -> list.stream()
                                                .map(t -> (CompoundTag) t)
                                                .toList())),
                        CompoundTag.CODEC.listOf()
                                .optionalFieldOf("SimulationsToTick")
                                .forGetter(sd -> sd.save(new CompoundTag()).getList("SimulationsToTick")
                                        .map(list -> list.stream()
                                                .map(t -> (CompoundTag) t)
                                                .toList())),
                        CompoundTag.CODEC.listOf()
                                .optionalFieldOf("ToRemoveExplosions")
                                .forGetter(sd -> sd.save(new CompoundTag()).getList("ToRemoveExplosions")
                                        .map(list -> list.stream()
                                                .map(t -> (CompoundTag) t)
                                                .toList())),
                        CompoundTag.CODEC.listOf()
                                .optionalFieldOf("ToProcessSoloExplosions")
                                .forGetter(sd -> sd.save(new CompoundTag()).getList("ToProcessSoloExplosions")
                                        .map(list -> list.stream()
                                                .map(t -> (CompoundTag) t)
                                                .toList()))
                ).apply(inst, (currentTick, mergedCount, simTickIndex, pending, sims, remove, solo) -> {
                    // Builds the object with raw lists only; an absent list becomes an empty
                    // ListTag, so setLevel always has something to read.
                    ShockwaveSavedData sd = new ShockwaveSavedData();
                    sd.currentTick = currentTick;
                    sd.mergedCount = mergedCount;
                    sd.simTickIndex = simTickIndex;

                    sd.rawPendingExplosions = pending.map(list -> {
                        ListTag tag = new ListTag();
                        list.forEach(tag::add);
                        return tag;
                    }).orElse(new ListTag());

                    sd.rawSimulationsToTick = sims.map(list -> {
                        ListTag tag = new ListTag();
                        list.forEach(tag::add);
                        return tag;
                    }).orElse(new ListTag());

                    sd.rawToRemoveExplosions = remove.map(list -> {
                        ListTag tag = new ListTag();
                        list.forEach(tag::add);
                        return tag;
                    }).orElse(new ListTag());

                    sd.rawToProcessSoloExplosions = solo.map(list -> {
                        ListTag tag = new ListTag();
                        list.forEach(tag::add);
                        return tag;
                    }).orElse(new ListTag());
                    return sd;
                }));
        /**
         * A fresh level gets the private no-argument constructor; stored data goes through CODEC.
         */
        public static final SavedDataType<ShockwaveSavedData> SHOCKWAVE_DATA_TYPE = new SavedDataType<>(DATA_NAME, ShockwaveSavedData::new, CODEC);

        private ShockwaveSavedData() {}

        /**
         * The first call per level creates or loads the data. Every call attaches the level, but
         * the raw lists are only rebuilt on the first.
         */
        public static ShockwaveSavedData get(Level level) {
            if (level instanceof ServerLevel serverLevel) {
                ShockwaveSavedData data = serverLevel.getDataStorage().computeIfAbsent(SHOCKWAVE_DATA_TYPE);
                data.setLevel(level);
                return data;
            }
            // Client levels have no saved data, so the handler only ever calls this with a
            // ServerLevel.
            throw new IllegalStateException("Level is not a ServerLevel");
        }

        /**
         * Reads the same keys that save writes and, like the codec, leaves the lists raw until
         * setLevel.
         */
        public static ShockwaveSavedData load(CompoundTag tag) {
            ShockwaveSavedData data = new ShockwaveSavedData();

            data.currentTick = tag.getInt("CurrentTick").orElse(0);
            data.mergedCount = tag.getInt("MergedCount").orElse(0);
            data.simTickIndex = tag.getInt("SimTickIndex").orElse(0);

            data.rawPendingExplosions = tag.getList("PendingExplosions").orElse(new ListTag());
            data.rawSimulationsToTick = tag.getList("SimulationsToTick").orElse(new ListTag());
            data.rawToRemoveExplosions = tag.getList("ToRemoveExplosions").orElse(new ListTag());
            data.rawToProcessSoloExplosions = tag.getList("ToProcessSoloExplosions").orElse(new ListTag());

            return data;
        }

        /**
         * Rebuilds each raw list into objects bound to this level, then drops the raw copy so
         * later calls do not add duplicates. Each entry is cast to CompoundTag, so an entry of any
         * other tag type throws.
         */
        public void setLevel(Level level) {
            this.level = level;

            if (rawPendingExplosions != null) {
                for (Tag explosionTag : rawPendingExplosions) {
                    pendingExplosions.add(PendingExplosion.fromNbt(level, (CompoundTag) explosionTag));
                }
                rawPendingExplosions = null;
            }

            if (rawSimulationsToTick != null) {
                for (Tag simTag : rawSimulationsToTick) {
                    simulationsToTick.add(ShockwaveSimulation.fromNbt(level, (CompoundTag) simTag));
                }
                rawSimulationsToTick = null;
            }

            if (rawToRemoveExplosions != null) {
                for (Tag explosionTag : rawToRemoveExplosions) {
                    toRemove.add(PendingExplosion.fromNbt(level, (CompoundTag) explosionTag));
                }
                rawToRemoveExplosions = null;
            }

            if (rawToProcessSoloExplosions != null) {
                for (Tag explosionTag : rawToProcessSoloExplosions) {
                    toProcessSolo.add(PendingExplosion.fromNbt(level, (CompoundTag) explosionTag));
                }
                rawToProcessSoloExplosions = null;
            }
        }

        /**
         * Writes every collection in full, including the scratch ones, and clears the dirty flag;
         * the codec getters call it as well.
         */
        public CompoundTag save(CompoundTag tag) {
            tag.putInt("CurrentTick", currentTick);
            tag.putInt("MergedCount", mergedCount);
            tag.putInt("SimTickIndex", simTickIndex);

            ListTag explosionList = new ListTag();
            for (PendingExplosion explosion : pendingExplosions) {
                explosionList.add(explosion.toNbt());
            }
            tag.put("PendingExplosions", explosionList);

            ListTag simTickList = new ListTag();
            for (ShockwaveSimulation sim : simulationsToTick) {
                simTickList.add(sim.toNbt());
            }
            tag.put("SimulationsToTick", simTickList);

            ListTag toRemoveList = new ListTag();
            for (PendingExplosion explosion : toRemove) {
                toRemoveList.add(explosion.toNbt());
            }
            tag.put("ToRemoveExplosions", toRemoveList);

            ListTag toProcessSoloList = new ListTag();
            for (PendingExplosion explosion : toProcessSolo) {
                toProcessSoloList.add(explosion.toNbt());
            }
            tag.put("ToProcessSoloExplosions", toProcessSoloList);

            setDirty(false);
            return tag;
        }
    }
}
