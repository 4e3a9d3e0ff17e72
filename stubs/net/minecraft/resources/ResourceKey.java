// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
