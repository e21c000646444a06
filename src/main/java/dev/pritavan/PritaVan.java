package dev.pritavan;

import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankStyleLoader;

/**
 * Loader-neutral mod entry; common initialization hangs off this class.
 */
public final class PritaVan {

    /** Common init: logs the platform and seeds the bank styles. */
    public static void init() {
        // Logs before seeding, so the platform line is written even if seeding throws.
        Constants.LOG.info("PritaVan initializing on {} ({} environment)",
            Services.PLATFORM.getPlatformName(),
            Services.PLATFORM.getEnvironmentName());
        // Bank styles are seeded during common init, after the platform is logged.
        BankStyleLoader.seed();
    }

    private PritaVan() {
    }
}
