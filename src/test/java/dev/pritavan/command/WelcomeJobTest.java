/*
 * Restarts servers on two world directories to check that the join welcome appears only on each
 * player's first join to each world, and that this record survives a stop and a new start through
 * a file in the world's data folder.
 */
package dev.pritavan.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the coloured join welcome, once per player per world, remembered across restarts. */
class WelcomeJobTest {
    /**
     * ANSI colour escapes around the mod name; the checks match them exactly.
     */
    private static final String WELCOME = "\u001b[96mStreams Reflowing\u001b[37m is generating streams";

    @Test
    void welcomeOnlyOnAPlayersFirstJoinToTheWorld(@TempDir Path dir, @TempDir Path otherWorld) {
        TestServer s = TestServer.start(dir);
        assertTrue(s.run("join alice 0 0").contains("[chat to alice] " + WELCOME));
        assertFalse(s.run("leave alice", "join alice 0 0").contains("Streams Reflowing"));
        // The stop is what leaves the welcomed-player file checked on the next line.
        s.server.stop();
        assertTrue(Files.isRegularFile(dir.resolve("world/data/pritavan_welcomed.dat")));

        s = TestServer.start(dir);
        assertFalse(s.run("join alice 0 0").contains("Streams Reflowing"), "remembered after a restart");
        assertTrue(s.run("join bob 0 0").contains("[chat to bob] " + WELCOME));
        s.server.stop();

        s = TestServer.start(otherWorld);
        // A fresh world directory has no record, so alice is welcomed again.
        assertTrue(s.run("join alice 0 0").contains("[chat to alice] " + WELCOME), "welcomed once per world");
    }
}
