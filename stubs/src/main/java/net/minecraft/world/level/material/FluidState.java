// Stand-in for the host (Minecraft 1.21.1): a fluid with an amount (1..8) and a falling flag.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return type; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean isFalling() { return falling; }

    public boolean isSource() { return type.isSource(this); }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public boolean is(Fluid fluid) { return type == fluid; }

    /** Height of the surface within the block: full when the same fluid stands above. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0f : getOwnHeight();
    }

    public float getOwnHeight() { return getAmount() / 9.0f; }

    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return type.getFlow(level, pos, this); }

    public void tick(Level level, BlockPos pos) { type.tick(level, pos, this); }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    @Override
    public String toString() {
        return type + (isSource() ? "" : "[amount=" + amount + (falling ? ",falling" : "") + "]");
    }
}
