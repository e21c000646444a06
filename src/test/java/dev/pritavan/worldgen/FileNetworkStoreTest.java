/*
 * Drives FileNetworkStore through RiverEngineTest's valley engine and counts plate builds with the
 * engine's build listener. The first test saves a plate through one engine. A second engine over
 * the same directory must then return it with no build and with equal segments, lakes and lake
 * level. The second test writes the file directly and shows that a store with another seed,
 * wetness or config loads null. It then overwrites the segment count and later truncates the file,
 * and each of these also loads null. Finally an engine with the store rebuilds the plate once and
 * rewrites the file at its full size.
 */
package dev.pritavan.worldgen;

import static dev.pritavan.core.RiverEngineTest.SEED;
import static dev.pritavan.core.RiverEngineTest.VALLEY;
import static dev.pritavan.core.RiverEngineTest.VALLEY_PLATE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.RiverEngineTest;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.RiverNetwork;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4 (network cache on disk): {@link FileNetworkStore} as {@code StreamsWorldgen.engine} installs
 * it. A second engine loads the saved plate instead of tracing it; a damaged file or one written
 * under another seed or config is a miss, and a miss is rebuilt and rewritten.
 */
class FileNetworkStoreTest {
    /**
     * One config shared by every store and engine here, so settings match unless a case changes
     * them on purpose.
     */
    private static final StreamsConfig CFG = RiverEngineTest.worldgenConfig();

    /** An engine over the test valley with the store installed; counts its plate builds. */
    private static RiverEngine engine(FileNetworkStore store, AtomicInteger builds) {
        RiverEngine engine = RiverEngineTest.valleyEngine(CFG, VALLEY);
        // Each plate the engine builds bumps the counter; the tests expect zero when the plate
        // came from the store, so the count tells a load from a build.
        engine.setBuildListener((key, real, ocean, millis, segments) -> builds.incrementAndGet());
        engine.setNetworkStore(store);
        return engine;
    }

    @Test
    void aSavedPlateIsLoadedByTheNextEngineInsteadOfBuilt(@TempDir Path world) {
        // The store's directory under the world, per dimension; the valley plate is saved there as
        // r.0.0.srn.
        Path dir = world.resolve("pritavan").resolve("minecraft_overworld");
        AtomicInteger firstBuilds = new AtomicInteger();
        RiverNetwork built = engine(new FileNetworkStore(dir, SEED, CFG), firstBuilds).networkFor(VALLEY_PLATE);
        assertEquals(1, firstBuilds.get());
        assertTrue(Files.isRegularFile(dir.resolve("r.0.0.srn")));
        // After the save, only the finished file remains and no .tmp file is left beside it.
        assertFalse(Files.exists(dir.resolve("r.0.0.srn.tmp")));

        AtomicInteger secondBuilds = new AtomicInteger();
        // A fresh store and engine over the same directory stand in for a server restart.
        RiverEngine restarted = engine(new FileNetworkStore(dir, SEED, CFG), secondBuilds);
        RiverNetwork loaded = restarted.networkFor(VALLEY_PLATE);
        assertEquals(0, secondBuilds.get(), "loaded, not built");
        assertEquals(VALLEY_PLATE, loaded.key());
        assertEquals(built.segments(), loaded.segments());
        assertEquals(built.lakes().size(), loaded.lakes().size());
        assertFalse(built.lakes().isEmpty(), "the valley's basin holds a lake");
        // Lakes are compared field by field, with assertArrayEquals for the mask array, rather
        // than through equals on the lake objects.
        for (int i = 0; i < built.lakes().size(); i++) {
            Lake a = built.lakes().get(i), b = loaded.lakes().get(i);
            assertEquals(a.level(), b.level());
            assertEquals(a.digDepth(), b.digDepth());
            assertEquals(a.spacing(), b.spacing());
            assertEquals(a.cellMinX(), b.cellMinX());
            assertEquals(a.cellMinZ(), b.cellMinZ());
            assertEquals(a.cellsWide(), b.cellsWide());
            assertEquals(a.cellsHigh(), b.cellsHigh());
            assertArrayEquals(a.mask(), b.mask());
        }
        // A lake level query through the loaded network must give the same answer at the basin
        // point as the built one.
        assertEquals(built.lakeLevelAt(RiverEngineTest.BASIN_X, RiverEngineTest.ZC),
                loaded.lakeLevelAt(RiverEngineTest.BASIN_X, RiverEngineTest.ZC));
        // The query above must not have triggered a build either.
        assertEquals(0, secondBuilds.get());
    }

    @Test
    void anotherSeedOrConfigOrADamagedFileIsAMissThatIsRebuilt(@TempDir Path dir) throws IOException {
        // Saves straight through the store, with the network taken from an engine that has no
        // store installed.
        new FileNetworkStore(dir, SEED, CFG).save(VALLEY_PLATE,
                RiverEngineTest.valleyEngine(CFG, VALLEY).networkFor(VALLEY_PLATE));
        Path file = dir.resolve("r.0.0.srn");

        // Only the seed differs from the saving store, and that alone makes the load miss.
        assertNull(new FileNetworkStore(dir, SEED + 1, CFG).load(VALLEY_PLATE), "other seed");
        assertNull(new FileNetworkStore(dir, SEED, CFG.withWetnessMultiplier(2.0)).load(VALLEY_PLATE), "other wetness");
        // A config made from defaults with other parameters, which the message calls another
        // preset grid.
        assertNull(new FileNetworkStore(dir, SEED, StreamsConfig.defaults(20, 1.0, 512, 40, 8)
                .withMinRiverAccumulation(6.0)).load(VALLEY_PLATE), "other preset grid");
        // The control case: the same seed and config still load, so the misses above come from the
        // settings and not from the file.
        assertNotNull(new FileNetworkStore(dir, SEED, CFG).load(VALLEY_PLATE), "the same settings still hit");

        // A segment count no real file holds (header intact).
        int count;
        // Reads the int at byte 16, the segment count, and keeps it so it can be restored below.
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.seek(16);
            count = raf.readInt();
            raf.seek(16);
            // Integer.MAX_VALUE segments could not fit in the file, so the load must reject it
            // even though the header is intact.
            raf.writeInt(Integer.MAX_VALUE);
        }
        assertNull(new FileNetworkStore(dir, SEED, CFG).load(VALLEY_PLATE), "bad count");

        // Cut short, as by a crash mid-write: a miss, then an engine rebuilds and rewrites the file.
        long full = Files.size(file);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.seek(16);
            // Puts the real count back, so that only the truncation below makes the next load
            // fail.
            raf.writeInt(count);
            raf.setLength(full / 2);
        }
        assertNull(new FileNetworkStore(dir, SEED, CFG).load(VALLEY_PLATE), "truncated");
        AtomicInteger builds = new AtomicInteger();
        // The truncated file is a miss, so this engine builds the plate once and the store saves
        // it again.
        RiverNetwork rebuilt = engine(new FileNetworkStore(dir, SEED, CFG), builds).networkFor(VALLEY_PLATE);
        assertEquals(1, builds.get());
        // The rewritten file is as long as the untruncated one was.
        assertEquals(full, Files.size(file));
        // A fresh store loads the same segments that the engine just built.
        assertEquals(rebuilt.segments(), new FileNetworkStore(dir, SEED, CFG).load(VALLEY_PLATE).segments());
    }
}
