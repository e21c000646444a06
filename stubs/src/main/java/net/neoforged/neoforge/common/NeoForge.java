// Stand-in for the host (NeoForge 21.1): the game-wide event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    /** The game event bus (server ticks, commands, logins, stopping), a real NeoForge bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
