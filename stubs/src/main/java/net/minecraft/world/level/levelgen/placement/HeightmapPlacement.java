// Stand-in for the host (Minecraft 1.21.1): lifts a spot onto a heightmap.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types type;

    private HeightmapPlacement(Heightmap.Types type) { this.type = type; }

    public static HeightmapPlacement onHeightmap(Heightmap.Types type) { return new HeightmapPlacement(type); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.level().getHeight(type, pos.getX(), pos.getZ());
        return y > context.level().getMinBuildHeight() ? Stream.of(new BlockPos(pos.getX(), y, pos.getZ())) : Stream.empty();
    }
}
