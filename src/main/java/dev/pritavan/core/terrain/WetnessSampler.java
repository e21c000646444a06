package dev.pritavan.core.terrain;

/**
 * Optional per-cell wetness the loader may supply to bias where channels form and how wide they are.
 */
@FunctionalInterface
public interface WetnessSampler {
    /**
     * This is the single abstract method, so the loader can pass a lambda or a method reference.
     */
    double wetness(int nodeX, int nodeZ, int seedProbe);
}
