// Stand-in for the host (NeoForge 21.1 launcher): the Mixin platform agent that names the side being run.
package standin.launch;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.util.Constants;

/**
 * Mixin learns the side (which decides the {@code client} and {@code server} lists of a mixin config) only from
 * its service agents. A stand-in run is a dedicated server, or a client when started with
 * {@code -Dstandin.client=true}.
 */
public class StandInSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {

    /** The system property that makes a run a client run. */
    public static final String CLIENT_PROPERTY = "standin.client";

    public StandInSideAgent() {
    }

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return Boolean.getBoolean(CLIENT_PROPERTY) ? Constants.SIDE_CLIENT : Constants.SIDE_SERVER;
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
