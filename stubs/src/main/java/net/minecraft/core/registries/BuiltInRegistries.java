// Stand-in for the host (Minecraft 1.21.1): the static registries filled at mod loading.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** Every static registry, by its key; the mod loader fires a RegisterEvent for each. */
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final MappedRegistry<Fluid> FLUID = add(Registries.FLUID);
    public static final MappedRegistry<Block> BLOCK = add(Registries.BLOCK);
    public static final MappedRegistry<Feature<?>> FEATURE = add(Registries.FEATURE);

    /** Adds a new static registry under {@code key} (NeoForge's own registries come in this way). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> MappedRegistry<T> add(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register((ResourceKey) ResourceKey.create(REGISTRY.key(), key.location()), registry);
        return registry;
    }

    private BuiltInRegistries() {}
}
