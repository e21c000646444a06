// Stand-in for the host (Minecraft 1.21.1): moves a spot to a random height in a range (ores and the like).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class HeightRangePlacement extends PlacementModifier {
    private final int minY;
    private final int maxY;

    private HeightRangePlacement(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Plain ints here; Minecraft's uniform takes vertical anchors.
     */
    public static HeightRangePlacement uniform(int minY, int maxY) { return new HeightRangePlacement(minY, maxY); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(new BlockPos(pos.getX(), minY + random.nextInt(maxY - minY + 1), pos.getZ()));
    }
}
