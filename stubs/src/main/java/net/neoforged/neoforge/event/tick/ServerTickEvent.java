// Stand-in for the host (NeoForge 21.1): the game-bus events around each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * A server tick. Abstract, as in NeoForge: listeners take {@link Post} (the event bus refuses
 * listeners for an abstract event class). NeoForge also fires a {@code Pre}; the mod doesn't use it.
 */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Fired after the server has ticked its levels. */
    public static class Post extends ServerTickEvent {

        /** Host: fired by the server at the end of each tick. */
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
