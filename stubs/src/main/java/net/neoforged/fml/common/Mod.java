// Stand-in for the host (NeoForge 21.1): the annotation marking a mod's entry class.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class the mod loader constructs for a mod. The loader finds it by scanning the mod's
 * class files for this annotation (without loading them), so it is kept in the class file; it is
 * also kept at run time, as in NeoForge.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in {@code META-INF/neoforge.mods.toml}. */
    String value();
}
