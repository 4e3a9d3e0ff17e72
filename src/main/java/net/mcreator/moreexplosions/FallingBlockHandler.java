/*
 * Turns falling blocks and lightning bolts near each player into delayed explosions on the server,
 * with all running state kept in a per-level SavedData. onPlayerTick scans each player's
 * surroundings, records newly seen falling blocks with a mass and height, and counts each
 * lightning bolt once into per-location energy. When a tracked block's entity is gone, its
 * potential energy (mass × 9.8 × starting height) is pooled per x,z column. Every tenth handler
 * call, processAccumulatedEnergies merges neighbouring columns into groups and explodes each
 * group; likewise, after ten counted bolts every stored lightning location explodes. The counters,
 * maps and lock are shared by every player in the same level.
 */
package net.mcreator.moreexplosions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod entry point; the constructor wires the static event handlers onto the game event bus.
 */
@Mod("more_explosions_")

public class FallingBlockHandler {

	/**
	 * Registration happens when the mod instance is built, so no other setup is needed for the
	 * tick handler to run.
	 */
	public FallingBlockHandler() {
		register();
	}

	public static void register() {
		// このクラスを NeoForge.EVENT_BUS にイベントハンドラとして登録
		NeoForge.EVENT_BUS.register(FallingBlockHandler.class);
	}

	// ロガーのインスタンス化
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long LIGHTNING_EXPIRATION_TIME = 1000;
	private static final Object lock = new Object();

	/**
	 * Two column impacts whose timestamps are within this many milliseconds are summed into one
	 * entry; a later impact replaces the earlier one.
	 */
	private static final long TEMPORAL_THRESHOLD_MS = 500;
	private static final long ENERGY_LIFETIME_MS = 500;

    /**
     * Mutable per-block record kept while a falling block is tracked; mass and initialHeight are
     * fixed at first sighting, while position and velocity are updated each scan.
     */
    public static class FallingBlockData {
        private double velocity; // 速度
        private double x, y, z; // 位置座標
        private double mass; // 質量
		/**
		 * Height above the first non-air block below the spawn point, measured when the block is
		 * first seen; used directly as h in m·g·h.
		 */
		private double initialHeight;

		public FallingBlockData(double velocity, double x, double y, double z, double mass,double initialHeight) {
            this.velocity = velocity;
            this.x = x;
            this.y = y;
            this.z = z;
            this.mass = mass;
			this.initialHeight = initialHeight;
        }

		public double getInitialHeight() {
			return initialHeight;
		}
		public void setInitialHeight(double initialHeight) {
			this.initialHeight = initialHeight;
		}
		public double getVelocity() {
            return velocity;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public double getMass() {
            return mass;
        }
		public void setVelocity(double velocity) {
			this.velocity = velocity;
        }
        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
		}

        public void setZ(double z) {
            this.z = z;
        }

        /**
         * Writes every field under a fixed key; fromNbt reads the same keys back.
         */
        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("Velocity", velocity);
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
			tag.putDouble("Mass", mass);
			tag.putDouble("InitialHeight", initialHeight);
			return tag;
        }

		/**
		 * Any key missing from the tag becomes 0.0, so a record with no Mass or InitialHeight
		 * yields zero energy when its block disappears.
		 */
		public static FallingBlockData fromNbt(CompoundTag tag) {
			double velocity = tag.getDouble("Velocity").orElse(0.0D);
			double x = tag.getDouble("X").orElse(0.0D);
			double y = tag.getDouble("Y").orElse(0.0D);
			double z = tag.getDouble("Z").orElse(0.0D);
			double mass = tag.getDouble("Mass").orElse(0.0D);
			double initialHeight = tag.getDouble("InitialHeight").orElse(0.0D);

			return new FallingBlockData(velocity, x, y, z, mass, initialHeight);
		}
	}

	/**
	 * Runs after every player's tick, so with several players online the shared counters below
	 * advance once per player per server tick.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side ticks are ignored; all state lives in the server level's saved data.
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) return;
        FallingBlockSavedData data = FallingBlockSavedData.get(serverLevel);
        BlockPos playerPos = event.getEntity().blockPosition();
        // The box spans 500 blocks in each direction from the player's block position, e.g. a
        // player at 0,64,0 scans from -500,-436,-500 to 500,564,500.
        double radius = 500;

		AABB searchArea = new AABB(
                playerPos.getX() - radius, playerPos.getY() - radius, playerPos.getZ() - radius,
                playerPos.getX() + radius, playerPos.getY() + radius, playerPos.getZ() + radius);

		// Overlapping boxes of different players can return the same entity; falling blocks are
		// keyed by UUID and bolts are tagged, so neither is recorded twice.
		for (Entity entity : serverLevel.getEntities(event.getEntity(), searchArea)) {
        	if (entity instanceof FallingBlockEntity fallingBlock) {
                UUID blockId = fallingBlock.getUUID();
                double x = fallingBlock.getX();
        		double y = fallingBlock.getY();
        		double z = fallingBlock.getZ();
                double currentVelocity = fallingBlock.getDeltaMovement().y(); // Update velocity from entity

                // A missing entry means this UUID has never been tracked, which is when mass and
                // height are measured, once per block.
                FallingBlockData existingData = data.fallingBlockVelocities.get(blockId);

        		if (existingData == null) {
        			// 新しい落下ブロック: 地面からの高さと質量を記録する
        			double initialHeight = getHeightAboveGround(serverLevel, x, z, y);
        			// Looked up while the entity still exists, because the mass is taken from its
        			// current block state.
        			double mass = getBlockMassFromUUID(blockId, serverLevel);
        			data.fallingBlockVelocities.put(blockId, new FallingBlockData(currentVelocity, x, y, z, mass , initialHeight));
        			data.setDirty(true);
				} else {
        			// 既存のデータを更新する
        			existingData.setX(x);
        			existingData.setY(y); // <-- ここで位置（高さ）をデータに保存
        			existingData.setZ(z);

                    // 速度も最新のものに更新
                    if (currentVelocity > existingData.getVelocity()) {
                        existingData.setVelocity(currentVelocity);
                    }
                }
			}
        	// addTag returns true only when the tag is newly added, so each bolt adds energy on
        	// the first scan that sees it and is skipped afterwards.
        	if (entity instanceof LightningBolt bolt && bolt.addTag("more_explosions_counted")) {
                String locationKey = getLocationKey(bolt.getX(), bolt.getY(), bolt.getZ());
                synchronized (lock) {
                    // Strikes that round to the same x,y,z key stack: two bolts at 10.4,64,3 and
                    // 9.6,64,3.2 both use "10,64,3" and hold 8e6, which later explodes with power
                    // 8.
                    data.lightningEnergyMap.merge(locationKey, 4e6, Double::sum);
                }
                data.lightningStrikeCounter++;
                data.setDirty(true);
                // The counter is global for the level, so ten counted strikes anywhere trigger the
                // release of every stored location, not just the latest one.
                if (data.lightningStrikeCounter >= 10) {
                    for (String key : List.copyOf(data.lightningEnergyMap.keySet())) {
                        String[] coordinates = key.split(",");
                        // Iterates over a copy of the keys because processLightningEnergy removes
                        // each entry from the map it came from.
                        processLightningEnergy(serverLevel, Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2]), key);
                    }
                    data.lightningStrikeCounter = 0;
                    data.setDirty(true);
                }
            }
		}

		// Incremented once per handler call; every tenth call flushes column energies, so with two
		// players the flush happens about every fifth server tick.
		data.fallingBlockTickCounter++;
        data.setDirty(true);
        // The flush runs before this call's crush detection, so impacts recorded further down are
        // exploded on a later flush.
        if (data.fallingBlockTickCounter >= 10) {
            processAccumulatedEnergies(serverLevel);
            data.fallingBlockTickCounter = 0;
            data.setDirty(true);
        }

        //　以下、潰したときの処理
		Iterator<Map.Entry<UUID, FallingBlockData>> iterator = data.fallingBlockVelocities.entrySet().iterator();
        // One timestamp per call is shared by every impact found in this pass, so impacts found
        // together always fall within the merge window.
        long currentTime = System.currentTimeMillis();

		while (iterator.hasNext()) {
        	Map.Entry<UUID, FallingBlockData> entry = iterator.next();
        	FallingBlockData velocityData = entry.getValue();
        	UUID blockId = entry.getKey();
        	// getEntity returns null once the falling block has landed, been removed or unloaded;
        	// any of these counts as an impact.
        	Entity entity = serverLevel.getEntity(blockId);
        	if (!(entity instanceof FallingBlockEntity)) {
                iterator.remove();
                double initialHeight = velocityData.getInitialHeight();
                double mass = velocityData.getMass();
                // With the shown masses, an anvil (7800) that started 20 blocks up gives 7800 ×
                // 9.8 × 20 = 1,528,800, which becomes explosion power of about 1.53.
                double potentialEnergy = mass * 9.8 * initialHeight;
                // Blocks without a known mass, or with no height above ground, give zero energy
                // and are dropped without an explosion; the column key uses the last recorded
                // position.
                if (potentialEnergy > 0) {String locationKey = getLocationKeyBlock(velocityData.getX(), velocityData.getZ());
                synchronized (lock) {
                    data.fallingBlockEnergyMap.merge(
                            locationKey,
                            new AccumulatedEnergyData(potentialEnergy, velocityData.getY(), currentTime),
                            (oldData, newData) -> {
                                // Within the window the entries add up: energy and Y sums
                                // accumulate and blockCount grows by the new entry's count of 1.
                                if (Math.abs(newData.timestamp - oldData.timestamp) <= TEMPORAL_THRESHOLD_MS) {
                                    oldData.energy += newData.energy;
                                    oldData.totalY += newData.totalY;
                                    oldData.blockCount += newData.blockCount;
                                    oldData.timestamp = Math.max(oldData.timestamp, newData.timestamp);
                                } else {
                                    // Outside the window the stored entry is replaced, so energy
                                    // older than the threshold that was not yet flushed is lost.
                                    oldData = newData;
                                }
                                return oldData;
                            });
                }
            }
            }
        }
	    }

	/**
	 * Only acts on a server-side Level; the player argument is not passed to the explosion call.
	 */
	public static void startExpandingSphere(double x, double y, double z, double energy ,
            LevelAccessor world, ServerPlayer player) {
        if (world instanceof Level level && !level.isClientSide()) {
        	double power=energy / 1e6; // 4e6（落雷 1 回分）で TNT 1 個分の威力 4
            // A null source entity and TNT interaction mean block breaking follows the same rule
            // as TNT explosions.
            level.explode(null, x, y, z, (float) power, Level.ExplosionInteraction.TNT);
        }
    }

	/**
	 * Resolves mass through the live entity, so it returns 0.0 if the UUID no longer maps to a
	 * falling block or the block matches no tag or listed id.
	 */
	public static double getBlockMassFromUUID(UUID blockId, ServerLevel serverLevel) {
        Entity entity = serverLevel.getEntity(blockId);
   		if (entity instanceof FallingBlockEntity fallingBlock) {
			Block block = fallingBlock.getBlockState().getBlock();
			// Tags are checked before the fixed ids; HashMap order is unspecified, so a block in
			// two tags may get either mass.
			for (Map.Entry<TagKey<Block>, Double> entry : tagMassMap.entrySet()) {
                if (block.builtInRegistryHolder().is(entry.getKey())) {
                    return entry.getValue();
                }
       		}
            ResourceLocation blockLocation = BuiltInRegistries.BLOCK.getKey(block);
            String blockIdString = blockLocation.toString();
            // Fallback masses for a few blocks identified by registry id, e.g. damaged_anvil gives
            // 7400.0.
            return switch (blockIdString) {
                case "minecraft:anvil" -> 7800.0;
                case "minecraft:chipped_anvil" -> 7600.0;
                case "minecraft:damaged_anvil" -> 7400.0;
                case "minecraft:dragon_egg" -> 3000.0;
                default -> 0.0;
            };
        }
		return 0.0;
	}


    /**
     * Same mass table applied to a block state, but the fixed ids are checked first and tags only
     * afterwards, against the block's default state.
     */
    public static double getBlockMass(BlockState state) {
        Block block = state.getBlock();
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
        String blockIdString = blockId.toString();
        return switch (blockIdString) {
            case "minecraft:anvil" -> 7800.0;
            case "minecraft:chipped_anvil" -> 7600.0;
            case "minecraft:damaged_anvil" -> 7400.0;
            case "minecraft:dragon_egg" -> 3000.0;
            default -> {
                for (Map.Entry<TagKey<Block>, Double> entry : tagMassMap.entrySet()) {
                    // yield leaves the switch with the first matching tag's mass; tag order
                    // follows the HashMap and is not fixed.
                    if (block.defaultBlockState().is(entry.getKey())) yield entry.getValue();
                }
                yield 0.0;
            }
        };
    }

    /**
     * Mass per block tag used by both mass lookups; filled once in the static block below.
     */
    public static final Map<TagKey<Block>, Double> tagMassMap = new HashMap<>();

	static {
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "gravel")), 1900.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "sand")), 1600.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "concrete_powder")), 1400.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "leaves")), 100.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "logs")), 700.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "planks")), 600.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "glass")), 2500.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "metal")), 7800.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "dirt")), 1600.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "terracotta")), 2400.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "concrete")), 2400.0);
        tagMassMap.put(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("forge", "obsidian")), 3000.0);
    }


    /**
     * Scans down the column under x,z starting at floor(y) to -64 and returns the distance to the
     * first non-air block, e.g. y=80.0 with ground at 63 gives 17.0; 0.0 if the column is all air.
     */
    @SuppressWarnings({ "deprecation", "removal" })
	private static double getHeightAboveGround(LevelAccessor world, double x, double z, double initialHeight) {
        int baseY = (int) Math.floor(initialHeight);
        // The starting block is included, so if the block at floor(y) itself is non-air the height
        // is only the fractional part of y.
        for (int yPos = baseY; yPos >= -64; yPos--) {
            int ix = (int) Math.floor(x);
            int iz = (int) Math.floor(z);
            BlockPos pos = new BlockPos(ix, yPos, iz);
            BlockState blockState = world.getBlockState(pos);
            if (isSolidOrTransparentButExcludable(blockState)) {
                return initialHeight - yPos;
            }
        }
        return 0.0;
    }

	/**
	 * Only air is excluded, so fluids, plants and other non-solid blocks count as ground for the
	 * height measurement.
	 */
	private static boolean isSolidOrTransparentButExcludable(BlockState blockState) {
        if (blockState.isAir()) {
            return false;
        }
        return true; // 空気以外のブロックはすべて含める
    }

	// 一定数の落雷をカウントした時のみ実行します。
	private static void processLightningEnergy(ServerLevel serverLevel, double x, double y, double z, String locationKey) {
        // Removes the location's energy under the lock before exploding, so the same stored energy
        // cannot be released twice.
        FallingBlockSavedData data = FallingBlockSavedData.get(serverLevel);
        double totalEnergy;
        synchronized (lock) {
            totalEnergy = data.lightningEnergyMap.getOrDefault(locationKey, 0.0);
            data.lightningEnergyMap.remove(locationKey);
            data.setDirty(true);
        }
        // The explosion only happens if some player is found within 1000 blocks of the location.
        if (totalEnergy > 0) {
            TargetingConditions conditions = TargetingConditions.forNonCombat().range(1000);
            Player nearestPlayer = serverLevel.getNearestPlayer(conditions, x, y, z);
            if (nearestPlayer instanceof ServerPlayer serverPlayer) {
                startExpandingSphere(x, y, z, totalEnergy, serverLevel, serverPlayer);
            }
        }
    }

	/**
	 * Rounds each coordinate to the nearest integer, e.g. 10.4,64.0,-3.6 becomes "10,64,-4";
	 * callers parse it back as doubles, so explosions land on these rounded coordinates.
	 */
	private static String getLocationKey(double x, double y, double z) {
		return Math.round(x) + "," + Math.round(y) + "," + Math.round(z);
	}

	// ブロック列のキー "x,z"
	private static String getLocationKeyBlock(double x, double z) {
		// Floors instead of truncating, so -0.5 maps to column -1 and negative columns line up
		// with block positions.
		return (int) Math.floor(x) + "," + (int) Math.floor(z);
	}


	/**
	 * Per-level persistent state; one instance is shared by every player in the same ServerLevel,
	 * and each map is saved as a list of key/value compounds.
	 */
	public static class FallingBlockSavedData extends SavedData {
        public static final String DATA_NAME = "falling_block_data";

		// メイン（オンメモリ）データ構造: 高速なO(1)アクセスを実現
		final Map<UUID, FallingBlockData> fallingBlockVelocities = new HashMap<>();
		/**
		 * Lightning energy keyed by "x,y,z"; writes are also made under the shared lock.
		 */
		final Map<String, Double> lightningEnergyMap = new ConcurrentHashMap<>();
		/**
		 * Column energy keyed by "x,z"; filled in onPlayerTick and emptied on each flush.
		 */
		final Map<String, AccumulatedEnergyData> fallingBlockEnergyMap = new HashMap<>();
		/**
		 * Groups exist only during a flush and are cleared at its end, so this map is normally
		 * empty when saved.
		 */
		Map<String, GroupedEnergyData> groupedEnergies = new HashMap<>(); // グループ化されたエネルギーを格納

		// カウンター
		int lightningStrikeCounter = 0;
		/**
		 * Saved with the data, so the every-tenth-call cadence continues across reloads.
		 */
		int fallingBlockTickCounter = 0;

		/**
		 * Set by setLevel on every get; its first call also moves the raw lists into the maps.
		 */
		private Level level;

		// Codec で読み込んだ NBT データを、マップへ復元するまで保持するフィールド
		private ListTag rawfallingBlockVelocities;
		private ListTag rawlightningEnergyMap;
		private ListTag rawfallingBlockEnergyMap;
		private ListTag rawGroupedEnergies;

		// Codec による読み書き
		public static final Codec<FallingBlockSavedData> CODEC = RecordCodecBuilder.create(instance ->
				instance.group(
		// フィールド 1, 2 (int)
				Codec.INT.fieldOf("TickCounterL").orElse(0).forGetter(sd -> sd.lightningStrikeCounter),
				Codec.INT.fieldOf("TickCounterB").orElse(0).forGetter(sd -> sd.fallingBlockTickCounter),

				// フィールド 3 (ListTag -> List<CompoundTag>)
				// 復元ロジックでも List<CompoundTag> を期待するため、ここで中間型を合わせます。
				CompoundTag.CODEC.listOf().optionalFieldOf("FallingBlockVelocities")
						.forGetter(sd -> sd.save(new CompoundTag()).getList("FallingBlockVelocities").map(list -> list.stream().map(t -> (CompoundTag) t).toList())),

				// フィールド 4 (ListTag -> List<CompoundTag>)
				CompoundTag.CODEC.listOf().optionalFieldOf("LightningEnergyMap")
						.forGetter(sd -> sd.save(new CompoundTag()).getList("LightningEnergyMap").map(list -> list.stream().map(t -> (CompoundTag) t).toList())),

				// フィールド 5 (ListTag -> List<CompoundTag>)
				CompoundTag.CODEC.listOf().optionalFieldOf("FallingBlockEnergyMap")
						.forGetter(sd -> sd.save(new CompoundTag()).getList("FallingBlockEnergyMap").map(list -> list.stream().map(t -> (CompoundTag) t).toList())),

				// フィールド 6 (ListTag -> List<CompoundTag>)
				CompoundTag.CODEC.listOf().optionalFieldOf("GroupedEnergies")
						.forGetter(sd -> sd.save(new CompoundTag()).getList("GroupedEnergies").map(list -> list.stream().map(t -> (CompoundTag) t).toList()))

						)
						.apply(instance, (tickL, tickB, velocities, lightning, energyMap, grouped) -> {
							// The decoder only sets counters and keeps the four lists as raw
							// ListTags; the maps stay empty until setLevel converts them. Each
							// encoding getter above calls save on a fresh tag and picks one list
							// from it, so one encode serializes every map four times and clears
							// the dirty flag.
							FallingBlockSavedData sd = new FallingBlockSavedData();

							sd.lightningStrikeCounter = tickL;
							sd.fallingBlockTickCounter = tickB;

				// Raw フィールドへの復元 (List<CompoundTag> -> ListTag)
							sd.rawfallingBlockVelocities = velocities.map(list -> {
								ListTag tag = new ListTag();
						list.forEach(tag::add); // CompoundTag を ListTag に追加
						return tag;
					}).orElse(new ListTag());

							sd.rawlightningEnergyMap = lightning.map(list -> {
						ListTag tag = new ListTag();
								list.forEach(tag::add);
								return tag;
					}).orElse(new ListTag());

							sd.rawfallingBlockEnergyMap = energyMap.map(list -> {
						ListTag tag = new ListTag();
								list.forEach(tag::add);
								return tag;
					}).orElse(new ListTag());

							sd.rawGroupedEnergies = grouped.map(list -> {
						ListTag tag = new ListTag();
								list.forEach(tag::add);
								return tag;
					}).orElse(new ListTag());


					return sd;
				})
		);

		/**
		 * Private so instances come only from the codec or as the empty default that the
		 * SavedDataType supplier creates when no saved file exists.
		 */
		private FallingBlockSavedData() {
			// 基本データ構造の初期化はフィールド宣言で行われる
		}

		// 標準の SavedDataType を使用
		public static final SavedDataType<FallingBlockSavedData> FALLING_BLOCK_DATA_TYPE =
				new SavedDataType<>(DATA_NAME, FallingBlockSavedData::new, CODEC);

		/**
		 * Every caller fetches the same stored instance through this method; computeIfAbsent
		 * decodes it from disk on first use or creates an empty one.
		 */
		public static FallingBlockSavedData get(Level level) {
			if (level instanceof ServerLevel serverLevel) {

		// DataStorage から直接取得します
						FallingBlockSavedData data = serverLevel.getDataStorage()
								.computeIfAbsent(FALLING_BLOCK_DATA_TYPE);
		// 復元時にマップへデータを吸い出すために level をセット
						data.setLevel(level);
				// setLevel has already run, so the maps hold any loaded data when the caller sees
				// them.
				return data;
			}
			// Client levels have no data storage, so callers must pass a server level.
			throw new IllegalStateException("Level is not a ServerLevel");
		}


		// CODECによってキャッシュされた Raw データを、オンメモリマップに変換する
		public void setLevel(Level level) {
			// Each raw list is converted only once, because it is set to null afterwards; later
			// get calls only replace the level.
			this.level = level;

			// FallingBlockVelocities のデシリアライズ (Raw -> Map)
			if (rawfallingBlockVelocities != null) {
				for (Tag tag : rawfallingBlockVelocities) {
					// tag は Tag 型のため、CompoundTag にキャストする
					CompoundTag entryTag = (CompoundTag) tag;

					// An entry without a UUID string gets a random UUID; that UUID matches no
					// entity, so the entry becomes an impact on the next scan.
					UUID id = entryTag.getString("UUID")
							.map(UUID::fromString)
							.orElse(UUID.randomUUID());

					// A missing Data compound becomes an all-zero record, which yields no energy
					// when removed.
					FallingBlockData data = FallingBlockData.fromNbt(entryTag.getCompound("Data").orElse(new CompoundTag()));
					fallingBlockVelocities.put(id, data);
				}
				// Clearing the raw list stops a second setLevel from re-adding entries that may
				// already have been removed from the map.
				rawfallingBlockVelocities = null; // 復元済みデータを解放
			}

			// LightningEnergyMap のデシリアライズ (Raw -> Map)
			if (rawlightningEnergyMap != null) {
				for (Tag tag : rawlightningEnergyMap) {
					CompoundTag entryTag = (CompoundTag) tag;
					// A missing Value falls back to 0.0, and such a location produces no explosion
					// when processed.
					String key = entryTag.getString("Key").orElse("");
					// orElse(0.0) で安全性を確保
					double value = entryTag.getDouble("Value").orElse(0.0);
					lightningEnergyMap.put(key, value);
				}
				rawlightningEnergyMap = null;
			}

			// FallingBlockEnergyMap のデシリアライズ (Raw -> Map)
			if (rawfallingBlockEnergyMap != null) {
				for (Tag tag : rawfallingBlockEnergyMap) {
					CompoundTag entryTag = (CompoundTag) tag;
					String key = entryTag.getString("Key").orElse("");
					// A missing Value compound restores an entry with zero energy and timestamp 0.
					AccumulatedEnergyData dataEntry = AccumulatedEnergyData.fromNbt(entryTag.getCompound("Value").orElse(new CompoundTag()));
					fallingBlockEnergyMap.put(key, dataEntry);
				}
				rawfallingBlockEnergyMap = null;
			}

			// GroupedEnergies のデシリアライズ (Raw -> Map)
			if (rawGroupedEnergies != null) {
				for (Tag tag : rawGroupedEnergies) {
					CompoundTag entryTag = (CompoundTag) tag;
					String key = entryTag.getString("Key").orElse("");
					// Groups are normally cleared before saving, so this loop usually restores
					// nothing.
					GroupedEnergyData dataEntry = GroupedEnergyData.fromNbt(entryTag.getCompound("Value").orElse(new CompoundTag()));
					groupedEnergies.put(key, dataEntry);
				}
				rawGroupedEnergies = null;
			}
		}


		// オンメモリマップを CompoundTag にシリアライズする (save)
		public CompoundTag save(CompoundTag tag) {

			// Key names here must match those in CODEC and in setLevel, or data is silently
			// dropped on load.
			tag.putInt("TickCounterL", lightningStrikeCounter);
			tag.putInt("TickCounterB", fallingBlockTickCounter);

			// fallingBlockVelocities のシリアライズ (Map -> NBT)
			ListTag fallingBlockList = new ListTag();
			// The UUID is stored as a string and parsed back with UUID.fromString in setLevel.
			for (Map.Entry<UUID, FallingBlockData> entry : fallingBlockVelocities.entrySet()) {
				CompoundTag entryTag = new CompoundTag();
				entryTag.putString("UUID", entry.getKey().toString());
				entryTag.put("Data", entry.getValue().toNbt());
				fallingBlockList.add(entryTag);
			}
			tag.put("FallingBlockVelocities", fallingBlockList);

			// lightningEnergyMap のシリアライズ (Map -> NBT)
			ListTag lightningList = new ListTag();
			for (Map.Entry<String, Double> entry : lightningEnergyMap.entrySet()) {
				CompoundTag entryTag = new CompoundTag();
				entryTag.putString("Key", entry.getKey());
				entryTag.putDouble("Value", entry.getValue());
				lightningList.add(entryTag);
			}
			tag.put("LightningEnergyMap", lightningList);

			// FallingBlockEnergyMap のシリアライズ (Map -> NBT)
			ListTag energyMapList = new ListTag();
			for (Map.Entry<String, AccumulatedEnergyData> entry : fallingBlockEnergyMap.entrySet()) {
				CompoundTag entryTag = new CompoundTag();
				entryTag.putString("Key", entry.getKey());
				entryTag.put("Value", entry.getValue().toNbt());
				energyMapList.add(entryTag);
			}
			tag.put("FallingBlockEnergyMap", energyMapList);

			// GroupedEnergies のシリアライズ (Map -> NBT)
			ListTag groupedList = new ListTag();
			for (Map.Entry<String, GroupedEnergyData> entry : groupedEnergies.entrySet()) {
				CompoundTag entryTag = new CompoundTag();
				entryTag.putString("Key", entry.getKey());
				entryTag.put("Value", entry.getValue().toNbt());
				groupedList.add(entryTag);
			}
			tag.put("GroupedEnergies", groupedList);


			// Marks the data clean after building the tag, including when save is called from the
			// codec getters.
			this.setDirty(false); // 保存完了
			return tag;
		}

	}

	/**
	 * Runs on every tenth handler call: groups the pending column energies, explodes each group
	 * once at ground level, then discards all pending energy.
	 */
	private static void processAccumulatedEnergies(ServerLevel serverLevel) {
        FallingBlockSavedData data = FallingBlockSavedData.get(serverLevel);
        synchronized (lock) {
            // Keys are "x,z" from getLocationKeyBlock, so both parts parse as whole numbers.
            for (Map.Entry<String, AccumulatedEnergyData> entry : data.fallingBlockEnergyMap.entrySet()) {
                String[] coordinates = entry.getKey().split(",");
                double x = Double.parseDouble(coordinates[0]);
                double z = Double.parseDouble(coordinates[1]);
                AccumulatedEnergyData accumulatedData = entry.getValue();

                boolean addedToGroup = false;
                // An entry joins the first group holding a column within one block on both x and
                // z; chains form in map order, so columns 10 and 12 share a group only if column
                // 11 was grouped first.
                for (Map.Entry<String, GroupedEnergyData> groupEntry : data.groupedEnergies.entrySet()) {
                    GroupedEnergyData group = groupEntry.getValue();
                    for (String coord : group.blockCoordinates) {
                        String[] groupCoordParts = coord.split(",");
                        int groupX = Integer.parseInt(groupCoordParts[0]);
                        int groupZ = Integer.parseInt(groupCoordParts[1]);
                        // 隣接するブロックのグループ化 (1 ブロック以内)
                        if (Math.abs(groupX - (int)x) <= 1 && Math.abs(groupZ - (int)z) <= 1) {
                            // The group's center becomes the mean of the joined column
                            // coordinates, e.g. columns 10,5 and 11,5 give center 10.5,5.
                            group.addEnergy(x, z, accumulatedData);
                            addedToGroup = true;
                            break;
                        }
                    }
                    if (addedToGroup) break;
                }

                // With no neighbouring group, the column starts a new group keyed by its own
                // "x,z".
                if (!addedToGroup) {
                    // The constructor already records this column, so addEnergy lists it a second
                    // time while count becomes 1.
                    GroupedEnergyData newGroup = new GroupedEnergyData(x, z);
                    newGroup.addEnergy(x, z, accumulatedData);
                    data.groupedEnergies.put(entry.getKey(), newGroup);
                    data.setDirty(true); // グループ追加
                }
            }

            // グループ化されたエネルギーの発射
            for (GroupedEnergyData group : data.groupedEnergies.values()) {
                // Sums column energy only; the Y totals kept in AccumulatedEnergyData do not
                // affect where the explosion goes.
                double totalEnergy = group.totalEnergy;
                // The center is truncated to a column, e.g. 10.5 becomes 10, and the explosion is
                // placed at the top non-air block there.
                int groundY = findGroundY(serverLevel, (int) group.centerX, (int) group.centerZ);

                if (totalEnergy > 0) {
                    // The explosion needs a player within 10000 blocks; without one the group's
                    // energy is still cleared below.
                    TargetingConditions conditions = TargetingConditions.forNonCombat().range(10000);
                    Player nearestPlayer = serverLevel.getNearestPlayer(conditions, group.centerX, groundY, group.centerZ);
                    if (nearestPlayer instanceof ServerPlayer serverPlayer) {
                        startExpandingSphere(group.centerX, groundY, group.centerZ, totalEnergy, serverLevel, serverPlayer);
                    }
                }
            }

            // Everything is cleared after one pass, so energy never carries over into a later
            // flush.
            data.fallingBlockEnergyMap.clear();
			data.groupedEnergies.clear(); // 発射済みのグループは再発射しない
            data.setDirty(true); // 処理完了
        }
    }

	/**
	 * Returns the highest non-air block between 320 and -64 in the column, or 0 when the whole
	 * column is air.
	 */
	private static int findGroundY(ServerLevel serverLevel, int x, int z) {
        for (int y = 320; y >= -64; y--) {
            BlockState blockState = serverLevel.getBlockState(new BlockPos(x, y, z));
            if (!blockState.isAir()) {
                return y;
            }
        }
        return 0; // 地面が見つからない場合
    }

	/**
	 * A cluster of neighbouring impact columns built during one flush; center is the running mean
	 * of the columns added via addEnergy.
	 */
	private static class GroupedEnergyData {
        double totalEnergy = 0;
        double totalX = 0;
        double totalZ = 0;
        int count = 0;
        double centerX, centerZ;
        List<String> blockCoordinates = new ArrayList<>(); // ブロック座標を保持

        /**
         * Sets the center and records the starting column but adds no energy and leaves count at
         * 0, so addEnergy must follow before the center is meaningful.
         */
        public GroupedEnergyData(double initialX, double initialZ) {
            this.centerX = initialX;
            this.centerZ = initialZ;
            this.blockCoordinates.add((int)initialX + "," + (int)initialZ);
        }

        /**
         * Updates the sums and count, then recomputes the center, so each call moves the center
         * toward the added column.
         */
        public void addEnergy(double x, double z, AccumulatedEnergyData data) {
            totalEnergy += data.energy;
            totalX += x;
            totalZ += z;
            count++;
            this.blockCoordinates.add((int)x + "," + (int)z);
            // count is at least 1 here because it was incremented just above, so the division
            // cannot be by zero.
            this.centerX = totalX / count;
            this.centerZ = totalZ / count;
        }

		/**
		 * Stores the sums, count, center and the coordinate list as string tags, all of which
		 * fromNbt reads back.
		 */
		public CompoundTag toNbt() {
        	CompoundTag tag = new CompoundTag();
        	tag.putDouble("TotalEnergy", totalEnergy);
        	tag.putDouble("TotalX", totalX);
        	tag.putDouble("TotalZ", totalZ);
        	tag.putInt("Count", count);
        	tag.putDouble("CenterX", centerX);
        	tag.putDouble("CenterZ", centerZ);
        	ListTag coordList = new ListTag();
        for (String coord : blockCoordinates) {
        	coordList.add(StringTag.valueOf(coord));
        }
        	tag.put("BlockCoordinates",coordList);
    		return tag;
        }

   		/**
   		 * Built through the constructor, so the coordinate it adds is cleared below and replaced
   		 * by the saved list.
   		 */
   		public static GroupedEnergyData fromNbt(CompoundTag tag) {
			double centerX = tag.getDouble("CenterX").orElse(0.0D);
			double centerZ = tag.getDouble("CenterZ").orElse(0.0D);

			GroupedEnergyData data = new GroupedEnergyData(centerX, centerZ);

			data.totalEnergy = tag.getDouble("TotalEnergy").orElse(0.0D);
			data.totalX = tag.getDouble("TotalX").orElse(0.0D);
			data.totalZ = tag.getDouble("TotalZ").orElse(0.0D);
			data.count = tag.getInt("Count").orElse(0);

			// BlockCoordinates の読み込み
			ListTag coordList = tag.getList("BlockCoordinates").orElse(new ListTag());

			// Without this clear, the center column added by the constructor would appear twice
			// after loading.
			data.blockCoordinates.clear();
			for (Tag coordTag : coordList) {
				if (coordTag instanceof StringTag st) {
					// ここで Optional から実際の String を取り出す
					data.blockCoordinates.add(st.asString().orElse(""));
				}
			}

			return data;
		}
    }

	/**
	 * Energy pooled for one x,z column within the merge window; totalY and blockCount grow with
	 * each merged impact.
	 */
	private static class AccumulatedEnergyData {
		double energy;
		long timestamp;
		double totalY; // Y 座標の総和
		int blockCount; //ブロックの数

		/**
		 * A fresh entry always represents one impact, so blockCount starts at 1 and totalY equals
		 * that impact's Y.
		 */
		AccumulatedEnergyData(double energy, double y, long timestamp) {
			this.energy = energy;
			this.totalY = y;
			this.blockCount = 1;
			this.timestamp = timestamp;
		}

		/**
		 * Writes the four fields under fixed keys that fromNbt reads.
		 */
		public CompoundTag toNbt() {
			CompoundTag tag = new CompoundTag();
			tag.putDouble("Energy", energy);
			tag.putLong("Timestamp", timestamp);
			tag.putDouble("TotalY", totalY);
			tag.putInt("BlockCount", blockCount);
			return tag;
		}

		/**
		 * The constructor's blockCount of 1 is overwritten with the saved count, which becomes 0
		 * if the key is missing.
		 */
		public static AccumulatedEnergyData fromNbt(CompoundTag tag) {

			// 基本プリミティブ型の読み込み (orElseで安全性を確保)
			double energy = tag.getDouble("Energy").orElse(0.0D);
			long timestamp = tag.getLong("Timestamp").orElse(0L);
			double totalY = tag.getDouble("TotalY").orElse(0.0D);
			int blockCount = tag.getInt("BlockCount").orElse(0);


			// AccumulatedEnergyData を復元
			AccumulatedEnergyData data = new AccumulatedEnergyData(energy, totalY, timestamp);
			data.blockCount = blockCount;

			return data;
		}

	}

}
