// Stand-in for the host (Minecraft 1.21.1): an NBT compound (string-keyed map of tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named tags. The typed getters return a default (0, "", an empty compound or list) when the key
 * is absent or holds another type, as the host's do, so old or damaged saves read as empty.
 */
public class CompoundTag implements Tag {

    /**
     * Keys keep insertion order here; the host keeps them in a HashMap, so the order of getAllKeys
     * and of written keys is not fixed there.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Stores {@code tag} under {@code key}; returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        if (tag == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** The tag under {@code key}, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** The type id of the tag under {@code key}, or {@code TAG_END} when absent. */
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Whether {@code key} holds a tag of {@code type} ({@code TAG_ANY_NUMERIC}: int or long). */
    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && (actual == TAG_INT || actual == TAG_LONG);
    }

    public int getInt(String key) {
        Tag tag = tags.get(key);
        if (tag instanceof IntTag i) return i.getAsInt();
        if (tag instanceof LongTag l) return (int) l.getAsLong();
        return 0;
    }

    public long getLong(String key) {
        Tag tag = tags.get(key);
        if (tag instanceof LongTag l) return l.getAsLong();
        if (tag instanceof IntTag i) return i.getAsInt();
        return 0L;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    /** The compound under {@code key}, or a new empty one (not stored) when there is none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * The list under {@code key} when its elements are of {@code type} (or it is empty); otherwise
     * a new empty list (not stored).
     */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list
                && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(e.getKey()).append(':').append(e.getValue());
        }
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
