// Stand-in for the host (Minecraft 1.21.1): one combination of a block's property values (interned).
package net.minecraft.world.level.block.state;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Every state ever made, by its id: chunks store these ids. */
    private static final List<BlockState> BY_ID = new CopyOnWriteArrayList<>();

    private final int id;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        super(owner, values);
        this.definition = definition;
        // Ids follow construction order in this stub; Minecraft's BlockState has no id or byId,
        // and its ids come from Block.BLOCK_STATE_REGISTRY.
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    /**
     * An unknown id throws IndexOutOfBoundsException here, whereas Minecraft's Block.stateById
     * answers air's default state.
     */
    public static BlockState byId(int id) {
        return BY_ID.get(id);
    }

    public int id() { return id; }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        String id = String.valueOf(owner);
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
