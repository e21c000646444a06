package dev.pritavan.core.river;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * For an arbitrary world point, finds the nearest river segment. Built once from river segments
 * (bucketed); lookups scan only the buckets around the point.
 *
 * <p>Equal distances are resolved in favour of the lower segment index.
 *
 * <p>Also derives, at build time from the endpoint graph, each segment's terminal and near-source
 * flags and the steepest slope a short run upstream of it.
 */
public final class NearestRiverIndex {

    /**
     * Upstream horizon, blocks: the steepest windowed slope within this run above a segment is
     * reported as its upstream slope.
     */
    private static final double CASCADE_HORIZON = 16.0;

    /**
     * Minimum run, blocks, over which a segment's slope is measured: short segments extend the
     * measurement upstream until at least this much run is covered.
     */
    private static final double SLOPE_WINDOW = 4.0;

    /** Run, blocks, scanned upstream to detect a segment near its headwater. */
    private static final double NEAR_SOURCE_REACH = 12.0;

    /** Run, blocks, scanned downstream to detect a segment near a sink. */
    private static final double NEAR_TERMINAL_REACH = 12.0;

    private final List<RiverSegment> segments;
    private final boolean[] terminal;
    private final boolean[] source;
    private final double[] upstreamSlope;
    private final int bucket;
    private final Map<Long, List<Integer>> buckets = new HashMap<>();

    public NearestRiverIndex(List<RiverSegment> segments, double pad, int bucket) {
        this.segments = segments;
        // A bucket size below 1 is raised to 1 so bx and bz never divide by zero.
        this.bucket = Math.max(1, bucket);
        for (int si = 0; si < segments.size(); si++) {
            RiverSegment s = segments.get(si);
            int b0x = bx(s.minX() - pad);
            int b1x = bx(s.maxX() + pad);
            int b0z = bz(s.minZ() - pad);
            int b1z = bz(s.maxZ() + pad);
            for (int bxk = b0x; bxk <= b1x; bxk++) {
                for (int bzk = b0z; bzk <= b1z; bzk++) {
                    // A segment is listed in every bucket its padded box touches, so one lookup
                    // can meet the same index several times.
                    buckets.computeIfAbsent(key(bxk, bzk), k -> new ArrayList<>()).add(si);
                }
            }
        }

        // Segments are linked where an end vertex matches a start vertex, compared via vertexKey
        // (snapped to a 1/16 block grid) so tiny floating-point differences still match.
        terminal = new boolean[segments.size()];
        source = new boolean[segments.size()];
        HashSet<Long> upstreamEnds = new HashSet<>(segments.size() * 2);
        Map<Long, Integer> steepestEndingAt = new HashMap<>(segments.size() * 2); // vertex -> steepest segment ending here
        // On a fork, a later segment overwrites an earlier one here, so downstream walks follow
        // the highest index.
        Map<Long, Integer> startingAt = new HashMap<>(segments.size() * 2); // vertex -> segment starting here
        for (int si = 0; si < segments.size(); si++) {
            RiverSegment s = segments.get(si);
            upstreamEnds.add(vertexKey(s.x1(), s.z1()));
            startingAt.put(vertexKey(s.x1(), s.z1()), si);
            long ek = vertexKey(s.x2(), s.z2());
            Integer prev = steepestEndingAt.get(ek);
            // Strict comparison keeps the earlier index on equal slopes. Upstream walks follow
            // only this steepest incoming segment.
            if (prev == null || segSlope(s) > segSlope(segments.get(prev))) {
                steepestEndingAt.put(ek, si);
            }
        }
        // A true sink: no segment starts where this one ends.
        boolean[] trueTerminal = new boolean[segments.size()];
        for (int si = 0; si < segments.size(); si++) {
            RiverSegment s = segments.get(si);
            trueTerminal[si] = !upstreamEnds.contains(vertexKey(s.x2(), s.z2()));
        }
        // Terminal: a true sink lies within NEAR_TERMINAL_REACH downstream of this segment.
        for (int si = 0; si < segments.size(); si++) {
            int cur = si;
            double run = 0.0;
            // 64 hops bound every walk when segments form a loop. A segment whose end is its own
            // start stops through the down == cur check.
            for (int hop = 0; hop < 64; hop++) {
                if (trueTerminal[cur]) {
                    // Run counts the segments walked before the sink, not the sink itself. With
                    // 5-block segments, two hops give 10, which is within 12. If the hop cap ends
                    // the walk first, the flag stays false.
                    terminal[si] = run <= NEAR_TERMINAL_REACH;
                    break;
                }
                RiverSegment s = segments.get(cur);
                Integer down = startingAt.get(vertexKey(s.x2(), s.z2()));
                if (down == null || down == cur) {
                    break;
                }
                run += Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
                if (run > NEAR_TERMINAL_REACH) {
                    break;
                }
                cur = down;
            }
        }
        // Near-source: walking up from this segment runs out of upstream segments within
        // NEAR_SOURCE_REACH.
        for (int si = 0; si < segments.size(); si++) {
            int cur = si;
            double run = 0.0;
            for (int hop = 0; hop < 64; hop++) {
                RiverSegment s = segments.get(cur);
                Integer up = steepestEndingAt.get(vertexKey(s.x1(), s.z1()));
                if (up == null || up == cur) {
                    // A segment with nothing upstream gets run 0 and is always near-source.
                    source[si] = run <= NEAR_SOURCE_REACH;
                    break;
                }
                // Adds the current segment's length, not the upstream one's, so the headwater
                // segment's own length is never counted.
                run += Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
                if (run > NEAR_SOURCE_REACH) {
                    break;
                }
                cur = up;
            }
        }

        // Slope = rise over run, measured over at least SLOPE_WINDOW of run (extending upstream).
        double[] windowed = new double[segments.size()];
        for (int si = 0; si < segments.size(); si++) {
            windowed[si] = windowedSlope(si, steepestEndingAt);
        }
        // Upstream slope = the steepest windowed slope within a CASCADE_HORIZON run upstream of
        // this segment, including the segment itself.
        upstreamSlope = new double[segments.size()];
        for (int si = 0; si < segments.size(); si++) {
            double steepest = windowed[si];
            int cur = si;
            double run = 0.0;
            // The segment that carries the run past CASCADE_HORIZON is still included in the
            // maximum.
            for (int hop = 0; hop < 64 && run < CASCADE_HORIZON; hop++) {
                RiverSegment s = segments.get(cur);
                Integer up = steepestEndingAt.get(vertexKey(s.x1(), s.z1()));
                if (up == null || up == cur) {
                    break;
                }
                steepest = Math.max(steepest, windowed[up]);
                RiverSegment us = segments.get(up);
                run += Math.hypot(us.x2() - us.x1(), us.z2() - us.z1());
                cur = up;
            }
            upstreamSlope[si] = steepest;
        }
    }

    /**
     * Walks upstream from a segment until {@link #SLOPE_WINDOW} of run is covered or the chain
     * ends, and returns the accumulated drop over run, never negative.
     */
    private double windowedSlope(int seg, Map<Long, Integer> steepestEndingAt) {
        RiverSegment s0 = segments.get(seg);
        double drop = s0.y1() - s0.y2();
        double run = Math.hypot(s0.x2() - s0.x1(), s0.z2() - s0.z1());
        int cur = seg;
        for (int hop = 0; hop < 64 && run < SLOPE_WINDOW; hop++) {
            RiverSegment s = segments.get(cur);
            Integer up = steepestEndingAt.get(vertexKey(s.x1(), s.z1()));
            if (up == null || up == cur) {
                break;
            }
            RiverSegment u = segments.get(up);
            drop += u.y1() - u.y2();
            run += Math.hypot(u.x2() - u.x1(), u.z2() - u.z1());
            cur = up;
        }
        // Uphill drop counts as zero. For example, 2 blocks dropping 1 plus 3 upstream dropping
        // 0.5 gives 1.5 / 5 = 0.3.
        return run > 1e-6 ? Math.max(0.0, drop) / run : 0.0;
    }

    /** Segment slope: rise over run, never atan. Length-zero segments report no slope. */
    private static double segSlope(RiverSegment s) {
        double len = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
        // Unlike the windowed slope, this can be negative for a segment that climbs.
        return len > 1e-6 ? (s.y1() - s.y2()) / len : 0.0;
    }

    /** Graph vertex key: a segment endpoint rounded to the nearest 1/16 block. */
    private static long vertexKey(double x, double z) {
        // Masking to 32 bits keeps negative coordinates from sign-extending over the x half.
        // Points very close together can still round to different keys when they straddle a 1/32
        // boundary; for example, 10.03 rounds to 160.
        long xi = Math.round(x * 16.0) & 0xFFFFFFFFL;
        long zi = Math.round(z * 16.0) & 0xFFFFFFFFL;
        return (xi << 32) | zi;
    }

    /**
     * The nearest segment's distance, grade, width, slope and direction, plus its precomputed
     * flags. {@code null} if nothing is within {@code searchRadius}.
     */
    public RiverSample nearest(double px, double pz, double searchRadius) {
        if (segments.isEmpty()) {
            return null;
        }
        int b0x = bx(px - searchRadius);
        int b1x = bx(px + searchRadius);
        int b0z = bz(pz - searchRadius);
        int b1z = bz(pz + searchRadius);
        double best = Double.MAX_VALUE;
        int bestSeg = -1;
        double bestT = 0;
        for (int bxk = b0x; bxk <= b1x; bxk++) {
            for (int bzk = b0z; bzk <= b1z; bzk++) {
                List<Integer> list = buckets.get(key(bxk, bzk));
                if (list == null) {
                    continue;
                }
                for (int si : list) {
                    RiverSegment s = segments.get(si);
                    double t = s.clampParam(px, pz);
                    double d = s.distanceAt(px, pz, t);
                    // Closer wins; on an exact tie the lower segment index wins.
                    if (d < best || (d == best && si < bestSeg)) {
                        best = d;
                        bestSeg = si;
                        bestT = t;
                    }
                }
            }
        }
        // The scanned buckets cover a square, so hits in its corners beyond searchRadius are
        // rejected here.
        if (bestSeg < 0 || best > searchRadius) {
            return null;
        }
        RiverSegment s = segments.get(bestSeg);
        double segLen = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
        // This is the single segment's slope and may be negative, unlike the windowed
        // upstreamSlope.
        double slope = segLen > 1e-6 ? (s.y1() - s.y2()) / segLen : 0.0;
        double dirX = segLen > 1e-6 ? (s.x2() - s.x1()) / segLen : 0.0;
        double dirZ = segLen > 1e-6 ? (s.z2() - s.z1()) / segLen : 0.0;
        return new RiverSample(best, s.gradeAt(bestT), s.widthAt(bestT), slope, dirX, dirZ,
                terminal[bestSeg], source[bestSeg], upstreamSlope[bestSeg]);
    }

    /**
     * Whether the point lies within the interpolated width of any segment whose buckets overlap
     * {@code searchRadius} around it.
     */
    public boolean inAnyChannel(double px, double pz, double searchRadius) {
        if (segments.isEmpty()) {
            return false;
        }
        int b0x = bx(px - searchRadius);
        int b1x = bx(px + searchRadius);
        int b0z = bz(pz - searchRadius);
        int b1z = bz(pz + searchRadius);
        for (int bxk = b0x; bxk <= b1x; bxk++) {
            for (int bzk = b0z; bzk <= b1z; bzk++) {
                List<Integer> list = buckets.get(key(bxk, bzk));
                if (list == null) {
                    continue;
                }
                for (int si : list) {
                    RiverSegment s = segments.get(si);
                    double t = s.clampParam(px, pz);
                    // Width is compared against the distance from the centreline. Segments are
                    // only tested if listed in the scanned buckets, so a searchRadius smaller than
                    // the widest channel can miss a hit.
                    if (s.distanceAt(px, pz, t) <= s.widthAt(t)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int bx(double x) {
        // Floor rather than a cast puts x = -1 with bucket 16 into bucket -1 instead of 0.
        return (int) Math.floor(x / bucket);
    }

    private int bz(double z) {
        return (int) Math.floor(z / bucket);
    }

    private static long key(int bxk, int bzk) {
        // Masking bzk keeps negative z from flipping the x bits, so distinct bucket pairs give
        // distinct keys.
        return ((long) bxk << 32) ^ (bzk & 0xFFFFFFFFL);
    }
}
