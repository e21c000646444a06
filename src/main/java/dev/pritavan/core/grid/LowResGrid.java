/*
 * Builds a regular grid of terrain heights over one plate's bounding box, with a cell every
 * spacing blocks starting from the box's minimum corner. Each cell records whether its point lies
 * on the plate and at least the configured margin from the border, and only those cells get a
 * height; the others keep 0.0. Heights come straight from the sampler or, when the configured
 * sample spacing is coarser, from bilinear blending of a coarser sampled lattice. Large fills are
 * split into row bands that run on a shared low-priority daemon pool, whose queue lets on-demand
 * builds overtake prefetch builds; parallelFor offers the same banding to other code.
 */
package dev.pritavan.core.grid;

import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateDomain;
import dev.pritavan.core.terrain.TerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

public final class LowResGrid {

    public final int nx;
    public final int nz;
    public final int spacing;
    public final int originX;
    public final int originZ;
    /**
     * Row-major by idx; holds 0.0 for every cell outside the domain.
     */
    private final double[] height;
    private final boolean[] inDomain;

    /**
     * Leaves two processors free, but always keeps at least one worker.
     */
    private static final int SAMPLER_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);

    /**
     * Tie-breaker for equal priorities, so queued bands of the same priority run in submission
     * order.
     */
    private static final AtomicLong SAMPLER_SEQ = new AtomicLong();

    /**
     * Core and maximum size are equal, so the pool never grows past SAMPLER_THREADS. Until every
     * core thread exists, execute hands a task straight to a new thread; after that, tasks wait in
     * the priority queue. Every task submitted below is a PrioritizedTask, which the queue needs
     * to compare entries.
     */
    private static final ThreadPoolExecutor SAMPLER_POOL = new ThreadPoolExecutor(
            SAMPLER_THREADS, SAMPLER_THREADS,
            0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(),
            r -> {
                Thread t = new Thread(r, "pritavan-sampler");
                // Daemon, so idle workers never keep the JVM from exiting.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    private static final int PARALLEL_MIN_CELLS = 4096;

    /**
     * Orders queued bands by priority value, lower first, then by sequence number. On-demand bands
     * (0) therefore run ahead of prefetch bands (1), and bands with equal priority stay first-in,
     * first-out.
     */
    private static final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final int priority;
        private final long seq;
        private final Runnable body;
        PrioritizedTask(int priority, long seq, Runnable body) {
            this.priority = priority;
            this.seq = seq;
            this.body = body;
        }
        @Override public void run() { body.run(); }
        @Override public int compareTo(PrioritizedTask o) {
            int c = Integer.compare(priority, o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    /**
     * Receives a half-open row range [from, to).
     */
    @FunctionalInterface private interface RowBand { void run(int from, int to); }

    /** Prefetch workers yield to on-demand builds in the shared queue; everything else keeps their order. */
    private static int currentBuildPriority() {
        return Thread.currentThread().getName().startsWith("pritavan-prefetch") ? 1 : 0;
    }

    public LowResGrid(PlateDomain domain, TerrainSampler sampler, StreamsConfig cfg) {
        this.spacing = cfg.gridSpacing();
        this.originX = domain.minX;
        this.originZ = domain.minZ;
        // Counts span min to max inclusive: minX -100, maxX 100 and spacing 16 give nx = 200/16 +
        // 1 = 13, covering world x -100 to 92.
        this.nx = Math.max(1, (domain.maxX - domain.minX) / spacing + 1);
        this.nz = Math.max(1, (domain.maxZ - domain.minZ) / spacing + 1);
        this.height = new double[nx * nz];
        this.inDomain = new boolean[nx * nz];
        int sampleStep = Math.max(spacing, cfg.terrainSampleSpacing());
        // A coarser sample spacing switches to interpolation. Otherwise sampling is direct, and it
        // is split into bands only once the grid reaches PARALLEL_MIN_CELLS, for example 64 by 64.
        if (sampleStep > spacing) {
            fillInterpolated(domain, sampler, cfg, sampleStep);
        } else if (nx * nz >= PARALLEL_MIN_CELLS) {
            fillDirectParallel(domain, sampler, cfg);
        } else {
            fillDirect(0, nz, domain, sampler, cfg);
        }
    }

    /**
     * Fills only rows gj0 up to but excluding gj1, so bands given disjoint ranges write disjoint
     * cells. A cell is kept when the lattice assigns its point to this plate and the point's
     * border distance is at least borderMargin; only kept cells cost a sampler call.
     */
    private void fillDirect(int gj0, int gj1, PlateDomain domain, TerrainSampler sampler, StreamsConfig cfg) {
        for (int gj = gj0; gj < gj1; gj++) {
            for (int gi = 0; gi < nx; gi++) {
                int wx = worldX(gi);
                int wz = worldZ(gj);
                int id = idx(gi, gj);
                boolean in = domain.contains(wx, wz) && domain.borderDistance(wx, wz) >= cfg.borderMargin();
                inDomain[id] = in;
                if (in) height[id] = sampler.height(wx, wz);
            }
        }
    }

    private void fillDirectParallel(PlateDomain domain, TerrainSampler sampler, StreamsConfig cfg) {
        runBanded(nz, (gj0, gj1) -> fillDirect(gj0, gj1, domain, sampler, cfg));
    }

    private void fillInterpolated(PlateDomain domain, TerrainSampler sampler, StreamsConfig cfg, int step) {
        // The coarse lattice sits on world multiples of step: originX -100 with step 64 floors to
        // -128.
        int cOriginX = Math.floorDiv(originX, step) * step;
        int cOriginZ = Math.floorDiv(originZ, step) * step;
        // Reaches one step past the coarse point at or below the last grid x, so every cell's
        // right and lower corners exist: last x 92 gives (128 - -128)/64 + 1 = 5 coarse columns.
        int cnx = (Math.floorDiv(worldX(nx - 1), step) * step + step - cOriginX) / step + 1;
        int cnz = (Math.floorDiv(worldZ(nz - 1), step) * step + step - cOriginZ) / step + 1;
        double[] coarse = new double[cnx * cnz];

        // First pass: mark the domain and the four coarse corners that each kept cell will blend.
        // Bands only ever write true here, so shared corners agree, and the latch wait in
        // runBanded makes these writes visible to the next pass.
        boolean[] needed = new boolean[cnx * cnz];
        runBanded(nz, (gj0, gj1) -> {
            for (int gj = gj0; gj < gj1; gj++) {
                for (int gi = 0; gi < nx; gi++) {
                    int wx = worldX(gi);
                    int wz = worldZ(gj);
                    boolean in = domain.contains(wx, wz) && domain.borderDistance(wx, wz) >= cfg.borderMargin();
                    inDomain[idx(gi, gj)] = in;
                    if (in) {
                        int ci = (Math.floorDiv(wx, step) * step - cOriginX) / step;
                        int cj = (Math.floorDiv(wz, step) * step - cOriginZ) / step;
                        int base = ci + cj * cnx;
                        needed[base] = true;
                        needed[base + 1] = true;
                        needed[base + cnx] = true;
                        needed[base + cnx + 1] = true;
                    }
                }
            }
        });

        // Second pass: sample only the marked corners, skipping coarse points that no kept cell
        // uses. Unmarked entries stay 0.0 and are never read.
        runBanded(cnz, (cj0, cj1) -> {
            for (int cj = cj0; cj < cj1; cj++) {
                int wz = cOriginZ + cj * step;
                for (int ci = 0; ci < cnx; ci++) {
                    int id = ci + cj * cnx;
                    if (needed[id]) coarse[id] = sampler.height(cOriginX + ci * step, wz);
                }
            }
        });
        // Third pass: blend each kept cell from its four corners; the rest keep height 0.0.
        runBanded(nz, (gj0, gj1) -> {
            for (int gj = gj0; gj < gj1; gj++) {
                for (int gi = 0; gi < nx; gi++) {
                    int id = idx(gi, gj);
                    if (!inDomain[id]) continue;
                    height[id] = bilinear(worldX(gi), worldZ(gj), step, coarse, cnx, cOriginX, cOriginZ);
                }
            }
        });
    }

    /**
     * fx and fz are the point's fractions across its coarse cell, in [0, 1); wx 92 with step 64
     * gives x0 64 and fx 28/64 = 0.4375. It blends along x on both corner rows, then blends those
     * two results along z, so a point that sits on a coarse sample returns that sample exactly.
     */
    private static double bilinear(int wx, int wz, int step, double[] coarse, int cnx, int cOriginX, int cOriginZ) {
        int x0 = Math.floorDiv(wx, step) * step;
        int z0 = Math.floorDiv(wz, step) * step;
        double fx = (wx - x0) / (double) step;
        double fz = (wz - z0) / (double) step;
        int ci = (x0 - cOriginX) / step;
        int cj = (z0 - cOriginZ) / step;
        int base = ci + cj * cnx;
        double h00 = coarse[base];
        double h10 = coarse[base + 1];
        double h01 = coarse[base + cnx];
        double h11 = coarse[base + cnx + 1];
        double top = h00 + (h10 - h00) * fx;
        double bottom = h01 + (h11 - h01) * fx;
        return top + (bottom - top) * fz;
    }

    /**
     * Splits rows into at most SAMPLER_THREADS contiguous bands, runs them on the pool and blocks
     * until all finish. Rows 5 with 4 threads gives 2 rows per band and only three ranges, [0,2),
     * [2,4) and [4,5), because the fourth would start past the end. With one band or one range,
     * the work runs on the caller's thread.
     */
    private static void runBanded(int rows, RowBand band) {
        if (rows <= 0) return;
        int bands = Math.min(SAMPLER_THREADS, rows);
        if (bands <= 1) { band.run(0, rows); return; }
        int rowsPerBand = (rows + bands - 1) / bands;
        List<int[]> ranges = new ArrayList<>(bands);
        for (int b = 0; b < bands; b++) {
            int r0 = b * rowsPerBand;
            int r1 = Math.min(rows, r0 + rowsPerBand);
            if (r0 < r1) ranges.add(new int[]{r0, r1});
        }
        if (ranges.size() <= 1) { band.run(0, rows); return; }
        int priority = currentBuildPriority();
        CountDownLatch latch = new CountDownLatch(ranges.size());
        AtomicReference<Throwable> error = new AtomicReference<>();
        try {
            for (int[] rg : ranges) {
                int r0 = rg[0], r1 = rg[1];
                // Priority comes from the calling thread, so a prefetch build's bands queue behind
                // on-demand ones. Each band counts down in finally, so the wait ends even if a
                // band throws; only the first error is kept.
                SAMPLER_POOL.execute(new PrioritizedTask(priority, SAMPLER_SEQ.getAndIncrement(), () -> {
                    try {
                        band.run(r0, r1);
                    } catch (Throwable t) {
                        error.compareAndSet(null, t);
                    } finally {
                        latch.countDown();
                    }
                }));
            }
        } catch (RejectedExecutionException rejected) {
            band.run(0, rows);
            return;
        }
        // Restores the interrupt flag before turning the interruption into an unchecked exception.
        try { latch.await(); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted during parallel terrain sampling", e);
        }
        Throwable t = error.get();
        // A band failure is rethrown on the caller's thread, wrapped, once every band has counted
        // down.
        if (t != null) throw new RuntimeException("parallel terrain sampling failed", t);
    }

    /**
     * Calls body once for each index in [0, count), spread over the pool, and returns after all
     * calls are done. Calls for different indices may run at the same time on different threads.
     */
    public static void parallelFor(int count, IntConsumer body) {
        runBanded(count, (lo, hi) -> { for (int i = lo; i < hi; i++) body.accept(i); });
    }

    public int worldX(int gi) { return originX + gi * spacing; }
    public int worldZ(int gj) { return originZ + gj * spacing; }
    /**
     * Row-major: with nx 13, idx(1, 2) is 27, and gi(27) = 1 and gj(27) = 2 invert it.
     */
    public int idx(int gi, int gj) { return gi + gj * nx; }
    public int gi(int id) { return id % nx; }
    public int gj(int id) { return id / nx; }
    public boolean valid(int gi, int gj) { return gi >= 0 && gi < nx && gj >= 0 && gj < nz; }
    public double height(int id) { return height[id]; }
    public boolean inDomain(int id) { return inDomain[id]; }
    public int size() { return nx * nz; }
}
