package dev.pritavan.platform;

import dev.pritavan.Constants;
import dev.pritavan.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/**
 * Service lookup: the loader-specific implementation of each service is named in
 * {@code META-INF/services} and found with {@link ServiceLoader}, so common code never names a
 * loader class.
 */
public final class Services {

    /** The platform helper of the running loader. */
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    /** Loads the one implementation of {@code clazz} shipped with the mod. */
    public static <T> T load(Class<T> clazz) {
        // Searches with this class's loader rather than the thread's context loader. If several
        // providers are listed, the first one found is used. If none is found, the throw fails
        // PLATFORM's static initialiser, and with it every use of Services.
        T loaded = ServiceLoader.load(clazz, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new NullPointerException("Failed to load service for " + clazz.getName()));
        Constants.LOG.debug("Loaded {} for service {}", loaded, clazz);
        return loaded;
    }

    private Services() {
    }
}
