// Stand-in for the host (NeoForge 21.1): the mod-bus event for client-only setup.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/**
 * Fired on each mod bus in a client run only, once mods are constructed and registered. NeoForge
 * fires it on worker threads and queues {@link #enqueueWork} tasks for the main thread; the
 * stand-in fires it on the loading thread, so a queued task simply runs at once.
 */
public class FMLClientSetupEvent extends Event {

    /** Host: fired by the mod loader. */
    public FMLClientSetupEvent() {}

    /** Runs {@code work} (on the loading thread, now) and returns its completion. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
