// Stand-in for the host (Minecraft 1.21.1): NBT helpers for values that aren't tags themselves.
package net.minecraft.nbt;

import java.util.UUID;

/** UUIDs as NBT: four ints, most significant first. */
public final class NbtUtils {

    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {
                (int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** The UUID in an int array of four; throws {@link IllegalArgumentException} for anything else. */
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be an int array of length 4, got " + tag);
        }
        int[] a = array.getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
