// Stand-in for the host (Minecraft 1.21.1): a writable world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** Queues a fluid tick {@code delay} game ticks from now. */
    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
}
