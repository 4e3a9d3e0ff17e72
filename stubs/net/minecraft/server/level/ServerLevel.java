// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server = new MinecraftServer();
    private final DimensionDataStorage dataStorage;

    public ServerLevel() {
        this(new CompoundTag());
    }

    // A level loaded from what DimensionDataStorage.save() wrote
    public ServerLevel(CompoundTag savedData) {
        this.dataStorage = new DimensionDataStorage(savedData);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            server.getPlayerList().getPlayers().add(player);
        }
        return super.addFreshEntity(entity);
    }

    // One game tick, as far as the mod's jobs need it
    public void tick() {
        // Only TNT fuses and ender pearls act, and only Post events are posted, where in the game
        // each entity also moves and NeoForge posts Pre tick events too.
        entities.values().removeIf(Entity::isRemoved);
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity instanceof PrimedTnt tnt) {
                tnt.setFuse(tnt.getFuse() - 1);
                if (tnt.getFuse() <= 0) {
                    tnt.discard();
                    explode(tnt, tnt.getX(), tnt.getY(), tnt.getZ(), 4.0F, ExplosionInteraction.TNT);
                }
            } else if (entity instanceof ThrownEnderpearl pearl) {
                loadChunk(pearl.blockPosition());
            }
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
