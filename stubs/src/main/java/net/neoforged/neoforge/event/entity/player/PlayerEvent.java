// Stand-in for the host (NeoForge 21.1): game-bus events about a player.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/**
 * An event about one player. Abstract, as in NeoForge: listeners take one of the nested events
 * (the event bus refuses listeners for an abstract event class).
 */
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    /** The player the event is about. */
    public Player getEntity() {
        return player;
    }

    /** A player has joined the server (on the server, the player is a {@code ServerPlayer}). */
    public static class PlayerLoggedInEvent extends PlayerEvent {

        /** Host: fired by the server once the player is in the world. */
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }
}
