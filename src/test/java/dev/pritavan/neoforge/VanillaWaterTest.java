package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 10 and 9 with the tweaks switched in {@code config/pritavan-common.toml}: with
 * {@code boatsFloatOnFlowingWater} and {@code spillOverWater} off, boats and water keep vanilla behaviour;
 * with {@code convergeSpills} on, a flowing cell fed from both sides over stone becomes a source.
 */
class VanillaWaterTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll
    static void start() throws IOException {
        // Written before the server starts in this directory, so these settings are in force for
        // its whole run.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/pritavan-common.toml"),
                "[water]\nspillOverWater = false\nconvergeSpills = true\nboatsFloatOnFlowingWater = false\n");
        s = TestServer.start(dir);
    }

    @Test
    void boatStaysUnderFlowingWater() {
        Boat boat = WaterTweaksJobTest.boatInFlowingWater(s);
        assertEquals(Boat.Status.UNDER_FLOWING_WATER, boat.getStatus(), boat.toString());
        // 200 is the tub floor where the boat was set: with the float tweak off it is not lifted
        // at all.
        assertEquals(200.0, boat.getY(), 1e-6, boat.toString());
    }

    @Test
    void waterStopsAtPoolsAndJunctionsBecomeSources() {
        assertTrue(WaterTweaksJobTest.spillOverPool(s).isEmpty(), "vanilla: flowing water over a pool doesn't spread on");
        // The junction cell is three blocks from each source, so vanilla flow alone would leave it
        // flowing.
        assertTrue(WaterTweaksJobTest.junction(s).isSource(), "two inflows over stone make a source");
    }
}
