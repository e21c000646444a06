package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.nio.file.Files;
import java.nio.file.Path;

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
        Files.writeString(dir.resolve("config/pritavan-common.toml"), "generateRivers = false\n");
        TestServer s = TestServer.start(dir);
        // Chunks around a player, and the prefetch tick (every 32 ticks): nothing traces a region.
        s.run("join alice 0 0", "tick 40");
        assertFalse(TestServer.log().contains("Built river region"), "no river region built");

        ServerLevel level = s.server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        int checked = 0;
        for (int x = -256; x < 256 && checked < 20; x += 3) {
            for (int z = -256; z < 256 && checked < 20; z += 3) {
                ColumnPlan plan = engine.plan(x, z);
                if (!plan.inChannel() || plan.waterSurfaceY() <= 63) continue;
                assertFalse(level.getBlockState(new BlockPos(x, plan.waterSurfaceY(), z)).getFluidState().is(FluidTags.WATER),
                        "no water at the plan's surface in (" + x + ", " + z + ")");
                assertEquals(level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z),
                        level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), "ground not dug in (" + x + ", " + z + ")");
                checked++;
            }
        }
        assertEquals(20, checked);
    }
}
