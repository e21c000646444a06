// Stand-in for the host (Minecraft 1.21.1): an NBT long.
package net.minecraft.nbt;

/** A long value. */
public final class LongTag implements Tag {

    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Allocates on each call; the host reuses cached tags for small values.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    public long getAsLong() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
