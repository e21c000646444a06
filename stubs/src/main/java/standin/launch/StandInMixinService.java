// Stand-in for the host (NeoForge 21.1 launcher): the Mixin service that connects Mixin to the stand-in's class loader.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The Mixin service of a stand-in run, found by Mixin through {@code META-INF/services}. Mixin asks its service
 * for class bytes (to read mixins and targets), classes, resources (the mixin configs), loggers and the side;
 * this one answers from the {@link StandInClassLoader} and its parent. It also keeps what Mixin hands back to
 * the launcher: the transformer (offered as its factory) and the setter of the environment phase (wired in at
 * the first phase), which {@link StandInClassLoader} uses to weave classes and to reach the default phase.
 */
public class StandInMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {

    private volatile IMixinTransformer transformer;
    private volatile IConsumer<Phase> phaseSetter;

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** Creates the transformer as Mixin offers its factory; the factory allows a single one. */
    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
        super.offer(internal);
    }

    /** The transformer created from Mixin's factory, or null before Mixin has booted. */
    IMixinTransformer transformer() {
        return transformer;
    }

    /** Keeps the phase setter Mixin wires in when its environment starts. */
    @Override
    @Deprecated
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        phaseSetter = phaseConsumer;
        super.wire(phase, phaseConsumer);
    }

    /** Mixin unwires once the default phase is reached: no later phase exists. */
    @Override
    @Deprecated
    public void unwire() {
        phaseSetter = null;
        super.unwire();
    }

    /** Moves Mixin's environment to {@code phase}, selecting the configs that wait for it. */
    void enterPhase(Phase phase) {
        IConsumer<Phase> setter = phaseSetter;
        if (setter == null) {
            throw new IllegalStateException("Mixin has not wired a phase setter (or has already reached DEFAULT)");
        }
        setter.accept(phase);
    }

    /** Mixin's default adapter drops every message, errors included; this one prints them. */
    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name);
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(StandInSideAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return resourceLoader().getResourceAsStream(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return this;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    // IClassProvider

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, gameLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, StandInMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class as it is on the class path: the stand-in runs no other transformers. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = resourceLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new ClassNotFoundException(name.replace('/', '.'));
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // ITransformerProvider: the stand-in has no transformers besides Mixin's.

    @Override
    public Collection<ITransformer> getTransformers() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ITransformer> getDelegatedTransformers() {
        return Collections.emptyList();
    }

    @Override
    public void addTransformerExclusion(String name) {
    }

    // IClassTracker

    @Override
    public void registerInvalidClass(String className) {
        StandInClassLoader loader = StandInClassLoader.instance();
        if (loader != null) {
            loader.registerInvalidClass(className);
        }
    }

    @Override
    public boolean isClassLoaded(String className) {
        StandInClassLoader loader = StandInClassLoader.instance();
        return loader != null && loader.isLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }

    /** Where woven classes come from: the stand-in loader, or this class's own loader without it. */
    private static ClassLoader gameLoader() {
        StandInClassLoader loader = StandInClassLoader.instance();
        return loader != null ? loader : StandInMixinService.class.getClassLoader();
    }

    /** Where class bytes and resources are read: the class path, through the stand-in loader's parent. */
    private static ClassLoader resourceLoader() {
        StandInClassLoader loader = StandInClassLoader.instance();
        return loader != null ? loader.getParent() : StandInMixinService.class.getClassLoader();
    }
}
