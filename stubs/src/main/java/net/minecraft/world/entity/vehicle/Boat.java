// Stand-in for the host (Minecraft 1.21.1): a boat: floats in water, sinks under it, drifts with the current.
package net.minecraft.world.entity.vehicle;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Each tick: status from {@link #isUnderwater()} (else in water, on land or in the air), then
 * {@link #floatBoat()} (gravity, buoyancy and drag by status), the current's push from the fluids'
 * {@code getFlow}, and the move, stopped by full blocks.
 */
public class Boat extends Entity {
    private static final double GRAVITY = -0.04;
    private static final double CURRENT_PUSH = 0.014;

    private Status status;
    private double waterLevel;

    public Boat(Level level, double x, double y, double z) {
        super(level, UUID.randomUUID(), 1.375f, 0.5625f);
        setPos(x, y, z);
    }

    public Status getStatus() { return status; }

    @Override
    public void tick() {
        status = getStatus0();
        floatBoat();
        push();
        move();
    }

    private Status getStatus0() {
        Status under = isUnderwater();
        if (under != null) {
            waterLevel = getBoundingBox().maxY;
            return under;
        }
        if (checkInWater()) return Status.IN_WATER;
        return onGround() ? Status.ON_LAND : Status.IN_AIR;
    }

    /** UNDER_FLOWING_WATER when flowing water stands over the boat's top, UNDER_WATER for source water, else null. */
    private Status isUnderwater() {
        AABB bb = getBoundingBox();
        double top = bb.maxY + 0.001;
        boolean under = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX); x < Mth.ceil(bb.maxX); x++) {
            for (int z = Mth.floor(bb.minZ); z < Mth.ceil(bb.maxZ); z++) {
                p.set(x, Mth.floor(bb.maxY), z);
                FluidState fs = level().getFluidState(p);
                if (fs.is(FluidTags.WATER) && top < p.getY() + fs.getHeight(level(), p)) {
                    if (!fs.isSource()) return Status.UNDER_FLOWING_WATER;
                    under = true;
                }
            }
        }
        return under ? Status.UNDER_WATER : null;
    }

    /** Whether water reaches the boat's bottom; records the highest surface there. */
    private boolean checkInWater() {
        AABB bb = getBoundingBox();
        boolean in = false;
        waterLevel = -Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX); x < Mth.ceil(bb.maxX); x++) {
            for (int z = Mth.floor(bb.minZ); z < Mth.ceil(bb.maxZ); z++) {
                for (int y = Mth.floor(bb.minY); y < Mth.ceil(bb.minY + 0.001); y++) {
                    p.set(x, y, z);
                    FluidState fs = level().getFluidState(p);
                    if (!fs.is(FluidTags.WATER)) continue;
                    double surface = y + fs.getHeight(level(), p);
                    waterLevel = Math.max(waterLevel, surface);
                    in |= bb.minY < surface;
                }
            }
        }
        return in;
    }

    private boolean onGround() {
        AABB bb = getBoundingBox();
        return solidAt(bb.minX, bb.maxX, Mth.floor(bb.minY - 0.01), bb.minZ, bb.maxZ);
    }

    /** Gravity, then buoyancy and drag by status. */
    private void floatBoat() {
        double buoyancy = 0;
        double drag = 0.05;
        if (status == Status.IN_WATER) {
            buoyancy = (waterLevel - getY()) / getBbHeight();
            drag = 0.9;
        } else if (status == Status.UNDER_FLOWING_WATER) {
            buoyancy = -7.0E-4;
            drag = 0.9;
        } else if (status == Status.UNDER_WATER) {
            buoyancy = 0.01;
            drag = 0.45;
        } else if (status == Status.IN_AIR) {
            drag = 0.9;
        } else if (status == Status.ON_LAND) {
            // Land drag is fixed at 0.6 here, whereas vanilla uses the friction of the blocks
            // under the boat, so a boat on ice slides farther there.
            drag = 0.6;
        }
        Vec3 v = getDeltaMovement();
        // Gravity is skipped on land here, whereas vanilla adds it in every status and also snaps
        // a boat falling from air into water onto the surface.
        setDeltaMovement(v.x * drag, v.y + (status == Status.ON_LAND ? 0 : GRAVITY), v.z * drag);
        if (buoyancy > 0) {
            v = getDeltaMovement();
            setDeltaMovement(v.x, (v.y + buoyancy * 0.06153846) * 0.75, v.z);
        }
    }

    /** The current: the summed flow of the fluid cells the boat touches. */
    private void push() {
        AABB bb = getBoundingBox();
        Vec3 flow = Vec3.ZERO;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX); x < Mth.ceil(bb.maxX); x++) {
            for (int z = Mth.floor(bb.minZ); z < Mth.ceil(bb.maxZ); z++) {
                for (int y = Mth.floor(bb.minY); y < Mth.ceil(bb.maxY); y++) {
                    p.set(x, y, z);
                    FluidState fs = level().getFluidState(p);
                    // Any non-empty fluid, lava included, pushes at full strength even where it
                    // stays below the box, whereas vanilla counts only fluid reaching above the
                    // bottom and pushes weaker for lava.
                    if (!fs.isEmpty()) flow = flow.add(fs.getFlow(level(), p));
                }
            }
        }
        if (flow.length() > 0) setDeltaMovement(getDeltaMovement().add(flow.normalize().scale(CURRENT_PUSH)));
    }

    /** Moves by the motion; full blocks stop each axis. */
    private void move() {
        Vec3 v = getDeltaMovement();
        AABB bb = getBoundingBox();
        double dy = v.y;
        if (dy < 0 && solidAt(bb.minX, bb.maxX, Mth.floor(bb.minY + dy), bb.minZ, bb.maxZ)) {
            dy = Mth.floor(bb.minY + dy) + 1 - bb.minY;
            setDeltaMovement(v.x, 0, v.z);
        }
        double dx = solidAt(bb.minX + v.x, bb.maxX + v.x, Mth.floor(bb.minY + dy + 0.01), bb.minZ, bb.maxZ) ? 0 : v.x;
        double dz = solidAt(bb.minX + dx, bb.maxX + dx, Mth.floor(bb.minY + dy + 0.01), bb.minZ + v.z, bb.maxZ + v.z) ? 0 : v.z;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    private boolean solidAt(double minX, double maxX, int y, double minZ, double maxZ) {
        for (int x = Mth.floor(minX); x < Mth.ceil(maxX); x++) {
            for (int z = Mth.floor(minZ); z < Mth.ceil(maxZ); z++) {
                BlockPos p = new BlockPos(x, y, z);
                // Only full-cube collision shapes block here, whereas vanilla collides with exact
                // shapes, so slabs and fences also stop a boat.
                if (level().getBlockState(p).isCollisionShapeFullBlock(level(), p)) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        Vec3 v = getDeltaMovement();
        return String.format("Boat at (%.2f, %.2f, %.2f) motion (%.3f, %.3f, %.3f) status %s",
                getX(), getY(), getZ(), v.x, v.y, v.z, status);
    }

    public enum Status {
        IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR
    }
}
