package dev.pritavan.core.cache;

import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

/**
 * Pluggable persistence for {@link RiverNetwork}, keyed by plate.
 */
public interface NetworkStore {
    /** Return the stored network for {@code key}. */
    RiverNetwork load(PlateKey key);

    /** Persist a built network under {@code key}. */
    void save(PlateKey key, RiverNetwork net);
}
