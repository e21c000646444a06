package dev.pritavan.neoforge.mixin;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets boats ride flowing stream water. Both patches are gated by the
 * {@code boatsFloatOnFlowingWater} config option; with it off, vanilla boat behaviour is kept.
 *
 * <p>1. {@code isUnderwater}: an {@code UNDER_FLOWING_WATER} verdict is replaced by null, so the
 * boat isn't treated as submerged in flowing water.
 *
 * <p>2. {@code floatBoat} TAIL: steers the vertical motion toward the surface of the flowing water
 * under the boat.
 */
@Mixin(Boat.class)
public abstract class BoatMixin {

    /** Buoyancy gate: convert UNDER_FLOWING_WATER to null. */
    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<Boat.Status> cir) {
        if (StreamsConfigNeo.boatsFloatOnFlowingWater()) {
            if (cir.getReturnValue() == Boat.Status.UNDER_FLOWING_WATER) {
                // Only this verdict is replaced; every other status passes through unchanged.
                cir.setReturnValue(null);
            }
        }
    }

    /**
     * Surface follower: rise when below the target height, stop vertical motion when close to it,
     * and leave motion untouched when above it. No-op when no flowing water is found under the boat.
     */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void pritavan$rideTheSurface(CallbackInfo ci) {
        if (!StreamsConfigNeo.boatsFloatOnFlowingWater()) return;
        Boat self = (Boat) (Object) this;
        double surface = pritavan$streamSurface(self);
        // Negative infinity means no flowing water was found, so vanilla motion is left alone.
        if (Double.isInfinite(surface)) return;
        // Target height for the boat's position: its top sits 0.1 above the water surface.
        double target = surface - self.getBbHeight() + 0.1;
        double y = self.getY();
        Vec3 v = self.getDeltaMovement();
        // E.g. surface 64.9 and box height 0.5625 give target 64.4375 and a dead band of 64.3875
        // to 64.4875. At y 64.0 the rise is 0.175, capped to 0.15; at y 64.3 it is 0.055.
        if (y < target - 0.05) {
            // Below target: rise proportionally to the gap, capped at 0.15 per tick.
            self.setDeltaMovement(v.x, Math.min(0.15, (target - y) * 0.4), v.z);
        } else if (y <= target + 0.05) {
            // Within 0.05 of target: stop vertical motion.
            self.setDeltaMovement(v.x, 0.0, v.z);
        }
        // Above target + 0.05: vertical motion is left to vanilla.
    }

    /**
     * Highest water surface among the columns covered by the boat's bounding box (searched from one
     * block above its top to one block below its bottom), or negative infinity when none of those
     * columns has flowing water at its topmost water cell.
     */
    private static double pritavan$streamSurface(Boat self) {
        AABB bb = self.getBoundingBox();
        int x0 = Mth.floor(bb.minX);
        // ceil with an exclusive loop bound: minX 10.2 and maxX 11.6 give columns 10 and 11, while
        // maxX exactly 11.0 leaves out column 11.
        int x1 = Mth.ceil(bb.maxX);
        int z0 = Mth.floor(bb.minZ);
        int z1 = Mth.ceil(bb.maxZ);
        // Scanning one block beyond the box on both ends still finds water just above or below the
        // hull.
        int yTop = Mth.ceil(bb.maxY) + 1;
        int yBot = Mth.floor(bb.minY) - 1;

        boolean flowingPresent = false;
        double surface = Double.NEGATIVE_INFINITY;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) for (int z = z0; z < z1; z++)
            for (int y = yTop; y >= yBot; y--) {
                p.set(x, y, z);
                FluidState fs = self.level().getFluidState(p);
                if (fs.isEmpty() || !fs.is(FluidTags.WATER)) continue;
                // One flowing column is enough, but the surface still takes the maximum over
                // source columns too.
                if (!fs.isSource()) flowingPresent = true;
                // Height is the filled fraction of the cell, so water at y 63 with height 0.9
                // gives a surface of 63.9.
                surface = Math.max(surface, y + fs.getHeight(self.level(), p));
                break;  // found topmost water in this column
            }
        // Only intervene when flowing water is present; source-only water is left to vanilla.
        return flowingPresent ? surface : Double.NEGATIVE_INFINITY;
    }
}
