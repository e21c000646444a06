// Stand-in for the host (Minecraft 1.21.1): a server dimension: chunks, generation, fluid ticks, players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Also the {@link WorldGenLevel} features get, as in vanilla. A chunk is laid (terrain) when first
 * touched and decorated (full) when read outside feature placement; while a chunk's features run, a
 * read or write elsewhere needs only the terrain. All chunk access is on the server thread.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * Build height is fixed at -64 to 320 in every dimension here, whereas vanilla takes it from
     * the dimension type, so the Nether is 0 to 256.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int MAX_FLUID_TICKS_PER_TICK = 65536;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final RegistryAccess registries;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<long[]> fluidTicks = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
    private final Map<Long, Fluid> tickFluids = new HashMap<>();
    private final DimensionDataStorage dataStorage;
    private long gameTime;
    private long tickSeq;
    private int decorating;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed,
                       RegistryAccess registries, DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.seed = seed;
        this.registries = registries;
        this.chunkSource = new ServerChunkCache(generator, new RandomState(seed));
        this.dataStorage = dataStorage;
    }

    @Override public ServerLevel getLevel() { return this; }

    @Override public long getSeed() { return seed; }

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override public RegistryAccess registryAccess() { return registries; }

    @Override public int getMinBuildHeight() { return MIN_Y; }

    @Override public int getMaxBuildHeight() { return MAX_Y; }

    public List<ServerPlayer> players() { return players; }

    public List<Entity> getEntities() { return entities; }

    public long getGameTime() { return gameTime; }

    // ---- chunks ----

    /** The chunk at (cx, cz): laid if new, and decorated unless a chunk's features are running. */
    public LevelChunk getChunk(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(new ChunkPos(cx, cz), this);
            chunkSource.generator().fillTerrain(chunk, chunkSource.randomState());
            chunk.primeWorldgenHeightmaps();
            chunks.put(key, chunk);
        }
        if (!chunk.isFull() && decorating == 0) decorate(chunk);
        return chunk;
    }

    public boolean hasChunk(int cx, int cz) {
        LevelChunk c = chunks.get(ChunkPos.asLong(cx, cz));
        return c != null && c.isFull();
    }

    /** Runs the features of every biome in the chunk, step by step, from the chunk's corner at the bottom. */
    private void decorate(LevelChunk chunk) {
        chunk.setFull();
        decorating++;
        try {
            ChunkPos cp = chunk.getPos();
            List<Holder<Biome>> biomes = new ArrayList<>();
            // Only 16 surface samples of this chunk choose the biomes, whereas vanilla gathers
            // every biome in all sections of this chunk and its eight neighbours.
            for (int qx = 0; qx < 4; qx++) {
                for (int qz = 0; qz < 4; qz++) {
                    int x = cp.getMinBlockX() + qx * 4;
                    int z = cp.getMinBlockZ() + qz * 4;
                    Holder<Biome> b = getBiome(new BlockPos(x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), z));
                    if (!biomes.contains(b)) biomes.add(b);
                }
            }
            BlockPos origin = new BlockPos(cp.getMinBlockX(), MIN_Y, cp.getMinBlockZ());
            // Feature randoms come from this seed mix and the feature's list index rather than
            // vanilla's WorldgenRandom decoration and feature seeds, so placements differ from
            // vanilla for the same world seed.
            long chunkSeed = seed ^ (cp.x * 341873128712L + cp.z * 132897987541L);
            for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
                List<PlacedFeature> features = new ArrayList<>();
                for (Holder<Biome> b : biomes) {
                    HolderSet<PlacedFeature> set = b.value().getGenerationSettings().features().get(step.ordinal());
                    for (Holder<PlacedFeature> f : set) {
                        if (!features.contains(f.value())) features.add(f.value());
                    }
                }
                for (int i = 0; i < features.size(); i++) {
                    RandomSource random = RandomSource.create(chunkSeed + step.ordinal() * 10000L + i);
                    features.get(i).place(this, chunkSource.generator(), random, origin);
                }
            }
        } finally {
            decorating--;
        }
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        BlockPos at = pos.immutable();
        BlockState old = getChunk(at.getX() >> 4, at.getZ() >> 4).setBlockState(at, state);
        if (old == state) return false;
        // World generation places blocks without block updates, as vanilla's generation region does.
        if (decorating == 0) {
            state.onPlace(this, at, old, false);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                for (Direction d : Direction.values()) {
                    BlockPos n = at.relative(d);
                    getBlockState(n).handleNeighborChanged(this, n, state.getBlock(), at, false);
                }
            }
            // Shape updates: each neighbour answers the new state, as vanilla's updateNeighbourShapes.
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                BlockState was = getBlockState(n);
                BlockState shaped = was.updateShape(d.getOpposite(), state, this, n, at);
                if (shaped != was) setBlock(n, shaped, flags);
            }
        }
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.generator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), chunkSource.randomState().sampler());
    }

    // ---- ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        long key = pos.asLong();
        if (tickFluids.get(key) == fluid) return;
        tickFluids.put(key, fluid);
        fluidTicks.add(new long[]{gameTime + delay, tickSeq++, key});
    }

    /** One game tick: due fluid ticks, then entities. */
    public void tick() {
        // Only fluid ticks and entities run here, whereas vanilla's tick also runs scheduled block
        // ticks, weather, time of day, block events and random chunk ticks.
        gameTime++;
        int ran = 0;
        while (!fluidTicks.isEmpty() && fluidTicks.peek()[0] <= gameTime && ran++ < MAX_FLUID_TICKS_PER_TICK) {
            long key = fluidTicks.poll()[2];
            Fluid fluid = tickFluids.remove(key);
            BlockPos pos = BlockPos.of(key);
            FluidState state = getFluidState(pos);
            if (state.getType() == fluid) state.tick(this, pos);
        }
        for (Entity e : List.copyOf(entities)) e.tick();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
