// Stand-in for the host (Minecraft 1.21.1): which half of a two-block plant a state is.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
