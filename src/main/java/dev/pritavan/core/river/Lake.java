package dev.pritavan.core.river;

/**
 * A flood-fill lake: its flat surface elevation, how deep to dig its basin, and the flood-filled
 * cells stored as a bit-packed grid (one bit per cell, 64 cells per {@code long}) over a cell block
 * aligned to {@code spacing}.
 */
public final class Lake {

    private final int level;
    private final int digDepth;
    private final int spacing;
    private final int cellMinX;
    private final int cellMinZ;
    private final int w;
    private final int h;
    private final long[] mask;

    public Lake(int level, int digDepth, int spacing, int cellMinX, int cellMinZ, int w, int h, long[] mask) {
        this.level = level;
        this.digDepth = digDepth;
        this.spacing = spacing;
        this.cellMinX = cellMinX;
        this.cellMinZ = cellMinZ;
        this.w = w;
        this.h = h;
        this.mask = mask;
    }

    public int level() {
        return level;
    }

    public int digDepth() {
        return digDepth;
    }

    /** Does this lake's flood-filled mask cover the given block column? */
    public boolean covers(int wx, int wz) {
        // Adding half a spacing before floorDiv maps each column to the nearest cell centre, so
        // cell cx spans half a spacing either side of cellMinX + cx*spacing. With spacing 4 and
        // cellMinX 100, wx 101 gives cell 0 and wx 102 gives cell 1. floorDiv keeps columns west
        // of the grid negative, so they are rejected below.
        int cx = Math.floorDiv(wx - cellMinX + (spacing >> 1), spacing);
        int cz = Math.floorDiv(wz - cellMinZ + (spacing >> 1), spacing);
        if (cx < 0 || cx >= w || cz < 0 || cz >= h) {
            return false;
        }
        int index = cz * w + cx;
        // Row-major bit index: index >>> 6 picks the long and index & 63 the bit, so mask needs at
        // least ceil(w*h/64) entries.
        return (mask[index >>> 6] & (1L << (index & 63))) != 0L;
    }

    public int spacing() {
        return spacing;
    }

    public int cellMinX() {
        return cellMinX;
    }

    public int cellMinZ() {
        return cellMinZ;
    }

    public int cellsWide() {
        return w;
    }

    public int cellsHigh() {
        return h;
    }

    /**
     * Returns the backing array itself, so writes to it change what covers() reports.
     */
    public long[] mask() {
        return mask;
    }
}
