// Stand-in for the host (Minecraft 1.21.1): lookup of registry holders.
package net.minecraft.core;

/**
 * Lookup of the holders of one registry. The mod only passes {@link Provider} through (the saved
 * data load and save signatures carry it), so neither has members here.
 */
public interface HolderLookup<T> {

    /** Access to the lookups of every registry, handed to saved-data load and save. */
    interface Provider {
    }
}
