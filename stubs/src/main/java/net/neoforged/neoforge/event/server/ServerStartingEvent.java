// Stand-in for the host (NeoForge 21.1): the game-bus event fired as the server starts.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Fired on {@code NeoForge.EVENT_BUS} once the server's levels exist, before it ticks. */
public class ServerStartingEvent extends Event {
    private final MinecraftServer server;

    /** Host: fired by the server. */
    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
