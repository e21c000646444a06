// Stand-in for the host (Minecraft 1.21.1): a handle on a registry value.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A value as held by a registry: a {@link Reference} knows its key and the tags bound to it; a
 * {@link #direct(Object)} holder wraps a value that was never registered (no key, no tags).
 * References compare by identity: the registry makes one per key, so they serve as map keys.
 * Other holders (e.g. a deferred registration's) need only {@link #value()} and {@link #unwrapKey()}.
 */
public interface Holder<T> {

    T value();

    /** The key the value is registered under; empty for a direct holder. */
    Optional<ResourceKey<T>> unwrapKey();

    /** The tags bound to the value; none unless the holder binds tags. */
    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    /** Whether the value is in {@code tag}. */
    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    /** Whether the value is registered under {@code key}. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** An unregistered value, equal to another direct holder of an equal value. */
    record Direct<T>(T value) implements Holder<T> {

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /**
     * A registered value with its key. The host makes one per registry entry and binds its tags
     * once the tag files are read; worldgen threads read them afterwards, so the set is replaced
     * whole, never changed in place.
     */
    class Reference<T> implements Holder<T> {

        private final ResourceKey<T> key;
        private final T value;
        private volatile Set<TagKey<T>> tags = Set.of();

        /**
         * The host builds references through a registry and may bind the value later, throwing
         * from value() until then; here it is fixed.
         */
        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        /** Replaces the tags this value is in. */
        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key.equals(key);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
