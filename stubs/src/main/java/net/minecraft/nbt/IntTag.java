// Stand-in for the host (Minecraft 1.21.1): an NBT int.
package net.minecraft.nbt;

/** An int value. */
public final class IntTag implements Tag {

    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Allocates on each call; the host reuses cached tags for small values.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    public int getAsInt() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public String getAsString() {
        return Integer.toString(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return data;
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
