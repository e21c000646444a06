// Stand-in for the host (Minecraft 1.21.1): keeps a spot only where its biome has this feature.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementModifier {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    public static BiomeFilter biome() { return INSTANCE; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        boolean has = context.level().getBiome(pos).value().getGenerationSettings().features().stream()
                .flatMap(s -> s.stream()).map(Holder::value).anyMatch(f -> f == context.topFeature());
        return has ? Stream.of(pos) : Stream.empty();
    }
}
