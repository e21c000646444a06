package dev.pritavan.core;

import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.cache.PlateRiverCache;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSample;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

/**
 * The worldgen-facing facade: given an injected {@link TerrainSampler} and
 * {@link StreamsConfig}, answers "is this column inside a river, and if so which one".
 *
 * <p>This class is free of any Minecraft dependency. The Minecraft-typed compose layer
 * consumes {@link ColumnPlan}.
 *
 * <p>Per-plate river networks are cached and built lazily on first touch.
 */
public final class RiverEngine {

    /**
     * Terrain height treated as open ocean; build metrics count samples at this height as
     * skipped ocean samples.
     */
    public static final double OCEAN_SKIP_HEIGHT = 0.0;

    /** Channel width at which the water surface sinks the full ditch inset below the grade. */
    private static final double DEPTH_TAPER_HALFWIDTH = 3.0;

    private final long seed;
    private final StreamsConfig cfg;
    private final TerrainSampler sampler;
    private final WetnessSampler wetness;
    private final PlateLattice lattice;
    /** Plate networks without cross-plate connection segments. */
    private final PlateRiverCache baseCache = new PlateRiverCache();
    /** The player-facing set: {@link #baseCache} networks plus connection segments. */
    private final PlateRiverCache fullCache = new PlateRiverCache();
    /** Whether {@link #networkFor} adds connection segments (otherwise it returns {@link #baseFor}). */
    private final boolean connect;
    /** Optional observer of {@link #baseFor} builds; carries the build metrics. */
    private volatile BuildListener buildListener;
    /** Optional on-disk network cache consulted by {@link #baseFor} on a miss (see {@link NetworkStore}). */
    private volatile NetworkStore networkStore;

    public RiverEngine(long seed, StreamsConfig cfg, TerrainSampler sampler) {
        // Default wetness is a constant 1.0 at every position.
        this(seed, cfg, sampler, (x, y, z) -> 1.0);
    }

    public RiverEngine(long seed, StreamsConfig cfg, TerrainSampler sampler, WetnessSampler wetness) {
        this.seed = seed;
        this.cfg = cfg;
        this.sampler = sampler;
        this.wetness = wetness;
        // The lattice depends only on seed and plate config, so plate keys are stable for a given
        // world.
        this.lattice = new PlateLattice(seed, cfg.plateScale(), cfg.plateJitter());
        // connectNearbyWater off → the base network IS the full network; one build serves both views.
        this.connect = cfg.connectNearbyWater();
    }

    public StreamsConfig config() {
        return cfg;
    }

    /** The plate containing world column {@code (x, z)}. */
    public PlateKey plateAt(int x, int z) {
        // Uses the column center, as plan, inAnyChannel and lakeAt do, so a column is always
        // tested at the same point.
        return lattice.plateAt(x + 0.5, z + 0.5);
    }

    /** Registers a callback fired after each plate network is built. */
    public void setBuildListener(BuildListener listener) {
        this.buildListener = listener;
    }

    /**
     * Installs (or clears) the on-disk network cache: {@link #baseFor} checks it before building and
     * saves fresh builds into it.
     */
    public void setNetworkStore(NetworkStore store) {
        this.networkStore = store;
    }

    /**
     * The player-facing network for a plate: flows plus connection segments. Equals
     * {@link #baseFor} when {@code connectNearbyWater} is off.
     */
    public RiverNetwork networkFor(PlateKey key) {
        // With connection off, fullCache stays empty and every lookup goes through baseCache.
        if (!connect) return baseFor(key);
        // connectNetwork gets baseFor, so neighbouring plates' flow networks come from the same
        // cache and store.
        return fullCache.get(key, () -> NetworkTracer.connectNetwork(key, this::baseFor, lattice, sampler, cfg, seed));
    }

    /**
     * The flow network itself with no cross-plate connection segments. Routes through the on-disk
     * store when one is installed.
     */
    public RiverNetwork baseFor(PlateKey key) {
        return baseCache.get(key, () -> {
            // Read once into a local so a concurrent setNetworkStore cannot swap stores between
            // load and save.
            NetworkStore store = networkStore;
            if (store != null) {
                RiverNetwork loaded = store.load(key);
                // A loaded network skips buildNetwork, so no BuildListener callback fires for it.
                if (loaded != null) return loaded;
            }
            RiverNetwork net = buildNetwork(key);
            // Only fresh builds are saved; networks loaded from the store are not written back.
            if (store != null) store.save(key, net);
            return net;
        });
    }

    private RiverNetwork buildNetwork(PlateKey key) {
        BuildListener listener = this.buildListener;
        // Without a listener, the build uses the sampler directly with no counting wrapper.
        if (listener == null) return NetworkTracer.build(new PlateDomain(lattice, key), sampler, wetness, cfg, seed);
        // One-element arrays because the lambda can capture only effectively final locals.
        int[] real = {0};
        int[] oceanSkipped = {0};
        // Wraps the sampler only to count calls; heights pass through unchanged.
        TerrainSampler counting = (x, z) -> {
            double h = sampler.height(x, z);
            // Exact equality: only a height of exactly 0.0 counts as ocean.
            if (h == OCEAN_SKIP_HEIGHT) oceanSkipped[0]++; else real[0]++;
            return h;
        };
        long t0 = System.nanoTime();
        RiverNetwork net = NetworkTracer.build(new PlateDomain(lattice, key), counting, wetness, cfg, seed);
        // Nanoseconds divided by 1e6 give milliseconds: 2,500,000 ns reports 2.5.
        listener.onBuilt(key, real[0], oceanSkipped[0], (System.nanoTime() - t0) / 1.0e6, net.segmentCount());
        return net;
    }

    /** The river network covering world column {@code (x, z)} (its containing plate's). */
    public RiverNetwork networkAt(int x, int z) {
        return networkFor(plateAt(x, z));
    }

    /** Full river plan for world column {@code (x, z)}, returning {@link ColumnPlan#NONE} off-river. */
    public ColumnPlan plan(int x, int z) {
        double px = x + 0.5, pz = z + 0.5;
        // Search wide enough to cover the widest channel plus its bank ...
        double searchRadius = cfg.maxWidth() * (1 + cfg.bankWidth()) + 2;
        // ... and, with connection on, the connection radius. The nearest channel may belong to a
        // different plate than the one containing this column, so candidates are collected across
        // all plates within the search radius.
        if (connect) searchRadius = Math.max(searchRadius, cfg.connectRadius());
        RiverSample s = null;
        for (PlateKey key : lattice.platesWithin(px, pz, searchRadius)) {
            RiverSample cand = networkFor(key).sample(px, pz, searchRadius);
            // Keeps the nearest candidate across plates; on equal distance the plate listed first
            // wins.
            if (cand != null && (s == null || cand.distance() < s.distance())) s = cand;
        }
        if (s == null) return ColumnPlan.NONE;
        double w = s.width();
        double dist = s.distance();
        // Bank ramp at least 5 blocks wide.
        double bank = Math.max(5, w * cfg.bankWidth());
        // Beyond the bank's outer edge the column gets no plan.
        if (dist > w + bank) return ColumnPlan.NONE;
        // Narrow channels sink less of the ditch inset below the grade.
        double depthTaper = 0.5 + 0.5 * Math.min(1.0, w / DEPTH_TAPER_HALFWIDTH);
        // The water surface sits the tapered ditch inset below the grade, clamped to no lower
        // than one below sea level.
        int waterSurfaceY = Math.max(cfg.seaLevel() - 1,
            (int) Math.floor(s.gradeY()) - (int) Math.round(cfg.ditchInset() * depthTaper));
        // Depth is at least 1 block: w 2 and streamDepth 0.3 give round(1.2) = 1.
        int depth = Math.max(1, (int) Math.round(2 * w * cfg.streamDepth()));
        int bedY = waterSurfaceY - depth;
        // Columns within the channel half-width are in the channel.
        boolean inChannel = dist <= w;
        // Position through the bank: 0 at the channel edge rising to 1 at the bank's outer edge,
        // shaped by the bank blend exponent.
        double bankPosition = Math.max(0.0, Math.min(1.0, (dist - w) / bank));
        double bankBlend = Math.pow(bankPosition, cfg.bankBlendExponent());
        return new ColumnPlan(inChannel, true, waterSurfaceY, bedY, bankBlend, dist, w,
            s.gradeY(), s.slope(), s.dirX(), s.dirZ(), s.terminal(), s.source(), s.upstreamSlope());
    }

    /**
     * True when column {@code (x, z)} lies inside any nearby plate's channel, ignoring the bank
     * gate {@link #plan} applies.
     */
    public boolean inAnyChannel(int x, int z) {
        double px = x + 0.5, pz = z + 0.5;
        // Same radius as plan but never widened to connectRadius, even with connection on.
        double searchRadius = cfg.maxWidth() * (1 + cfg.bankWidth()) + 2;
        for (PlateKey key : lattice.platesWithin(px, pz, searchRadius)) {
            if (networkFor(key).inAnyChannel(px, pz, searchRadius)) return true;
        }
        return false;
    }

    /**
     * The level of the lake covering column {@code (x, z)}, or {@link RiverNetwork#NO_LAKE}
     * when none.
     */
    public int lakeSurfaceAt(int x, int z) {
        Lake lake = lakeAt(x, z);
        return lake == null ? RiverNetwork.NO_LAKE : lake.level();
    }

    /**
     * The lake covering column {@code (x, z)}, or null when dry. Looks across plate borders and
     * takes the lowest level when plates overlap.
     */
    public Lake lakeAt(int x, int z) {
        double px = x + 0.5, pz = z + 0.5;
        Lake best = null;
        // Only plates within one grid spacing can hold a lake covering this column.
        for (PlateKey key : lattice.platesWithin(px, pz, cfg.gridSpacing())) {
            Lake lake = baseFor(key).lakeAt(x, z);
            // The lowest level wins where plates overlap, so a column gets a single lake surface.
            if (lake != null && (best == null || lake.level() < best.level())) best = lake;
        }
        return best;
    }

    /**
     * Whether the plate's player-facing network is already cached, without building it. Checks the
     * full cache when connecting, otherwise the base cache.
     */
    public boolean isPlateCached(PlateKey key) {
        // Never builds or loads; a plate held only in the on-disk store reports false until first
        // use.
        return (connect ? fullCache : baseCache).contains(key);
    }

    /** Number of plates currently in the base cache — for tests and diagnostics. */
    public int cachedPlateCount() {
        // Counts base networks only; fullCache entries are not included.
        return baseCache.size();
    }

    /**
     * Observes a plate network build: non-ocean terrain samples versus ocean samples, plus the
     * build's wall time in milliseconds and the network's final segment count.
     */
    @FunctionalInterface
    public interface BuildListener {
        void onBuilt(PlateKey key, int realSamples, int oceanSamplesSkipped, double millis, int segments);
    }
}
