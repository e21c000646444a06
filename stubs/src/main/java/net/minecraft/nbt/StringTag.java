// Stand-in for the host (Minecraft 1.21.1): an NBT string.
package net.minecraft.nbt;

import java.util.Objects;

/** A string value (at most 65535 bytes once encoded, as in the host's format). */
public final class StringTag implements Tag {

    private final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag t && t.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    /** The value quoted, as in SNBT. */
    @Override
    public String toString() {
        return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
