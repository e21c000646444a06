/*
 * Hooks the mod into NeoForge when the mod is constructed. The shared core is initialised first.
 * Deferred registers for three worldgen features and the stream fluid are then attached to the mod
 * bus, along with a common config and a datapack registry of bank styles. Game-bus listeners run
 * the prefetcher each server tick, call StreamsWorldgen.clearActive when the server stops,
 * register commands, and may greet players at login.
 */
package dev.pritavan.neoforge;

import dev.pritavan.PritaVan;
import dev.pritavan.command.StreamsCommands;
import dev.pritavan.neoforge.client.StreamClientSetup;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankStyle;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** NeoForge entry point: registers the config, the worldgen features, the bank-style datapack
 *  registry, and the server-tick/stopping/command/login handlers. */
@Mod("pritavan")
public class PritaVanNeoForge {
    /**
     * This register is static, so the static block below queues its three entries before the
     * constructor attaches it to the bus. Each supplier returns an instance already held in a
     * StreamsWorldgen field.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
        DeferredRegister.create(BuiltInRegistries.FEATURE, "pritavan");
    static {
        FEATURES.register("river_carver", () -> StreamsWorldgen.RIVER_CARVER);
        FEATURES.register("stream_vegetation", () -> StreamsWorldgen.STREAM_VEGETATION);
        FEATURES.register("snow_cleanup", () -> StreamsWorldgen.SNOW_CLEANUP);
    }

    public PritaVanNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        PritaVan.init();
        // Attaching the register to the mod bus is what makes the queued features register when
        // the registry event fires.
        FEATURES.register(modEventBus);
        StreamFluids.register(modEventBus);
        // The client setup listener is added only on the client, since it touches rendering
        // classes.
        if (FMLEnvironment.dist.isClient()) modEventBus.register(StreamClientSetup.class);
        // Native NeoForge config (ModConfigSpec), common type.
        modContainer.registerConfig(ModConfig.Type.COMMON, StreamsConfigNeo.SPEC);
        // Bank styles are loaded from datapacks through their own registry.
        modEventBus.addListener((DataPackRegistryEvent.NewRegistry e) ->
            e.dataPackRegistry(BankStyle.REGISTRY_KEY, BankStyle.CODEC));
        // This listener runs in the Post phase, after each server tick's own work.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
            StreamPrefetcher.onServerTick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> StreamsWorldgen.clearActive());
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StreamsCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The pattern check admits only server-side players, and the message is sent only when
            // shouldWelcome allows it.
            if (e.getEntity() instanceof ServerPlayer sp && StreamsCommands.shouldWelcome(sp))
                sp.sendSystemMessage(StreamsCommands.welcomeMessage());
        });
    }
}
