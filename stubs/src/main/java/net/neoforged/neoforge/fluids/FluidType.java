// Stand-in for the host (NeoForge 21.1): the shared, loader-side description of a fluid.
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public static final class Properties {
        private Properties() {}

        public static Properties create() {
            return new Properties();
        }
    }
}
