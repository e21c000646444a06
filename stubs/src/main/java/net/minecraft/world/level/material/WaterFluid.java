// Stand-in for the host (Minecraft 1.21.1): water, whose sources multiply.
package net.minecraft.world.level.material;

import net.minecraft.world.level.Level;

public abstract class WaterFluid extends FlowingFluid {
    @Override public Fluid getFlowing() { return Fluids.FLOWING_WATER; }

    @Override public Fluid getSource() { return Fluids.WATER; }

    /**
     * Always true here; Minecraft checks the water source conversion game rule.
     */
    @Override protected boolean canConvertToSource(Level level) { return true; }

    public static class Source extends WaterFluid {
        @Override public boolean isSource(FluidState state) { return true; }
    }

    public static class Flowing extends WaterFluid {
        @Override public FluidState defaultFluidState() { return state(7, false); }
    }
}
