package dev.pritavan.core.river;

/**
 * River influence at a point from the nearest segment. {@code distance}: horizontal distance to the
 * centerline; {@code gradeY}: the channel grade there; {@code width}: the channel width there.
 * {@code slope}: the segment's drop over run; {@code dirX}/{@code dirZ}: a unit vector along the
 * segment in flow direction. {@code terminal}: a sink lies a short run downstream.
 * {@code source}: the river's headwater lies a short run upstream.
 * {@code upstreamSlope}: the steepest slope within a short run upstream.
 */
public record RiverSample(double distance, double gradeY, double width, double slope, double dirX, double dirZ,
        boolean terminal, boolean source, double upstreamSlope) {}
