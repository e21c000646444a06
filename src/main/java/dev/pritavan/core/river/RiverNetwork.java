package dev.pritavan.core.river;

import dev.pritavan.core.plate.PlateKey;

import java.util.List;

/**
 * A plate's whole river network: its segments, the spatial index over them, and its lakes. The
 * query surface consumers sample per column.
 */
public final class RiverNetwork {

    /** Sentinel: this column is outside every lake's mask. */
    public static final int NO_LAKE = Integer.MIN_VALUE;

    private final PlateKey key;
    private final List<RiverSegment> segments;
    private final NearestRiverIndex index;
    private final List<Lake> lakes;

    /**
     * The lakes list order sets lookup priority in lakeAt.
     */
    public RiverNetwork(PlateKey key, List<RiverSegment> segments, NearestRiverIndex index, List<Lake> lakes) {
        this.key = key;
        this.segments = segments;
        this.index = index;
        this.lakes = lakes;
    }

    public PlateKey key() {
        return key;
    }

    public List<RiverSegment> segments() {
        return segments;
    }

    public int segmentCount() {
        return segments.size();
    }

    public List<Lake> lakes() {
        return lakes;
    }

    /**
     * River influence of the nearest segment at a point, or {@code null} if outside
     * {@code searchRadius} of every segment.
     */
    public RiverSample sample(double wx, double wz, double searchRadius) {
        return index.nearest(wx, wz, searchRadius);
    }

    /** Is this point inside any actual channel's width? */
    public boolean inAnyChannel(double wx, double wz, double searchRadius) {
        return index.inAnyChannel(wx, wz, searchRadius);
    }

    /** The first lake covering a point, or {@code null} if no lake covers it. */
    public Lake lakeAt(int wx, int wz) {
        // A linear scan over every lake; the earliest covering lake wins.
        for (Lake lake : lakes) {
            if (lake.covers(wx, wz)) {
                return lake;
            }
        }
        return null;
    }

    /**
     * This column's lake level, or {@link #NO_LAKE} if no lake covers it. Where lakes overlap, the
     * first covering lake in the list decides.
     */
    public int lakeLevelAt(int wx, int wz) {
        Lake lake = lakeAt(wx, wz);
        // A lake whose level is Integer.MIN_VALUE could not be told apart from NO_LAKE.
        return lake == null ? NO_LAKE : lake.level();
    }
}
