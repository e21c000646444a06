// Stand-in for the host (Minecraft 1.21.1): a value in the game's NBT save format.
package net.minecraft.nbt;

/**
 * One NBT value. Its type id ({@link #getId()}) is one of the {@code TAG_} constants; lists name the
 * type of their elements with the same ids. The stand-in has the types saved data here needs:
 * int, long, string, int array, list and compound.
 */
public interface Tag {

    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any numeric type in {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** The value as text (a string tag's own text; the others as written in SNBT). */
    String getAsString();
}
