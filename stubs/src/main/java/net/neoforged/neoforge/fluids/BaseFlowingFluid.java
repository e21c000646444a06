// Stand-in for the host (NeoForge 21.1): a flowing fluid built from suppliers of its type, source, flowing form and block.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> still;
    private final Supplier<? extends Fluid> flowing;

    protected BaseFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.still = properties.still;
        this.flowing = properties.flowing;
    }

    public FluidType getFluidType() { return fluidType.get(); }

    @Override public Fluid getFlowing() { return flowing.get(); }

    @Override public Fluid getSource() { return still.get(); }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        @Override public FluidState defaultFluidState() { return state(7, false); }
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override public boolean isSource(FluidState state) { return true; }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends LiquidBlock> block;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still,
                          Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        /** The block the fluid stands in (its liquid block finds it by the fluid, too). */
        public Properties block(Supplier<? extends LiquidBlock> block) {
            // The block supplier is only stored in this stub and the fluid never reads it, unlike
            // NeoForge, where BaseFlowingFluid keeps it and builds the fluid's block state from
            // that block.
            this.block = block;
            return this;
        }
    }
}
