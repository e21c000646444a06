// Stand-in for the host (Minecraft 1.21.1): a configuration naming blocks to place (patches, trees).
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft's takes a state provider instead.
 */
public record SimpleBlockConfiguration(List<BlockState> states, int tries) implements FeatureConfiguration {
}
