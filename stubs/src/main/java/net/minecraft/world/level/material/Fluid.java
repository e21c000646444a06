// Stand-in for the host (Minecraft 1.21.1): a fluid type; its states carry the amount and falling flag.
package net.minecraft.world.level.material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Fluid {
    private final Map<Integer, FluidState> states = new ConcurrentHashMap<>();

    /** The interned state for an amount (1..8) and falling flag. */
    protected final FluidState state(int amount, boolean falling) {
        return states.computeIfAbsent(amount * 2 + (falling ? 1 : 0), k -> new FluidState(this, amount, falling));
    }

    public FluidState defaultFluidState() {
        return state(8, false);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public boolean is(TagKey<Fluid> tag) {
        Holder<Fluid> holder = BuiltInRegistries.FLUID.holder(this);
        return holder != null && holder.is(tag);
    }

    public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        return Vec3.ZERO;
    }

    public void tick(Level level, BlockPos pos, FluidState state) {
    }

    /**
     * Every fluid waits five ticks here, the empty one included; in Minecraft the empty fluid
     * gives 0.
     */
    public int getTickDelay(LevelReader level) {
        return 5;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
