// Stand-in for the host (Minecraft 1.21.1): a small plant that needs soil under it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }

    /** Plants grow on grass-like soil: grass, dirt, coarse dirt, podzol, mycelium, moss, mud. */
    protected boolean mayPlaceOn(BlockState below) {
        return below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.DIRT) || below.is(Blocks.COARSE_DIRT)
                || below.is(Blocks.PODZOL) || below.is(Blocks.MYCELIUM) || below.is(Blocks.MOSS_BLOCK)
                || below.is(Blocks.MUD);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return mayPlaceOn(level.getBlockState(pos.below()));
    }
}
