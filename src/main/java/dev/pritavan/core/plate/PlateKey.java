/*
 * Names a plate by the integer lattice cell that holds its seed.
 */
package dev.pritavan.core.plate;

public record PlateKey(int cx, int cz) {
}
