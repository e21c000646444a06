// Stand-in for the host (NeoForge 21.1): a handle on a value a DeferredRegister will register.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Names a registry entry before it exists: made when a mod calls {@link DeferredRegister#register},
 * it finds its value in the registry on the first {@link #get()} after the registry was filled.
 *
 * @param <R> the registry's type
 * @param <T> the value's own type
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.key = ResourceKey.create(registryKey, id);
    }

    /** A holder for the entry {@code id} of the registry {@code registryKey}. */
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /**
     * The registered value.
     *
     * @throws IllegalStateException if the entry is not registered (yet): its registry's
     *         {@code RegisterEvent} has not been fired, or the registry doesn't exist
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        T bound = value;
        if (bound == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(registryKey.location());
            Object found = registry == null ? null : registry.get(key.location());
            if (found == null) {
                // This stub throws IllegalStateException for an unbound entry. NeoForge's
                // DeferredHolder throws a NullPointerException with the same message.
                throw new IllegalStateException("Trying to access unbound value: " + key.location()
                        + " in registry " + registryKey.location());
            }
            bound = (T) found;
            value = bound;
        }
        return bound;
    }

    /** The registered value, as a {@link Holder}: the same as {@link #get()}. */
    @Override
    public R value() {
        return get();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    /** The entry's id, e.g. {@code pritavan:stream}. */
    public ResourceLocation getId() {
        return key.location();
    }

    /** The entry's key in its registry. */
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeferredHolder<?, ?> holder
                && holder.registryKey.location().equals(registryKey.location())
                && holder.key.location().equals(key.location());
    }

    @Override
    public int hashCode() {
        return 31 * registryKey.location().hashCode() + key.location().hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + registryKey.location() + " / " + key.location() + "}";
    }
}
