/*
 * Searches chunk origins in rings around spawn for a snowy_plains chunk whose centre is outside
 * engine lakes and whose first row holds snow lying on an occluding block. There it sets snow over
 * air at y 200 and snow on a water block, runs pritavan:snow_cleanup at the chunk centre, and
 * returns the three positions along with the command reply. The test here expects both floating
 * snows cleared and the lying one kept; SnowCleanupPotatoTest reuses the helper with another
 * preset.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7 with the default MEDIUM preset: {@code pritavan:snow_cleanup} clears floating snow in a snowy chunk and keeps lying snow. */
class SnowCleanupJobTest {
    /**
     * Key for the snowy_plains biome, compared against the biome at each candidate chunk's centre.
     */
    static final ResourceKey<Biome> SNOWY = ResourceKey.create(Registries.BIOME, ResourceLocation.parse("minecraft:snowy_plains"));

    /** In a snowy_plains chunk near spawn (outside engine lakes): snow over air, snow over water, and a column
     *  whose snow lies on the ground; runs the feature there. Returns {overAir, overWater, lying}; {@code out[0]} gets the reply. */
    static BlockPos[] floatingSnowCleanup(TestServer s, String[] out) {
        ServerLevel level = s.server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        // Steps of 16 keep x and z on chunk corners, and the check below keeps only corners on the
        // ring's border, so nearer chunks come first, up to r = 1008.
        for (int r = 0; r < 1024; r += 16) for (int x = -r; x <= r; x += 16) for (int z = -r; z <= r; z += 16) {
            if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
            // The chunk centre; the feature is placed there and its biome and lake state decide
            // whether the chunk is used.
            BlockPos mid = new BlockPos(x + 8, 0, z + 8);
            if (!level.getBiome(mid).is(SNOWY) || engine.lakeSurfaceAt(x + 8, z + 8) != Integer.MIN_VALUE) continue;
            BlockPos lying = null;
            // Scans the 16 columns along the chunk's first row (z fixed) for the first one with
            // lying snow.
            for (int i = 0; i < 16 && lying == null; i++) {
                // WORLD_SURFACE gives the Y just above the top block, so subtracting one lands on
                // the top block itself.
                BlockPos top = new BlockPos(x + i, level.getHeight(Heightmap.Types.WORLD_SURFACE, x + i, z) - 1, z);
                // Snow counts as lying only when the block under it can occlude, that is, it rests
                // on a solid block.
                if (level.getBlockState(top).is(Blocks.SNOW) && level.getBlockState(top.below()).canOcclude()) lying = top;
            }
            // A chunk without lying snow is skipped, since the test needs a snow block the cleanup
            // must keep.
            if (lying == null) continue;
            // All four commands run in one call; the stored output is the reply the place command
            // gives.
            out[0] = s.run("setblock " + (x + 8) + " 200 " + (z + 8) + " minecraft:snow",
                    "setblock " + (x + 9) + " 200 " + (z + 8) + " minecraft:water",
                    "setblock " + (x + 9) + " 201 " + (z + 8) + " minecraft:snow",
                    "place pritavan:snow_cleanup " + (x + 8) + " 0 " + (z + 8));
            // Order matches the javadoc: over air, over water, lying.
            return new BlockPos[] {new BlockPos(x + 8, 200, z + 8), new BlockPos(x + 9, 201, z + 8), lying};
        }
        // No ring up to r = 1008 held a suitable chunk.
        throw new AssertionError("no snowy_plains chunk near spawn");
    }

    @Test
    void floatingSnowIsClearedAndLyingSnowKept(@TempDir Path dir) {
        TestServer s = TestServer.start(dir);
        String[] out = new String[1];
        BlockPos[] p = floatingSnowCleanup(s, out);
        ServerLevel level = s.server.overworld();
        assertEquals("Placed pritavan:snow_cleanup", out[0].trim());
        assertTrue(level.getBlockState(p[0]).isAir(), "snow over air cleared");
        assertTrue(level.getBlockState(p[1]).isAir(), "snow over water cleared");
        assertTrue(level.getBlockState(p[2]).is(Blocks.SNOW), "snow on the ground kept at " + p[2]);
    }
}
