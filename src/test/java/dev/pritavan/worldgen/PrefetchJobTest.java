/*
 * Lets one player join at the origin and checks that plates around the player are built in the
 * background on the 32nd tick. After 31 ticks, not all nine plates in the 3x3 box around the
 * origin are cached. After one more tick they must all be cached within 30 seconds, and the build
 * must be logged by the prefetch thread. The player then moves far away and 32 more ticks pass, so
 * a new box of plates is queued, and the server stops. Afterwards the active engine must be
 * cleared and at most one more plate may get cached in the next two seconds. A later lookup must
 * then give a new engine.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.plate.PlateKey;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 16: every 32 ticks the plates around players are built in the background; stopping drops it all. */
class PrefetchJobTest {

    @Test
    void platesAroundAPlayerAreBuiltEvery32TicksAndDroppedOnStop(@TempDir Path dir) throws InterruptedException {
        TestServer s = TestServer.start(dir);
        ServerLevel level = s.server.overworld();
        s.run("join alice 0 0", "tick 31");
        RiverEngine engine = StreamsWorldgen.engine(level);
        assertSame(engine, StreamsWorldgen.active());
        // Plate size in blocks, truncated to an int; one plate's offset in each direction reaches
        // the neighbouring plates.
        int plate = (int) engine.config().plateScale();
        Set<PlateKey> around = new LinkedHashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            // Nine lookups at multiples of the plate size; the set keeps their order and drops a
            // key if two offsets land in the same plate.
            for (int dz = -1; dz <= 1; dz++) around.add(engine.plateAt(dx * plate, dz * plate));
        }
        assertFalse(around.stream().allMatch(engine::isPlateCached), "chunks alone don't reach the plates around");

        // The 32nd tick since the join, when the prefetch runs.
        s.run("tick");
        // Builds run on background threads, so the test polls rather than checking once.
        assertTrue(await(() -> around.stream().allMatch(engine::isPlateCached), 30), "plates around the player built");
        assertTrue(TestServer.log().contains("[pritavan-prefetch] INFO PritaVan - Built river region"));

        // A fresh spot queues a fresh box of plates; stopping right after drops what hasn't started.
        s.run("move alice 6000 6000", "tick 32");
        s.server.stop();
        assertNull(StreamsWorldgen.active());
        // Snapshot of the cache right after the stop, compared after the two-second wait below.
        int cached = engine.cachedPlateCount();
        Thread.sleep(2000);
        // (+1: a worker may have taken a task just before the stop without registering it yet)
        assertTrue(engine.cachedPlateCount() <= cached + 1, "no queued build ran after the stop");
        // Once stopped, the level's engine lookup must make a different instance.
        assertNotSame(engine, StreamsWorldgen.engine(level), "a new engine after the stop");
    }

    /**
     * Polls every 100 ms, up to seconds * 10 times, and returns true as soon as done holds; for 30
     * that is 300 tries, about 30 seconds plus the checks.
     */
    private static boolean await(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
