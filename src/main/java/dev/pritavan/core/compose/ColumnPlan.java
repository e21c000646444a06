package dev.pritavan.core.compose;

/**
 * Per-column result of carving rivers into a heightmap plan.
 *
 * @param inChannel   column is inside some channel
 * @param inCorridor  column is inside a channel's bank corridor
 * @param waterSurfaceY water-surface elevation
 * @param bedY        channel bed elevation
 * @param bankBlend   bank blend factor
 * @param distance    distance to the channel centerline
 * @param width       channel width
 * @param gradeY      grade elevation
 * @param slope       downhill slope
 * @param flowDirX    downstream flow direction x component
 * @param flowDirZ    downstream flow direction z component
 * @param terminal    column carries a terminal-sink mark
 * @param source      column carries a headwater-source mark
 * @param upstreamSlope upstream slope
 */
public record ColumnPlan(boolean inChannel, boolean inCorridor, int waterSurfaceY, int bedY,
                         double bankBlend, double distance, double width, double gradeY, double slope,
                         double flowDirX, double flowDirZ, boolean terminal, boolean source,
                         double upstreamSlope) {

    /**
     * Shared plan for a column outside every channel. distance is Double.MAX_VALUE so any measured
     * centerline distance compares smaller; bankBlend is 1.0 and every other number is zero.
     */
    public static final ColumnPlan NONE = new ColumnPlan(false, false, 0, 0, 1.0, Double.MAX_VALUE,
            0, 0, 0, 0, 0, false, false, 0);
}
