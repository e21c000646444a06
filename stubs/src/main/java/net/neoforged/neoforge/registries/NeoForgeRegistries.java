// Stand-in for the host (NeoForge 21.1): the registries NeoForge adds to the game's.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {

    /** Fluid types ({@code neoforge:fluid_type}), a static registry filled at mod loading. */
    public static final Registry<FluidType> FLUID_TYPES = BuiltInRegistries.add(Keys.FLUID_TYPES);

    /** The keys of NeoForge's registries (a class of its own, so a key can be named before the registry exists). */
    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));

        private Keys() {}
    }

    private NeoForgeRegistries() {}
}
