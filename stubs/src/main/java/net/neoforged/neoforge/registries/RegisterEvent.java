// Stand-in for the host (NeoForge 21.1): the mod-bus event that fills one static registry.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/**
 * Fired on each mod bus once per static registry (the mod loader's order: NeoForge's fluid types,
 * fluids, blocks, features, then the rest), so that objects are made only when their registry's
 * turn comes and may use what earlier registries hold.
 */
public class RegisterEvent extends Event {
    private final Registry<?> registry;

    /** Host: fired by the mod loader for {@code registry}. */
    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /** The key of the registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    /** The registry being filled. */
    public Registry<?> getRegistry() {
        return registry;
    }

    /**
     * Registers the value {@code valueSupplier} makes under {@code name}, if {@code registryKey}
     * names the registry being filled; otherwise does nothing (and doesn't call the supplier).
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.location().equals(registry.key().location())) {
            ((Registry<T>) registry).register(ResourceKey.create(registryKey, name), valueSupplier.get());
        }
    }
}
