// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NbtUtils {
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return tag;
    }

    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block air = Blocks.AIR;
        Block block = tag.getString("Name").map(name -> blocks.getValue(ResourceLocation.parse(name))).orElse(air);
        // Block properties are neither written nor read here, unlike the game.
        return block.defaultBlockState();
    }
}
