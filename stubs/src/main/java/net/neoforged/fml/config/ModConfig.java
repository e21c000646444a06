// Stand-in for the host (NeoForge 21.1): ModConfig, only its Type enum.
package net.neoforged.fml.config;

/**
 * A mod's config file. The mod only names the kind of config it registers
 * ({@code modContainer.registerConfig(ModConfig.Type.COMMON, spec)}), so only the type is here.
 */
public final class ModConfig {

    /** Which side a config belongs to; the file is {@code config/<modid>-<type>.toml}. */
    public enum Type {
        /** Loaded on both sides, from the game's config directory. */
        COMMON,
        /** Loaded on the client only. */
        CLIENT,
        /** Loaded per world on the server. */
        SERVER
    }

    private ModConfig() {}
}
