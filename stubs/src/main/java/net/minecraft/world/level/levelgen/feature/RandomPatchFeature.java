// Stand-in for the host (Minecraft 1.21.1): scatters plants around a spot where they can grow.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public class RandomPatchFeature extends Feature<SimpleBlockConfiguration> {
    public RandomPatchFeature() {
        super((ops, json) -> DataResult.error(() -> "Patch configurations are built in"));
    }

    @Override
    public boolean place(FeaturePlaceContext<SimpleBlockConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource random = ctx.random();
        boolean placed = false;
        for (int i = 0; i < ctx.config().tries(); i++) {
            // Uniform here; Minecraft subtracts two draws, so spots bunch near the origin.
            BlockPos p = ctx.origin().offset(random.nextInt(7) - 3, random.nextInt(3) - 1, random.nextInt(7) - 3);
            BlockState plant = ctx.config().states().get(random.nextInt(ctx.config().states().size()));
            if (level.getBlockState(p).isAir() && plant.canSurvive(level, p)) {
                level.setBlock(p, plant, 2);
                placed = true;
            }
        }
        return placed;
    }
}
