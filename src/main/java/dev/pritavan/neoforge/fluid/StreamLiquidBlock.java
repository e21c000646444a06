package dev.pritavan.neoforge.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.phys.Vec3;

/** The stream's in-world liquid block. It behaves like vanilla {@code LiquidBlock} but adds an
 *  integer {@code flow} property (0..7) selecting one of 8 horizontal flow directions.
 *
 *  <p>Direction {@code i} is the unit {@link Vec3} on the XZ plane at angle {@code i * 45°}
 *  from +X toward +Z. */
public class StreamLiquidBlock extends LiquidBlock {
    /**
     * The range 0..7 must match DIRS.length, since the flow value indexes DIRS directly.
     */
    public static final IntegerProperty FLOW = IntegerProperty.create("flow", 0, 7);

    /** The 8 baked flow directions, index-matched to {@link #FLOW}, 45° apart on the XZ plane. */
    public static final Vec3[] DIRS = new Vec3[8];
    static {
        for (int i = 0; i < 8; i++) {
            // i = 1 gives about (0.707, 0, 0.707); i = 2 gives (0, 0, 1) up to rounding in x.
            // Every entry has length 1 and y = 0.
            double a = i * Math.PI / 4.0;
            DIRS[i] = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        }
    }

    public StreamLiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        // The default state is LEVEL 0, a source, flowing toward +X.
        registerDefaultState(this.getStateDefinition().any().setValue(LEVEL, 0).setValue(FLOW, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds LEVEL; without this call the setValue(LEVEL, ...) in the constructor would
        // throw.
        super.createBlockStateDefinition(builder);
        builder.add(FLOW);
    }

    /** Frozen body: placement, neighbour and shape updates don't schedule vanilla fluid ticks. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // deliberately empty
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // deliberately empty
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Returning the state unchanged keeps neighbour changes from altering or ticking the
        // stream body.
        return state;
    }
}
