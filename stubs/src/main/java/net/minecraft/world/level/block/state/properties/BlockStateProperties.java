// Stand-in for the host (Minecraft 1.21.1): the shared block-state properties the mod names.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    /** Liquid level: 0 = source, 1..7 = flowing (lower is fuller), 8..15 = falling. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    /** Snow layers, 1..8. */
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF =
            EnumProperty.create("half", DoubleBlockHalf.class);

    private BlockStateProperties() {}
}
