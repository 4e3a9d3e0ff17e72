// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class MinecartTNT extends Entity {
    public MinecartTNT(Level level) {
        super(level);
    }
}
