package dev.pritavan.neoforge.mixin;

import dev.pritavan.Constants;
import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stream tweaks for vanilla water. Both gated by config (no-op when {@code false}):
 *
 * <ul>
 *   <li><b>{@code spillOverWater}:</b> {@code isWaterHole} returns false when the spread target's
 *   state holds source water of the same fluid, so water doesn't treat a filled cell as a hole.</li>
 *   <li><b>{@code convergeSpills}:</b> in {@code FlowingFluid.tick}, a flowing-water cell that
 *   receives flow from at least 2 horizontal flowing-water neighbours (neighbour flow pointing at
 *   this cell with cos &lt; -0.5) is turned into a source block, provided the cell below is source
 *   water or has a sturdy top face.</li>
 * </ul>
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /** One-shot apply-confirmation log, so a silently failed mixin is noticeable. */
    private static boolean pritavan$announced = false;

    /** Cosine threshold (120°) for a neighbour's flow to count as pointing into the cell. */
    private static final double STREAMS_INFLOW_COS = -0.5;

    /**
     * This runs for every FlowingFluid instance; the static flag limits the log to the first one.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pritavan$confirmApplied(CallbackInfo ci) {
        if (!pritavan$announced) {
            pritavan$announced = true;
            Constants.LOG.info("FlowingFluidMixin loaded — spill-over-water gated by config 'spillOverWater'");
        }
    }

    /** {@code spillOverWater=true}: a same-fluid source at the spread target is not a water hole.
     *  {@code spillOverWater=false}: vanilla behaviour kept. */
    @Inject(method = "isWaterHole", at = @At("HEAD"), cancellable = true)
    private void pritavan$spillOverWater(BlockGetter level, Fluid fluid, BlockPos pos,
            BlockState state, BlockPos spreadPos, BlockState spreadState,
            CallbackInfoReturnable<Boolean> cir) {
        // Only WaterFluid instances are affected; other flowing fluids, lava included, keep
        // vanilla behaviour.
        if (!StreamsConfigNeo.spillOverWater() || !((Object) this instanceof WaterFluid)) return;
        // The fluid tested comes from spreadState, the state at the spread target.
        FluidState below = spreadState.getFluidState();
        if (below.isSource() && below.getType().isSame((FlowingFluid) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /** {@code convergeSpills=true}: a flowing-water cell fed by at least 2 horizontal flowing-water
     *  neighbours becomes a source block, but only above source water or a sturdy floor, so falling
     *  water keeps its vanilla behaviour. */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void pritavan$convergeSpills(Level level, BlockPos pos, FluidState state,
            CallbackInfo ci) {
        // Source cells and non-water fluids are skipped, so only flowing water can be converted.
        if (!StreamsConfigNeo.convergeSpills() || state.isSource()
                || !((Object) this instanceof WaterFluid)) return;
        FlowingFluid self = (FlowingFluid) (Object) this;
        int inflows = 0;
        // E.g. an east neighbour (step +1, 0) flowing (-1, 0) scores -1 and counts; flowing
        // (-0.707, 0.707) scores -0.707 and counts; flowing (0, 1) scores 0 and doesn't count.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            FluidState ns = level.getFluidState(np);
            if (ns.isEmpty() || ns.isSource() || !(ns.getType() instanceof WaterFluid)) continue;
            Vec3 nFlow = self.getFlow(level, np, ns);
            double nx = nFlow.x, nz = nFlow.z;
            double len = Math.sqrt(nx * nx + nz * nz);
            // Near-zero horizontal flow has no direction, and skipping it avoids dividing by about
            // zero.
            if (len < 1.0e-3) continue;
            // Neighbour's flow points back toward this cell.
            if ((nx * d.getStepX() + nz * d.getStepZ()) / len < STREAMS_INFLOW_COS) inflows++;
        }
        // A single inflow is a plain stream, not a junction, and is left to vanilla.
        if (inflows < 2) return;
        // Junction: solidify only above source water or a sturdy floor.
        BlockPos below = pos.below();
        // Without source water or a sturdy top face below, the cell is falling water and stays
        // flowing.
        if (!level.getFluidState(below).isSource()
                && !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return;
        // The default water state is a source block; UPDATE_ALL notifies neighbours and clients.
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        // Cancelling skips the vanilla tick, which would otherwise still act on the replaced
        // flowing state.
        ci.cancel();
    }
}
