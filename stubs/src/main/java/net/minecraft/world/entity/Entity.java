// Stand-in for the host (Minecraft 1.21.1): something with a position, a motion and a box in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private final UUID uuid;
    private final float width;
    private final float height;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;

    /**
     * Size is fixed at construction here, whereas vanilla takes it from the entity type and pose
     * and can refresh it.
     */
    protected Entity(Level level, UUID uuid, float width, float height) {
        this.level = level;
        this.uuid = uuid;
        this.width = width;
        this.height = height;
    }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public float getBbWidth() { return width; }

    public float getBbHeight() { return height; }

    /** The box around the entity: its position is the bottom centre. */
    public AABB getBoundingBox() {
        double r = width / 2.0;
        return new AABB(position.x - r, position.y, position.z - r, position.x + r, position.y + height, position.z + r);
    }

    /** One game tick. */
    public void tick() {
    }
}
