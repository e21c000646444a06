// Stand-in for the host (NeoForge 21.1): a mod's list of entries for one static registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects a mod's entries for one registry (name and a supplier that makes the value), and
 * registers them when the mod bus fires that registry's {@link RegisterEvent}. Entries must be
 * added before then; the values are made only then.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;
    private boolean attachedToBus;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    /** Entries of {@code registry} under the namespace {@code namespace}. */
    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    /** Entries of the registry named {@code registryKey} (which may not exist yet) under {@code namespace}. */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** Blocks under {@code namespace}; its holders are {@link DeferredBlock}s. */
    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    /**
     * Adds the entry {@code <namespace>:<name>}, made by {@code sup} when the registry is filled.
     *
     * @throws IllegalStateException if the registry was already filled
     * @throws IllegalArgumentException if the name was already added
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot add " + namespace + ":" + name + " to the register for "
                    + registryKey.location() + ": its RegisterEvent was already fired");
        }
        DeferredHolder<T, I> holder = createHolder(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        if (entries.putIfAbsent(holder, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + holder.getId() + " in " + registryKey.location());
        }
        return holder;
    }

    /** Makes the holder for a new entry; a subclass returns its own kind. */
    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        return DeferredHolder.create(registryKey, id);
    }

    /** Registers the entries when {@code modEventBus} fires this registry's {@link RegisterEvent}. */
    public void register(IEventBus modEventBus) {
        if (attachedToBus) {
            throw new IllegalStateException("The register for " + registryKey.location() + " (" + namespace
                    + ") is already attached to an event bus");
        }
        attachedToBus = true;
        modEventBus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().location().equals(registryKey.location())) {
            return;
        }
        seenRegisterEvent = true;
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            Supplier<? extends T> sup = entry.getValue();
            event.register(registryKey, entry.getKey().getId(), () -> sup.get());
        }
    }

    /** A register of blocks whose {@link #register} returns {@link DeferredBlock}s. */
    public static class Blocks extends DeferredRegister<Block> {

        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
            return (DeferredBlock<B>) super.register(name, sup);
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> registryKey, ResourceLocation id) {
            return new DeferredBlock<>(id);
        }
    }
}
