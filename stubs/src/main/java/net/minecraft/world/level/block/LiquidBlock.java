// Stand-in for the host (Minecraft 1.21.1): the block a fluid stands in; LEVEL maps to its fluid state.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    /** Which block each fluid (source and flowing) stands in. */
    private static final Map<Fluid, LiquidBlock> BY_FLUID = new ConcurrentHashMap<>();

    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties.replaceable());
        this.fluid = fluid;
        BY_FLUID.put(fluid, this);
        BY_FLUID.put(fluid.getFlowing(), this);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    public static LiquidBlock forFluid(Fluid fluid) {
        return BY_FLUID.get(fluid);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        if (level == 0) return fluid.getSource(false);
        return level >= 8 ? fluid.getFlowing(8, true) : fluid.getFlowing(8 - level, false);
    }

    /** A placed or disturbed liquid gets a fluid tick, so it spreads. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // This stub always schedules the tick; Minecraft's LiquidBlock first calls
        // shouldSpreadLiquid, which turns lava touching water into obsidian, cobblestone or basalt
        // and then skips the tick.
        level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }

    /** A source beside a changed neighbour, or any liquid beside a new source, gets a fluid tick. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getFluidState().isSource() || neighborState.getFluidState().isSource()) {
            level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
        }
        return state;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // This is the same unconditional tick as onPlace, without Minecraft's shouldSpreadLiquid
        // check.
        level.scheduleTick(pos, state.getFluidState().getType(), fluid.getTickDelay(level));
    }
}
