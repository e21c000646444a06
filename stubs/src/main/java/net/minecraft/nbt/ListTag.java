// Stand-in for the host (Minecraft 1.21.1): an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list whose elements all have one type: the first element added fixes it, and an element of
 * another type is refused with {@link UnsupportedOperationException}, as in the host.
 */
public class ListTag extends AbstractList<Tag> implements Tag {

    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    /** The type id of the elements; {@code TAG_END} while the list is empty. */
    public int getElementType() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        // A sole element may be replaced by any type, which becomes the list's; the host throws
        // whenever the type differs.
        if (list.size() > 1 && tag.getId() != type) {
            throw mismatch(tag);
        }
        list.set(index, tag);
        type = tag.getId();
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (type != TAG_END && tag.getId() != type) {
            throw mismatch(tag);
        }
        list.add(index, tag);
        type = tag.getId();
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    /** The compound at {@code index}, or an empty one when there is none there. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c
                ? c : new CompoundTag();
    }

    private UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException("Trying to add tag of type " + tag.getId()
                + " to list of " + type);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(',');
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
