// Stand-in for the host (Minecraft 1.21.1): an enum block-state property, values named in lower case.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name, List<E> values) { super(name, values); }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    /**
     * Lower-cased constant name; Minecraft uses the value's serialized name.
     */
    @Override public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
