package dev.pritavan.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Job 3 (stream and lake generation), engine side: the {@link RiverEngine} configured the way
 * {@code StreamsWorldgen.engine} configures it, over a synthetic valley that drains west into the
 * sea and holds one basin. Also the plate cache behind it: one build per plate, a failed build retried.
 */
public class RiverEngineTest {
    public static final long SEED = 1210L;
    /** The plate the valley lies in; the valley axis runs along z = {@link #ZC}, the sea is west of {@link #X0}. */
    public static final PlateKey VALLEY_PLATE = new PlateKey(0, 0);
    /**
     * Same seed and the 512 scale used by worldgenConfig(), so the valley coordinates below come
     * from plate (0, 0)'s own seed point.
     */
    private static final PlateLattice LATTICE = new PlateLattice(SEED, 512, 0.45);
    /**
     * Snapped down to a multiple of 32; for example, a seed z of 75.3 gives 64.
     */
    public static final int ZC = Math.floorDiv((int) LATTICE.seedZ(0, 0), 32) * 32;
    /**
     * The sea edge sits 100 blocks west of the seed point, so the plate's seed point lies on the
     * valley floor.
     */
    public static final int X0 = (int) LATTICE.seedX(0, 0) - 100;
    /** Centre of a 12-block-deep bowl in the valley floor. */
    public static final int BASIN_X = X0 + 260;

    /** A V valley (walls 0.5, floor rising 0.05 eastward from sea level at X0) cut into a plateau that tilts east. */
    public static final TerrainSampler VALLEY = (x, z) -> {
        // The lower surface wins. Near the axis that is the valley: 63 at X0, up 1 per 20 blocks
        // east and 1 per 2 blocks off-axis. Farther out it is the plateau: 100 at X0, down 1 per
        // 50 blocks. At X0 + 200 on the axis, min(73, 96) = 73.
        double h = Math.min(63 + 0.05 * (x - X0) + 0.5 * Math.abs(z - ZC), 100 - 0.02 * (x - X0));
        double r = Math.hypot(x - BASIN_X, z - ZC);
        // Within radius 64 the bowl lowers the floor by up to 12 at the centre, tapering linearly
        // to 0 at the rim. At r = 32 the drop is 6.
        return r < 64 ? h - 12 * (1 - r / 64) : h;
    };

    /**
     * The config {@code StreamsWorldgen.engine} builds with the mod's config at its defaults (MEDIUM
     * preset), except the smallest plate scale the config accepts (512) to keep builds quick.
     */
    public static StreamsConfig worldgenConfig() {
        QualityPreset q = QualityPreset.MEDIUM;
        // MEDIUM supplies grid spacing, sample spacing and snap radius; 512 takes the place of its
        // plate scale.
        return StreamsConfig.defaults(q.gridSpacing, 1.0, 512, q.terrainSampleSpacing, q.valleySnapRadius)
                .withMinRiverAccumulation(6.0)
                .withWetnessMultiplier(1.0)
                .withConnect(false, 24)
                .withSinkRooted(false)
                .withGrowDensity(0.75)
                .withConfineToBanks(false)
                .withContainmentBerm(true)
                .withAppearance(1.2, 0.4, 10.0, 0.34)
                .withBankNoise(0.35);
    }

    public static RiverEngine valleyEngine(StreamsConfig cfg, TerrainSampler terrain) {
        // The last callback returns 0.8 at every (x, y, z), keeping that input uniform over the
        // valley.
        return new RiverEngine(SEED, cfg, terrain, (x, y, z) -> 0.8);
    }

    @Test
    void valleyFloorIsChannelPlateauIsNotAndEachPlateIsBuiltOnce() {
        RiverEngine engine = valleyEngine(worldgenConfig(), VALLEY);
        Map<PlateKey, AtomicInteger> builds = new ConcurrentHashMap<>();
        // Counts builds per plate; the concurrent map and atomic counters keep the counts right if
        // builds report from other threads.
        engine.setBuildListener((key, real, ocean, millis, segments) ->
                builds.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet());

        // Along the valley floor, below and above the basin, a channel runs within a few blocks of the axis.
        ColumnPlan mouth = null, head = null;
        for (int x = X0; x <= X0 + 420; x += 15) {
            if (x > X0 + 170 && x < X0 + 320) continue; // the basin reach
            ColumnPlan best = null;
            // Searches 12 blocks either side of the axis and keeps the channel plan with the
            // smallest distance().
            for (int z = ZC - 12; z <= ZC + 12; z++) {
                ColumnPlan p = engine.plan(x, z);
                if (p.inChannel() && (best == null || p.distance() < best.distance())) best = p;
            }
            assertNotNull(best, "channel near the valley floor at x=" + x);
            assertTrue(best.inCorridor() && best.bedY() < best.waterSurfaceY()
                    && best.waterSurfaceY() >= engine.config().seaLevel() - 1, "plan at x=" + x + ": " + best);
            if (mouth == null) mouth = best;
            head = best;
        }
        // Compares the first and last sampled reaches, taken every 15 blocks from X0 to X0 + 420
        // with the basin skipped.
        assertTrue(head.waterSurfaceY() > mouth.waterSurfaceY() + 5, "the water descends toward the sea");
        // The bowl holds a lake above sea level.
        assertTrue(engine.lakeSurfaceAt(BASIN_X, ZC) > engine.config().seaLevel());

        // Far out on the plateau: no channel, no bank corridor, no lake.
        for (int x = X0 + 100; x <= X0 + 500; x += 100) {
            // At 150 blocks off the axis the valley term is at least 63 + 75 = 138, above the
            // plateau's 100 at most, so these columns are plateau.
            for (int z : new int[] {ZC - 150, ZC + 150}) {
                assertSame(ColumnPlan.NONE, engine.plan(x, z), "(" + x + ", " + z + ")");
                assertFalse(engine.inAnyChannel(x, z));
                assertEquals(Integer.MIN_VALUE, engine.lakeSurfaceAt(x, z));
            }
        }

        // Hundreds of queries touched several plates, each built exactly once; asking again builds nothing.
        assertTrue(builds.containsKey(VALLEY_PLATE) && builds.size() > 1, builds.toString());
        builds.forEach((key, n) -> assertEquals(1, n.get(), "builds of " + key));
        assertSame(engine.networkFor(VALLEY_PLATE), engine.networkFor(VALLEY_PLATE));
        assertTrue(engine.isPlateCached(VALLEY_PLATE));
        assertEquals(1, builds.get(VALLEY_PLATE).get());
        // Only completed builds are cached, so the cache count equals the number of distinct
        // plates built.
        assertEquals(builds.size(), engine.cachedPlateCount());
    }

    @Test
    void aFailedPlateBuildIsRetriedOnTheNextQuery() {
        AtomicBoolean failing = new AtomicBoolean(true);
        RiverEngine engine = valleyEngine(worldgenConfig(), (x, z) -> {
            // Throws from inside the build, so the first networkFor fails before the listener is
            // told anything.
            if (failing.get()) throw new IllegalStateException("terrain not ready");
            return VALLEY.height(x, z);
        });
        AtomicInteger builds = new AtomicInteger();
        engine.setBuildListener((key, real, ocean, millis, segments) -> builds.incrementAndGet());

        assertThrows(RuntimeException.class, () -> engine.networkFor(VALLEY_PLATE));
        assertFalse(engine.isPlateCached(VALLEY_PLATE), "a failed build is not cached");
        // The listener fires only for a build that completed.
        assertEquals(0, builds.get());

        failing.set(false);
        assertTrue(engine.networkFor(VALLEY_PLATE).segmentCount() > 0, "the retry builds the network");
        // Served from the cache after the successful retry, so the count stays at one.
        engine.networkFor(VALLEY_PLATE);
        assertEquals(1, builds.get());
    }
}
