/*
 * Sets the quality preset to POTATO in the performance section before starting. It then runs
 * SnowCleanupJobTest's helper and expects the cleanup to report that it placed nothing, with both
 * the snow over air and the snow over water still in place.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7 with {@code qualityPreset = "POTATO"} (its {@code clearFloatingSnow} is false): the snow cleanup leaves floating snow. */
class SnowCleanupPotatoTest {

    @Test
    void potatoPresetKeepsFloatingSnow(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // The only entry written; all other settings keep their defaults.
        Files.writeString(dir.resolve("config/pritavan-common.toml"), "[performance]\nqualityPreset = \"POTATO\"\n");
        TestServer s = TestServer.start(dir);
        String[] out = new String[1];
        BlockPos[] p = SnowCleanupJobTest.floatingSnowCleanup(s, out);
        // With this preset the feature is expected to report placing nothing rather than to run
        // and skip the snow.
        assertEquals("Feature pritavan:snow_cleanup placed nothing", out[0].trim());
        assertTrue(s.server.overworld().getBlockState(p[0]).is(Blocks.SNOW));
        assertTrue(s.server.overworld().getBlockState(p[1]).is(Blocks.SNOW));
    }
}
