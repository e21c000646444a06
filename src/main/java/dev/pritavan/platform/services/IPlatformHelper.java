package dev.pritavan.platform.services;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loader hooks plus river generation settings. Each default is the value used on any platform that
 * does not override it, so changing a default changes behaviour on those platforms only.
 */
public interface IPlatformHelper {

    /**
     * Gets the name of the current platform
     *
     * @return The name of the current platform.
     */
    String getPlatformName();

    /**
     * Gets the on-disk config directory; defaults to {@code config}.
     */
    default Path configDir() {
        // Relative path, so it resolves against the process working directory.
        return Path.of("config");
    }

    /**
     * Checks if a mod with the given id is loaded.
     *
     * @param modId The mod to check if it is loaded.
     * @return True if the mod is loaded, false otherwise.
     */
    boolean isModLoaded(String modId);

    /**
     * Check if the game is currently in a development environment.
     *
     * @return True if in a development environment, false otherwise.
     */
    boolean isDevelopmentEnvironment();

    /**
     * Whether rivers are generated at all.
     */
    default boolean generateRivers() {
        return true;
    }

    /**
     * The water state for a stream with the given flow direction.
     * Defaults to the plain water block state.
     */
    default BlockState streamWaterState(int flowDir8) {
        // flowDir8 is ignored here, so every flow direction gets the same still-water state.
        return Blocks.WATER.defaultBlockState();
    }

    /**
     * The falling-water stream state for the given flow direction, or {@code null}
     * if the platform provides none.
     */
    default BlockState streamFallingState(int flowDir8) {
        // Callers must handle null, because this is what every platform without an override
        // returns.
        return null;
    }

    /** Biome wetness used when placing rivers. */
    default double biomeWetness(Holder<Biome> biome) {
        // A constant means every biome counts as equally wet, so under this default wetness alone
        // never makes one biome favour streams over another.
        return 1.0;
    }
    /** Spacing (blocks) of the river-candidate grid. */
    default int gridSpacing() {
        return 16;
    }
    /** Multiplier on the channel width. */
    default double widthScale() {
        return 1.0;
    }
    /** Multiplies biome wetness to tune where streams spawn. */
    default double wetnessMultiplier() {
        return 1.0;
    }

    /** Size of a river planning region (plate). */
    default int plateScale() {
        return 768;
    }
    /** Sample spacing (blocks) of the terrain grid rivers flow over. */
    default int terrainSampleSpacing() {
        return 32;
    }
    /** Radius used when snapping rivers to valleys. */
    default int valleySnapRadius() {
        return 8;
    }
    /** Ring of plates prefetched around the player. */
    default int prefetchRadius() {
        return 5;
    }

    /** Whether rivers are joined to nearby water. */
    default boolean connectNearbyWater() {
        // While this is false, connectRadius has no effect.
        return false;
    }
    /** Gap (blocks) within which {@link #connectNearbyWater()} may connect. */
    default int connectRadius() {
        return 24;
    }
    /** Whether rivers are rooted at sinks. */
    default boolean sinkRooted() {
        return false;
    }
    /** Density with which streams grow from candidate points. */
    default double growDensity() {
        return 0.75;
    }
    /** Keep streams confined to their banks. */
    default boolean confineToBanks() {
        return false;
    }
    /** Whether a containment berm is built around streams. */
    default boolean containmentBerm() {
        return true;
    }

    /** Lateral meander strength (0 = none). */
    default double meanderStrength() {
        return 1.2;
    }
    /** Minimum channel width. */
    default double baseWidth() {
        // The defaults keep baseWidth (0.4) well below maxWidth (10.0).
        return 0.4;
    }
    /** Maximum channel width. */
    default double maxWidth() {
        return 10.0;
    }
    /** Stream depth factor. */
    default double streamDepth() {
        return 0.34;
    }
    /** Amount of noise applied to the banks. */
    default double bankNoise() {
        return 0.35;
    }
    /** Whether the containment berm gives way to streams. */
    default boolean bermYieldToStreams() {
        return true;
    }

    /** Vegetation mode. */
    default int vegetation() {
        return 2;
    }
    /** Water flora mode. */
    default int allWaterFlora() {
        return 2;
    }
    /** Water bank mode. */
    default int allWaterBanks() {
        return 1;
    }
    /** Whether custom banks are used. */
    default boolean customBanks() {
        return true;
    }
    /** Whether river work is skipped quickly in ocean. */
    default boolean fastOceanSkip() {
        return true;
    }
    /** Biome flora boost, in percent. */
    default int biomeBoostPercent() {
        return 10;
    }
    /** Share of bank grass, in percent. */
    default int bankGrassPercent() {
        return 40;
    }
    /** Horizontal radius (blocks) for placing flora. */
    default int floraRadius() {
        return 5;
    }
    /** Whether floating snow is cleared. */
    default boolean clearFloatingSnow() {
        return true;
    }

    /**
     * The session's environment type: {@code "development"} or {@code "production"}.
     *
     * @return {@code "development"} in a dev environment, otherwise {@code "production"}.
     */
    default String getEnvironmentName() {
        // Derived on every call from isDevelopmentEnvironment, so a platform only has to implement
        // that one method.
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
