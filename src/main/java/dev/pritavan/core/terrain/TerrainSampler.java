package dev.pritavan.core.terrain;

/**
 * Samples terrain (ground) height at a block column.
 */
@FunctionalInterface
public interface TerrainSampler {
    /**
     * Called once per block column. It is the only abstract method, so a lambda fits.
     */
    double height(int x, int z);
}
