/*
 * Drives one shared server through two ordered tests of the operator-only /streams commands. The
 * server starts once before both tests, with bob joined in the overworld without op and carl
 * joined in the nether with op; lines without "as" run from the console, whose replies name
 * position (0, 0). Order matters because both tests read the JVM-wide log and the second leaves
 * its last census running without awaiting it.
 */
package dev.pritavan.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 and 13: {@code /streams diag} and {@code /streams census}, for operators in the overworld only. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StreamsCommandsJobTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.start(dir);
        // bob has no op, and carl is opped but stands in the nether, so each refusal path below
        // has its own player.
        s.run("join bob 0 0", "join carl 0 0 nether", "op carl");
    }

    @Test @Order(1)
    void diagWritesTheColumnAndChunkToTheLog() {
        assertTrue(s.run("/streams diag").contains("Stream diagnostic for (0, 0) written to the server log."));
        // The console's diag dumps the whole chunk holding (0, 0), blocks 0 to 15 on each axis.
        assertTrue(TestServer.log().contains("=== PERCH DIAG chunk (0,0) X[0..15] Z[0..15]"));

        // An operator standing in a channel gets the column dump of that column.
        RiverEngine engine = StreamsWorldgen.engine(s.server.overworld());
        int x = 0, z = 0;
        // The labelled break stops both loops at the first channel column in the 128x128 square
        // around spawn, leaving x and z set to it; if none is found, both end at 64.
        search:
        for (x = -64; x < 64; x++) {
            for (z = -64; z < 64; z++) if (engine.plan(x, z).inChannel()) break search;
        }
        String reply = s.run("join dana " + x + " " + z, "op dana", "as dana /streams diag");
        assertTrue(reply.contains("[chat to dana] Stream diagnostic for (" + x + ", " + z + ") written to the server log."), reply);
        // The column header must be followed directly, on the next line, by text starting "LAKE
        // object".
        assertTrue(TestServer.log().contains("=== PERCH DIAG column (" + x + "," + z + ") ===\nLAKE object"));

        // Not an operator: no /streams at all. An operator in the nether: refused.
        reply = s.run("as bob /streams diag");
        // bob still gets a chat reply, but it carries none of the diagnostic text.
        assertTrue(reply.startsWith("[chat to bob] ") && !reply.contains("Stream diagnostic"), reply);
        reply = s.run("as carl /streams diag");
        assertTrue(reply.contains("[chat to carl] ") && reply.contains("Streams only generate in the overworld."), reply);
    }

    @Test @Order(2)
    void censusRunsInTheBackgroundOneAtATime() throws InterruptedException {
        // A radius of 64 covers a square of 128 blocks on each side, twice the radius.
        assertTrue(s.run("/streams census 64").contains(
                "Perch census started (128x128 blocks around 0, 0); results go to the server log."));
        // The census runs in the background, so completion is polled in the log for up to 60
        // seconds.
        assertTrue(TestServer.awaitLog("=== PERCH CENSUS COMPLETE: 128x128 blocks around (0,0) ===", 60));

        // Both radii are rejected by the argument parser with its integer-bound message, before
        // any census starts.
        for (String radius : new String[] {"0", "8193"}) {
            String reply = s.run("/streams census " + radius);
            assertTrue(reply.contains("Integer must not be") && !reply.contains("Perch census started"), reply);
        }
        assertTrue(s.run("as carl /streams census 64").contains("Streams only generate in the overworld."));
        assertFalse(s.run("as bob /streams census 64").contains("Perch census started"));

        // A long census is still running when the next is asked for.
        assertTrue(s.run("/streams census 2048").contains("Perch census started (4096x4096"));
        // Radius 2048 gives a 4096-block square, large enough to still be running when this
        // request follows at once, so it is refused.
        String second = s.run("/streams census 64");
        assertTrue(second.contains("A perch census is already running.") && !second.contains("Perch census started"), second);
    }
}
