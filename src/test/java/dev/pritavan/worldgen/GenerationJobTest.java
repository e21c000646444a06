/*
 * Starts a server, asks the overworld's engine for 20 channel columns through
 * TestServer.channelColumns, and asserts that each holds water at that position after generation
 * and that the log reports a river region build.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;

import java.nio.file.Path;
import java.util.List;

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
        List<BlockPos> columns = TestServer.channelColumns(engine, 20);
        // Guards against a short list, which would let the loop below check fewer columns and
        // still pass.
        assertEquals(20, columns.size());
        for (BlockPos p : columns) {
            assertTrue(level.getBlockState(p).getFluidState().is(FluidTags.WATER), "water at the plan's surface in " + p);
        }
        // The message is logged when the engine traces a region instead of loading it.
        assertTrue(TestServer.log().contains("Built river region"));
    }
}
