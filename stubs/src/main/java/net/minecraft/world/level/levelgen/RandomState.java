// Stand-in for the host (Minecraft 1.21.1): the seed-derived noise of a level.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
