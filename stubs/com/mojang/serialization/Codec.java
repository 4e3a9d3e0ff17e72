// Stand-in for Mojang's codec library (not its code): only what More Explosions calls, encoding to and from CompoundTag.
package com.mojang.serialization;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public interface Codec<A> {
    Codec<Integer> INT = of(Integer.class);

    Object encode(A value);

    A decode(Object value);

    /**
     * Stub codecs return the value itself on encode and cast on decode; the real library goes
     * through DynamicOps and returns a DataResult.
     */
    static <A> Codec<A> of(Class<A> type) {
        return new Codec<>() {
            public Object encode(A value) {
                return value;
            }

            public A decode(Object value) {
                return type.cast(value);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public Object encode(List<A> values) {
                return values.stream().map(element::encode).toList();
            }

            public List<A> decode(Object value) {
                return ((List<?>) value).stream().map(element::decode).toList();
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public void encode(A value, CompoundTag tag) {
                tag.put(name, codec.encode(value));
            }

            public A decode(CompoundTag tag) {
                Object value = tag.get(name);
                // A missing field gives null here, not an error.
                return value == null ? null : codec.decode(value);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            public void encode(Optional<A> value, CompoundTag tag) {
                value.ifPresent(present -> field.encode(present, tag));
            }

            public Optional<A> decode(CompoundTag tag) {
                return Optional.ofNullable(field.decode(tag));
            }
        };
    }
}
