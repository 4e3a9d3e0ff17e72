// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public record Holder<T>(ResourceLocation id) {
    private static final Map<TagKey<?>, Set<String>> TAGS = new ConcurrentHashMap<>();

    // A tag is the list of ids in data/<namespace>/tags/<registry>/<path>.json on the classpath
    public boolean is(TagKey<T> tag) {
        return TAGS.computeIfAbsent(tag, Holder::load).contains(id.toString());
    }

    private static Set<String> load(TagKey<?> tag) {
        String file = "/data/" + tag.location().getNamespace() + "/tags/" + tag.registry().location().getPath()
                + "/" + tag.location().getPath() + ".json";
        Set<String> ids = new HashSet<>();
        try (InputStream in = Holder.class.getResourceAsStream(file)) {
            if (in != null) {
                // Entries are read as plain id strings: a "#" tag reference stays literal and an
                // object entry throws, while the game resolves both.
                for (JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("values")) {
                    ids.add(value.getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
