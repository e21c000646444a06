/*
 * Answers the platform-helper questions for NeoForge: the platform name, whether a mod is in the
 * loader's mod list, whether the loader runs outside production, and the loader's config
 * directory. Each river and flora setting is forwarded to StreamsConfigNeo on every call rather
 * than held in a field, so the helper keeps no state of its own. Stream water and falling-water
 * states are not overridden, so the interface defaults (plain water, and null) apply.
 */
package dev.pritavan.platform;

import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.platform.services.IPlatformHelper;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {

        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {

        // Queries the loader's mod list on each call, with no caching in this class.
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {

        // Inverts the loader's production flag, so the interface's getEnvironmentName default
        // yields "development" whenever the loader is not in production.
        return !FMLLoader.isProduction();
    }

    // Generation settings are read from StreamsConfigNeo.
    @Override public boolean generateRivers() { return StreamsConfigNeo.generateRivers(); }
    @Override public double biomeWetness(Holder<Biome> biome) {
        // Takes wetness from the downfall of the biome's modified climate settings, in place of
        // the interface default of 1.0, so each biome gets its own value.
        return biome.value().getModifiedClimateSettings().downfall();
    }
    @Override public int gridSpacing() { return StreamsConfigNeo.gridSpacing(); }
    @Override public double widthScale() { return StreamsConfigNeo.widthScale(); }
    @Override public double wetnessMultiplier() { return StreamsConfigNeo.wetnessMultiplier(); }
    @Override public int plateScale() { return StreamsConfigNeo.plateScale(); }
    @Override public int terrainSampleSpacing() { return StreamsConfigNeo.terrainSampleSpacing(); }
    @Override public int valleySnapRadius() { return StreamsConfigNeo.valleySnapRadius(); }
    @Override public int prefetchRadius() { return StreamsConfigNeo.prefetchRadius(); }
    @Override public boolean connectNearbyWater() { return StreamsConfigNeo.connectNearbyWater(); }
    @Override public int connectRadius() { return StreamsConfigNeo.connectRadius(); }
    @Override public boolean sinkRooted() { return StreamsConfigNeo.sinkRooted(); }
    @Override public double growDensity() { return StreamsConfigNeo.growDensity(); }
    @Override public boolean confineToBanks() { return StreamsConfigNeo.confineToBanks(); }
    @Override public boolean clearFloatingSnow() { return StreamsConfigNeo.clearFloatingSnow(); }
    @Override public boolean containmentBerm() { return StreamsConfigNeo.containmentBerm(); }
    @Override public double meanderStrength() { return StreamsConfigNeo.meanderStrength(); }
    @Override public double baseWidth() { return StreamsConfigNeo.baseWidth(); }
    @Override public double maxWidth() { return StreamsConfigNeo.maxWidth(); }
    @Override public double streamDepth() { return StreamsConfigNeo.streamDepth(); }
    @Override public double bankNoise() { return StreamsConfigNeo.bankNoise(); }
    @Override public boolean bermYieldToStreams() { return StreamsConfigNeo.bermYieldToStreams(); }
    /**
     * Resolves to the loader's config directory instead of the interface's relative "config" path.
     */
    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    /**
     * Vegetation and bank settings are also read from StreamsConfigNeo on each call, so the class
     * keeps no copy of them.
     */
    @Override public int vegetation() { return StreamsConfigNeo.vegetation(); }
    @Override public int allWaterFlora() { return StreamsConfigNeo.allWaterFlora(); }
    @Override public int allWaterBanks() { return StreamsConfigNeo.allWaterBanks(); }
    @Override public boolean customBanks() { return StreamsConfigNeo.customBanks(); }
    @Override public boolean fastOceanSkip() { return StreamsConfigNeo.fastOceanSkip(); }
    @Override public int biomeBoostPercent() { return StreamsConfigNeo.biomeBoostPercent(); }
    @Override public int bankGrassPercent() { return StreamsConfigNeo.bankGrassPercent(); }
    @Override public int floraRadius() { return StreamsConfigNeo.floraRadius(); }
}
