// Stand-in for Mojang's codec library (not its code): a named field of a CompoundTag.
package com.mojang.serialization;

import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.nbt.CompoundTag;

public abstract class MapCodec<A> {
    public abstract void encode(A value, CompoundTag tag);

    public abstract A decode(CompoundTag tag);

    public MapCodec<A> orElse(A fallback) {
        MapCodec<A> field = this;
        return new MapCodec<>() {
            public void encode(A value, CompoundTag tag) {
                field.encode(value, tag);
            }

            public A decode(CompoundTag tag) {
                A value = field.decode(tag);
                // Only a missing (null) value falls back here; the real orElse also covers decode
                // errors.
                return value == null ? fallback : value;
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
