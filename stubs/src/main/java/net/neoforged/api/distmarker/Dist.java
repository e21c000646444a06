// Stand-in for the host (NeoForge 21.1): the physical side the game runs on.
package net.neoforged.api.distmarker;

/** Which program is running: the game client or the dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    /** Whether this is the client (rendering, client setup). */
    public boolean isClient() {
        return this == CLIENT;
    }
}
