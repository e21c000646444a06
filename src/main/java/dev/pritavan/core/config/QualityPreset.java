package dev.pritavan.core.config;

/**
 * Quality ladder. Each step trades river resolution and look against work per chunk.
 */
public enum QualityPreset {
    //                                         grid plate tspc snap pref  veg  allWater sfl allWaterBanks
    POTATO (24, 512,  48, 0, 7, 0,0, false,1),
    /**
     * Down the ladder grid spacing shrinks while plate scale grows: POTATO carves every 24 blocks
     * over 512-block plates, MAX every 6 blocks over 2048-block plates.
     */
    LOW    (20, 768,  40, 8, 6, 1,0, false,1),
    MEDIUM (16, 768,  32, 8, 5, 2,2, true, 1),
    HIGH   (12, 1024, 24, 8, 4, 2,2, true, 1),
    EXTREME(8,  1536, 0,  4, 3, 2,2, true, 1),
    MAX    (6,  2048, 0,  2, 2, 2,2, true, 1);

    /** Carve grid spacing in blocks. */
    public final int gridSpacing;
    /** River-plate cell scale (blocks). */
    public final int plateScale;
    public final int terrainSampleSpacing;
    public final int valleySnapRadius;

    /** Chunk prefetch radius (chunks). */
    public final int prefetchRadius;
    /** Vegetation level on carved banks. */
    public final int vegetation;
    /** Flora level on all world water. */
    public final int allWaterFlora;
    /** Clear floating snow off the water. */
    public final boolean clearFloatingSnow;
    /** Bank landscaping on all water, not just carved banks. */
    public final int allWaterBanks;

    /**
     * Argument order must match the column header above the constants. Most parameters are int, so
     * shifting two adjacent ones still compiles and silently misassigns values.
     */
    QualityPreset(int gridSpacing, int plateScale, int terrainSampleSpacing, int valleySnapRadius,
                  int prefetchRadius, int vegetation, int allWaterFlora, boolean clearFloatingSnow,
                  int allWaterBanks) {
        this.gridSpacing = gridSpacing;
        this.plateScale = plateScale;
        this.terrainSampleSpacing = terrainSampleSpacing;
        this.valleySnapRadius = valleySnapRadius;
        this.prefetchRadius = prefetchRadius;
        this.vegetation = vegetation;
        this.allWaterFlora = allWaterFlora;
        this.clearFloatingSnow = clearFloatingSnow;
        this.allWaterBanks = allWaterBanks;
    }
}
