// Stand-in for the host (Minecraft 1.21.1): a block's behaviour and the shared base of its states.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Per-block behaviour hooks, reached through a state's methods as in the game. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    /** A neighbour on {@code direction} changed to {@code neighborState}: the state this block takes. */
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Whether this state's top/sides are a full solid face (full cube blocks). */
    protected boolean isFullCube(BlockState state) {
        return properties.fullCube;
    }

    /** Block settings: whether the block is a full solid cube, occludes light, is air or replaceable. */
    public static class Properties {
        boolean fullCube = true;
        boolean occludes = true;
        boolean air;
        boolean replaceable;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            p.fullCube = block.properties.fullCube;
            p.occludes = block.properties.occludes;
            p.air = block.properties.air;
            p.replaceable = block.properties.replaceable;
            return p;
        }

        /** Not a full cube and lets light through (plants, liquids, snow layers). */
        public Properties noOcclusion() {
            // This also clears fullCube, unlike Minecraft, where noOcclusion only affects light
            // and face culling.
            fullCube = false;
            occludes = false;
            return this;
        }

        /** Not solid: an entity or a plant can stand in it, and worldgen may overwrite it. */
        public Properties replaceable() {
            // Minecraft's replaceable sets only this flag; here it also implies noOcclusion.
            replaceable = true;
            return noOcclusion();
        }

        public Properties air() {
            // Minecraft's air sets only the air flag; here it also makes the block replaceable.
            air = true;
            return replaceable();
        }
    }

    /** What every block state answers; {@link BlockState} is the one concrete kind. */
    public abstract static class BlockStateBase {
        protected final Block owner;
        protected final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean isAir() { return owner.properties.air; }

        public boolean canOcclude() { return owner.properties.occludes; }

        /** Whether a plant or a liquid may replace this state. */
        public boolean canBeReplaced() { return owner.properties.replaceable; }

        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return (T) v;
        }

        public FluidState getFluidState() { return owner.getFluidState((BlockState) this); }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            // Ignores the face and the position; Minecraft tests the block's support shape on that
            // face.
            return owner.isFullCube((BlockState) this);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return owner.isFullCube((BlockState) this);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive((BlockState) this, level, pos);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace((BlockState) this, level, pos, oldState, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level,
                                      BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape((BlockState) this, direction, neighborState, level, pos, neighborPos);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                          boolean movedByPiston) {
            owner.neighborChanged((BlockState) this, level, pos, neighborBlock, neighborPos, movedByPiston);
        }
    }
}
