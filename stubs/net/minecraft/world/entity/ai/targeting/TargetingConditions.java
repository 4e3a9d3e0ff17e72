// Stand-in for Minecraft 1.21.5 (not the game's code): only what More Explosions and its example call.
package net.minecraft.world.entity.ai.targeting;

public record TargetingConditions(double range) {
    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(Double.MAX_VALUE);
    }

    public TargetingConditions range(double range) {
        return new TargetingConditions(range);
    }
}
