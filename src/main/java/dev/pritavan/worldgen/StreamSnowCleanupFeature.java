package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Snow cleanup: after carving, a snow layer can be left floating over a cut channel or over
 * water. Runs in the top-layer step and clears every snow layer in the chunk whose block below
 * is air or water, so no snow hangs in the air or sits on the stream surface.
 */
public class StreamSnowCleanupFeature extends Feature<NoneFeatureConfiguration> {

    public StreamSnowCleanupFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Returns false, meaning nothing was placed, when streams are off or the snow cleanup is
        // disabled.
        if (!Services.PLATFORM.generateRivers() || !Services.PLATFORM.clearFloatingSnow()) return false;

        WorldGenLevel level = context.level();
        ChunkPos chunk = new ChunkPos(context.origin());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean cleared = false;
        // Covers exactly the 16x16 columns of the origin's chunk, wherever the origin lies within
        // that chunk.
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.getMinBlockX() + dx;
                int z = chunk.getMinBlockZ() + dz;
                // Snow lies on the column's top; it floats when what is under it is gone.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // WORLD_SURFACE height minus one is the topmost non-air block. Only snow that tops
                // its column is examined; buried snow is never touched.
                if (!level.getBlockState(pos.set(x, y, z)).is(Blocks.SNOW)) continue;
                // The one mutable position is reset before every read and write, so each set(...)
                // must stay right beside its use.
                BlockState below = level.getBlockState(pos.set(x, y - 1, z));
                // Any fluid below counts, waterlogged blocks included, not only water blocks.
                if (below.isAir() || !below.getFluidState().isEmpty()) {
                    // UPDATE_CLIENTS alone sends the change without neighbour updates, so the
                    // removal sets off no further block changes during generation.
                    level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    cleared = true;
                }
            }
        }
        return cleared;
    }
}
