// Stand-in for the host (Minecraft 1.21.1): a small tree: a log trunk under a blob of leaves, on soil.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

/** Config states: [log, leaves]. */
public class TreeFeature extends Feature<SimpleBlockConfiguration> {
    public TreeFeature() {
        super((ops, json) -> DataResult.error(() -> "Tree configurations are built in"));
    }

    @Override
    public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        BlockPos base = ctx.origin();
        BlockState soil = level.getBlockState(base.below());
        // Only these three here; Minecraft's dirt tag also admits coarse dirt, mycelium and more.
        if (!soil.is(Blocks.GRASS_BLOCK) && !soil.is(Blocks.DIRT) && !soil.is(Blocks.PODZOL)) return false;
        int height = 4 + ctx.random().nextInt(3);
        for (int y = 0; y < height + 2; y++) {
            if (!level.getBlockState(base.above(y)).canBeReplaced()) return false;
        }
        BlockState log = ctx.config().states().get(0);
        BlockState leaves = ctx.config().states().get(1);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int r = dy > height ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    if (level.getBlockState(p).canBeReplaced() && level.getFluidState(p).isEmpty()) {
                        level.setBlock(p, leaves, 2);
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(base.above(y), log, 2);
        return true;
    }
}
