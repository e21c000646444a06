/*
 * Starts one test server for the class and keeps its overworld and river engine in static fields,
 * then checks the generated world against the engine's plan. The first test walks a 64x64 window
 * near spawn. In every channel column it asserts water at the planned surface and no listed
 * decoration block near that surface, and it needs more than 100 such columns. It then scans a box
 * around the first lake-only column for decoration under the lake surface. The second test runs
 * the snow cleanup and river features at chosen heights with the place command and reads each
 * reply to see where a feature is stopped.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8 ({@code ConfiguredFeatureMixin}): the host's decoration keeps out of engine channels and lakes; the carver is never blocked. */
class DecorationJobTest {
    /**
     * Blocks counted as decoration: finding any of them inside a channel or under a lake surface
     * fails the test.
     */
    static final Set<Block> DECORATION = Set.of(Blocks.OAK_LOG, Blocks.OAK_LEAVES, Blocks.SHORT_GRASS, Blocks.DANDELION, Blocks.POPPY);
    @TempDir static Path dir;
    static TestServer s;
    static ServerLevel level;
    static RiverEngine engine;

    @BeforeAll
    static void start() {
        s = TestServer.start(dir);
        level = s.server.overworld();
        engine = StreamsWorldgen.engine(level);
    }

    /** The first column from spawn outward (rings, step 8) that is in an engine lake but not in a channel. */
    static BlockPos lakeOnlyColumn() {
        // Rings grow in steps of 8 up to 1016, and x and z step by 8 over each ring's square. The
        // check below keeps only points on the border, where the larger of |x| and |z| equals r,
        // so nearer columns are tried first; r = 8 yields the eight points such as (-8,-8), (0,8)
        // and (8,0).
        for (int r = 0; r < 1024; r += 8) for (int x = -r; x <= r; x += 8) for (int z = -r; z <= r; z += 8) {
            if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
            // Integer.MIN_VALUE is the engine's reply for a column with no lake, as every lake
            // check in this class reads it.
            int lakeY = engine.lakeSurfaceAt(x, z);
            // Returns the lake's surface as the Y, so callers can place features at or relative to
            // it.
            if (lakeY != Integer.MIN_VALUE && !engine.plan(x, z).inChannel()) return new BlockPos(x, lakeY, z);
        }
        // Reached only when no ring up to r = 1016 holds a lake column outside a channel.
        throw new AssertionError("no engine lake near spawn");
    }

    @Test
    void generatedDecorationStandsOutsideChannelsAndLakes() {
        int channels = 0;
        // Window x -208..-145, z 96..159, 4096 columns; columns the plan leaves outside a channel
        // are skipped.
        for (int x = -208; x < -144; x++) for (int z = 96; z < 160; z++) {
            ColumnPlan plan = engine.plan(x, z);
            if (!plan.inChannel()) continue;
            channels++;
            int ws = plan.waterSurfaceY();
            // The plan's water surface Y must already hold water once generation has run.
            assertTrue(level.getFluidState(new BlockPos(x, ws, z)).is(FluidTags.WATER), "carved water at " + x + " " + ws + " " + z);
            // Checks 14 blocks, from one below the water surface to twelve above it.
            for (int y = ws - 1; y <= ws + 12; y++) {
                assertFalse(DECORATION.contains(level.getBlockState(new BlockPos(x, y, z)).getBlock()), "decoration in the channel at " + x + " " + y + " " + z);
            }
        }
        // Without this, a window with few or no channels would let the loop above pass having
        // checked almost nothing.
        assertTrue(channels > 100, "channels in the window: " + channels);
        BlockPos lake = lakeOnlyColumn();
        // A 32x32 box, from 16 before the lake column to 15 after it on each axis.
        for (int x = lake.getX() - 16; x < lake.getX() + 16; x++) for (int z = lake.getZ() - 16; z < lake.getZ() + 16; z++) {
            int lakeY = engine.lakeSurfaceAt(x, z);
            // For a column with no lake the condition fails at once, so nothing is checked there;
            // in a lake it checks the nine blocks from eight below the surface up to the surface.
            for (int y = lakeY - 8; lakeY != Integer.MIN_VALUE && y <= lakeY; y++) {
                assertFalse(DECORATION.contains(level.getBlockState(new BlockPos(x, y, z)).getBlock()), "decoration in the lake at " + x + " " + y + " " + z);
            }
        }
    }

    /** The snow cleanup clears its whole chunk whatever its origin's height, so its reply shows where the mixin stops a feature. */
    @Test
    void featuresAreStoppedAtOriginsInWaterButNotTheCarver() {
        // Takes the first column in the same window, scanning x then z, that is in a channel but
        // not in an engine lake; both loop conditions stop once c is set.
        BlockPos c = null;
        for (int x = -208; x < -144 && c == null; x++) for (int z = 96; z < 160 && c == null; z++) {
            ColumnPlan plan = engine.plan(x, z);
            if (plan.inChannel() && engine.lakeSurfaceAt(x, z) == Integer.MIN_VALUE) c = new BlockPos(x, plan.waterSurfaceY(), z);
        }
        // A template with %d for the Y, so the same column can be placed at several heights
        // through formatted.
        String at = c.getX() + " %d " + c.getZ();
        // The snow high over the column is a marker: because the cleanup clears its whole chunk,
        // the snow is gone only if a cleanup actually ran.
        s.run("setblock " + c.getX() + " 250 " + c.getZ() + " minecraft:snow");
        // An origin one block under the channel's water surface is expected to be stopped, and the
        // reply says the feature placed nothing.
        assertEquals("Feature pritavan:snow_cleanup placed nothing", s.run("place pritavan:snow_cleanup " + at.formatted(c.getY() - 1)).trim());
        // The river feature placed at the water surface itself is still expected to place.
        assertEquals("Placed pritavan:river", s.run("place pritavan:river " + at.formatted(c.getY())).trim());
        // Two blocks under the surface the cleanup is expected to run, and the next line confirms
        // it cleared the marker snow.
        assertEquals("Placed pritavan:snow_cleanup", s.run("place pritavan:snow_cleanup " + at.formatted(c.getY() - 2)).trim());
        assertTrue(level.getBlockState(new BlockPos(c.getX(), 250, c.getZ())).isAir());

        // For a lake column the origin at the lake surface is expected to be stopped and one block
        // above it to place.
        BlockPos lake = lakeOnlyColumn();
        at = lake.getX() + " %d " + lake.getZ();
        s.run("setblock " + lake.getX() + " 250 " + lake.getZ() + " minecraft:snow");
        assertEquals("Feature pritavan:snow_cleanup placed nothing", s.run("place pritavan:snow_cleanup " + at.formatted(lake.getY())).trim());
        assertEquals("Placed pritavan:snow_cleanup", s.run("place pritavan:snow_cleanup " + at.formatted(lake.getY() + 1)).trim());
    }
}
