// Stand-in for the host (Minecraft 1.21.1): an NBT int array.
package net.minecraft.nbt;

import java.util.Arrays;

/** An array of ints (a UUID is saved as four of them). */
public final class IntArrayTag implements Tag {

    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** The array itself, not a copy. */
    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) out.append(',');
            out.append(data[i]);
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
