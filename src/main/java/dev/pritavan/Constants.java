/*
 * Holds the mod's identifier, display name and a shared SLF4J logger; the private constructor
 * blocks instantiation.
 */
package dev.pritavan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared constants. */
public final class Constants {

    public static final String MOD_ID = "pritavan";
    /**
     * Also names the shared logger below, so changing it changes the logger name.
     */
    public static final String MOD_NAME = "PritaVan";

    /** Common logger. */
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Constants() {
    }
}
