package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.plate.PlateKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: solved river networks are cached per plate on disk, reloaded after a restart, and rebuilt when damaged. */
class NetworkCacheJobTest {

    @Test
    void networksAreReloadedAfterRestartAndDamagedFilesRebuilt(@TempDir Path dir) throws Exception {
        TestServer s = TestServer.start(dir);
        // Joining at 0, 0 and one tick generates the spawn chunks, which traces and saves their
        // plates.
        s.run("join alice 0 0", "tick");
        PlateKey spawn = StreamsWorldgen.engine(s.server.overworld()).plateAt(0, 0);
        Path cache = dir.resolve("world/pritavan/minecraft_overworld");
        Path spawnFile = cache.resolve("r." + spawn.cx() + "." + spawn.cz() + ".srn");
        assertTrue(Files.isRegularFile(spawnFile));
        // The spawn chunks reach a second plate too.
        Path otherFile;
        try (Stream<Path> files = Files.list(cache)) {
            otherFile = files.filter(f -> !f.equals(spawnFile)).findFirst().orElseThrow();
        }
        String[] xz = otherFile.getFileName().toString().split("\\.");
        // A name such as r.-1.0.srn splits on dots into r, -1, 0, srn, so parts 1 and 2 are the
        // plate coordinates.
        PlateKey other = new PlateKey(Integer.parseInt(xz[1]), Integer.parseInt(xz[2]));
        byte[] written = Files.readAllBytes(spawnFile);
        s.server.stop();

        // Restart: the same regions come from the files, nothing is traced again.
        int mark = TestServer.log().length();
        s = TestServer.start(dir);
        s.run("join alice 0 0", "tick");
        String log = TestServer.log().substring(mark);
        assertTrue(log.contains("Loaded river region " + spawn + " from cache"), log);
        assertTrue(log.contains("Loaded river region " + other + " from cache"), log);
        assertFalse(log.contains("Built river region"), log);
        s.server.stop();

        // A truncated file warns and is rebuilt (and rewritten whole); one of foreign bytes is rebuilt too.
        Files.write(spawnFile, Arrays.copyOf(written, written.length / 2));
        // Bytes unrelated to the format must fail to read rather than load as a network.
        Files.write(otherFile, "not a river network".getBytes(StandardCharsets.UTF_8));
        mark = TestServer.log().length();
        s = TestServer.start(dir);
        s.run("join alice 0 0", "tick");
        log = TestServer.log().substring(mark);
        assertTrue(log.contains("Failed to read cached river region " + spawn), log);
        assertTrue(log.contains("Built river region " + spawn + " @"), log);
        assertTrue(log.contains("Built river region " + other + " @"), log);
        // The rebuilt file matches the first write byte for byte: the same plate on the same seed
        // gives the same bytes.
        assertArrayEquals(written, Files.readAllBytes(spawnFile), "the rebuilt region is saved again");
    }
}
