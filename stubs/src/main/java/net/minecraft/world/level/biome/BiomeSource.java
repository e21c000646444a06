// Stand-in for the host (Minecraft 1.21.1): picks the biome of a quart position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** The biome at quart coordinates (block >> 2). Thread-safe: river builds call it off-thread. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
