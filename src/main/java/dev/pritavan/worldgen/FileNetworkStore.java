package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores each {@link RiverNetwork} in a per-{@link PlateKey} file so a
 * revisited region loads from disk instead of being traced again.
 *
 * <h3>File format (file version 18)</h3>
 * {@code MAGIC}, {@code VERSION}, the {@linkplain #fingerprint fingerprint},
 * segment count then {@code x1 z1 y1 w1 x2 z2 y2 w2} per segment (doubles),
 * then lake count, then per lake ({@code level digDepth spacing cellMinX
 * cellMinZ cellsWide cellsHigh maskLength maskLongs...}). A file whose magic /
 * version / fingerprint / count is off is treated as a cache miss and
 * later overwritten.
 *
 * <p>The directory is passed in, so this class uses no loader APIs.
 */
public final class FileNetworkStore implements NetworkStore {
    /**
     * Both are checked first on load. VERSION must change whenever save's field list or order
     * changes, or old files are misread instead of being treated as misses.
     */
    private static final int MAGIC = 0x53524E31; // "SRN1"
    private static final int VERSION = 18;
    /**
     * These are caps on counts read from disk, so a corrupt count is rejected before anything is
     * allocated. At 8 doubles (64 bytes) per segment, 20,000,000 segments is about 1.28 GB, and
     * 4,000,000 mask longs is 32 MB per lake.
     */
    private static final int MAX_SEGMENTS = 20_000_000;
    private static final int MAX_LAKES = 1_000_000;
    private static final int MAX_MASK_LONGS = 4_000_000;

    private final Path dir;
    private final StreamsConfig cfg;
    private final long fingerprint;

    // The directory is created lazily by the first save, never on loads.
    private volatile boolean dirReady;

    /**
     * The fingerprint is computed once here, so config changes after construction are not
     * reflected in it.
     */
    public FileNetworkStore(Path dir, long worldSeed, StreamsConfig cfg) {
        this.dir = dir;
        this.cfg = cfg;
        this.fingerprint = fingerprint(worldSeed, cfg);
    }

    @Override
    public RiverNetwork load(PlateKey key) {
        Path file = dir.resolve(fileName(key));
        // A missing file is an ordinary miss: it returns null and logs no warning.
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // Short-circuit evaluation: version and fingerprint are only read if the magic
            // matches, and any mismatch is a miss.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || in.readLong() != fingerprint) return null;
            int n = in.readInt();
            if (n < 0 || n > MAX_SEGMENTS) return null; // corrupt header — not worth a huge allocation
            List<RiverSegment> segments = new ArrayList<>(n);
            // Java evaluates arguments left to right, so this reads in the order save writes. The
            // file has no field tags, so a reorder on only one side silently swaps values.
            for (int i = 0; i < n; i++) {
                segments.add(new RiverSegment(
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
            }
            int lakeCount = in.readInt();
            if (lakeCount < 0 || lakeCount > MAX_LAKES) return null;
            List<Lake> lakes = new ArrayList<>(lakeCount);
            for (int i = 0; i < lakeCount; i++) {
                int level = in.readInt();
                int digDepth = in.readInt();
                int spacing = in.readInt();
                int cellMinX = in.readInt();
                int cellMinZ = in.readInt();
                // w and h are the lake's cellsWide and cellsHigh as written by save.
                int w = in.readInt();
                int h = in.readInt();
                int maskLen = in.readInt();
                // Each mask is bounded separately, so one file may still hold up to MAX_LAKES
                // masks.
                if (maskLen < 0 || maskLen > MAX_MASK_LONGS) return null;
                long[] mask = new long[maskLen];
                for (int j = 0; j < maskLen; j++) mask[j] = in.readLong();
                lakes.add(new Lake(level, digDepth, spacing, cellMinX, cellMinZ, w, h, mask));
            }
            // Only raw segments and lakes are stored. The network is assembled again with the
            // current cfg on every load, and any bytes after the last lake are never read.
            RiverNetwork net = NetworkTracer.assemble(key, segments, lakes, cfg);
            Constants.LOG.info("Loaded river region {} from cache ({} segments, {} lakes)", key, n, lakeCount);
            return net;
        } catch (IOException | RuntimeException e) {
            // A damaged or unreadable file degrades to a rebuild.
            Constants.LOG.warn("Failed to read cached river region {} ({}); rebuilding", key, e.toString());
            // A truncated file raises EOFException, an IOException, and ends here like any other
            // read failure.
            return null;
        }
    }

    @Override
    public void save(PlateKey key, RiverNetwork network) {
        try {
            ensureDir();
            Path file = dir.resolve(fileName(key));
            // Writing to a sibling temp file means a failed write leaves the previous cache file
            // untouched. The next save of the same key truncates and reuses the temp file.
            Path tmp = dir.resolve(fileName(key) + ".tmp");
            List<RiverSegment> segments = network.segments();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(fingerprint);
                // The count is written before the records, so the segment list must not change
                // size during the write.
                out.writeInt(segments.size());
                for (RiverSegment s : segments) {
                    out.writeDouble(s.x1());
                    out.writeDouble(s.z1());
                    out.writeDouble(s.y1());
                    out.writeDouble(s.w1());
                    out.writeDouble(s.x2());
                    out.writeDouble(s.z2());
                    out.writeDouble(s.y2());
                    out.writeDouble(s.w2());
                }
                List<Lake> lakes = network.lakes();
                out.writeInt(lakes.size());
                for (Lake lake : lakes) {
                    out.writeInt(lake.level());
                    out.writeInt(lake.digDepth());
                    out.writeInt(lake.spacing());
                    out.writeInt(lake.cellMinX());
                    out.writeInt(lake.cellMinZ());
                    out.writeInt(lake.cellsWide());
                    out.writeInt(lake.cellsHigh());
                    long[] mask = lake.mask();
                    out.writeInt(mask.length);
                    for (long word : mask) out.writeLong(word);
                }
            }
            // The temp file only replaces an existing file after try-with-resources has flushed
            // and closed it.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // Failures are logged and swallowed, and the caller gets no signal. A later load of
            // this key then misses or reads the older file.
            Constants.LOG.warn("Failed to persist river region {} ({})", key, e.toString());
        }
    }

    /**
     * The volatile flag is not a lock. Two threads may both call createDirectories, which does no
     * harm because it does not fail when the directory already exists.
     */
    private void ensureDir() throws IOException {
        if (!dirReady) {
            Files.createDirectories(dir);
            dirReady = true;
        }
    }

    private static String fileName(PlateKey key) {
        // Each key maps to one name. Negative coordinates give names such as "r.-1.3.srn".
        return "r." + key.cx() + "." + key.cz() + ".srn";
    }

    // Hashes the world seed and the config values that shape a trace, so a
    // file written under other settings is treated as a miss.
    private static long fingerprint(long worldSeed, StreamsConfig cfg) {
        // Each value is xored in and then multiplied, so call order is part of the result.
        // Reordering, adding or removing a line invalidates every existing file.
        long h = 1469598103934665603L;
        h = mix(h, worldSeed);
        // Ints widen to long, booleans become 1 or 0, and doubles enter as their exact bits, so
        // even 0.0 and -0.0 give different fingerprints.
        h = mix(h, cfg.seaLevel());
        h = mix(h, Double.doubleToLongBits(cfg.plateScale()));
        h = mix(h, Double.doubleToLongBits(cfg.plateJitter()));
        h = mix(h, cfg.gridSpacing());
        h = mix(h, cfg.terrainSampleSpacing());
        h = mix(h, cfg.valleySnapRadius());
        h = mix(h, Double.doubleToLongBits(cfg.minRiverAccumulation()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessMultiplier()));
        h = mix(h, Double.doubleToLongBits(cfg.baseWidth()));
        h = mix(h, Double.doubleToLongBits(cfg.maxWidth()));
        h = mix(h, Double.doubleToLongBits(cfg.widthScale()));
        h = mix(h, Double.doubleToLongBits(cfg.borderMargin()));
        h = mix(h, cfg.smoothingPasses());
        h = mix(h, Double.doubleToLongBits(cfg.meanderStrength()));
        h = mix(h, cfg.seaLevelExtension());
        h = mix(h, Double.doubleToLongBits(cfg.reconnectRadius()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessDryCutoff()));
        h = mix(h, Double.doubleToLongBits(cfg.wetnessWetReference()));
        h = mix(h, cfg.sinkRooted() ? 1L : 0L);
        h = mix(h, cfg.growFromWater() ? 1L : 0L);
        h = mix(h, Double.doubleToLongBits(cfg.growDensity()));
        h = mix(h, cfg.confineToBanks() ? 1L : 0L);
        // If a setting changes tracing but is not mixed in here, files written under its old value
        // still load.
        return h;
    }

    private static long mix(long h, long v) {
        // Long multiplication wraps modulo 2^64, so large products need no overflow handling.
        return (h ^ v) * 0x100000001b3L;
    }
}
