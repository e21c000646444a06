package dev.pritavan.neoforge.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

/** The two concrete {@link BaseFlowingFluid} classes of the stream fluid. Both override
 *  {@code getFlow} to return the baked flow of a {@link StreamLiquidBlock} at the query position,
 *  falling back to the vanilla height-gradient flow for any other block. */
public final class StreamFlowingFluid {
    private StreamFlowingFluid() {}

    /** Baked {@link Vec3} at {@code pos} from a {@link StreamLiquidBlock}'s FLOW state, or null if the
     *  cell isn't a stream block. */
    private static Vec3 bakedFlow(BlockGetter level, BlockPos pos) {
        BlockState bs = level.getBlockState(pos);
        if (bs.getBlock() instanceof StreamLiquidBlock) {
            // FLOW is limited to 0..7 and DIRS has 8 entries, so the index is always in range.
            // Only the block decides; the fluid state and neighbouring levels are ignored.
            return StreamLiquidBlock.DIRS[bs.getValue(StreamLiquidBlock.FLOW)];
        }
        // Null means this is not a stream block, and callers fall back to the vanilla flow.
        return null;
    }

    /** Source variant. */
    public static class Source extends BaseFlowingFluid.Source {
        public Source(BaseFlowingFluid.Properties properties) { super(properties); }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            Vec3 baked = bakedFlow(level, pos);
            // E.g. a stream block with flow 2 yields about (0, 0, 1) whatever its neighbours hold;
            // any other block gets the vanilla gradient.
            return baked != null ? baked : super.getFlow(level, pos, state);
        }
    }

    /** Flowing variant. */
    public static class Flowing extends BaseFlowingFluid.Flowing {
        public Flowing(BaseFlowingFluid.Properties properties) { super(properties); }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            Vec3 baked = bakedFlow(level, pos);
            return baked != null ? baked : super.getFlow(level, pos, state);
        }
    }
}
