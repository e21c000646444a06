package dev.pritavan.core.cache;

import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * Per-plate river-network cache, concurrent and bounded. Each plate's network is built at most once
 * while cached: concurrent callers for the same key wait on the same future, and a failed build is
 * removed so a later call retries. Eviction is FIFO once more than {@code MAX_CACHED} entries are held.
 */
public final class PlateRiverCache {
    /**
     * The bound counts map entries, which include builds still running.
     */
    private static final int MAX_CACHED = 128;
    private final ConcurrentHashMap<PlateKey, CompletableFuture<RiverNetwork>> map = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<PlateKey> order = new ConcurrentLinkedQueue<>();

    /** Get or build the network for a plate; runs {@code builder} at most once per cached key. */
    public RiverNetwork get(PlateKey key, Supplier<RiverNetwork> builder) {
        // Fast path with no allocation. join blocks while another thread builds, and throws
        // CompletionException if that build failed.
        CompletableFuture<RiverNetwork> existing = map.get(key);
        if (existing != null) return existing.join();
        CompletableFuture<RiverNetwork> created = new CompletableFuture<>();
        // putIfAbsent picks exactly one builder per key; a caller that loses the race waits on the
        // winner's future instead of building again.
        CompletableFuture<RiverNetwork> prior = map.putIfAbsent(key, created);
        if (prior != null) return prior.join();
        RiverNetwork net;
        try {
            net = builder.get();
        } catch (Throwable t) {
            // The two-argument remove drops only this call's future, so a newer entry for the key
            // survives. Removing it before failing the future lets the next call retry.
            map.remove(key, created);
            created.completeExceptionally(t);
            throw t;
        }
        created.complete(net);
        // Keys are queued only after a successful build, so failed builds never reach the eviction
        // queue.
        order.offer(key);
        // In-flight futures are never queued, so the queue can run dry while the map is still over
        // the bound; the null check ends the loop then. The key just built is skipped, not
        // evicted.
        while (map.size() > MAX_CACHED) {
            PlateKey oldest = order.poll();
            if (oldest == null) break;
            if (!oldest.equals(key)) map.remove(oldest);
        }
        return net;
    }

    public boolean contains(PlateKey key) { return map.containsKey(key); }
    public int size() { return map.size(); }
    public void clear() { map.clear(); order.clear(); }
}
