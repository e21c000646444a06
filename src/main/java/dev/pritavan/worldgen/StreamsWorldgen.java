/*
 * Declares the feature instances and registry keys for the river carver, stream vegetation and
 * snow cleanup, and keeps one lazily built RiverEngine per ServerLevel in a synchronized weak map.
 * engine() is the entry point: the first call for a level builds a terrain sampler, a wetness
 * sampler and a config from platform settings, attaches a build-logging listener and a file-backed
 * network store, then caches the engine. Later calls return the cached engine. The overworld's
 * engine is also published through the volatile active field. clearActive() empties both and drops
 * pending prefetches.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.platform.Services;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The river world-generation features and their configured/placed keys, plus the shared
 * engine: one {@link RiverEngine} per server level.
 */
public final class StreamsWorldgen {
    /**
     * Holds only static members, so no instances are made.
     */
    private StreamsWorldgen() {}

    /** Id of our worldgen feature. */
    public static final ResourceLocation RIVER_CARVER_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "river_carver");

    /**
     * StreamVegetationFeature skips biome features whose feature is this exact object, so the
     * registered carver must be this same instance.
     */
    public static final Feature<NoneFeatureConfiguration> RIVER_CARVER =
            new RiverCarverFeature(NoneFeatureConfiguration.CODEC);

    /** Keys of the configured and placed carver feature. */
    public static final ResourceKey<ConfiguredFeature<?, ?>> RIVER_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "river"));
    /**
     * Shares the path "river" with the configured key, but the two keys live in different
     * registries.
     */
    public static final ResourceKey<PlacedFeature> RIVER_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "river"));

    /** Id of the stream-vegetation feature (grass on stream sides). */
    public static final ResourceLocation STREAM_VEGETATION_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation");

    /**
     * The vegetation feature compares against this instance to avoid placing itself again through
     * a biome's feature list.
     */
    public static final Feature<NoneFeatureConfiguration> STREAM_VEGETATION =
            new StreamVegetationFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> STREAM_VEGETATION_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation"));
    public static final ResourceKey<PlacedFeature> STREAM_VEGETATION_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "stream_vegetation"));

    /** Id of the snow cleanup feature. */
    public static final ResourceLocation SNOW_CLEANUP_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup");

    public static final Feature<NoneFeatureConfiguration> SNOW_CLEANUP =
            new StreamSnowCleanupFeature(NoneFeatureConfiguration.CODEC);

    public static final ResourceKey<ConfiguredFeature<?, ?>> SNOW_CLEANUP_CONFIGURED =
            ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup"));
    public static final ResourceKey<PlacedFeature> SNOW_CLEANUP_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE,
                    ResourceLocation.fromNamespaceAndPath("pritavan", "snow_cleanup"));

    /** One engine per server level, built from that level's real sampler and seed. */
    private static final Map<ServerLevel, RiverEngine> ENGINES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Minimum accumulation a flow needs to count as a stream. */
    private static final double MIN_STREAM_ACCUMULATION = 6.0;

    /** The most recently used overworld engine. */
    private static volatile RiverEngine active;

    /** The shared engine for a level, created on first use with that level's sampler + seed. */
    public static RiverEngine engine(WorldGenLevel worldGenLevel) {
        ServerLevel level = worldGenLevel.getLevel();
        // Locks on the synchronized map itself, which is also the mutex that map uses internally.
        // Lookup, build and put therefore run as one step, and two threads cannot build separate
        // engines for the same level.
        synchronized (ENGINES) {
            RiverEngine existing = ENGINES.get(level);
            if (existing != null) {
                // Only overworld engines update active; engines for other dimensions are returned
                // without touching it.
                if (level.dimension().equals(Level.OVERWORLD)) {
                    active = existing;
                }
                return existing;
            }
            // Generator and random state come from the level's own chunk source, so sampling
            // matches that level's real terrain noise.
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState randomState = level.getChunkSource().randomState();
            long seed = worldGenLevel.getSeed();

            BiomeSource biomeSource = generator.getBiomeSource();
            Climate.Sampler climateSampler = randomState.sampler();

            // Terrain height of a column (ocean floor). With the fast ocean skip, columns
            // whose biome at sea level is an ocean report 0 without sampling terrain noise.
            TerrainSampler realHeight = (x, z) -> generator.getBaseHeight(
                    x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            // Read once at build time; changing the setting later does not affect an engine that
            // is already cached.
            boolean fastOceanSkip = Services.PLATFORM.fastOceanSkip();
            // QuartPos.fromBlock shifts right by 2, so sea level 63 becomes quart Y 15; the ocean
            // probe samples biomes at that fixed height.
            int oceanProbeY = QuartPos.fromBlock(generator.getSeaLevel());
            // With the skip on, each sample first checks the noise biome at sea level and calls
            // getBaseHeight only for non-ocean columns.
            TerrainSampler sampler = fastOceanSkip ? (x, z) -> {
                Holder<Biome> b = biomeSource.getNoiseBiome(
                        QuartPos.fromBlock(x), oceanProbeY, QuartPos.fromBlock(z), climateSampler);
                if (b.is(BiomeTags.IS_OCEAN)) {
                    return 0.0;
                }
                return realHeight.height(x, z);
            } : realHeight;

            // Wetness takes the noise biome at the full 3D quart position and maps it through the
            // platform's biomeWetness value.
            WetnessSampler wetness = (x, y, z) ->
                    Services.PLATFORM.biomeWetness(biomeSource.getNoiseBiome(
                            QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                            climateSampler));

            // Kept in a local so the build log can report the spacing in use.
            int gridSpacing = Services.PLATFORM.gridSpacing();
            // All config values are taken from platform settings once, when this level's engine is
            // first built.
            RiverEngine engine = new RiverEngine(seed,
                    StreamsConfig.defaults(gridSpacing, Services.PLATFORM.widthScale(),
                                    Services.PLATFORM.plateScale(),
                                    Services.PLATFORM.terrainSampleSpacing(),
                                    Services.PLATFORM.valleySnapRadius())
                            .withMinRiverAccumulation(MIN_STREAM_ACCUMULATION)
                            .withWetnessMultiplier(Services.PLATFORM.wetnessMultiplier())
                            .withConnect(Services.PLATFORM.connectNearbyWater(),
                                    Services.PLATFORM.connectRadius())
                            .withSinkRooted(Services.PLATFORM.sinkRooted())
                            .withGrowDensity(Services.PLATFORM.growDensity())
                            .withConfineToBanks(Services.PLATFORM.confineToBanks())
                            .withContainmentBerm(Services.PLATFORM.containmentBerm())
                            .withAppearance(Services.PLATFORM.meanderStrength(),
                                    Services.PLATFORM.baseWidth(), Services.PLATFORM.maxWidth(),
                                    Services.PLATFORM.streamDepth())
                            .withBankNoise(Services.PLATFORM.bankNoise()),
                    sampler, wetness);
            // Per-build telemetry: samples taken from terrain noise vs. answered by the
            // ocean shortcut.
            engine.setBuildListener((key, real, oceanSkipped, millis, segments) -> {
                // The total of 0 is guarded to avoid dividing by zero; for example, 30 real and 10
                // skipped samples give 40 in total, and 10*100/40 = 25%.
                int total = real + oceanSkipped;
                int pct = total > 0 ? (oceanSkipped * 100 / total) : 0;
                Constants.LOG.info("Built river region {} @ gridSpacing {}: "
                                + "{} samples ({} real, {} ocean-skipped = {}%), {} segments, {} ms",
                        key, gridSpacing, total, real, oceanSkipped, pct, segments,
                        String.format("%.1f", millis));
            });
            // Persist solved networks per dimension under the world folder; without a store
            // the engine goes on uncached.
            try {
                // A dimension id like "minecraft:overworld" becomes "minecraft_overworld", and any
                // slashes in the path are replaced too, so the id forms one folder name.
                String dim = level.dimension().location().toString()
                        .replace(':', '_').replace('/', '_');
                // Resolves to <world>/pritavan/<dimension folder>, which keeps each dimension's
                // networks separate.
                Path cacheDir = level.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("pritavan").resolve(dim);
                // The store is given the seed and the engine's config alongside the directory.
                engine.setNetworkStore(
                        new FileNetworkStore(cacheDir, seed, engine.config()));
            } catch (RuntimeException e) {
                // A RuntimeException while creating the store is only logged; the engine is still
                // cached and returned without a store.
                Constants.LOG.warn("River network cache unavailable; networks won't "
                        + "persist this session ({})", e.toString());
            }
            // The engine is put into the map only after the listener and store are attached, so
            // any thread waiting on the lock gets a fully set-up engine.
            ENGINES.put(level, engine);
            if (level.dimension().equals(Level.OVERWORLD)) {
                active = engine;
            }
            return engine;
        }
    }

    /** The overworld engine currently in use (or null before one has been built). */
    public static RiverEngine active() {
        // Volatile read with no lock; this may be null, and it holds whichever overworld engine
        // engine() returned most recently.
        return active;
    }

    /** Drops every level's engine and any pending prefetches. */
    public static void clearActive() {
        // Both the published engine and the map are cleared, so the next engine() call builds a
        // fresh engine with the current platform settings.
        active = null;
        synchronized (ENGINES) {
            ENGINES.clear();
        }
        // Pending prefetches are cleared after the lock is released.
        StreamPrefetcher.clearPending();
    }
}
