// Stand-in for the host (Minecraft 1.21.1): the vanilla fluids, registered on first use.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source());

    static {
        // Binds the water tag once, at class load; Minecraft binds fluid tags from data packs
        // instead.
        for (Fluid water : List.of(WATER, FLOWING_WATER)) {
            BuiltInRegistries.FLUID.holder(water).bindTags(List.of(FluidTags.WATER));
        }
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private Fluids() {}
}
