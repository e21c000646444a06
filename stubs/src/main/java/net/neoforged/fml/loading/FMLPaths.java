// Stand-in for the host (NeoForge 21.1): the game's directories.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * The directories of the running game. Until {@link StandInModLoader#load} names the game
 * directory, it is the working directory, as for a game started from its own folder.
 */
public enum FMLPaths {
    /** The game directory. */
    GAMEDIR,
    /** {@code <game dir>/config}: mod config files. */
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath().normalize();

    /** Sets the game directory the others derive from (the mod loader calls this). */
    static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** The absolute path of this directory. */
    public Path get() {
        return switch (this) {
            case GAMEDIR -> gameDir;
            case CONFIGDIR -> gameDir.resolve("config");
        };
    }
}
