/*
 * Declares the stream fluid's entries as deferred holders: one fluid type, a source fluid, a
 * flowing fluid and a liquid block. Both fluids are built from properties that name the type, both
 * fluid holders and the block holder, so each can reach its counterparts once they are registered.
 * None of these entries is created until register attaches the three registers to the mod bus.
 */
package dev.pritavan.neoforge.fluid;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The stream fluid, registered with NeoForge as a {@code FluidType} with a Source and a Flowing
 *  fluid and a backing {@link StreamLiquidBlock} copied from water's block properties. */
public final class StreamFluids {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "pritavan");
    public static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(Registries.FLUID, "pritavan");
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("pritavan");

    public static final DeferredHolder<FluidType, FluidType> STREAM_TYPE = FLUID_TYPES.register("stream",
        () -> new StreamFluid(FluidType.Properties.create()));

    /**
     * Each fluid supplier calls properties() separately, so the source and the flowing fluid each
     * get their own Properties object built from the same holders.
     */
    public static final DeferredHolder<Fluid, FlowingFluid> SOURCE = FLUIDS.register("stream",
        () -> new StreamFlowingFluid.Source(properties()));
    public static final DeferredHolder<Fluid, FlowingFluid> FLOWING = FLUIDS.register("flowing_stream",
        () -> new StreamFlowingFluid.Flowing(properties()));

    /**
     * SOURCE.get() is called inside the supplier, so the source fluid is looked up only when the
     * block is built. The block copies water's block properties.
     */
    public static final DeferredBlock<StreamLiquidBlock> STREAM_BLOCK = BLOCKS.register("stream",
        () -> new StreamLiquidBlock(SOURCE.get(),
            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)));

    private static BaseFlowingFluid.Properties properties() {
        // The holders are passed unresolved, so building these properties does not require the
        // entries to exist yet.
        return new BaseFlowingFluid.Properties(STREAM_TYPE, SOURCE, FLOWING).block(STREAM_BLOCK);
    }

    /** Attaches the fluid-type, fluid and block registers to the mod event bus. */
    public static void register(IEventBus modEventBus) {
        FLUID_TYPES.register(modEventBus);
        FLUIDS.register(modEventBus);
        BLOCKS.register(modEventBus);
    }

    private StreamFluids() {}
}
