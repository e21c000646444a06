// Stand-in for the host (Minecraft 1.21.1): a named block-state property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here; Minecraft's equals compares the name and value type.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    /** The possible values, in order; the first is the value {@code any()} states take. */
    public List<T> getPossibleValues() { return values; }

    /** Reads a value from its text form (as in {@code setblock x y z id[name=value]}). */
    public Optional<T> getValue(String text) {
        return values.stream().filter(v -> getName(v).equals(text)).findFirst();
    }

    public String getName(T value) { return value.toString(); }

    @Override public String toString() { return name; }
}
