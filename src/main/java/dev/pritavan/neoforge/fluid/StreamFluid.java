package dev.pritavan.neoforge.fluid;

import net.neoforged.neoforge.fluids.FluidType;

/** The stream's {@link FluidType}: the loader-side identity the source and flowing stream fluids share. */
public class StreamFluid extends FluidType {
    /**
     * Passes the properties through unchanged; the type adds no behaviour beyond FluidType's own.
     */
    public StreamFluid(FluidType.Properties properties) {
        super(properties);
    }
}
