// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

// The game's ids and explosion resistances
public class Blocks {
    public static final Block AIR = register("air", new Block(0.0F, false));
    public static final Block STONE = register("stone", new Block(6.0F, false));
    public static final Block DIRT = register("dirt", new Block(0.5F, false));
    public static final Block SAND = register("sand", new Block(0.5F, false));
    public static final Block OBSIDIAN = register("obsidian", new Block(1200.0F, false));
    public static final Block TNT = register("tnt", new TntBlock());
    public static final Block ANVIL = register("anvil", new Block(1200.0F, false));
    public static final Block WATER = register("water", new Block(100.0F, true));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
