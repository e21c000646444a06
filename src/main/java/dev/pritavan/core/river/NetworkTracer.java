package dev.pritavan.core.river;

import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.grid.LowResGrid;
import dev.pritavan.core.math.Hashing;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.terrain.TerrainSampler;
import dev.pritavan.core.terrain.WetnessSampler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

/**
 * Builds the river network for one plate on a {@link LowResGrid}.
 *
 * <p>Pipeline:
 * <ol>
 *   <li>Priority-Flood depression filling gives every cell a spillover surface that drains to the
 *       sea or the domain edge.</li>
 *   <li>Steepest descent on the filled surface gives the drainage direction.</li>
 *   <li>Flow accumulation is propagated from high to low; cells above a threshold become river
 *       cells. Sources on dry terrain are thinned by wetness.</li>
 *   <li>Filled basins and flat high-flow areas become lakes.</li>
 *   <li>Each chain of river cells between sources, junctions and outlets is traced, snapped to the
 *       terrain, meandered, smoothed and emitted as segments; the water surface is then forced to
 *       never rise downstream.</li>
 * </ol>
 */
public final class NetworkTracer {

    // D8 neighbourhood (dx,dz): E, SE, S, SW, W, NW, N, NE
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Even indices are cardinal steps and odd indices are diagonal. The slope divisor in step 2
     * relies on this alternation.
     */
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Tiny ordering epsilon used to force a strictly increasing spillover surface. */
    private static final double FILL_EPS = 0.001;
    /** Wetness samples are cached per square of this many blocks. */
    private static final int WETNESS_STEP = 64;

    /** Local slope at which meandering fades out completely. */
    private static final double STRAIGHTEN_SLOPE = 1.0;
    /** Minimum drop a downhill extension needs when it does not reach the sea. */
    private static final double EXTEND_MIN_DROP = 2.0;
    /** Connector targets closer than this to the pond end are ignored. */
    private static final double CONNECT_MIN_GAP = 3.0;
    /** Max terrain rise above the pond along a connector line. */
    private static final double CONNECT_MAX_BULGE = 4.0; // blocks
    /** How far a chain is extended into the water body it flows into. */
    private static final double WATER_ENTRY_BLOCKS = 8.0;

    /** Minimum fill depth (filled surface above terrain) for a cell to belong to a basin. */
    private static final double LAKE_FILL_MIN = 0.5;
    /** Minimum spill depth (rim above basin floor) for a basin to become a lake. */
    private static final double LAKE_MIN_DEPTH = 3.0;
    /** Relaxed minimum for a well-fed basin. Drainage says it holds water, so it can be shallower. */
    private static final double LAKE_MIN_DEPTH_FED = 2.0;
    /** Drainage multiple of the channel threshold that marks a basin "well-fed"; such a basin may
     *  also have half the usual minimum footprint. */
    private static final double LAKE_WELL_FED_MULT = 2.0;
    /** Minimum lake footprint in square blocks; also the reference area for drainage scaling. */
    private static final double LAKE_MIN_AREA = 2500.0;
    /** Baseline fill depth of a lake, before any drainage-area bonus. */
    private static final double LAKE_FILL_BASE = 3.0;
    /** Extra fill depth, square-root-scaled by drainage area relative to {@link #LAKE_MIN_AREA}. */
    private static final double LAKE_FILL_SCALE = 4.0;
    /** Min outlet drop that makes a terminant lake read as "has an exit". */
    private static final double LAKE_OVERFLOW_DROP = 4.0;
    /** Downstream walk budget for {@link #hasOutflowRoom}. */
    private static final int LAKE_OVERFLOW_STEPS = 48;
    /** A headwater source within this many cells of a lake may start in that lake. */
    private static final int LAKE_TAP_CELLS = 2;
    /** Max |source elevation − lake level| for a source to start in the lake. */
    private static final double LAKE_TAP_LEVEL_SLACK = 4.0;
    /** Height of the level bands in which thinned lakes are counted. */
    private static final int LAKE_THIN_BAND = 4;
    /** Softness of the crowding term: keep chance is {@code SOFT / (SOFT + lakes already kept in
     *  the band)}. */
    private static final double LAKE_THIN_SOFT = 1.5;
    /** Spill depth above the minimum at which a thinned lake is always kept. */
    private static final double LAKE_THIN_DEPTH_FULL = 5.0;

    // --- Dead-pond filter -------------------------------------------------------------------
    /** Min drainage for a flat area to pond, as a multiple of the channel threshold. */
    private static final double POND_FLOW_MULT = 16.0;
    /** Max slope for a river cell to count as flat. */
    private static final double POND_MAX_SLOPE = 0.03;
    /**
     * Minimum bounding-box width and height, in cells, for a flat high-flow region to become a
     * pond.
     */
    private static final int POND_MIN_EXTENT = 3;
    private static final double POND_MIN_FILL = 0.3;     // fraction of the bounding box
    /**
     * Upper bound on dig depth, in blocks, for dug ponds and sink-rooted lakes.
     */
    private static final int POND_MAX_DIG = 6;

    private NetworkTracer() {}

    /** A point along a chain, in world space. */
    private record Pt(double x, double z, double y, double acc) {}

    /** A brimming outlet to emit after the chains are built — see {@code outflows}. */
    private record PendingOutflow(int outlet, double startLevel, double acc) {}

    public static RiverNetwork build(PlateDomain domain, TerrainSampler sampler,
                                     WetnessSampler wetness, StreamsConfig cfg, long worldSeed) {
        LowResGrid g = new LowResGrid(domain, sampler, cfg);
        int n = g.size();
        int sea = cfg.seaLevel();
        // --- 1. Priority-Flood: fill depressions, resolve lakes -------------------------------
        // Only the cells inside this plate's domain take part.
        List<Integer> ids = new ArrayList<>();
        for (int gj = 0; gj < g.nz; gj++)
            for (int gi = 0; gi < g.nx; gi++) {
                int id = g.idx(gi, gj);
                if (g.inDomain(id)) ids.add(id);
            }
        double[] filled = new double[n];
        boolean[] closed = new boolean[n];
        // The heap is ordered by filled height. Each cell's filled value is written once, just
        // before it is queued, and never changed afterwards, so the heap order stays valid while
        // the cells sit in the queue.
        PriorityQueue<Integer> pq = new PriorityQueue<>((a, b) -> Double.compare(filled[a], filled[b]));
        for (int id : ids) {
            filled[id] = g.height(id);
            // The flood starts from sea cells and cells on the domain edge.
            if (g.height(id) <= sea || hasExit(g, id)) {
                closed[id] = true;
                pq.add(id);
            }
        }
        while (!pq.isEmpty()) {
            int c = pq.poll();
            int ci = g.gi(c), cj = g.gj(c);
            for (int k = 0; k < 8; k++) {
                int ni = ci + DX[k], nj = cj + DZ[k];
                if (!g.valid(ni, nj)) continue;
                int nid = g.idx(ni, nj);
                if (!g.inDomain(nid) || closed[nid]) continue;
                // FILL_EPS makes the filled surface rise strictly away from every seed. A cell
                // reached from a parent at 70.0 gets at least 70.001, and the next one in the same
                // pit gets 70.002. Every non-seed cell therefore has a strictly lower neighbour
                // (its parent), so step 2 always finds it a drain. Only seed cells (sea or edge)
                // can end with down = -1.
                filled[nid] = Math.max(g.height(nid), filled[c] + FILL_EPS);
                closed[nid] = true;
                pq.add(nid);
            }
        }

        // --- 2. Steepest-descent direction on the filled surface ------------------------------
        int[] down = new int[n];
        for (int id : ids) {
            down[id] = -1;
            int gi = g.gi(id), gj = g.gj(id);
            double h = filled[id];
            double bestSlope = 0.0;
            int best = -1;
            for (int k = 0; k < 8; k++) {
                int ni = gi + DX[k], nj = gj + DZ[k];
                if (!g.valid(ni, nj)) continue;
                int nid = g.idx(ni, nj);
                if (!g.inDomain(nid)) continue; // off-plate cells are never a drain target
                double drop = h - filled[nid];
                if (drop <= 0) continue;
                // Worked example: a drop of 1.0 to a diagonal neighbour gives slope 0.707, which
                // loses to a drop of 0.8 to a cardinal neighbour.
                double slope = drop / ((k % 2 == 0) ? 1.0 : 1.4142135623730951); // cardinal vs diagonal
                // Strict comparison: on equal slopes the first direction in DX order wins, which
                // keeps the result deterministic.
                if (slope > bestSlope) { bestSlope = slope; best = nid; }
            }
            down[id] = best;
        }

        // --- 3. Flow accumulation + lake / river classification -------------------------------
        ids.sort((a, b) -> {                       // highest filled elevation first
            int c = Double.compare(filled[b], filled[a]);
            return c != 0 ? c : Integer.compare(a, b); // id tiebreak keeps the order deterministic
        });
        double[] acc = new double[n];
        // With a zero or negative multiplier every accumulation is 0, so no cell reaches a
        // threshold above 0.
        double cellFlow = Math.max(0.0, cfg.wetnessMultiplier()); // constant per-cell runoff (wetness mod)
        for (int id : ids) acc[id] = cellFlow;
        // One pass is enough because down always points to a strictly lower filled cell and ids is
        // sorted highest first. A cell has therefore received all of its inflow before it passes
        // its own total on. With cellFlow 1, acc is the number of cells draining through a cell,
        // itself included.
        for (int id : ids) {
            if (down[id] >= 0) acc[down[id]] += acc[id];
        }

        double thr = cfg.minRiverAccumulation();
        // Grown networks scale the channel threshold by the configured density (never below 1).
        if (cfg.growFromWater()) thr = Math.max(1.0, thr * cfg.growDensity());
        boolean[] river = new boolean[n];
        for (int id : ids) river[id] = filled[id] > sea && acc[id] >= thr;

        // --- 3b. Drain re-link: upstream stubs that had nowhere to drain ----------------------
        // Steepest descent may dead-end above the sea (no lower neighbour on the filled surface).
        // Connect each such dead end to its nearest lower river cell or sea cell within the
        // reconnect radius, then recompute accumulation.
        int reachCells = (int) Math.round(cfg.reconnectRadius() / Math.max(1, cfg.gridSpacing()));
        if (reachCells >= 1 && !cfg.growFromWater()) {
            boolean changed = false;
            for (int id : ids) {
                if (!river[id] || down[id] >= 0 || filled[id] <= sea) continue; // not a stranded upstream dead end
                int target = nearestDrainTarget(g, id, filled, river, sea, reachCells);
                if (target >= 0) { down[id] = target; changed = true; }
            }
            if (changed) {
                for (int id : ids) acc[id] = cellFlow;
                // Re-linked targets are also strictly lower: either a lower river cell, or a sea
                // cell under a cell that is above the sea. The same high-to-low order still gives
                // correct totals.
                for (int id : ids) if (down[id] >= 0) acc[down[id]] += acc[id];
                for (int id : ids) river[id] = filled[id] > sea && acc[id] >= thr;
            }
        }

        // --- 3c. Dry-terrain source suppression ---------------------------------------------
        // A headwater source (a river cell with no river flowing in) is dropped with a probability
        // that falls linearly from 1 at the dry cutoff to 0 at the wet reference. Downstream cells
        // stay rivers only if a surviving source reaches them.
        double dryCut = cfg.wetnessDryCutoff();
        double wetRef = cfg.wetnessWetReference();
        // If wetRef is not above dryCut, suppression is skipped entirely. This also keeps the
        // divisor in suppressSource positive.
        if (wetRef > dryCut) {
            boolean[] hasRiverInflow = new boolean[n];
            for (int id : ids)
                if (river[id] && down[id] >= 0 && river[down[id]]) hasRiverInflow[down[id]] = true;
            boolean[] alive = new boolean[n];
            Map<Long, Double> wetCache = new HashMap<>();
            for (int id : ids)
                if (river[id] && !hasRiverInflow[id]
                        && !suppressSource(id, g, wetness, wetCache, dryCut, wetRef, worldSeed))
                    alive[id] = true;
            // Liveness flows downstream in the same high-to-low order. A river cell survives only
            // if some surviving source drains into it, so a branch fed only by dropped sources
            // disappears entirely.
            for (int id : ids)
                if (alive[id] && down[id] >= 0 && river[down[id]]) alive[down[id]] = true;
            for (int id : ids) river[id] = river[id] && alive[id];
        }

        // --- 4. Lakes: filled basins deep and large enough, with enough drainage ----------------
        int[] lakeId = new int[n];
        Arrays.fill(lakeId, -1);
        List<Lake> lakes = new ArrayList<>();
        List<PendingOutflow> outflows = new ArrayList<>();
        // Worked example: at spacing 16, 2500/256 = 9.77 rounds to 10 cells. At spacing 32 it
        // rounds to 2 and is raised to the floor of 4.
        int minLakeCells = Math.max(4, (int) Math.round(LAKE_MIN_AREA / ((double) cfg.gridSpacing() * cfg.gridSpacing())));
        boolean[] seen = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        List<Integer> comp = new ArrayList<>();
        // Number of thinned lakes kept per level band; the more a band holds, the less likely
        // another thinned lake survives in it.
        Map<Integer, Integer> thinKeptByBand = new HashMap<>();

        for (int seedCell : ids) {
            if (seen[seedCell] || !isBasinCell(seedCell, filled, g, sea)) continue;
            comp.clear();
            queue.clear();
            seen[seedCell] = true;
            queue.add(seedCell);
            double spill = Double.MAX_VALUE;
            int lip = seedCell;                 // lowest cell on the rim
            double floor = Double.MAX_VALUE;    // real terrain floor under this basin
            double maxAcc = 0.0;
            while (!queue.isEmpty()) {
                int c = queue.poll();
                comp.add(c);
                if (filled[c] < spill) { spill = filled[c]; lip = c; }
                floor = Math.min(floor, g.height(c));
                maxAcc = Math.max(maxAcc, acc[c]);
                int ci = g.gi(c), cj = g.gj(c);
                for (int k = 0; k < 8; k++) {
                    int ni = ci + DX[k], nj = cj + DZ[k];
                    if (!g.valid(ni, nj)) continue;
                    int nid = g.idx(ni, nj);
                    if (!seen[nid] && isBasinCell(nid, filled, g, sea)) { seen[nid] = true; queue.add(nid); }
                }
            }
            // spill is the lowest filled height in the basin, which sits just above the rim. With
            // a floor of 60 and a spill of 66 the spill depth is 6.
            double spillDepth = spill - floor;
            boolean wellFed = maxAcc >= thr * LAKE_WELL_FED_MULT;
            double minDepth = wellFed ? LAKE_MIN_DEPTH_FED : LAKE_MIN_DEPTH;
            // A well-fed basin needs half the cells, but never fewer than 2. For example, 10
            // becomes 5.
            int minCells = wellFed ? Math.max(2, minLakeCells / 2) : minLakeCells;
            // A lake needs enough depth, a large enough footprint and at least channel-level drainage.
            if (spillDepth < minDepth || comp.size() < minCells) continue;
            if (maxAcc < thr) continue;
            // How deep the drainage fills the basin, and whether that reaches its rim.
            double drainArea = maxAcc * cfg.gridSpacing() * cfg.gridSpacing();
            // Worked example: spacing 16 and maxAcc 40 give a drainArea of 10240 square blocks.
            // That is 4.096 times LAKE_MIN_AREA, whose square root is 2.02, so fillDepth is 3 + 4
            // × 2.02 ≈ 11.1.
            double fillDepth = LAKE_FILL_BASE + LAKE_FILL_SCALE * Math.sqrt(drainArea / LAKE_MIN_AREA);
            // The basin brims when the drainage fills it to within one block of the rim. For
            // example, spillDepth 6 with fillDepth 5.2 brims.
            boolean brimming = fillDepth >= spillDepth - 1.0;
            // Growing mode sets the level two blocks under the spill height; otherwise the basin is
            // filled from its floor by the fill depth, at most to one block under the rim.
            int level;
            if (cfg.growFromWater()) { level =
                    (int) Math.floor(spill) - 2; brimming = false; }
            else level =
                    (int) Math.floor(floor + Math.min(spillDepth - 1.0, fillDepth));
            // Basins that touch the domain border are capped below the terrain where they
            // cross it; growing mode skips them entirely.
            double borderPour = borderPourHeight(comp, g, sampler);
            if (cfg.growFromWater()) {
                if (!Double.isNaN(borderPour)) continue;
            } else if (!Double.isNaN(borderPour)) {
                // The level stays at least one block below the lowest terrain where the basin
                // crosses the border. A capped lake no longer brims, so it gets no outflow strand.
                int cap = (int) Math.floor(borderPour) - 1;
                if (cap < level) { level = cap; brimming = false; }
            }
            // This also rejects lakes whose cap pushed them down to the sea or the floor.
            if (level <= sea || level <= (int) Math.floor(floor)) continue;

            // Lakes that are not well-fed are thinned procedurally.
            if (!wellFed) {
                // floorDiv keeps bands contiguous below zero: level -3 falls in band -1, not band
                // 0.
                int band = Math.floorDiv(level, LAKE_THIN_BAND);
                int kept = thinKeptByBand.getOrDefault(band, 0);
                // Worked example: spillDepth 4 and minDepth 3 give depthBias 0.2. With 3 thinned
                // lakes already in the band, crowdProb is 1.5/4.5 = 0.333 and keepProb is 0.2 +
                // 0.8 × 0.333 = 0.467. With none yet kept, crowdProb is 1, so the first thinned
                // lake in any band is always kept.
                double depthBias = Math.min(1.0, (spillDepth - minDepth) / LAKE_THIN_DEPTH_FULL);
                double crowdProb = LAKE_THIN_SOFT / (LAKE_THIN_SOFT + kept);
                double keepProb = depthBias + (1.0 - depthBias) * crowdProb;
                // The roll depends only on the seed, the lip's world position and the band. The
                // kept count, however, depends on the order in which basins are met in ids.
                double r = Hashing.unit(worldSeed, g.worldX(g.gi(lip)), g.worldZ(g.gj(lip)), band);
                if (r >= keepProb) continue;
                thinKeptByBand.put(band, kept + 1);
            }
            int id = lakes.size();
            // Growing mode: extend the basin over all connected filled cells and build a
            // terrain-following fine mask from them.
            if (cfg.growFromWater()) {
                List<Integer> fill = new ArrayList<>(comp);
                Set<Integer> inFill = new HashSet<>(comp);
                ArrayDeque<Integer> fq = new ArrayDeque<>(comp);
                while (!fq.isEmpty()) {
                    int c = fq.poll();
                    int ci = g.gi(c), cj = g.gj(c);
                    for (int k = 0; k < 8; k++) {
                        int ni = ci + DX[k], nj = cj + DZ[k];
                        if (!g.valid(ni, nj)) continue;
                        int nid = g.idx(ni, nj);
                        if (!g.inDomain(nid)) continue;
                        // Only cells that the flood actually raised above their terrain join the
                        // fill.
                        if (filled[nid] - g.height(nid) <= FILL_EPS) continue;
                        if (inFill.add(nid)) { fill.add(nid); fq.add(nid); }
                    }
                }
                Lake fineLake = buildFineLakeMask(fill, level, sampler, g, domain, cfg.borderMargin());
                if (fineLake == null) continue;
                lakes.add(fineLake);
                // In growing mode only cells below the level are tagged, so higher fill cells are
                // not marked as lake.
                for (int c : fill) if (g.height(c) < level) lakeId[c] = id;
            } else {
            // Coarse mask over the basin, dilated by one cell.
            lakes.add(buildLakeMask(comp, level, 0, 1, g));
            for (int c : comp) lakeId[c] = id;
            }
            // lip is the lowest filled cell of the component. Its drain is strictly lower, so it
            // cannot be a cell of this basin: down[lip] is the first cell outside the basin, or
            // -1.
            int outlet = down[lip];
            // lakeId[outlet] reflects only the lakes made so far in this loop, which are basins
            // met earlier in the highest-first order.
            if (brimming && outlet >= 0 && lakeId[outlet] < 0
                    && hasOutflowRoom(outlet, down, filled, sea, spill, LAKE_OVERFLOW_DROP, LAKE_OVERFLOW_STEPS))
                outflows.add(new PendingOutflow(outlet, level, maxAcc));
        }

        // --- 4b. Dead ponds: flat, high-flow river areas become dug ponds -----------------------
        double pondMinAcc = thr * POND_FLOW_MULT;
        boolean[] flatHighFlow = new boolean[n];
        for (int id : ids) {
            if (!river[id] || lakeId[id] >= 0 || acc[id] < pondMinAcc) continue;
            int d = down[id];
            double slope = 0.0;
            if (d >= 0) {
                double dist = cellDist(g, id, d);
                // Slope is measured in blocks per block on the filled surface. At spacing 16, a
                // drop of 0.4 to a cardinal neighbour gives 0.025, which counts as flat. A cell
                // with no drain gets slope 0 and is always flat.
                slope = dist > 1e-9 ? Math.abs(filled[id] - filled[d]) / dist : 0.0;
            }
            if (slope <= POND_MAX_SLOPE) flatHighFlow[id] = true;
        }
        boolean[] seenPond = new boolean[n];
        ArrayDeque<Integer> pondQueue = new ArrayDeque<>();
        List<Integer> region = new ArrayList<>();
        for (int seedCell : ids) {
            if (!flatHighFlow[seedCell] || seenPond[seedCell]) continue;
            region.clear();
            pondQueue.clear();
            seenPond[seedCell] = true;
            pondQueue.add(seedCell);
            int minCi = Integer.MAX_VALUE, minCj = Integer.MAX_VALUE, maxCi = Integer.MIN_VALUE, maxCj = Integer.MIN_VALUE;
            double minGrade = Double.MAX_VALUE, maxAcc = 0.0;
            while (!pondQueue.isEmpty()) {
                int c = pondQueue.poll();
                region.add(c);
                int ci = g.gi(c), cj = g.gj(c);
                minCi = Math.min(minCi, ci); maxCi = Math.max(maxCi, ci);
                minCj = Math.min(minCj, cj); maxCj = Math.max(maxCj, cj);
                minGrade = Math.min(minGrade, filled[c]);
                maxAcc = Math.max(maxAcc, acc[c]);
                for (int k = 0; k < 8; k++) {
                    int ni = ci + DX[k], nj = cj + DZ[k];
                    if (!g.valid(ni, nj)) continue;
                    int nid = g.idx(ni, nj);
                    if (flatHighFlow[nid] && !seenPond[nid]) { seenPond[nid] = true; pondQueue.add(nid); }
                }
            }
            int wc = maxCi - minCi + 1, hc = maxCj - minCj + 1;
            // All three shape tests must pass. For example, a 5 × 5 bounding box needs at least 8
            // cells, because 0.3 × 25 = 7.5, and it must also reach minLakeCells.
            if (region.size() < minLakeCells) continue;
            if (Math.min(wc, hc) < POND_MIN_EXTENT) continue;
            if (region.size() < POND_MIN_FILL * wc * hc) continue;
            if (cfg.growFromWater()) continue; // growing mode digs no ponds
            // A dug pond sits one block under the lowest filled height of its region.
            int level = (int) Math.floor(minGrade) - 1;
            if (level <= sea) continue;
            double drainArea = maxAcc * cfg.gridSpacing() * cfg.gridSpacing();
            // The dig depth uses the same drainage formula as lake fill, rounded and clamped to
            // 1..POND_MAX_DIG.
            int digDepth = Math.max(1, Math.min(POND_MAX_DIG,
                    (int) Math.round(LAKE_FILL_BASE + LAKE_FILL_SCALE * Math.sqrt(drainArea / LAKE_MIN_AREA))));
            int lakeIndex = lakes.size();
            lakes.add(buildLakeMask(region, level, digDepth, 0, g));
            for (int c : region) lakeId[c] = lakeIndex;
        }

        // --- 4c. Lake cells are water bodies, not river channels --------------------------------
        for (int id : ids) if (lakeId[id] >= 0) river[id] = false;

        // Growing mode keeps only rivers that drain into a lake or the sea.
        if (cfg.growFromWater()) {
            boolean[] reachesSink = new boolean[n];
            for (int i = ids.size() - 1; i >= 0; i--) { // lowest first: downstream is known before upstream
                int id = ids.get(i);
                boolean isSink = lakeId[id] >= 0 || filled[id] <= sea;
                reachesSink[id] = isSink || (down[id] >= 0 && reachesSink[down[id]]);
            }
            for (int id : ids) if (river[id] && !reachesSink[id]) river[id] = false;
        }

        // --- 5. Refine -> segments -----------------------------------------------------------
        // A chain starts at every river cell that does not have exactly one river inflow (sources
        // and junctions) and runs downstream to the next junction or outlet. Growing mode builds
        // the chains in parallel; each chain's segments are collected in start order.
        int[] indeg = new int[n];
        // indeg counts only inflow from river cells. Cells with 0 (sources) or 2 or more
        // (junctions) start chains.
        for (int id : ids) if (river[id] && down[id] >= 0) indeg[down[id]]++;
        List<RiverSegment> segments = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        for (int startId : ids) {
            if (!river[startId] || indeg[startId] == 1) continue; // interior pass-through; not a chain start
            starts.add(startId);
        }
        // In growing mode buildChainSegments returns before terminalPond, which is the only place
        // in it that writes to lakes and lakeId. The parallel tasks therefore only read the shared
        // arrays. Each task writes only its own slot of perStart, and concatenating the slots in
        // index order keeps the output in start order.
        if (cfg.growFromWater()) {
            @SuppressWarnings("unchecked")
            List<RiverSegment>[] perStart = (List<RiverSegment>[]) new List[starts.size()];
            LowResGrid.parallelFor(starts.size(), si ->
                    perStart[si] = buildChainSegments(starts.get(si), down, lakeId, lakes, river, indeg,
                            filled, acc, g, sampler, cfg, worldSeed, sea));
            for (List<RiverSegment> r : perStart) segments.addAll(r);
        } else {
            // Here chains run in ids order, highest first. A sink-rooted chain may add a lake and
            // set lakeId before later chains are traced, so later chains can end in that lake.
            for (int startId : starts)
                segments.addAll(buildChainSegments(startId, down, lakeId, lakes, river, indeg,
                        filled, acc, g, sampler, cfg, worldSeed, sea));
        }

        // --- 5c. Outflow strands of brimming lakes -------------------------------------------
        for (PendingOutflow of : outflows)
            emitOutflow(of, g, down, lakeId, lakes, filled, sea, sampler, cfg, worldSeed, segments);

        // --- 5d. The water surface never rises downstream ------------------------------------
        enforceDownstreamMonotonic(segments);

        // --- 6. Assemble ---------------------------------------------------------------------
        return assemble(domain.key(), segments, lakes, cfg);
    }

    /**
     * Forces the water surface to never rise downstream. Segment endpoints are merged into
     * vertices (keyed by position on a 1/16-block grid, taking the lowest height seen there);
     * each segment is an edge from its first to its second vertex. Vertex heights are then
     * propagated downstream in topological order (Kahn), so no vertex sits above a vertex that
     * flows into it, and every segment is rewritten with the capped heights.
     */
    private static void enforceDownstreamMonotonic(List<RiverSegment> segments) {
        int ns = segments.size();
        if (ns == 0) return;
        Map<Long, Integer> vid = new HashMap<>();
        List<Double> vGrade = new ArrayList<>();
        int[] sa = new int[ns], sb = new int[ns];
        for (int i = 0; i < ns; i++) {
            RiverSegment s = segments.get(i);
            sa[i] = monoVertex(s.x1(), s.z1(), s.y1(), vid, vGrade);
            sb[i] = monoVertex(s.x2(), s.z2(), s.y2(), vid, vGrade);
        }
        int nv = vGrade.size();
        int[] remaining = new int[nv];
        List<List<Integer>> downstream = new ArrayList<>(nv);
        for (int v = 0; v < nv; v++) downstream.add(new ArrayList<>());
        for (int i = 0; i < ns; i++) {
            if (sa[i] == sb[i]) continue; // degenerate strand: its vertex cap covers it
            downstream.get(sa[i]).add(sb[i]);
            remaining[sb[i]]++;
        }
        double[] cap = new double[nv];
        for (int v = 0; v < nv; v++) cap[v] = vGrade.get(v);
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // Kahn order: a vertex is released only after all of its upstream vertices. Vertices on a
        // cycle never reach zero. They still take the lowest cap pushed into them from released
        // predecessors, but they do not pass it on.
        for (int v = 0; v < nv; v++) if (remaining[v] == 0) q.add(v);
        while (!q.isEmpty()) {
            int u = q.poll();
            for (int v : downstream.get(u)) {
                if (cap[u] < cap[v]) cap[v] = cap[u]; // min over all upstream vertices
                if (--remaining[v] == 0) q.add(v);
            }
        }
        for (int i = 0; i < ns; i++) {
            RiverSegment s = segments.get(i);
            // Taking the min with y1 keeps each segment from rising even where its end vertex was
            // never released.
            double y1 = cap[sa[i]], y2 = Math.min(y1, cap[sb[i]]);
            if (y1 != s.y1() || y2 != s.y2())
                segments.set(i, new RiverSegment(s.x1(), s.z1(), y1, s.w1(), s.x2(), s.z2(), y2, s.w2()));
        }
    }

    private static int monoVertex(double x, double z, double y,
                                  Map<Long, Integer> vid, List<Double> vGrade) {
        // Coordinates are rounded to 1/16 block, so endpoints within about 1/32 block merge. For
        // example, x 100.03 gives 1600.48, which rounds to 1600, the same as 100.0. Masking to 32
        // bits keeps negative values distinct in the packed key.
        long xi = Math.round(x * 16) & 0xffffffffL, zi = Math.round(z * 16) & 0xffffffffL;
        long key = (xi << 32) | zi;
        Integer id = vid.get(key);
        if (id == null) { vid.put(key, vGrade.size()); vGrade.add(y); return vGrade.size() - 1; }
        // A merged vertex keeps the lowest height of every endpoint that maps to it.
        if (y < vGrade.get(id)) vGrade.set(id, y);
        return id;
    }

    /**
     * Traces the chain starting at {@code startId} downstream to the next junction or outlet and
     * returns its refined segments, plus any pond or extension at a dead end.
     */
    private static List<RiverSegment> buildChainSegments(int startId, int[] down, int[] lakeId, List<Lake> lakes,
                                                         boolean[] river, int[] indeg, double[] filled, double[] acc,
                                                         LowResGrid g, TerrainSampler sampler, StreamsConfig cfg,
                                                         long worldSeed, int sea) {
            List<RiverSegment> segments = new ArrayList<>();
            Map<Long, Double> cache = new HashMap<>();
            List<Pt> chain = new ArrayList<>();
            chain.add(new Pt(g.worldX(g.gi(startId)), g.worldZ(g.gj(startId)), filled[startId], acc[startId]));
            int cur = startId;
            boolean pondEnd = false;         // chain dies on a filled sink -> extend or pond
            double waterEntry = Double.NaN;   // water level this chain already runs into (no dry nub)
            while (true) {
                int d = down[cur];
                if (d < 0) { pondEnd = true; break; }           // dead end onto a filled sink
                if (lakeId[d] >= 0) {                           // flows into the level of this lake
                    // The lake entry point carries the accumulation of the last river cell, not of
                    // the lake cell.
                    chain.add(new Pt(g.worldX(g.gi(d)), g.worldZ(g.gj(d)), lakes.get(lakeId[d]).level(), acc[cur]));
                    waterEntry = lakes.get(lakeId[d]).level();
                    break;
                }
                if (!river[d]) {                                // downstream is no river: ends at sea level
                    chain.add(new Pt(g.worldX(g.gi(d)), g.worldZ(g.gj(d)), sea, acc[cur]));
                    waterEntry = sea;
                    break;
                }
                chain.add(new Pt(g.worldX(g.gi(d)), g.worldZ(g.gj(d)), filled[d], acc[d]));
                // The junction cell closes this chain and also starts the next one, so consecutive
                // chains share an endpoint vertex.
                if (indeg[d] != 1) break;                       // junction or mouth
                cur = d;
            }
            // A source next to a lake starts in the lake: prepend the nearest lake cell at the
            // lake's level.
            boolean startsInLake = false;
            double lakeTapWx = 0, lakeTapWz = 0, lakeTapY = 0;
            if (indeg[startId] == 0) {
                int sli = g.gi(startId), slj = g.gj(startId);
                int bestLake = -1, bestD2 = Integer.MAX_VALUE;
                // The search is a (2·LAKE_TAP_CELLS+1)² window, 5 × 5 here. The nearest lake cell
                // by squared distance wins, and ties keep the first one in scan order.
                for (int oj = -LAKE_TAP_CELLS; oj <= LAKE_TAP_CELLS; oj++)
                    for (int oi = -LAKE_TAP_CELLS; oi <= LAKE_TAP_CELLS; oi++) {
                        int ni = sli + oi, nj = slj + oj;
                        if (!g.valid(ni, nj) || lakeId[g.idx(ni, nj)] < 0) continue;
                        int d2 = oi * oi + oj * oj;
                        if (d2 < bestD2) { bestD2 = d2; bestLake = g.idx(ni, nj); }
                    }
                // Only when the source sits near the lake's level (see LAKE_TAP_LEVEL_SLACK).
                if (bestLake >= 0
                        && Math.abs(lakes.get(lakeId[bestLake]).level() - (filled[startId] - cfg.ditchInset())) <= LAKE_TAP_LEVEL_SLACK) {
                    startsInLake = true;
                    lakeTapWx = g.worldX(g.gi(bestLake));
                    lakeTapWz = g.worldZ(g.gj(bestLake));
                    lakeTapY = lakes.get(lakeId[bestLake]).level();
                }
            }
            // A headwater source is lowered to the ground under it.
            boolean headwater = indeg[startId] == 0 && !startsInLake;
            List<Pt> routed = cfg.valleySnapRadius() > 0
                    ? snapToValley(chain, sampler, cache, cfg, headwater)
                    : (headwater ? dropSourceToGround(chain, sampler, cache) : chain);
            // Densifying first means the ground is followed about every 0.4 cells. At spacing 16
            // that is every 6.4 blocks.
            if (cfg.valleySnapRadius() > 0 && routed.size() >= 2)
                routed = followGroundAlongFlow(
                        densify(routed, cfg.gridSpacing() * 0.4), sampler, cache);
            if (startsInLake && !routed.isEmpty()) {
                List<Pt> withLake = new ArrayList<>(routed.size() + 1);
                withLake.add(new Pt(lakeTapWx, lakeTapWz, lakeTapY, routed.get(0).acc()));
                withLake.addAll(routed);
                routed = withLake;
            }
            // The entry extension is added after routing, so it is not snapped or lowered to the
            // ground.
            if (!Double.isNaN(waterEntry)) routed = extendIntoWater(routed, waterEntry, WATER_ENTRY_BLOCKS);
            if (routed.size() >= 2) {
                List<Pt> shaped = meander(densify(routed, cfg.gridSpacing() * 0.4), worldSeed, startId, cfg);
                if (cfg.confineToBanks()) shaped = confineToBanks(shaped, sampler, cache, cfg);
                emitChain(smooth(shaped, cfg.smoothingPasses()), cfg, segments, headwater);
            }
            if (pondEnd) {
                Pt end = routed.get(routed.size() - 1); // last actual (snapped) vertex
                if (end.y() > sea) {
                    // Growing mode leaves the dead end as it is.
                    if (cfg.growFromWater()) return segments;
                    else if (cfg.sinkRooted()) {
                        // Sink-rooted strategy: descend to the sea if possible, otherwise dig a
                        // small lake at the sink.
                        terminalPond(end, cur, worldSeed, startId, cfg, segments, lakes, lakeId, g, sea, sampler);
                    }
                    else extendOrPond(routed, end, worldSeed, startId, cfg, segments, sea, sampler);
                }
            }
        return segments;
    }

    // ================= assemble =================

    /** Attach the spatial index and freeze a per-plate network. */
    public static RiverNetwork assemble(PlateKey key, List<RiverSegment> segments, List<Lake> lakes,
                                        StreamsConfig cfg) {
        // The index reach covers the widest channel plus its banks, and its cells are at least 16
        // blocks.
        NearestRiverIndex index = new NearestRiverIndex(
                segments, cfg.maxWidth() * (1.0 + cfg.bankWidth()) + 2.0, Math.max(16, cfg.gridSpacing()));
        return new RiverNetwork(key, segments, index, lakes);
    }

    // ================= methods =================

    private static boolean isBasinCell(int id, double[] filled, LowResGrid g, int sea) {
        // A basin cell lies above the sea and was raised more than LAKE_FILL_MIN by the flood.
        return g.inDomain(id) && filled[id] > sea && filled[id] - g.height(id) > LAKE_FILL_MIN;
    }

    /** True if the trajectory from {@code start} reaches the sea or drops {@code minDrop}+ below the
     *  {@code spill} level within {@code maxSteps} — i.e. this terminant lake has an outflow. */
    private static boolean hasOutflowRoom(int start, int[] down, double[] filled, int sea, double spill,
                                          double minDrop, int maxSteps) {
        int s = 0;
        // The walk starts at the outlet, follows down for at most maxSteps cells and stops early
        // at a cell with no drain.
        for (int cur = start; cur >= 0 && s < maxSteps; cur = down[cur], s++) {
            if (filled[cur] <= sea) return true;
            if (spill - filled[cur] >= minDrop) return true;
        }
        return false;
    }


    /** Lowest terrain around the mean position where the basin crosses the domain border
     *  (sampled within one grid spacing), or NaN if the basin does not touch the border. */
    private static double borderPourHeight(List<Integer> comp, LowResGrid g, TerrainSampler sampler) {
        double sumX = 0, sumZ = 0; int count = 0;
        for (int c : comp) {
            int ci = g.gi(c), cj = g.gj(c);
            for (int k = 0; k < 8; k++) {
                int ni = ci + DX[k], nj = cj + DZ[k];
                if (!g.valid(ni, nj) || !g.inDomain(g.idx(ni, nj))) {
                    // Each crossing point is the midpoint between a basin cell and a neighbour
                    // that is off-domain or off-grid. The anchor is the mean of all these
                    // midpoints.
                    sumX += (g.worldX(ci) + g.worldX(ni)) * 0.5;
                    sumZ += (g.worldZ(cj) + g.worldZ(nj)) * 0.5;
                    count++;
                }
            }
        }
        if (count == 0) return Double.NaN;
        double ax = sumX / count, az = sumZ / count;
        double r = g.spacing, min = Double.MAX_VALUE;
        // This samples a 5 × 5 pattern at half-spacing steps. At spacing 16 the offsets are -16,
        // -8, 0, 8 and 16. The 1e-9 keeps the last step despite rounding in the accumulated sum.
        for (double dz = -r; dz <= r + 1e-9; dz += r / 2)
            for (double dx = -r; dx <= r + 1e-9; dx += r / 2)
                min = Math.min(min, sampleH(sampler, ax + dx, az + dz));
        return min;
    }

    /** Lake mask on a 3-block grid: the squares of the given coarse cells, flooded outwards over
     *  all connected terrain below {@code level}. Returns {@code null} if the flood comes near the
     *  domain border or reaches the edge of the mask. */
    private static Lake buildFineLakeMask(List<Integer> fill, int level, TerrainSampler sampler, LowResGrid g,
                                          PlateDomain domain, double borderMargin) {
        final int fine = 3;
        // Margin around the coarse cells the flood may grow into.
        int band = fine * g.spacing;
        int half = g.spacing >> 1; // half a coarse cell
        int wMinX = Integer.MAX_VALUE, wMinZ = Integer.MAX_VALUE, wMaxX = Integer.MIN_VALUE, wMaxZ = Integer.MIN_VALUE;
        for (int c : fill) {
            int wx = g.worldX(g.gi(c)), wz = g.worldZ(g.gj(c));
            wMinX = Math.min(wMinX, wx); wMaxX = Math.max(wMaxX, wx);
            wMinZ = Math.min(wMinZ, wz); wMaxZ = Math.max(wMaxZ, wz);
        }
        // Worked example: a single coarse cell at wx 0 with spacing 16 gives half 8 and band 48.
        // Then cellMinX is -56 and w is 112/3 + 1 = 38 fine cells.
        int cellMinX = wMinX - half - band, cellMinZ = wMinZ - half - band;
        int w = (wMaxX - wMinX + 2 * (half + band)) / fine + 1, h = (wMaxZ - wMinZ + 2 * (half + band)) / fine + 1;
        long[] mask = new long[(w * h + 63) >>> 6];
        boolean[] visited = new boolean[w * h];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // Seed: every fine cell inside the square of a filled coarse cell.
        for (int c : fill) {
            int wx = g.worldX(g.gi(c)), wz = g.worldZ(g.gj(c));
            // Seed ranges are clipped to the mask below, so partial squares at the mask edge are
            // allowed.
            int fiLo = (wx - half - cellMinX) / fine, fiHi = (wx + half - cellMinX) / fine;
            int fjLo = (wz - half - cellMinZ) / fine, fjHi = (wz + half - cellMinZ) / fine;
            for (int fj = fjLo; fj <= fjHi; fj++) for (int fi = fiLo; fi <= fiHi; fi++) {
                if (fi < 0 || fi >= w || fj < 0 || fj >= h) continue;
                int bit = fj * w + fi;
                if (visited[bit]) continue;
                visited[bit] = true;
                mask[bit >>> 6] |= 1L << (bit & 63);
                q.add(bit);
            }
        }
        while (!q.isEmpty()) {
            int bit = q.poll();
            int fi = bit % w, fj = bit / w;
            for (int k = 0; k < 4; k++) {
                int nfi = fi + (k == 0 ? -1 : k == 1 ? 1 : 0), nfj = fj + (k == 2 ? -1 : k == 3 ? 1 : 0);
                if (nfi < 0 || nfi >= w || nfj < 0 || nfj >= h) continue;
                int nbit = nfj * w + nfi;
                if (visited[nbit]) continue;
                visited[nbit] = true;
                int nwx = cellMinX + nfi * fine, nwz = cellMinZ + nfj * fine;
                // Cells at or above the level are marked visited, so they are never tested again.
                if (sampler.height(nwx, nwz) >= level) continue;
                if (!domain.contains(nwx, nwz) || domain.borderDistance(nwx, nwz) < borderMargin)
                    return null; // the water would spill across the plate border: no lake
                // Reaching the outer ring means the flood needs more room than the band allows,
                // and the basin is rejected.
                if (nfi == 0 || nfi == w - 1 || nfj == 0 || nfj == h - 1)
                    return null; // the water runs out of the mask: no lake
                mask[nbit >>> 6] |= 1L << (nbit & 63);
                q.add(nbit);
            }
        }
        return new Lake(level, 0, fine, cellMinX, cellMinZ, w, h, mask);
    }

    /** Flat-surface mask over the component on the coarse grid, dilated by {@code dilateCells}
     *  cells. */
    private static Lake buildLakeMask(List<Integer> comp, int level, int digDepth, int dilateCells, LowResGrid g) {
        int minCi = Integer.MAX_VALUE, minCj = Integer.MAX_VALUE, maxCi = Integer.MIN_VALUE, maxCj = Integer.MIN_VALUE;
        for (int c : comp) {
            minCi = Math.min(minCi, g.gi(c)); maxCi = Math.max(maxCi, g.gi(c));
            minCj = Math.min(minCj, g.gj(c)); maxCj = Math.max(maxCj, g.gj(c));
        }
        minCi -= dilateCells; minCj -= dilateCells; maxCi += dilateCells; maxCj += dilateCells;
        int w = maxCi - minCi + 1, h = maxCj - minCj + 1;
        long[] mask = new long[(w * h + 63) >>> 6];
        for (int c : comp) {
            int li = g.gi(c) - minCi, lj = g.gj(c) - minCj;
            for (int dj = -dilateCells; dj <= dilateCells; dj++) for (int di = -dilateCells; di <= dilateCells; di++) {
                int i = li + di, j = lj + dj;
                if (i < 0 || i >= w || j < 0 || j >= h) continue;
                int bit = j * w + i;
                mask[bit >>> 6] |= 1L << (bit & 63);
            }
        }
        return new Lake(level, digDepth, g.spacing, g.worldX(minCi), g.worldZ(minCj), w, h, mask);
    }

    private static double cellDist(LowResGrid g, int a, int b) {
        double dx = g.gi(a) - g.gi(b), dz = g.gj(a) - g.gj(b);
        return Math.hypot(dx, dz) * g.spacing;
    }

    /** Emit the outflow strand of a brimming lake, starting at the lake level and running down
     *  its outlet to the next lake, the sea or a dead end. */
    private static void emitOutflow(PendingOutflow of, LowResGrid g, int[] down, int[] lakeId,
                                    List<Lake> lakes, double[] filled, int sea, TerrainSampler sampler,
                                    StreamsConfig cfg, long worldSeed, List<RiverSegment> out) {
        List<Pt> chain = new ArrayList<>();
        chain.add(new Pt(g.worldX(g.gi(of.outlet())), g.worldZ(g.gj(of.outlet())), of.startLevel(), of.acc()));
        int cur = of.outlet();
        boolean pondEnd = false;
        double waterEntry = Double.NaN;
        // The walk is capped at one step per grid cell.
        int guard = g.size(); // bounds the walk
        while (guard-- > 0) {
            int d = down[cur];
            if (d < 0) { pondEnd = true; break; }
            if (lakeId[d] >= 0) {
                chain.add(new Pt(g.worldX(g.gi(d)), g.worldZ(g.gj(d)), lakes.get(lakeId[d]).level(), of.acc()));
                waterEntry = lakes.get(lakeId[d]).level();
                break;
            }
            // The strand height never rises along the walk and never drops below the sea.
            double y = Math.min(chain.get(chain.size() - 1).y(), Math.max(sea, filled[d]));
            chain.add(new Pt(g.worldX(g.gi(d)), g.worldZ(g.gj(d)), y, of.acc()));
            if (filled[d] <= sea) { waterEntry = sea; break; }
            cur = d;
        }
        int chainId = of.outlet() * 131 + 9; // distinct phase salt vs the main loop's startId
        Map<Long, Double> cache = new HashMap<>();
        // Passing false to snapSource keeps the outflow's start at the lake level.
        List<Pt> routed = cfg.valleySnapRadius() > 0 ? snapToValley(chain, sampler, cache, cfg, false) : chain;
        if (!Double.isNaN(waterEntry)) routed = extendIntoWater(routed, waterEntry, WATER_ENTRY_BLOCKS);
        if (routed.size() >= 2) {
            List<Pt> shaped = meander(densify(routed, cfg.gridSpacing() * 0.4), worldSeed, chainId, cfg);
            if (cfg.confineToBanks()) shaped = confineToBanks(shaped, sampler, cache, cfg);
            emitChain(smooth(shaped, cfg.smoothingPasses()), cfg, out, false);
        }
        if (pondEnd) {
            Pt end = routed.get(routed.size() - 1);
            if (end.y() > sea) extendOrPond(routed, end, worldSeed, chainId, cfg, out, sea, sampler);
        }
    }

    /** Nearest lower drain (a river cell on a lower surface, or the sea) within {@code reach}
     *  cells of {@code from}, or -1. Deterministic scan order. */
    private static int nearestDrainTarget(LowResGrid g, int from, double[] filled, boolean[] river,
            int sea, int reach) {
        int fi = g.gi(from), fj = g.gj(from);
        int best = -1;
        int bestDist2 = Integer.MAX_VALUE;
        // Candidates come from a square window. The smallest squared grid distance wins, and ties
        // keep the first cell in row-major scan order.
        for (int dj = -reach; dj <= reach; dj++) {
            for (int di = -reach; di <= reach; di++) {
                if (di == 0 && dj == 0) continue;
                int ni = fi + di, nj = fj + dj;
                if (!g.valid(ni, nj)) continue;
                int nid = g.idx(ni, nj);
                if (!g.inDomain(nid)) continue;
                boolean lowerRiver = river[nid] && filled[nid] < filled[from];
                boolean ocean = filled[nid] <= sea;
                if (!lowerRiver && !ocean) continue; // only genuinely lower drains
                int dist2 = di * di + dj * dj;
                if (dist2 < bestDist2) { bestDist2 = dist2; best = nid; }
            }
        }
        return best;
    }

    /** True if this dry-terrain source should be dropped; false keeps it. Probability of
     *  keeping rises linearly with wetness between the cutoff and the reference. */
    private static boolean suppressSource(int id, LowResGrid g, WetnessSampler wetness,
            Map<Long, Double> cache, double dryCut, double wetRef, long worldSeed) {
        int wx = g.worldX(g.gi(id)), wz = g.worldZ(g.gj(id));
        // The shifted high half has zero low bits, so the XOR packs both square indices without
        // overlap. Each 64-block square is sampled once, at the height of the first cell met in
        // it.
        long key = (((long) Math.floorDiv(wx, WETNESS_STEP)) << 32)
                ^ (Math.floorDiv(wz, WETNESS_STEP) & 0xffffffffL);
        Double cached = cache.get(key);
        double w;
        if (cached != null) {
            w = cached;
        } else {
            w = wetness.wetness(wx, (int) g.height(id), wz);
            cache.put(key, w);
        }
        // Worked example: with dryCut 0.2, wetRef 0.6 and wetness 0.5, wetFactor is 0.75, so the
        // source is kept with probability 0.75. The roll is keyed by the cell's grid index, not
        // its world position.
        double wetFactor = Math.max(0.0, Math.min(1.0, (w - dryCut) / (wetRef - dryCut)));
        return Hashing.unit(worldSeed, id, 71L) >= wetFactor; // drop when the roll exceeds how wet it is
    }

    /** True if an 8-neighbour steps off-domain (plate boundary) or off the grid — a drainage edge. */
    private static boolean hasExit(LowResGrid g, int id) {
        int gi = g.gi(id), gj = g.gj(id);
        for (int k = 0; k < 8; k++) {
            int ni = gi + DX[k], nj = gj + DZ[k];
            if (!g.valid(ni, nj) || !g.inDomain(g.idx(ni, nj))) return true;
        }
        return false;
    }

    /** Snap intermediate chain vertices into the local valley (lowest terrain along the current
     *  cross-section within {@code valleySnapRadius}). Runs on the coarse chain before
     *  densify/meander, so subsequent stages inherit the snapped centreline. The first and last
     *  vertices keep their positions, and the grade never rises along the chain.
     *  <p>When {@code snapSource} is true the source stays at its coarse position but descends to
     *  the local terrain height; otherwise the source is left untouched. */
    private static List<Pt> snapToValley(List<Pt> chain, TerrainSampler sampler,
                                         Map<Long, Double> cache, StreamsConfig cfg, boolean snapSource) {
        int m = chain.size();
        if (m < 3) return chain;
        int radius = cfg.valleySnapRadius();
        // Worked example: a radius of 24 gives a 3-block step, which samples 16 offsets besides
        // the vertex itself.
        double step = Math.max(1.0, radius / 8.0);
        List<Pt> out = new ArrayList<>(m);
        Pt src = chain.get(0);
        double startGrade = snapSource ? Math.min(src.y(), cachedH(sampler, cache, src.x(), src.z())) : src.y();
        out.add(new Pt(src.x(), src.z(), startGrade, src.acc()));
        double prevGrade = startGrade;
        for (int i = 1; i < m - 1; i++) {
            Pt prev = chain.get(i - 1);
            Pt cur  = chain.get(i);
            Pt next = chain.get(i + 1);
            double dx = next.x() - prev.x();
            double dz = next.z() - prev.z();
            double len = Math.hypot(dx, dz);
            // Start with the current vertex as the lowest-altitude candidate.
            double bx = cur.x(), bz = cur.z();
            double bh = cachedH(sampler, cache, cur.x(), cur.z());
            if (len > 1e-6) {
                // The cross-section is perpendicular to the chord from the previous vertex to the
                // next one.
                double perpX = -dz / len;
                double perpZ = dx / len;
                double bestK = 0.0;
                // Step symmetrically outward; record the lowest hit on either side.
                for (double k = -radius; k <= radius + 1e-9; k += step) {
                    if (Math.abs(k) < 1e-9) continue; // k=0 already seeded
                    double px = cur.x() + perpX * k;
                    double pz = cur.z() + perpZ * k;
                    double h = cachedH(sampler, cache, px, pz);
                    if (h < bh) { bh = h; bestK = k; }
                }
                // A lowest point at the edge of the search is a slope, not the valley floor:
                // keep the vertex and its own terrain height in that case.
                if (Math.abs(bestK) < radius - 1e-9) {
                    bx = cur.x() + perpX * bestK;
                    bz = cur.z() + perpZ * bestK;
                } else {
                    // bh may already have been lowered by the edge sample, so it is reset to the
                    // vertex's own terrain.
                    bh = cachedH(sampler, cache, cur.x(), cur.z());
                }
            }
            // Taking the min with the previous grade keeps the grade non-increasing even where the
            // valley floor rises.
            double grade = Math.min(prevGrade, bh);
            prevGrade = grade;
            out.add(new Pt(bx, bz, grade, cur.acc()));
        }
        Pt last = chain.get(m - 1);
        out.add(new Pt(last.x(), last.z(), Math.min(prevGrade, last.y()), last.acc()));
        return out;
    }

    /** Lowers each interior vertex to the ground under it, keeping the grade non-increasing
     *  along the chain. The first vertex stays as it is. Never raises anything. */
    private static List<Pt> followGroundAlongFlow(List<Pt> chain, TerrainSampler sampler,
                                                  Map<Long, Double> cache) {
        int m = chain.size();
        if (m < 3) return chain;
        List<Pt> out = new ArrayList<>(m);
        Pt first = chain.get(0);
        out.add(first);
        double prevGrade = first.y();
        for (int i = 1; i < m - 1; i++) {
            Pt p = chain.get(i);
            // The min with p.y means a vertex is only ever lowered, never raised.
            double grade = Math.min(prevGrade,
                    Math.min(p.y(), cachedH(sampler, cache, p.x(), p.z())));
            prevGrade = grade;
            out.add(new Pt(p.x(), p.z(), grade, p.acc()));
        }
        Pt last = chain.get(m - 1);
        out.add(new Pt(last.x(), last.z(), Math.min(prevGrade, last.y()), last.acc()));
        return out;
    }

    /** Move a headwater source down to terrain height (never up). No-op when the source is
     *  already at or below grade. */
    private static List<Pt> dropSourceToGround(List<Pt> chain, TerrainSampler sampler,
                                               Map<Long, Double> cache) {
        if (chain.size() < 2) return chain;
        Pt src = chain.get(0);
        double grounded = Math.min(src.y(), cachedH(sampler, cache, src.x(), src.z()));
        if (grounded >= src.y()) return chain;
        List<Pt> out = new ArrayList<>(chain);
        out.set(0, new Pt(src.x(), src.z(), grounded, src.acc()));
        return out;
    }

    /** Confine each meander vertex to its own cross-section: where a bank beside the channel is
     *  below the water, slide the vertex along the local perpendicular (up to one grid cell) to
     *  the lowest terrain found there. */
    private static List<Pt> confineToBanks(List<Pt> pts, TerrainSampler sampler,
                                           Map<Long, Double> cache, StreamsConfig cfg) {
        int m = pts.size();
        if (m < 3) return pts;
        double reach = cfg.gridSpacing();
        double step = Math.max(1.0, reach / 8.0);
        List<Pt> out = new ArrayList<>(m);
        out.add(pts.get(0));
        for (int i = 1; i < m - 1; i++) {
            Pt prev = pts.get(i - 1), cur = pts.get(i), next = pts.get(i + 1);
            double dx = next.x() - prev.x(), dz = next.z() - prev.z();
            double len = Math.hypot(dx, dz);
            if (len < 1e-6) { out.add(cur); continue; }
            double perpX = -dz / len, perpZ = dx / len;
            // Banks are tested three blocks beyond the channel half-width on each side.
            double bankDist = widthOf(cur.acc(), cfg) + 3.0;
            double bankA = cachedH(sampler, cache, cur.x() - perpX * bankDist, cur.z() - perpZ * bankDist);
            double bankB = cachedH(sampler, cache, cur.x() + perpX * bankDist, cur.z() + perpZ * bankDist);
            // Both banks at or above the water -> leave the meandered point untouched.
            if (Math.min(bankA, bankB) >= cur.y()) { out.add(cur); continue; }
            double bestO = 0.0, bestH = cachedH(sampler, cache, cur.x(), cur.z());
            for (double o = -reach; o <= reach + 1e-9; o += step) {
                double h = cachedH(sampler, cache, cur.x() + perpX * o, cur.z() + perpZ * o);
                if (h < bestH) { bestH = h; bestO = o; }
            }
            // Zero offsets and offsets at the search edge leave the vertex where it is, matching
            // the rule in snapToValley.
            if (Math.abs(bestO) > 1e-9 && Math.abs(bestO) < reach - 1e-9)
                out.add(new Pt(cur.x() + perpX * bestO, cur.z() + perpZ * bestO, cur.y(), cur.acc()));
            else out.add(cur);
        }
        out.add(pts.get(m - 1));
        return out;
    }


    private static double sampleH(TerrainSampler sampler, double x, double z) {
        return sampler.height((int)Math.round(x), (int)Math.round(z));
    }

    /** Terrain height, memoised by nearest block column. */
    private static double cachedH(TerrainSampler sampler, Map<Long, Double> cache, double x, double z) {
        int xi = (int) Math.round(x), zi = (int) Math.round(z);
        long key = (((long) xi) << 32) | (zi & 0xffffffffL);
        Double v = cache.get(key);
        if (v != null) return v;
        double h = sampler.height(xi, zi);
        cache.put(key, h);
        return h;
    }

    private static List<Pt> densify(List<Pt> pts, double maxSpacing) {
        // A spacing under one block returns the input unchanged.
        if (pts.size() < 2 || maxSpacing < 1.0) return pts;
        List<Pt> out = new ArrayList<>();
        for (int i = 0; i < pts.size() - 1; i++) {
            Pt a = pts.get(i), b = pts.get(i + 1);
            out.add(a);
            double d = Math.hypot(b.x() - a.x(), b.z() - a.z());
            int steps = (int) Math.floor(d / maxSpacing);
            for (int k = 1; k <= steps; k++) {
                double t = (k * maxSpacing) / d;
                // t stays below 1, so b is never added twice. For example, d 20 at spacing 6.4
                // gives t values of 0.32, 0.64 and 0.96.
                if (t < 1.0) out.add(lerp(a, b, t));
            }
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /** Deterministic meander: perpendicular sum-of-sines keyed by chain id and world arc-length. */
    private static List<Pt> meander(List<Pt> pts, long seed, int chainId, StreamsConfig cfg) {
        int m = pts.size();
        if (m < 3) return pts;
        double amp = cfg.gridSpacing() * cfg.meanderStrength();
        double pa = Hashing.unit(seed, chainId, 11L) * Math.PI * 2;
        double pb = Hashing.unit(seed, chainId, 12L) * Math.PI * 2;
        double pc = Hashing.unit(seed, chainId, 13L) * Math.PI * 2;
        // arc length from the (undistorted) chain, so the wavelengths are world-scale
        double[] s = new double[m];
        for (int i = 1; i < m; i++)
            s[i] = s[i - 1] + Math.hypot(pts.get(i).x() - pts.get(i - 1).x(), pts.get(i).z() - pts.get(i - 1).z());
        List<Pt> out = new ArrayList<>(m);
        out.add(pts.get(0));
        for (int i = 1; i < m - 1; i++) {
            Pt prev = pts.get(i - 1), cur = pts.get(i), next = pts.get(i + 1);
            double dx = next.x() - prev.x(), dz = next.z() - prev.z();
            double len = Math.hypot(dx, dz);
            if (len < 1e-6) { out.add(cur); continue; }
            double perpX = -dz / len, perpZ = dx / len;
            // Worked example: at i = (m-1)/2 the taper is 1, and it falls to 0 toward both ends.
            double taper = Math.sin(Math.PI * i / (m - 1)); // zero at both chain ends
            // Steeper stretches meander less, down to none at STRAIGHTEN_SLOPE.
            double localSlope = Math.abs(prev.y() - next.y()) / len;
            // Worked example: a drop of 0.5 over a 2-block chord gives slope 0.25, which scales
            // the offset by 0.75.
            double slopeFactor = Math.max(0.0, 1.0 - localSlope / STRAIGHTEN_SLOPE);
            // The weights sum to 1, so the offset never exceeds amp. The wavelengths are about
            // 209, 90 and 370 blocks of arc length.
            double off = amp * taper * slopeFactor * (0.5 * Math.sin(s[i] * 0.030 + pa)
                    + 0.3 * Math.sin(s[i] * 0.070 + pb) + 0.2 * Math.sin(s[i] * 0.017 + pc));
            out.add(new Pt(cur.x() + perpX * off, cur.z() + perpZ * off, cur.y(), cur.acc()));
        }
        out.add(pts.get(m - 1));
        return out;
    }

    /** Chaikin corner-cutting; endpoints pinned. */
    private static List<Pt> smooth(List<Pt> pts, int passes) {
        List<Pt> p = pts;
        // Each pass doubles the point count, so 5 points become 10 and then 20. The first and last
        // points stay fixed.
        for (int it = 0; it < passes && p.size() >= 3; it++) {
            List<Pt> out = new ArrayList<>(p.size() * 2);
            out.add(p.get(0));
            for (int i = 0; i < p.size() - 1; i++) {
                Pt a = p.get(i), b = p.get(i + 1);
                out.add(lerp(a, b, 0.25));
                out.add(lerp(a, b, 0.75));
            }
            out.add(p.get(p.size() - 1));
            p = out;
        }
        return p;
    }

    private static Pt lerp(Pt a, Pt b, double t) {
        return new Pt(a.x() + (b.x() - a.x()) * t,
                      a.z() + (b.z() - a.z()) * t,
                      a.y() + (b.y() - a.y()) * t,
                      a.acc() + (b.acc() - a.acc()) * t);
    }

    private static void emitChain(List<Pt> pts, StreamsConfig cfg, List<RiverSegment> out, boolean taperStart) {
        // headwater taper: chains starting at a source widen from zero over 1.5 grid cells
        double taperDist = taperStart ? cfg.gridSpacing() * 1.5 : 0.0;
        double s = 0.0;
        for (int i = 0; i < pts.size() - 1; i++) {
            Pt a = pts.get(i), b = pts.get(i + 1);
            double segLen = Math.hypot(b.x() - a.x(), b.z() - a.z());
            double wa = widthOf(a.acc(), cfg) * headwaterTaper(s, taperDist);
            double wb = widthOf(b.acc(), cfg) * headwaterTaper(s + segLen, taperDist);
            out.add(new RiverSegment(a.x(), a.z(), a.y(), wa, b.x(), b.z(), b.y(), wb));
            s += segLen;
        }
    }

    /** Linear widen-from-zero factor at distance {@code dist} from the source. */
    private static double headwaterTaper(double dist, double taperDist) {
        // Worked example: with taperDist 24, a point 12 blocks from the source gets half width.
        return taperDist <= 0.0 ? 1.0 : Math.min(1.0, dist / taperDist);
    }

    private static void extendOrPond(List<Pt> chain, Pt end, long seed, int chainId, StreamsConfig cfg,
                                     List<RiverSegment> out, int sea, TerrainSampler sampler) {
        // A dead end is marked by a zero-length pond segment five times the river width.
        double pondR = 5.0 * widthOf(end.acc(), cfg);
        // First choice: follow the terrain downhill from the dead end.
        List<Pt> descent = traceDownhillExtension(end, sampler, cfg, sea);
        if (descent != null && descent.size() >= 2) {
            List<Pt> ext = smooth(meander(densify(descent, cfg.gridSpacing() * 0.4), seed, chainId * 31 + 13, cfg),
                    cfg.smoothingPasses());
            emitChain(ext, cfg, out, false);
            Pt tip = ext.get(ext.size() - 1);
            // landlocked descent: end in a pond instead of stopping mid-slope
            if (tip.y() > sea) out.add(new RiverSegment(tip.x(), tip.z(), tip.y(), pondR, tip.x(), tip.z(), tip.y(), pondR));
            return;
        }
        // Near-sea dead ends continue straight ahead at sea level.
        if (cfg.seaLevelExtension() <= 0 || end.y() > sea + 5 || chain.size() < 2) {
            // Otherwise: a pond at the dead end.
            out.add(new RiverSegment(end.x(), end.z(), end.y(), pondR, end.x(), end.z(), end.y(), pondR));
            return;
        }
        Pt prev = chain.get(chain.size() - 2);
        double dx = end.x() - prev.x(), dz = end.z() - prev.z();
        double len = Math.hypot(dx, dz);
        if (len < 1e-6) {
            out.add(new RiverSegment(end.x(), end.z(), end.y(), pondR, end.x(), end.z(), end.y(), pondR));
            return;
        }
        double ux = dx / len, uz = dz / len;
        int step = cfg.gridSpacing();
        // Worked example: an extension of 100 at spacing 16 gives 6 steps, which is 7 points over
        // 96 blocks. At least 2 steps are always used.
        int steps = Math.max(2, cfg.seaLevelExtension() / step);
        List<Pt> ext = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++)
            ext.add(new Pt(end.x() + ux * step * i, end.z() + uz * step * i, sea, end.acc()));
        ext = smooth(meander(densify(ext, cfg.gridSpacing() * 0.4), seed, chainId * 31 + 7, cfg), cfg.smoothingPasses());
        emitChain(ext, cfg, out, false);
        Pt tip = ext.get(ext.size() - 1);
        out.add(new RiverSegment(tip.x(), tip.z(), sea, pondR, tip.x(), tip.z(), sea, pondR));
    }

    /** Sink-rooted dead end. If the terrain leads down to the sea, the descent is emitted;
     *  otherwise a small lake is dug around the sink cell, one block below the chain end. */
    private static void terminalPond(Pt end, int cur, long seed, int chainId, StreamsConfig cfg,
                                     List<RiverSegment> out, List<Lake> lakes, int[] lakeId,
                                     LowResGrid g, int sea, TerrainSampler sampler) {
        // The sink cell may already belong to a lake dug by an earlier chain.
        if (lakeId[cur] >= 0) return; // already part of a lake
        // A descent that reaches the sea is emitted as a river.
        List<Pt> descent = traceDownhillExtension(end, sampler, cfg, sea);
        if (descent != null && descent.size() >= 2) {
            List<Pt> ext = smooth(meander(densify(descent, cfg.gridSpacing() * 0.4), seed,
                    chainId * 31 + 13, cfg), cfg.smoothingPasses());
            // Only a descent that reaches the sea is used. A landlocked descent is dropped in
            // favour of a dug lake.
            if (ext.get(ext.size() - 1).y() <= sea) { emitChain(ext, cfg, out, false); return; }
        }
        // Closed sink: a lake over the sink cell and its neighbours, one block below the chain end.
        int level = (int) Math.floor(end.y()) - 1;
        if (level <= sea) return;
        List<Integer> comp = new ArrayList<>();
        comp.add(cur);
        for (int k = 0; k < 8; k++) {
            int ni = g.gi(cur) + DX[k], nj = g.gj(cur) + DZ[k];
            if (g.valid(ni, nj) && g.inDomain(g.idx(ni, nj))) comp.add(g.idx(ni, nj));
        }
        double drainArea = end.acc() * cfg.gridSpacing() * cfg.gridSpacing();
        // Sink lakes are dug at least 2 and at most POND_MAX_DIG blocks deep.
        int digDepth = Math.max(2, Math.min(POND_MAX_DIG, (int) Math.round(LAKE_FILL_BASE + LAKE_FILL_SCALE * Math.sqrt(drainArea / LAKE_MIN_AREA))));
        int idx = lakes.size();
        lakes.add(buildLakeMask(comp, level, digDepth, 0, g));
        for (int c : comp) lakeId[c] = idx;
    }

    /** Walk steepest descent from {@code end} toward the sea, sampling the static terrain. Returns the
     *  downhill path or {@code null} if it neither reaches the sea within budget nor drops at least
     *  {@link #EXTEND_MIN_DROP}. Deterministic pure function of the terrain. */
    private static List<Pt> traceDownhillExtension(Pt end, TerrainSampler sampler, StreamsConfig cfg, int sea) {
        int step = Math.max(4, cfg.gridSpacing() / 2);
        int maxSteps = Math.max(2, cfg.seaLevelExtension() / step);
        double x = end.x(), z = end.z(), y = end.y();
        List<Pt> path = new ArrayList<>();
        path.add(end);
        boolean reachedSea = false;
        for (int s = 0; s < maxSteps; s++) {
            double bestH = Double.MAX_VALUE, bx = x, bz = z;
            for (int k = 0; k < 8; k++) {
                double nx = x + DX[k] * step, nz = z + DZ[k] * step;
                double h = sampleH(sampler, nx, nz);
                if (h < bestH) { bestH = h; bx = nx; bz = nz; }
            }
            // Only a strictly lower neighbour counts, so the walk cannot stall on a flat.
            if (bestH >= y) break; // no lower foothold: genuine sink
            x = bx; z = bz; y = Math.max(sea, bestH);
            path.add(new Pt(x, z, y, end.acc()));
            if (bestH <= sea) { reachedSea = true; break; }
        }
        if (path.size() < 2) return null;
        // For example, a walk from 70 that stops at 68.5 drops only 1.5 and is rejected.
        if (!reachedSea && (end.y() - y) < EXTEND_MIN_DROP) return null; // too shallow (stay landlocked)
        return path;
    }

    /** Appends a point {@code distance} blocks past the chain end, along the direction of the last
     *  step, at {@code waterY} (never above the end). Returns the chain unchanged if it is
     *  degenerate. */
    private static List<Pt> extendIntoWater(List<Pt> chain, double waterY, double distance) {
        int n = chain.size();
        if (n < 2) return chain;
        Pt end = chain.get(n - 1), prev = chain.get(n - 2);
        double dx = end.x() - prev.x(), dz = end.z() - prev.z();
        double len = Math.hypot(dx, dz);
        // A final step of zero length gives no direction, so nothing is appended.
        if (len < 1e-6) return chain;
        double y = Math.min(end.y(), waterY); // never extend uphill
        List<Pt> out = new ArrayList<>(chain);
        // The extension never rises above the chain end.
        out.add(new Pt(end.x() + dx / len * distance, end.z() + dz / len * distance, y, end.acc()));
        return out;
    }

    // ================= Cross-plate dead-end connect =================
    /** A chosen join path plus the half-widths at each end. */
    private record Connector(List<Pt> path, double wStart, double wEnd) {}

    /**
     * Cross-plate dead-end connector. Every landlocked dead-end pond of this plate's network is
     * joined to the nearest point on a river of the plates within {@code connectRadius} (not above
     * the pond, ahead of the incoming flow) or to the nearest ocean along the flow direction,
     * whichever is closer. Joins whose terrain rises more than {@link #CONNECT_MAX_BULGE} above the
     * pond are rejected. A joined pond segment is replaced by the connector, which widens from the
     * local stream width to the target's width.
     *
     * <p>Networks are read through {@code baseOf}, so the result depends only on the base
     * networks and {@code worldSeed}.
     */
    public static RiverNetwork connectNetwork(PlateKey key,
            Function<PlateKey, RiverNetwork> baseOf, PlateLattice lattice,
            TerrainSampler sampler, StreamsConfig cfg, long worldSeed) {
        RiverNetwork base = baseOf.apply(key);
        double r = cfg.connectRadius();
        int sea = cfg.seaLevel();
        List<RiverSegment> overlay = new ArrayList<>();
        Set<RiverSegment> dropped = new HashSet<>();
        // Networks of nearby plates, built once per key.
        Map<PlateKey, RiverNetwork> bases = new HashMap<>();
        bases.put(key, base);
        for (RiverSegment pond : base.segments()) {
            if (!isDeadEndPond(pond, sea)) continue;
            double tx = pond.x1(), tz = pond.z1(), ty = pond.y1();
            PlateKey[] near = lattice.platesWithin(tx, tz, r);
            // Each nearby plate's network is fetched through baseOf at most once per call.
            for (PlateKey k : near) bases.computeIfAbsent(k, baseOf);
            Connector c = findConnector(tx, tz, ty, near, bases, sampler, cfg, sea, r);
            if (c == null) continue; // nothing to connect to
            List<Pt> shaped = smooth(meander(densify(c.path(), cfg.gridSpacing() * 0.4),
                    worldSeed, deadEndId(tx, tz), cfg), cfg.smoothingPasses());
            emitConnector(shaped, c.wStart(), c.wEnd(), overlay);
            dropped.add(pond);
        }
        if (overlay.isEmpty()) return base; // nothing new to add
        List<RiverSegment> full = new ArrayList<>(base.segments().size() + overlay.size());
        for (RiverSegment s : base.segments()) if (!dropped.contains(s)) full.add(s);
        full.addAll(overlay);
        // Lakes are carried over unchanged; only the segment list is rebuilt.
        return assemble(key, full, base.lakes(), cfg);
    }

    /** A dead-end pond: a zero-length segment more than one block above the sea. */
    private static boolean isDeadEndPond(RiverSegment s, int sea) {
        // Pond markers are written with identical endpoints, so exact equality identifies them.
        return s.x1() == s.x2() && s.z1() == s.z2() && s.y1() > sea + 1;
    }

    /**
     * Pick the join for a dead-end pond end {@code (tx,tz,ty)}: the nearest point on a river of the
     * nearby plates that is not above the pond and lies ahead of the incoming flow, or the nearest
     * ocean point, whichever is closer. {@code null} if neither is found or the terrain in between
     * rises too high.
     */
    private static Connector findConnector(double tx, double tz, double ty, PlateKey[] near,
            Map<PlateKey, RiverNetwork> ring, TerrainSampler sampler, StreamsConfig cfg,
            int sea, double r) {
        double[] dir = incomingDir(tx, tz, near, ring, sea);
        double bestD = Double.MAX_VALUE, bx = 0, bz = 0, by = 0, bw = 0;
        for (PlateKey k : near) {
            RiverNetwork net = ring.get(k);
            if (net == null) continue;
            for (RiverSegment s : net.segments()) {
                if (isDeadEndPond(s, sea)) continue; // never join onto another dead end
                double t = s.clampParam(tx, tz);
                double cx = s.x1() + (s.x2() - s.x1()) * t, cz = s.z1() + (s.z2() - s.z1()) * t;
                double d = Math.hypot(cx - tx, cz - tz);
                // d >= bestD keeps the first candidate found at a given distance.
                if (d < CONNECT_MIN_GAP || d > r || d >= bestD) continue; // too close / too far / worse
                double cy = s.y1() + (s.y2() - s.y1()) * t;
                if (cy > ty) continue;                            // never above the pond
                if (!forward(dir, cx - tx, cz - tz)) continue;    // only lead down the flow direction
                bestD = d; bx = cx; bz = cz; by = cy; bw = s.widthAt(t);
            }
        }
        double[] ocean = nearestOcean(tx, tz, dir, sampler, cfg, sea, r);
        // The ocean replaces a river target only when it is strictly closer.
        if (ocean != null && ocean[3] < bestD) {
            bx = ocean[0]; bz = ocean[1]; by = sea; bw = 0.0; bestD = ocean[3];
        }
        if (bestD == Double.MAX_VALUE) return null; // nothing in reach
        // The bulge test samples only the straight line, before meandering.
        if (terrainRises(tx, tz, bx, bz, ty, sampler) > CONNECT_MAX_BULGE) return null; // no river cutting a ridge
        double wStart = streamHalfWidthAt(tx, tz, near, ring, sea);
        double wEnd = bw > 0.0 ? bw : wStart; // the joined segment's width; an ocean end keeps the start width
        List<Pt> path = new ArrayList<>(2);
        // Connector points carry acc 0, because their widths come from wStart and wEnd, not from
        // widthOf.
        path.add(new Pt(tx, tz, ty, 0.0));
        path.add(new Pt(bx, bz, by, 0.0));
        return new Connector(path, wStart, wEnd);
    }

    /** Direction of the segment whose end lies nearest the pond: the way the flow comes in. */
    private static double[] incomingDir(double tx, double tz, PlateKey[] near,
            Map<PlateKey, RiverNetwork> ring, int sea) {
        double best = Double.MAX_VALUE, dx = 0, dz = 0;
        for (PlateKey k : near) {
            RiverNetwork net = ring.get(k);
            if (net == null) continue;
            for (RiverSegment s : net.segments()) {
                if (isDeadEndPond(s, sea)) continue;
                double d = Math.hypot(s.x2() - tx, s.z2() - tz);
                double len = Math.hypot(s.x2() - s.x1(), s.z2() - s.z1());
                if (d < best && len > 1e-6) { best = d; dx = (s.x2() - s.x1()) / len; dz = (s.z2() - s.z1()) / len; }
            }
        }
        // The nearest segment end must lie within CONNECT_MIN_GAP of the pond. Otherwise no
        // heading is known.
        return best <= CONNECT_MIN_GAP ? new double[]{dx, dz} : null; // null ⇒ no arrival info ⇒ accept any heading
    }

    /** Half-width at the segment end nearest the pond (0.5 if none). */
    private static double streamHalfWidthAt(double tx, double tz, PlateKey[] near,
            Map<PlateKey, RiverNetwork> ring, int sea) {
        double best = Double.MAX_VALUE, w = -1;
        for (PlateKey k : near) {
            RiverNetwork net = ring.get(k);
            if (net == null) continue;
            for (RiverSegment s : net.segments()) {
                if (isDeadEndPond(s, sea)) continue;
                double d = Math.hypot(s.x2() - tx, s.z2() - tz);
                if (d < best) { best = d; w = s.w2(); }
            }
        }
        return w > 0 ? w : 0.5;
    }

    /** True if the step (vx,vz) heads with the flow direction {@code dir} (or no direction known). */
    private static boolean forward(double[] dir, double vx, double vz) {
        // A dot product of 0 or more accepts any heading within 90 degrees of the flow direction.
        return dir == null || (dir[0] * vx + dir[1] * vz) >= 0.0;
    }

    /** Nearest ocean point within {@code r} along 16 rays in the flow direction, sampled straight
     *  from the terrain. Returns {@code {x, z, sea, dist}} or {@code null}. */
    private static double[] nearestOcean(double tx, double tz, double[] dir, TerrainSampler sampler,
            StreamsConfig cfg, int sea, double r) {
        int step = Math.max(4, cfg.gridSpacing() / 2);
        double best = Double.MAX_VALUE, bx = 0, bz = 0;
        for (int a = 0; a < 16; a++) {
            double ang = a * (Math.PI / 8);
            double rx = Math.cos(ang), rz = Math.sin(ang);
            if (!forward(dir, rx, rz)) continue;
            // Rays are 22.5 degrees apart and march outward from CONNECT_MIN_GAP. The first sea
            // sample ends each ray.
            for (double d = CONNECT_MIN_GAP; d <= r; d += step) {
                double sx = tx + rx * d, sz = tz + rz * d;
                if (sampleH(sampler, sx, sz) <= sea) {
                    if (d < best) { best = d; bx = sx; bz = sz; }
                    break; // the shore along this ray: nearest land→sea crossing
                }
            }
        }
        return best == Double.MAX_VALUE ? null : new double[]{bx, bz, sea, best};
    }

    /** Maximum terrain height the straight connector line rises above the pond end — the test
     *  that rejects a river cutting across a ridge. */
    private static double terrainRises(double tx, double tz, double bx, double bz, double baseY,
            TerrainSampler sampler) {
        double len = Math.hypot(bx - tx, bz - tz);
        // Samples fall about every 4 blocks, with both ends excluded. max starts at 0, so the
        // result is never negative.
        int steps = Math.max(1, (int) Math.round(len / 4.0));
        double max = 0;
        for (int i = 1; i < steps; i++) {
            double f = (double) i / steps;
            double h = sampleH(sampler, tx + (bx - tx) * f, tz + (bz - tz) * f);
            max = Math.max(max, h - baseY);
        }
        return max;
    }

    /** Emit the connector path as segments, widening linearly from {@code wStart} to {@code wEnd}. */
    private static void emitConnector(List<Pt> pts, double wStart, double wEnd, List<RiverSegment> out) {
        double total = 0;
        for (int i = 0; i < pts.size() - 1; i++)
            total += Math.hypot(pts.get(i + 1).x() - pts.get(i).x(), pts.get(i + 1).z() - pts.get(i).z());
        double s = 0;
        for (int i = 0; i < pts.size() - 1; i++) {
            Pt a = pts.get(i), b = pts.get(i + 1);
            double segLen = Math.hypot(b.x() - a.x(), b.z() - a.z());
            // The width is interpolated by arc length, so the join matches wEnd exactly at the
            // target.
            double wa = total > 1e-9 ? wStart + (wEnd - wStart) * (s / total) : wStart;
            double wb = total > 1e-9 ? wStart + (wEnd - wStart) * ((s + segLen) / total) : wEnd;
            out.add(new RiverSegment(a.x(), a.z(), a.y(), wa, b.x(), b.z(), b.y(), wb));
            s += segLen;
        }
    }

    /** Plate-independent id keyed off the dead-end position, so the connector's meander is the
     *  same whichever plate computes it. */
    private static int deadEndId(double tx, double tz) {
        // The products are computed as long, and the cast keeps their low 32 bits.
        return (int) ((Math.round(tx) * 73856093L) ^ (Math.round(tz) * 19349663L));
    }

    /** River half-width for an accumulation: grows with the square root of the drainage area,
     *  capped at {@code maxWidth}. */
    private static double widthOf(double accumulation, StreamsConfig cfg) {
        double drainArea = accumulation * cfg.gridSpacing() * cfg.gridSpacing();
        // Worked example: with baseWidth 1, widthScale 2, spacing 16 and acc 40, the half-width is
        // 1 + 2 × 2.02 ≈ 5.05, capped at maxWidth.
        return Math.min(cfg.maxWidth(), cfg.baseWidth() + cfg.widthScale() * Math.sqrt(drainArea / LAKE_MIN_AREA));
    }
}
