// Stand-in for the host (Minecraft 1.21.1): a configured feature with the modifiers that pick its spots.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {

    /** Runs the modifiers from {@code origin}, then places the configured feature at each spot. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext ctx = new PlacementContext(level, generator, this);
        Stream<BlockPos> spots = Stream.of(origin);
        for (PlacementModifier m : placement) {
            spots = spots.flatMap(p -> m.getPositions(ctx, random, p));
        }
        boolean placed = false;
        for (BlockPos p : spots.toList()) {
            placed |= feature.value().place(level, generator, random, p);
        }
        return placed;
    }
}
