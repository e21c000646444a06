// Stand-in for the host (Minecraft 1.21.1): a fluid that spreads: down first, else sideways toward holes.
package net.minecraft.world.level.material;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Plain spreading: a cell's amount is fed by its fullest horizontal neighbour (one less) or by the
 * same fluid above (falling); a cell with no feed dries. Water falls when it can, else spreads to
 * the sides that lead soonest to a hole (a cell it could fall into), or to every open side when no
 * hole is within reach.
 */
public abstract class FlowingFluid extends Fluid {
    /** How far sideways a spreading cell looks for a hole. */
    private static final int SLOPE_FIND_DISTANCE = 4;

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) {
        return ((FlowingFluid) getSource()).state(8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return ((FlowingFluid) getFlowing()).state(amount, falling);
    }

    /** Two sources beside each other over a floor make a new source (water does, others don't). */
    protected boolean canConvertToSource(Level level) {
        return false;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    /** The liquid block state for this fluid state: LEVEL 0 source, 1..7 flowing, 8 falling. */
    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        LiquidBlock block = LiquidBlock.forFluid(this);
        if (block == null) return Blocks.AIR.defaultBlockState();
        // Every falling state gives LEVEL 8 here, whereas vanilla gives 16 minus the amount
        // (8..15).
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return block.defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    /**
     * Unlike vanilla, no later tick is scheduled when the cell changes.
     */
    @Override
    public void tick(Level level, BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState fed = getNewLiquid(level, pos);
            if (fed.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
            if (fed != state) {
                state = fed;
                level.setBlock(pos, fed.createLegacyBlock(), Block.UPDATE_ALL);
            }
        }
        spread(level, pos, state);
    }

    /** The state this cell's neighbours feed it. */
    protected FluidState getNewLiquid(Level level, BlockPos pos) {
        int best = 0;
        int sources = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            FluidState n = level.getFluidState(pos.relative(d));
            if (!isSame(n.getType())) continue;
            if (n.isSource()) sources++;
            best = Math.max(best, n.getAmount());
        }
        if (sources >= 2 && canConvertToSource(level)) {
            BlockPos below = pos.below();
            BlockState belowState = level.getBlockState(below);
            if (belowState.isFaceSturdy(level, below, Direction.UP)
                    || (isSame(belowState.getFluidState().getType()) && belowState.getFluidState().isSource())) {
                return getSource(false);
            }
        }
        if (isSame(level.getFluidState(pos.above()).getType())) {
            return getFlowing(8, true);
        }
        int amount = best - 1;
        return amount <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(amount, false);
    }

    private void spread(Level level, BlockPos pos, FluidState state) {
        BlockState here = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        if (canHoldFluid(belowState)) {
            level.setBlock(below, getFlowing(8, true).createLegacyBlock(), Block.UPDATE_ALL);
            // A source spreads sideways after falling as well, whereas vanilla does so only with
            // three or more source neighbours.
            if (!state.isSource()) return;
        } else if (!state.isSource() && isWaterHole(level, this, pos, here, below, belowState)) {
            return;
        }
        int amount = state.isFalling() ? 7 : state.getAmount() - 1;
        if (amount <= 0) return;
        for (Direction d : getSpread(level, pos)) {
            BlockPos to = pos.relative(d);
            BlockState target = level.getBlockState(to);
            FluidState targetFluid = target.getFluidState();
            if (targetFluid.isSource() || (isSame(targetFluid.getType()) && targetFluid.getAmount() >= amount)) continue;
            level.setBlock(to, getFlowing(amount, false).createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    /** The open sides leading soonest to a hole, or every open side when none leads to one. */
    private List<Direction> getSpread(Level level, BlockPos pos) {
        List<Direction> open = new ArrayList<>();
        List<Direction> best = new ArrayList<>();
        int bestDistance = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos to = pos.relative(d);
            BlockState target = level.getBlockState(to);
            if (!canPassInto(target)) continue;
            open.add(d);
            int distance = slopeDistance(level, to, target, 1, d.getOpposite());
            if (distance < bestDistance) {
                bestDistance = distance;
                best.clear();
            }
            if (distance == bestDistance && distance != Integer.MAX_VALUE) best.add(d);
        }
        return best.isEmpty() ? open : best;
    }

    private int slopeDistance(Level level, BlockPos pos, BlockState state, int depth, Direction from) {
        BlockPos below = pos.below();
        if (isWaterHole(level, this, pos, state, below, level.getBlockState(below))) return depth;
        if (depth >= SLOPE_FIND_DISTANCE) return Integer.MAX_VALUE;
        int best = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d == from) continue;
            BlockPos next = pos.relative(d);
            BlockState nextState = level.getBlockState(next);
            if (!canPassInto(nextState) || nextState.getFluidState().isSource()) continue;
            best = Math.min(best, slopeDistance(level, next, nextState, depth + 1, d.getOpposite()));
        }
        return best;
    }

    /** Whether the fluid can fall from {@code pos} into {@code spreadPos} below it: an open cell or its own fluid. */
    protected boolean isWaterHole(BlockGetter level, Fluid fluid, BlockPos pos, BlockState state,
                                  BlockPos spreadPos, BlockState spreadState) {
        if (isSame(spreadState.getFluidState().getType())) return true;
        return canHoldFluid(spreadState);
    }

    /** An empty replaceable cell (air, a plant) the fluid may fill. */
    private boolean canHoldFluid(BlockState state) {
        // Vanilla asks instead whether the block blocks motion, barring doors, signs, ladders and
        // a few others.
        return state.getFluidState().isEmpty() && state.canBeReplaced();
    }

    private boolean canPassInto(BlockState state) {
        return state.canBeReplaced() && (state.getFluidState().isEmpty() || isSame(state.getFluidState().getType()));
    }

    /** The current: toward lower neighbouring surfaces, and down where the fluid falls. */
    @Override
    public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        double x = 0;
        double z = 0;
        float own = state.getOwnHeight();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            FluidState nf = level.getFluidState(n);
            float diff;
            if (isSame(nf.getType())) {
                diff = own - nf.getOwnHeight();
            } else if (nf.isEmpty() && level.getBlockState(n).canBeReplaced()) {
                FluidState under = level.getFluidState(n.below());
                diff = isSame(under.getType()) ? own - (under.getOwnHeight() - 0.8888889f) : own;
            } else {
                continue;
            }
            x += d.getStepX() * diff;
            z += d.getStepZ() * diff;
        }
        Vec3 flow = new Vec3(x, 0, z);
        // The flow always turns down here, whereas vanilla adds the downward push only beside a
        // solid side face.
        if (state.isFalling()) flow = flow.normalize().add(0, -6, 0);
        return flow.normalize();
    }
}
