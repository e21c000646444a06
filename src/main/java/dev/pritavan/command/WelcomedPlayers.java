package dev.pritavan.command;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-level persisted set of players we've already welcomed, so the join notice shows exactly once
 * per player per world (a player arriving later, by UUID, still gets a fresh welcome). Stored as
 * {@code SavedData}.
 */
public final class WelcomedPlayers extends SavedData {

    public static final String ID = "pritavan_welcomed";

    private final Set<UUID> seen = new HashSet<>();

    public static SavedData.Factory<WelcomedPlayers> factory() {
        // A null data-fix type means the stored tag is read as-is, with no version upgrade.
        return new SavedData.Factory<>(WelcomedPlayers::new, WelcomedPlayers::load, null);
    }

    private WelcomedPlayers() {
    }

    private static WelcomedPlayers load(CompoundTag tag, HolderLookup.Provider registries) {
        WelcomedPlayers data = new WelcomedPlayers();
        // getList returns only int-array entries, so a list of another element type loads as an
        // empty set.
        ListTag list = tag.getList("seen", Tag.TAG_INT_ARRAY); // NbtUtils UUIDs are int arrays
        for (Tag t : list) {
            data.seen.add(NbtUtils.loadUUID(t));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID id : seen) {
            list.add(NbtUtils.createUUID(id));
        }
        tag.put("seen", list);
        return tag;
    }

    /**
     * Marks {@code id} as welcomed. Returns true if this is the first time (i.e. the caller should
     * send the welcome); false if they've already been welcomed.
     */
    public boolean markWelcomed(UUID id) {
        // setDirty runs only for a new UUID, so repeat joins never mark unchanged data for saving.
        if (seen.add(id)) {
            setDirty();
            return true;
        }
        return false;
    }
}
