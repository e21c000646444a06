// Stand-in for the host (Minecraft 1.21.1): the settings a feature is configured with.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
