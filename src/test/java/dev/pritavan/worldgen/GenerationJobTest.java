package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: new chunks are carved along the engine's channels. */
class GenerationJobTest {

    @Test
    void generatedChunksHoldWaterInTheEngineChannels(@TempDir Path dir) {
        TestServer s = TestServer.start(dir);
        ServerLevel level = s.server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        int checked = 0;
        for (int x = -256; x < 256 && checked < 20; x += 3) {
            for (int z = -256; z < 256 && checked < 20; z += 3) {
                ColumnPlan plan = engine.plan(x, z);
                if (!plan.inChannel() || plan.waterSurfaceY() <= 63) continue;
                assertTrue(level.getBlockState(new BlockPos(x, plan.waterSurfaceY(), z)).getFluidState().is(FluidTags.WATER),
                        "water at the plan's surface in (" + x + ", " + z + ")");
                checked++;
            }
        }
        assertEquals(20, checked);
        assertTrue(TestServer.log().contains("Built river region"));
    }
}
