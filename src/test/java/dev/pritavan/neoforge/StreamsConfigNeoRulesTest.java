/*
 * Loads hand-written TOML files straight into StreamsConfigNeo.SPEC, with no server, and checks
 * what its static getters return. The four tests run in a fixed order because the spec is static
 * state they share: the first must see it before any load, and each later test replaces its
 * contents with a new file. Together they trace each knob through three cases: -1 for auto, a
 * value one under its threshold, and a value at or above it, against different presets.
 */
package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.config.QualityPreset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2's rules in {@link StreamsConfigNeo}: the fallbacks before the file is loaded, the values that
 * follow the quality preset, and the per-knob auto (-1 or under a threshold) versus override rule.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StreamsConfigNeoRulesTest {

    /**
     * Static so every ordered test writes the same path; each load overwrites the file before
     * reading it.
     */
    @TempDir static Path dir;

    /** Loads a config holding the preset and the given {@code [performance.advanced]}, {@code [appearance]}
     *  and {@code [experimental]} lines (absent keys take their defaults). */
    private static void load(QualityPreset preset, String advanced, String appearance, String experimental) throws IOException {
        // Written under the mod's common config name and read by SPEC.load directly, bypassing the
        // loader.
        Path file = dir.resolve("pritavan-common.toml");
        // An empty string for a section leaves only its header, so every key in that section takes
        // its default.
        Files.writeString(file, "[performance]\nqualityPreset = \"" + preset + "\"\n"
                + "[performance.advanced]\n" + advanced + "\n[appearance]\n" + appearance
                + "\n[experimental]\n" + experimental + "\n");
        StreamsConfigNeo.SPEC.load(file);
    }

    /**
     * Compares each preset-driven getter with the preset's own field, naming the preset in any
     * failure message.
     */
    private static void assertFollows(QualityPreset p) {
        assertEquals(p.gridSpacing, StreamsConfigNeo.gridSpacing(), p + " gridSpacing");
        assertEquals(p.plateScale, StreamsConfigNeo.plateScale(), p + " plateScale");
        assertEquals(p.terrainSampleSpacing, StreamsConfigNeo.terrainSampleSpacing(), p + " terrainSampleSpacing");
        assertEquals(p.valleySnapRadius, StreamsConfigNeo.valleySnapRadius(), p + " valleySnapRadius");
        assertEquals(p.vegetation, StreamsConfigNeo.vegetation(), p + " vegetation");
        assertEquals(p.allWaterBanks, StreamsConfigNeo.allWaterBanks(), p + " allWaterBanks");
        assertEquals(p.allWaterFlora, StreamsConfigNeo.allWaterFlora(), p + " allWaterFlora");
        assertEquals(p.prefetchRadius, StreamsConfigNeo.prefetchRadius(), p + " prefetchRadius");
        assertEquals(p.clearFloatingSnow, StreamsConfigNeo.clearFloatingSnow(), p + " clearFloatingSnow");
    }

    @Test @Order(1)
    void beforeLoadingEverythingFollowsMediumAndTheDefaults() {
        // Holds only while no test has loaded the spec yet, which is why this test runs first.
        assertFalse(StreamsConfigNeo.SPEC.isLoaded());
        // Unloaded, the preset-driven getters fall back to MEDIUM's values.
        assertFollows(QualityPreset.MEDIUM);
        assertTrue(StreamsConfigNeo.generateRivers());
        assertTrue(StreamsConfigNeo.spillOverWater() && StreamsConfigNeo.boatsFloatOnFlowingWater());
        assertFalse(StreamsConfigNeo.convergeSpills() || StreamsConfigNeo.confineToBanks() || StreamsConfigNeo.sinkRooted());
        // 24 is the fallback connectRadius and 40 the fallback bank grass percentage.
        assertEquals(24, StreamsConfigNeo.connectRadius());
        assertEquals(40, StreamsConfigNeo.bankGrassPercent());
    }

    @Test @Order(2)
    void autoValuesFollowEachPreset() throws IOException {
        for (QualityPreset preset : QualityPreset.values()) {
            // The same auto lines are reused for every preset, so only the preset changes between
            // loads.
            load(preset, "gridSpacing = -1\nplateScale = -1", "vegetation = -1", "confineToBanks = -1\nconnectRadius = -1");
            assertFollows(preset);
            // Auto values for the experimental switches do not follow the preset: confineToBanks
            // stays off and connectRadius stays 24 for every preset.
            assertFalse(StreamsConfigNeo.confineToBanks(), "auto confineToBanks is off");
            assertEquals(24, StreamsConfigNeo.connectRadius(), "auto connectRadius");
        }
    }

    @Test @Order(3)
    void valuesUnderTheirThresholdFollowThePreset() throws IOException {
        QualityPreset max = QualityPreset.MAX;
        // 3 is one under gridSpacing's threshold of 4 and 511 one under plateScale's 512, and 7 is
        // one under the 8 that the next test shows winning, so all three fall back.
        load(max, "gridSpacing = 3\nplateScale = 511", "", "connectRadius = 7");
        assertEquals(max.gridSpacing, StreamsConfigNeo.gridSpacing());
        assertEquals(max.plateScale, StreamsConfigNeo.plateScale());
        // connectRadius falls back to the fixed 24, not to a preset value.
        assertEquals(24, StreamsConfigNeo.connectRadius());
    }

    @Test @Order(4)
    void overridesAtTheirThresholdWinButLeaveThePresetFollowers() throws IOException {
        QualityPreset high = QualityPreset.HIGH; // every override below differs from HIGH's value
        // These are the lowest values that count as overrides: 4 and 512 are the thresholds, and 0
        // is taken as a value for the knobs whose auto is -1.
        load(high, "gridSpacing = 4\nplateScale = 512\nterrainSampleSpacing = 0\nvalleySnapRadius = 0",
                "vegetation = 0\nallWaterFlora = 0\nallWaterBanks = 0", "confineToBanks = 1\nconnectRadius = 8");
        assertEquals(4, StreamsConfigNeo.gridSpacing());
        assertEquals(512, StreamsConfigNeo.plateScale());
        assertEquals(0, StreamsConfigNeo.terrainSampleSpacing());
        assertEquals(0, StreamsConfigNeo.valleySnapRadius());
        assertEquals(0, StreamsConfigNeo.vegetation());
        assertEquals(0, StreamsConfigNeo.allWaterFlora());
        assertEquals(0, StreamsConfigNeo.allWaterBanks());
        assertTrue(StreamsConfigNeo.confineToBanks());
        assertEquals(8, StreamsConfigNeo.connectRadius());
        // prefetchRadius and clearFloatingSnow were not set, so they still follow HIGH while every
        // other knob is overridden.
        assertEquals(high.prefetchRadius, StreamsConfigNeo.prefetchRadius());
        assertEquals(high.clearFloatingSnow, StreamsConfigNeo.clearFloatingSnow());

        // Large values against the smallest preset, with confineToBanks = 0 turning it off as an
        // explicit override.
        load(QualityPreset.POTATO, "gridSpacing = 64\nplateScale = 4096\nterrainSampleSpacing = 256\nvalleySnapRadius = 64",
                "vegetation = 2\nallWaterFlora = 2\nallWaterBanks = 2", "confineToBanks = 0\nconnectRadius = 96");
        assertEquals(64, StreamsConfigNeo.gridSpacing());
        assertEquals(4096, StreamsConfigNeo.plateScale());
        assertEquals(256, StreamsConfigNeo.terrainSampleSpacing());
        assertEquals(64, StreamsConfigNeo.valleySnapRadius());
        assertEquals(2, StreamsConfigNeo.vegetation());
        assertEquals(2, StreamsConfigNeo.allWaterFlora());
        assertEquals(2, StreamsConfigNeo.allWaterBanks());
        // 0 is an override here, not auto, so confineToBanks is off because the file says so.
        assertFalse(StreamsConfigNeo.confineToBanks());
        assertEquals(96, StreamsConfigNeo.connectRadius());
    }
}
