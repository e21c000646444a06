/*
 * Writes generateRivers = false to the common config before starting, then lets a player join and
 * 40 ticks pass so that chunk loading and one 32-tick prefetch both run. It asserts that no river
 * region build was logged. It also takes 20 channel columns from the engine's plan and checks that
 * none holds water and that each ground height is unchanged after generation.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2 (the {@code generateRivers} switch): with it off, new chunks are not carved and no region is traced. */
class RiversOffJobTest {

    @Test
    void generateRiversOffLeavesTheTerrainRaw(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before the server starts so it is read at launch; every other setting keeps its
        // default.
        Files.writeString(dir.resolve("config/pritavan-common.toml"), "generateRivers = false\n");
        TestServer s = TestServer.start(dir);
        // Chunks around a player, and the prefetch tick (every 32 ticks): nothing traces a region.
        s.run("join alice 0 0", "tick 40");
        assertFalse(TestServer.log().contains("Built river region"), "no river region built");

        ServerLevel level = s.server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        // The engine still answers plan queries with carving off, so the columns where channels
        // would be can be checked.
        List<BlockPos> columns = TestServer.channelColumns(engine, 20);
        assertEquals(20, columns.size());
        for (BlockPos p : columns) {
            assertFalse(level.getBlockState(p).getFluidState().is(FluidTags.WATER), "no water at the plan's surface in " + p);
            // The worldgen ocean-floor heightmap and the final one must agree, showing the
            // column's ground was not dug out during generation.
            assertEquals(level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, p.getX(), p.getZ()),
                    level.getHeight(Heightmap.Types.OCEAN_FLOOR, p.getX(), p.getZ()), "ground not dug in " + p);
        }
    }
}
