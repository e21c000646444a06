/*
 * Starts a server to get the generated common config file and checks its default text, then edits
 * that TOML text and starts again on the same directory. The same Services.PLATFORM instance is
 * read before and after the restart, so the helper must return values from the reloaded file. The
 * edits cover a preset change, plain overrides, values under a threshold falling back to the
 * preset, and an out-of-range value that is reset and rewritten.
 */
package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.platform.NeoForgePlatformHelper;
import dev.pritavan.platform.Services;
import dev.pritavan.platform.services.IPlatformHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the common config file is written with defaults and comments, and edits reach the platform helper at the next start. */
class ConfigJobTest {

    /**
     * Asserts the exact "key = value" text is present first, so a changed default or format fails
     * here instead of leaving the file unedited.
     */
    private static String set(String toml, String key, String from, String to) {
        String old = key + " = " + from;
        assertTrue(toml.contains(old), old);
        return toml.replace(old, key + " = " + to);
    }

    @Test
    void configFileIsWrittenAndEditsApplyAtRestart(@TempDir Path dir) throws IOException {
        TestServer first = TestServer.start(dir);
        Path file = dir.resolve("config/pritavan-common.toml");
        String toml = Files.readString(file);
        // A comment line and a range hint are included, so the file must be written with its
        // comments, not just the values.
        for (String text : new String[] {"[performance]", "qualityPreset = \"MEDIUM\"", "gridSpacing = -1",
                "widthScale = 1.0", "bankGrassPercent = 40", "boatsFloatOnFlowingWater = true",
                "The one dial that sets everything under [advanced]", "#Range: -1 ~ 64"}) {
            assertTrue(toml.contains(text), "default file has " + text + ":\n" + toml);
        }
        IPlatformHelper platform = Services.PLATFORM;
        assertTrue(platform instanceof NeoForgePlatformHelper);
        // With the preset at MEDIUM and gridSpacing at -1, the helper reports MEDIUM's grid
        // spacing.
        assertEquals(QualityPreset.MEDIUM.gridSpacing, platform.gridSpacing());
        first.server.stop();

        toml = set(toml, "qualityPreset", "\"MEDIUM\"", "\"LOW\"");
        toml = set(toml, "widthScale", "1.0", "2.0");
        toml = set(toml, "gridSpacing", "-1", "2");        // under the threshold 4: the preset's
        toml = set(toml, "plateScale", "-1", "100");       // under 512: the preset's
        toml = set(toml, "valleySnapRadius", "-1", "3");   // an override
        toml = set(toml, "bankGrassPercent", "40", "500"); // out of range: the default
        toml = set(toml, "convergeSpills", "false", "true");
        Files.writeString(file, toml);

        // The second server is never stopped; only its config load matters here.
        TestServer.start(dir);
        QualityPreset low = QualityPreset.LOW;
        assertEquals(low.gridSpacing, platform.gridSpacing());
        assertEquals(low.plateScale, platform.plateScale());
        assertEquals(low.terrainSampleSpacing, platform.terrainSampleSpacing());
        assertEquals(3, platform.valleySnapRadius());
        // prefetchRadius, vegetation and the flora and snow flags were not edited, so they follow
        // the new LOW preset.
        assertEquals(low.prefetchRadius, platform.prefetchRadius());
        assertEquals(low.vegetation, platform.vegetation());
        assertEquals(low.allWaterFlora, platform.allWaterFlora());
        assertEquals(low.clearFloatingSnow, platform.clearFloatingSnow());
        assertEquals(2.0, platform.widthScale());
        // 500 is out of range, so the default 40 applies and is written back to the file, as
        // checked below.
        assertEquals(40, platform.bankGrassPercent());
        assertTrue(StreamsConfigNeo.convergeSpills());
        // The config directory resolves under the game directory the server was started on.
        assertEquals(dir.resolve("config"), platform.configDir());
        String corrected = Files.readString(file);
        assertTrue(corrected.contains("bankGrassPercent = 40"), "the bad value is corrected in the file");
        assertFalse(corrected.contains("500"));
    }
}
