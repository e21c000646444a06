// Stand-in for the host (NeoForge 21.1): the game-bus event fired as the server stops.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Fired on {@code NeoForge.EVENT_BUS} when the server begins to stop, before it saves. */
public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    /** Host: fired by the server. */
    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
