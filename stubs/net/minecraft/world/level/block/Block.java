// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;

    private final float explosionResistance;
    private final boolean fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(float explosionResistance, boolean fluid) {
        this.explosionResistance = explosionResistance;
        this.fluid = fluid;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public boolean isFluid() {
        return fluid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * A new holder each call, equal by id; the game returns one fixed holder.
     */
    public Holder<Block> builtInRegistryHolder() {
        return new Holder<>(BuiltInRegistries.BLOCK.getKey(this));
    }
}
