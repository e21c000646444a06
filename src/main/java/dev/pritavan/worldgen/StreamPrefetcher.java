package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Prefetches river networks for the plates around and ahead of each player.
 *
 * <p>Networks are built lazily per plate; this warms them on a background pool
 * so later lookups find them already cached.
 *
 * <p>Besides a collar of plates around the player, it warms a corridor
 * <i>ahead of the player's heading</i>. The heading is updated on a coarse
 * throttle so the warmed plate set is stable between refreshes. A low-priority
 * passive box around each player fills otherwise idle workers.
 */
public final class StreamPrefetcher {
    // Priority queue: heading work runs before passive fill (running tasks are not preempted).
    // Pool sized to the device: always leaves headroom for other work; scales with cores.
    private static final int PREFETCH_THREADS =
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 2,
                    Math.max(2, Runtime.getRuntime().availableProcessors() / 2)));
    /**
     * The priority queue is unbounded, so the pool never grows past its core size and execute
     * never rejects. Queued items must be PrioritizedTask for the queue ordering to work.
     */
    private static final ThreadPoolExecutor EXEC = new ThreadPoolExecutor(
            PREFETCH_THREADS, PREFETCH_THREADS, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "pritavan-prefetch");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    private static final AtomicLong SEQ = new AtomicLong();
    /** Heading-based prewarm: run ahead of movement. */
    private static final int PRIORITY_AHEAD = 0;
    /** Passive nearby fill: yields to any ahead work queued. */
    private static final int PRIORITY_PASSIVE = 1;
    /** Cap on the queue length up to which passive prewarm is still added. */
    private static final int PASSIVE_QUEUE_CAP = 256;
    private static final Set<Long> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Per-player {lastX, lastZ, headingX, headingZ, lastRefreshTick}. The heading
     * is refreshed at most once every {@link #HEADING_REFRESH_TICKS} ticks so the
     * corridor is stable.
     */
    private static final Map<UUID, double[]> HEADINGS = new HashMap<>();
    private static final int HEADING_REFRESH_TICKS = 300; // ~15s
    private static final double MIN_TRAVEL = 24.0;        // blocks before we trust a heading
    private static int tickCounter;

    private StreamPrefetcher() {}

    /** Queues heading-corridor and passive plate builds for every overworld player. */
    public static void onServerTick(MinecraftServer server) {
        // Runs once every 32 ticks.
        if (((++tickCounter) & 31) != 0) return;

        if (!Services.PLATFORM.generateRivers()) return;

        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().equals(Level.OVERWORLD)) continue;
            RiverEngine engine = StreamsWorldgen.engine(level);
            if (level.players().isEmpty()) continue;
            // The 256 floor keeps the collar and corridor loops bounded and stops step from
            // reaching zero.
            int plate = (int) Math.max(256.0, engine.config().plateScale());
            // A set, so plates shared by nearby players are submitted only once.
            Set<PlateKey> wanted = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                double[] heading = updateHeading(player);
                collectPlates(engine, player.blockPosition(), heading[0], heading[1], plate, wanted);
            }
            for (PlateKey k : wanted) {
                submitBuild(engine, k, PRIORITY_AHEAD);
            }
            // Passive nearby box: warm plate regions around every player at
            // low priority, so it drains after any heading-corridor work.
            passiveFill(engine, level);
        }
    }

    /** Drops queued prewarm builds and the per-player heading state. */
    public static void clearPending() {
        // Drops only queued tasks. Builds already running finish, and each removes its own key
        // from inFlight.
        EXEC.getQueue().clear();
        inFlight.clear();
        HEADINGS.clear();
    }

    private static void submitBuild(RiverEngine engine, PlateKey key, int priority) {
        if (engine.isPlateCached(key)) return;
        // Packs cx into the high 32 bits and cz into the low 32, one long per plate. The mask
        // stops a negative cz from sign-extending and flipping cx's bits through the XOR.
        long h = (((long) key.cx()) << 32) ^ (key.cz() & 0xFFFFFFFFL);
        // Claim the key before queueing so concurrent ticks and overlapping players never queue
        // the same plate twice. The task's finally releases it, so a failed build can be retried
        // on a later tick.
        if (!inFlight.add(h)) return;
        // PrioritizedTask sorts by (priority ASC, seq ASC); PRIORITY_AHEAD=0 runs first.
        EXEC.execute(new PrioritizedTask(priority, SEQ.getAndIncrement(), () -> {
            try {
                engine.networkFor(key);
            } catch (Throwable t) {
                // A failed build is logged here, and the finally below frees the key so the plate
                // can be retried.
                Constants.LOG.warn("Prefetch of river region {} failed", key, t);
            } finally {
                inFlight.remove(h);
            }
        }));
    }

    /** Warms a low-priority box of plates around each player. */
    private static void passiveFill(RiverEngine engine, ServerLevel level) {
        int radius = Services.PLATFORM.prefetchRadius();
        for (ServerPlayer player : level.players()) {
            BlockPos p = player.blockPosition();
            PlateKey center = engine.plateAt(p.getX(), p.getZ());
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Do not flood: drop the passive box when the backlog is deep.
                    if (EXEC.getQueue().size() >= PASSIVE_QUEUE_CAP) return;
                    submitBuild(engine, new PlateKey(center.cx() + dx, center.cz() + dz), PRIORITY_PASSIVE);
                }
            }
        }
    }

    /**
     * Returns the unit heading {hx, hz} for the player, or {0,0} if they have
     * not moved far enough. Sampled at most once per
     * {@link #HEADING_REFRESH_TICKS} so the prewarm corridor holds.
     */
    private static double[] updateHeading(ServerPlayer player) {
        double[] s = HEADINGS.get(player.getUUID());
        double px = player.getX();
        double pz = player.getZ();
        if (s == null) {
            // The first sighting only records the position and has no heading yet. Travel is
            // measured from here on the next refresh.
            HEADINGS.put(player.getUUID(), new double[]{px, pz, 0.0, 0.0, tickCounter});
            return new double[]{0.0, 0.0};
        }
        // updateHeading only runs every 32 ticks, so the real refresh interval is 320. For
        // example, state set at tick 32 is not refreshed at 320 (288 elapsed) but at 352.
        if (tickCounter - s[4] >= HEADING_REFRESH_TICKS) {
            double dx = px - s[0];
            double dz = pz - s[1];
            double len = Math.hypot(dx, dz);
            // A heading needs at least 24 blocks of net displacement over the refresh window. The
            // stored heading is then unit length.
            if (len >= MIN_TRAVEL) {
                s[2] = dx / len;
                s[3] = dz / len;
            } else {
                // Moved less than MIN_TRAVEL: no committed heading.
                s[2] = 0.0;
                s[3] = 0.0;
            }
            s[0] = px;
            s[1] = pz;
            s[4] = tickCounter;
        }
        return new double[]{s[2], s[3]};
    }

    /**
     * Collects the plates to warm for a player at {@code p} with heading
     * {@code hx,hz}.
     *
     * <p>Always a one-plate collar around the player; if moving, also a
     * corridor three samples wide reaching 2.5 plates ahead along the heading.
     */
    private static void collectPlates(RiverEngine engine, BlockPos p, double hx, double hz,
                                      int plate, Set<PlateKey> wanted) {
        // With plate 256 the step is 256 and the collar is a 3x3 sample grid. With plate 1024 the
        // step is 512 and the collar becomes 5x5.
        int step = Math.max(256, plate / 2);

        // Collar around the player.
        for (int dz = -plate; dz <= plate; dz += step) {
            for (int dx = -plate; dx <= plate; dx += step) {
                wanted.add(engine.plateAt(p.getX() + dx, p.getZ() + dz));
            }
        }

        if (hx == 0.0 && hz == 0.0) return; // stationary: collar only

        // Forward corridor, reaching ~2.5 plates along the heading, 3-wide
        // so the warmed region is not a thin line.
        double perpX = -hz;
        double perpZ = hx;
        int ahead = plate * 2 + plate / 2;
        // With plate 1024, ahead is 2560 and d runs 512, 1024, ..., 2560. That is 5 samples times
        // 3 lateral points, giving 15 plate lookups.
        for (int d = step; d <= ahead; d += step) {
            double cx = p.getX() + hx * d;
            double cz = p.getZ() + hz * d;
            wanted.add(engine.plateAt((int) cx, (int) cz));
            wanted.add(engine.plateAt((int) (cx + perpX * step), (int) (cz + perpZ * step)));
            wanted.add(engine.plateAt((int) (cx - perpX * step), (int) (cz - perpZ * step)));
        }
    }

    // ===================== Perch diagnostic =======================

    /**
     * Diagnoses water that sits ABOVE the surrounding ground. Logs the engine
     * grade, the pre/post-carve ground (OCEAN_FLOOR_WG / OCEAN_FLOOR), a
     * 16-block perpendicular profile, a perpendicular stream scan and nearby
     * lakes at the nearest corridor column, plus grids across the containing
     * 16x16 chunk.
     */
    public static void diagnoseColumn(RiverEngine engine, ServerLevel level, int x, int z) {
        dumpColumn(engine, level, x, z);
        dumpChunkGrids(engine, level, new ChunkPos(new BlockPos(x, 0, z)));
    }

    private static void dumpColumn(RiverEngine engine, ServerLevel level, int px, int pz) {
        // If the given column is not in a corridor, use the inCorridor column
        // within 10 blocks that is nearest to a stream centerline.
        int bx = px, bz = pz;
        ColumnPlan plan = engine.plan(px, pz);
        if (!plan.inCorridor()) {
            double best = Double.MAX_VALUE;
            // Searches a 21x21 square. Strict < keeps the first hit in dz-then-dx order when
            // distances tie.
            for (int dz = -10; dz <= 10; dz++) {
                for (int dx = -10; dx <= 10; dx++) {
                    ColumnPlan c = engine.plan(px + dx, pz + dz);
                    if (c.inCorridor() && c.distance() < best) {
                        best = c.distance(); plan = c; bx = px + dx; bz = pz + dz;
                    }
                }
            }
        }
        if (!plan.inCorridor()) {
            Constants.LOG.info("=== PERCH DIAG: no stream corridor within 10 blocks of ({},{}) ===", px, pz);
            return;
        }
        int grade = plan.waterSurfaceY();
        // OCEAN_FLOOR_WG is the pre-carve ground; OCEAN_FLOOR includes carved
        // water, so it is the post-carve "wall". The top block is at value-1.
        int ground = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz) - 1;
        int wall = level.getHeight(Heightmap.Types.OCEAN_FLOOR, bx, bz) - 1;

        // Perpendicular GROUND profile, +-16, evaluated at x+d*side in double and
        // rounded once. Records where each side first climbs back to grade.
        StringBuilder perp = new StringBuilder();
        String leftRim = "n/a", rightRim = "n/a";
        double dl = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (dl > 1.0e-6) {
            double mx = -plan.flowDirZ() / dl, mz = plan.flowDirX() / dl;
            for (int side = -1; side <= 1; side += 2) {
                StringBuilder row = new StringBuilder();
                int rimAt = -1;
                for (int d = 1; d <= 16; d++) {
                    // Each offset is computed from d directly and rounded once, so rounding error
                    // does not build up along the profile.
                    int sx = bx + (int) Math.round(mx * d * side);
                    int sz = bz + (int) Math.round(mz * d * side);
                    int gy = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
                    row.append(String.format("%4d", gy));
                    // Records the first distance where pre-carve ground reaches the water surface.
                    if (rimAt < 0 && gy >= grade) rimAt = d;
                }
                String tag = side < 0 ? "L" : "R";
                perp.append("  ").append(tag).append("(out->):").append(row).append('\n');
                String rimStr = rimAt < 0 ? "NEVER (>= grade)" : "rises to grade at d=" + rimAt;
                if (side < 0) leftRim = rimStr; else rightRim = rimStr;
            }
        }
        // The dl check is required because when the flow direction is degenerate both rims stay
        // "n/a", which does not equal the NEVER text and would otherwise read as enclosed.
        boolean enclosed = !leftRim.equals("NEVER (>= grade)") && !rightRim.equals("NEVER (>= grade)") && dl > 1.0e-6;

        // Perpendicular STREAM scan: does another flow line run beside this
        // column on either side? C = a stream centerline within 2 blocks.
        StringBuilder chan = new StringBuilder();
        boolean hasMinus = false, hasPlus = false;
        if (dl > 1.0e-6) {
            double mx = -plan.flowDirZ() / dl, mz = plan.flowDirX() / dl;
            for (int side = -1; side <= 1; side += 2) {
                StringBuilder row = new StringBuilder();
                for (int d = 1; d <= 12; d++) {
                    int sx = bx + (int) Math.round(mx * d * side);
                    int sz = bz + (int) Math.round(mz * d * side);
                    boolean stream = engine.plan(sx, sz).distance() <= 2.0;
                    row.append(stream ? " C" : " .");
                    if (stream) { if (side < 0) hasMinus = true; else hasPlus = true; }
                }
                chan.append("  ").append(side < 0 ? "L" : "R").append("(out->):").append(row).append('\n');
            }
        }

        // Lake covering this column, and the nearest lake within 24 blocks
        // (searched in growing square rings).
        Lake lakeHere = engine.lakeAt(bx, bz);
        int nearLakeDist = -1, nearLakeLvl = Integer.MIN_VALUE;
        // Square rings of growing Chebyshev radius. The loop conditions stop at the first lake
        // found, so it is nearest by that metric.
        for (int r = 1; r <= 24 && nearLakeDist < 0; r++) {
            for (int dz = -r; dz <= r && nearLakeDist < 0; dz++) {
                for (int dx = -r; dx <= r && nearLakeDist < 0; dx++) {
                    // Only the ring's border is checked; interior cells were covered by smaller
                    // radii.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    Lake lk = engine.lakeAt(bx + dx, bz + dz);
                    if (lk != null) { nearLakeDist = r; nearLakeLvl = lk.level(); }
                }
            }
        }
        String lakesStr = "covering this column: " + (lakeHere != null ? "YES (level=" + lakeHere.level() + ")" : "none")
                + ";  nearest Lake object within 24 blocks: "
                + (nearLakeDist >= 0 ? "d=" + nearLakeDist + " level=" + nearLakeLvl
                        : "NONE (this water is a hollow-pool / pond, not a basin Lake)");

        Constants.LOG.info(
                "=== PERCH DIAG column ({},{}) ===\n"
                + "LAKE object {}\n"
                + "grade(waterSurfaceY)={}  rawGradeY={}  bedY={}  GROUND(pre-carve)={}  WALL(post-carve)={}\n"
                + "perch? grade-ground = {}   (>0 = water sits ABOVE ground here)\n"
                + "inChannel={} distance={} halfWidth={} slope={} upstreamSlope={} terminal={} source={}\n"
                + "perpendicular ground profile (each col = +1 block out from channel, to 16):\n{}"
                + "left rim: {}   right rim: {}\n"
                + "=> hollowEnclosed would be {} (both sides must rise to grade within 16) -> {}\n"
                + "perpendicular STREAM scan (engine; C=stream centerline within 2 blocks, .=none, out to 12):\n{}"
                + "this col inAnyChannel={}  stream on L-side={} R-side={}  => bermYieldsToNeighbor(both sides)={}",
                bx, bz, lakesStr, grade, String.format("%.1f", plan.gradeY()), plan.bedY(), ground, wall,
                grade - ground, plan.inChannel(), String.format("%.1f", plan.distance()),
                String.format("%.1f", plan.width()), String.format("%.3f", plan.slope()),
                String.format("%.3f", plan.upstreamSlope()), plan.terminal(), plan.source(),
                perp, leftRim, rightRim, enclosed, enclosed ? "POOLS to grade" : "falls through to berm/bank carve (stays perched if grade>ground)",
                chan, engine.inAnyChannel(bx, bz), hasMinus, hasPlus, hasPlus && hasMinus);
    }

    private static void dumpChunkGrids(RiverEngine engine, ServerLevel level,
                                       ChunkPos cp) {
        int minX = cp.getMinBlockX(), minZ = cp.getMinBlockZ();
        StringBuilder g = new StringBuilder();
        StringBuilder post = new StringBuilder();
        StringBuilder pre = new StringBuilder();
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = minX + dx, z = minZ + dz;
                // wall = OCEAN_FLOOR post-carve; ground = OCEAN_FLOOR_WG pre-carve;
                // grade = waterSurfaceY for corridor columns.
                int w = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                int gr = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                pre.append(String.format("%4d", gr));
                post.append(String.format("%4d", w));
                ColumnPlan p = engine.plan(x, z);
                g.append(p.inCorridor() ? String.format("%4d", p.waterSurfaceY()) : "   .");
            }
            g.append('\n'); pre.append('\n'); post.append('\n');
        }
        Constants.LOG.info("=== PERCH DIAG chunk ({},{}) X[{}..{}] Z[{}..{}] (rows=+Z down, cols=+X right) ===\n"
                + "GRADE (engine waterSurfaceY; . = not in corridor):\n{}\n"
                + "GROUND (pre-carve OCEAN_FLOOR_WG, ALL cols):\n{}\n"
                + "WALL (post-carve OCEAN_FLOOR, ALL cols -- pool/berm shows here):\n{}",
                cp.x, cp.z, minX, minX + 15, minZ, minZ + 15, g, pre, post);
    }

    // ===================== Perch census ==========================

    /**
     * Async background census: scans a square of blocks centered on the given
     * point and logs perch stats for inland channel columns as one summary.
     * Runs on a daemon thread. Returns false (and does nothing) if the radius
     * is not positive or a census is already in flight.
     */
    public static boolean startCensus(RiverEngine engine,
                                      ServerLevel level, int cx, int cz, int radius) {
        // radius is tested first so an invalid call never takes the flag. compareAndSet allows
        // only one census at a time.
        if (radius <= 0 || !censusRunning.compareAndSet(false, true)) {
            return false;
        }
        // The generator and random state are fetched here, on the calling thread, before the work
        // moves to the census thread.
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState rand = level.getChunkSource().randomState();
        Thread t = new Thread(() -> {
            try {
                runCensus(engine, gen, rand, level, cx, cz, radius);
            } finally {
                // Always resets in finally, so a failed census does not block later ones.
                censusRunning.set(false);
            }
        }, "streams-perch-census");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        Constants.LOG.info("=== PERCH CENSUS started: {}x{} blocks around ({},{}); building networks, please wait ===",
                radius * 2, radius * 2, cx, cz);
        return true;
    }

    private static final AtomicBoolean censusRunning = new AtomicBoolean(false);

    private static void runCensus(RiverEngine engine,
                                  ChunkGenerator gen,
                                  RandomState rand,
                                  ServerLevel level, int cx, int cz, int radius) {
        // Catches everything so a failure is logged instead of ending the daemon thread silently.
        try {
        int seaLevel = engine.config().seaLevel();
        final int HIST_CAP = 24; // bins 0..22 exact, 23+ = tail
        int[] hist = new int[HIST_CAP];
        int total = 0; // inland channel columns scanned
        int coastalSkipped = 0; // excluded: a bank lies below sea level
        int perched = 0, bad = 0;
        int maxPerch = Integer.MIN_VALUE, maxX = cx, maxZ = cz;
        int bigMinX = Integer.MAX_VALUE, bigMaxX = Integer.MIN_VALUE, bigMinZ = Integer.MAX_VALUE, bigMaxZ = Integer.MIN_VALUE;
        int bigCount = 0;
        StringBuilder samples = new StringBuilder();
        int sampled = 0;

        // Scan every block of the area and measure perch on each channel
        // column against the lower of its two banks.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int x = cx + dx, z = cz + dz;
                ColumnPlan plan = engine.plan(x, z);
                if (!plan.inChannel()) continue;
                double fdx = plan.flowDirX(), fdz = plan.flowDirZ();
                double len = Math.hypot(fdx, fdz);
                if (len < 1.0e-6) continue;
                double mx = -fdz / len, mz = fdx / len;
                double d = plan.width() + 2.0;
                // Banks are sampled width + 2 blocks out on each side, perpendicular to flow.
                // Heights come from the generator rather than loaded chunks.
                int bankA = gen.getBaseHeight((int) Math.round(x + mx * d), (int) Math.round(z + mz * d),
                        Heightmap.Types.OCEAN_FLOOR_WG, level, rand) - 1;
                int bankB = gen.getBaseHeight((int) Math.round(x - mx * d), (int) Math.round(z - mz * d),
                        Heightmap.Types.OCEAN_FLOOR_WG, level, rand) - 1;
                int lower = Math.min(bankA, bankB);
                // A bank below sea level means the water meets the ocean, so the column is counted
                // as coastal instead.
                if (lower < seaLevel) {
                    // Water meeting the ocean: not counted as inland perch.
                    coastalSkipped++;
                    continue;
                }
                total++;
                // Perch is measured against the lower bank. A negative value means the water
                // surface sits below both banks.
                int p = plan.waterSurfaceY() - lower;
                if (p > maxPerch) { maxPerch = p; maxX = x; maxZ = z; }
                if (p >= 1) perched++;
                if (p >= 4) bad++;
                if (p >= 13) {
                    bigCount++;
                    if (x < bigMinX) bigMinX = x; if (x > bigMaxX) bigMaxX = x;
                    if (z < bigMinZ) bigMinZ = z; if (z > bigMaxZ) bigMaxZ = z;
                    // Sample a few badly perched columns for the log, with the
                    // pre-carve ground of the column itself.
                    if (sampled < 16 && ((dx + dz) & 7) == 0) {
                        int colGround = gen.getBaseHeight(x, z,
                                Heightmap.Types.OCEAN_FLOOR_WG, level, rand) - 1;
                        samples.append(String.format("    (%d,%d) grade=%d colGround=%d bankL=%d bankR=%d perch=%d%n",
                                x, z, plan.waterSurfaceY(), colGround, bankB, bankA, p));
                        sampled++;
                    }
                }
                // Clamps into the histogram range. For example, -3 goes to bin 0 and 30 goes to
                // the 23+ tail.
                hist[Math.max(0, Math.min(HIST_CAP - 1, p))]++;
            }
        }

        StringBuilder sb = new StringBuilder();
        // The scanned square is actually (2*radius+1) blocks on a side, while the header prints
        // 2*radius.
        sb.append(String.format("%n=== PERCH CENSUS COMPLETE: %dx%d blocks around (%d,%d) ===%n", radius * 2, radius * 2, cx, cz));
        sb.append(String.format("inland channel columns scanned: %d (excluded %d coastal/water-meeting)%n", total, coastalSkipped));
        // With no columns, the percentages would divide by zero and maxPerch would still be
        // Integer.MIN_VALUE.
        if (total == 0) {
            sb.append("  (no stream channels in this area -- try a larger radius or a different spawn)\n");
        } else {
            sb.append(String.format("perched (water above lower bank >= 1): %d (%.1f%%)%n", perched, 100.0 * perched / total));
            sb.append(String.format("BADLY perched (>= 4, a raised aqueduct): %d (%.1f%%)%n", bad, 100.0 * bad / total));
            sb.append(String.format("max perch: %d blocks, at (%d,%d)%n", maxPerch, maxX, maxZ));
            sb.append("histogram (perch height in blocks : column count):\n");
            for (int i = 0; i < HIST_CAP; i++) {
                if (hist[i] > 0) sb.append(String.format("  %2d%s : %d%n", i, i == HIST_CAP - 1 ? "+" : " ", hist[i]));
            }
            if (bigCount > 0) {
                sb.append(String.format("badly-perched (>=13) cluster: %d cols in X[%d..%d] Z[%d..%d] (span %dx%d)%n",
                        bigCount, bigMinX, bigMaxX, bigMinZ, bigMaxZ, bigMaxX - bigMinX, bigMaxZ - bigMinZ));
                sb.append("samples (grade vs column ground vs the two banks):\n");
                sb.append(samples);
            }
        }
        Constants.LOG.info(sb.toString());
        } catch (Throwable t) {
            Constants.LOG.warn("Perch census failed", t);
        }
    }

    /** Task with an explicit two-level (PRIORITY_AHEAD, PRIORITY_PASSIVE) queue key. */
    private static final class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final int priority;
        private final long seq;
        private final Runnable work;

        PrioritizedTask(int priority, long seq, Runnable work) {
            this.priority = priority;
            this.seq = seq;
            this.work = work;
        }

        @Override
        public void run() {
            work.run();
        }

        @Override
        public int compareTo(PrioritizedTask o) {
            // Lower priority values run first, and seq keeps FIFO order within the same priority.
            int c = Integer.compare(this.priority, o.priority);
            return c != 0 ? c : Long.compare(this.seq, o.seq);
        }
    }
}
