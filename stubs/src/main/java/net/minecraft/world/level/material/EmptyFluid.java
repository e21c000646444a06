// Stand-in for the host (Minecraft 1.21.1): the absence of fluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
}
