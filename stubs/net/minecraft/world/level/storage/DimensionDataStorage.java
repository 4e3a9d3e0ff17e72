// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// Each SavedData is written with its type's codec under its id, and read back with it when first asked for
public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();
    private final CompoundTag saved;

    public DimensionDataStorage(CompoundTag saved) {
        this.saved = saved;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Object tag = saved.get(type.id());
            return tag == null ? type.constructor().get() : type.codec().decode(tag);
        });
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        cache.forEach((type, data) -> tag.put(type.id(), encode(type, data)));
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Object encode(SavedDataType<T> type, SavedData data) {
        data.setDirty(false);
        return type.codec().encode((T) data);
    }
}
