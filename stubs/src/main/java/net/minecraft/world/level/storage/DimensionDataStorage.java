// Stand-in for the host (Minecraft 1.21.1): a level's saved data, in <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOG = LoggerFactory.getLogger("DimensionDataStorage");
    private final Path dir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = dir.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // No registries are passed and no data fixing runs, unlike Minecraft, which
                    // upgrades old files by their data version.
                    data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), null);
                } catch (IOException e) {
                    LOG.error("Error loading saved data: {}", name, e);
                }
            }
            if (data == null) data = factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty entry. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            try {
                Files.createDirectories(dir);
                CompoundTag root = new CompoundTag();
                // Passes null registries and adds no DataVersion to the root, unlike Minecraft.
                root.put("data", e.getValue().save(new CompoundTag(), null));
                NbtIo.writeCompressed(root, dir.resolve(e.getKey() + ".dat"));
                e.getValue().setDirty(false);
            } catch (IOException ex) {
                LOG.error("Could not save data {}", e.getKey(), ex);
            }
        }
    }
}
