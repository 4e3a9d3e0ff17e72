// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

// A plain Level stands for a client's level; ServerLevel is the server's
public class Level implements LevelAccessor {
    public final Random random = new Random();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    public boolean isClientSide() {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Flags are ignored and true is returned even for an unchanged state; the game updates per
     * flags and returns false then.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
    }

    public boolean isLoaded(BlockPos pos) {
        return loadedChunks.contains(chunkOf(pos));
    }

    public void loadChunk(BlockPos pos) {
        loadedChunks.add(chunkOf(pos));
    }

    private static long chunkOf(BlockPos pos) {
        return (long) (pos.getX() >> 4) << 32 | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
    }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /**
     * Only the entity's position is tested here, where the game intersects the entity's bounding
     * box.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return entities.values().stream()
                .filter(entity -> !entity.isRemoved() && type.isInstance(entity) && box.contains(entity.position()))
                .map(type::cast).toList();
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntitiesOfClass(Entity.class, box).stream().filter(entity -> entity != except).toList();
    }

    public Player getNearestPlayer(TargetingConditions conditions, double x, double y, double z) {
        Vec3 pos = new Vec3(x, y, z);
        Player nearest = null;
        for (Player player : getEntitiesOfClass(Player.class, AABB.INFINITE)) {
            double distance = player.position().distanceTo(pos);
            // Only the range is checked here; the game applies all targeting conditions.
            if (distance <= conditions.range() && (nearest == null || distance < nearest.position().distanceTo(pos))) {
                nearest = player;
            }
        }
        return nearest;
    }

    // The vanilla blast is not rebuilt: only its start is posted, for mods to take over
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, new Explosion(new Vec3(x, y, z), radius)));
    }

    public <T> Holder<T> holderOrThrow(ResourceKey<T> key) {
        return new Holder<>(key.location());
    }

    public enum ExplosionInteraction {
        TNT
    }
}
