// Stand-in for NeoForge 21.5 (not its code): only what More Explosions and its example call.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    // Posted at the end of each of the level's ticks
    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
