/*
 * Saves and restores the cost model's posterior nodes (global, family and exact levels) and the
 * probe scheduler's cooldown entries in one sidecar file inside the data directory. Callers count
 * changes with markDirty, and persistIfDue writes only when enough changes and enough time have
 * built up, or when forced. A write takes a snapshot under the store, posterior and scheduler
 * monitors, serializes it outside them, appends a CRC32C and replaces the file through a temporary
 * file. loadIfPresent checks the checksum, header and environment fingerprint, decays each node by
 * how long ago it was saved, and stages and validates every entry before installing them under the
 * same three monitors. Failures in either direction are swallowed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32C;

/** Versioned, checksummed checkpointing of the native posterior and scheduler cooldown state. */
final class LmdbNativeCostModelPersistence {

	/**
	 * Resolved against the data directory; the temporary file used during a write is this name
	 * plus ".tmp" in the same directory.
	 */
	static final String FILE_NAME = "cost-model.lncm";
	/**
	 * First int of the payload; a mismatch on load discards the whole file before any entry is
	 * read.
	 */
	private static final int MAGIC = 0x4C4E434D;
	private static final int VERSION = 1;
	/**
	 * Written into the fingerprint on save; a load accepts any version from the legacy value up to
	 * this one.
	 */
	private static final int FEATURE_MODEL_VERSION = 2;
	/**
	 * Files carrying this feature model version still load, but their RESIDUAL lane entries are
	 * dropped after parsing.
	 */
	private static final int LEGACY_UNQUALIFIED_RESIDUAL_FEATURE_MODEL_VERSION = 1;
	private static final int DIRTY_THRESHOLD = 64;
	private static final long MIN_WRITE_INTERVAL_MILLIS = 30_000L;

	private final Path sidecar;
	private final LmdbNativeStoreCostModel store;
	/**
	 * Only ever incremented and never reset, so persistIfDue measures progress as the gap between
	 * this and persistedDirty.
	 */
	private final AtomicLong dirty = new AtomicLong();
	/**
	 * Lets only one thread write at a time; a caller that loses the race returns at once instead
	 * of waiting.
	 */
	private final AtomicBoolean persisting = new AtomicBoolean();

	/**
	 * Both fields change only after a successful write; volatile so persistIfDue on any thread
	 * sees the latest values.
	 */
	private volatile long lastPersistMillis;
	private volatile long persistedDirty;

	LmdbNativeCostModelPersistence(Path dataDir, LmdbNativeStoreCostModel store) {
		this.sidecar = dataDir.resolve(FILE_NAME);
		this.store = store;
	}

	static boolean enabled() {
		// Persistence stays on unless the property equals "false" in any case; it is read on every
		// call, so changing the property takes effect without a restart.
		return !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.costModel.persist.enabled"));
	}

	void markDirty() {
		dirty.incrementAndGet();
	}

	/** Persists a checksummed checkpoint when applying conditions and cadence are met. */
	void persistIfDue(boolean force) {
		// Checked before any work, so disabling persistence also stops forced writes.
		if (!enabled()) {
			return;
		}
		long pending = dirty.get();
		long now = store.nowMillis();
		// An unforced write needs at least 64 changes since the last write and at least 30 seconds
		// since it. Example: with persistedDirty 100 and pending 150, the gap of 50 skips the
		// write; with pending 170 and 31 seconds elapsed, it writes. Force bypasses both checks
		// and writes even with no new changes.
		if (!force && (pending - persistedDirty < DIRTY_THRESHOLD
				|| now - lastPersistMillis < MIN_WRITE_INTERVAL_MILLIS || pending == persistedDirty)) {
			return;
		}
		// A skipped caller loses nothing, because dirty is never reset and its changes still count
		// toward the next due write.
		if (!persisting.compareAndSet(false, true)) {
			return;
		}
		try {
			// pending is captured before the snapshot, so changes marked while this write runs
			// leave dirty ahead of persistedDirty and count toward the next write.
			write(pending, now);
		} catch (IOException | RuntimeException e) {
			// persistence is best-effort; a failed write is ignored
		} finally {
			// Cleared even after a failed write so later calls can retry; on failure
			// persistedDirty and lastPersistMillis stay as they were, so the next due call tries
			// again.
			persisting.set(false);
		}
	}

	void loadIfPresent() {
		if (!enabled() || !Files.isRegularFile(sidecar)) {
			return;
		}
		try {
			byte[] bytes = Files.readAllBytes(sidecar);
			// The payload is everything except the 8-byte checksum trailer; it is used only after
			// the length check below.
			int payload = bytes.length - 8;
			if (bytes.length < 16) {
				return;
			}
			CRC32C crc = new CRC32C();
			crc.update(bytes, 0, payload);
			long stored = 0;
			// Rebuilds the trailer as a big-endian long, matching DataOutputStream.writeLong in
			// write; a CRC32C value fits in the low 32 bits.
			for (int i = payload; i < bytes.length; i++) {
				stored = (stored << 8) | (bytes[i] & 0xffL);
			}
			if (stored != crc.getValue()) {
				return;
			}
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, payload))) {
				if (in.readInt() != MAGIC || in.readInt() != VERSION) {
					return;
				}
				// A negative result means the stored fingerprint differs from the current
				// environment or the version is out of range.
				int modelVersion = readCompatibleFeatureModelVersion(in);
				if (modelVersion < 0) {
					return;
				}
				boolean qualifiedResiduals = modelVersion >= FEATURE_MODEL_VERSION;
				// Wall-clock staleness decay is applied on load; entries are validated and staged
				// before any node is inserted into the live store.
				long savedAt = in.readLong();
				long currentWall = store.nowMillis();
				LmdbNativePosteriorConfig config = store.posteriorConfig();
				// staleness = kappa × 2^(−age / halfLife), with age clamped at zero so a save time
				// in the future yields plain kappa. Example: kappa 1, half-life one hour, age two
				// hours gives 0.25.
				double staleness = config.persistKappa()
						* Math.exp(-Math.max(0.0, (double) currentWall - savedAt)
								/ config.persistStaleHalfLifeMillis() * Math.log(2.0));
				Map<LmdbNativeCostPosteriorStore.GlobalKey, LmdbNativePosteriorNode> stagedGlobals =
						new LinkedHashMap<>();
				Map<LmdbNativeCostPosteriorStore.FamilyKey, LmdbNativePosteriorNode> stagedFamilies =
						new LinkedHashMap<>();
				Map<LmdbNativeCostPosteriorStore.ExactKey, LmdbNativePosteriorNode> stagedExacts =
						new LinkedHashMap<>();
				// Sections are read in the order write emits them: globals, families, exacts and
				// cooldowns, each preceded by its count.
				int n = readCount(in);
				for (int i = 0; i < n; i++) {
					LmdbNativeCostPosteriorStore.GlobalKey key = new LmdbNativeCostPosteriorStore.GlobalKey(
							readRegime(in), readLane(in));
					// A duplicate key aborts the whole load, so nothing from a corrupt file
					// reaches the live store.
					putUnique(stagedGlobals, key, decay(
							LmdbNativePosteriorNode.readFrom(in), staleness,
							config.priorVariance(LmdbNativeCostPosteriorStore.Level.GLOBAL),
							config, currentWall));
				}
				n = readCount(in);
				for (int i = 0; i < n; i++) {
					LmdbNativeCostPosteriorStore.FamilyKey key = new LmdbNativeCostPosteriorStore.FamilyKey(
							readRegime(in), readLane(in), readFamilyShape(in));
					putUnique(stagedFamilies, key, decay(
							LmdbNativePosteriorNode.readFrom(in), staleness,
							config.priorVariance(LmdbNativeCostPosteriorStore.Level.FAMILY),
							config, currentWall));
				}
				n = readCount(in);
				for (int i = 0; i < n; i++) {
					LmdbNativeCostPosteriorStore.ExactKey key = LmdbNativeCostPosteriorStore.ExactKey.of(
							readRegime(in), readLane(in), readVariantKey(in));
					putUnique(stagedExacts, key, decay(
							LmdbNativePosteriorNode.readFrom(in), staleness,
							config.priorVariance(LmdbNativeCostPosteriorStore.Level.EXACT),
							config, currentWall));
				}
				n = readCount(in);
				List<LmdbNativeProbeScheduler.CooldownEntry> cooldowns =
						new ArrayList<>(n);
				for (int i = 0; i < n; i++) {
					// Fields are read in the same order write emits them. An out-of-range state
					// ordinal throws ArrayIndexOutOfBoundsException, which the outer catch treats
					// as a rejected file.
					cooldowns.add(new LmdbNativeProbeScheduler.CooldownEntry(readVariantKey(in),
							readRegime(in), LmdbNativeProbeScheduler.State.values()[in.readByte()],
							in.readLong(), in.readInt(), in.readLong()));
				}
				// For a byte array stream, available() is exactly the bytes left, so any leftover
				// bytes mean the layout did not match and the file is rejected.
				if (in.available() != 0) {
					throw new IOException("trailing checkpoint payload");
				}
				// Legacy residual entries still had to be parsed to keep the stream position, and
				// are discarded only here.
				if (!qualifiedResiduals) {
					stagedGlobals.keySet().removeIf(k -> k.lane() == LmdbNativeCostPosteriorStore.Lane.RESIDUAL);
					stagedFamilies.keySet().removeIf(k -> k.lane() == LmdbNativeCostPosteriorStore.Lane.RESIDUAL);
					stagedExacts.keySet().removeIf(k -> k.lane() == LmdbNativeCostPosteriorStore.Lane.RESIDUAL);
				}
				for (LmdbNativeProbeScheduler.CooldownEntry entry : cooldowns) {
					// Only the three listed states are accepted, with non-negative strikes and
					// epoch; one bad entry rejects the checkpoint before anything is restored.
					if ((entry.state() != LmdbNativeProbeScheduler.State.COOLDOWN
							&& entry.state() != LmdbNativeProbeScheduler.State.DORMANT_UNTIL_EPOCH
							&& entry.state() != LmdbNativeProbeScheduler.State.QUARANTINED)
							|| entry.strikes() < 0 || entry.epoch() < 0) {
						throw new IOException("invalid persisted scheduler state");
					}
				}
				// Monitors are taken in the same order as in checkpoint(): store, posteriors, then
				// scheduler. This keeps a load and a snapshot from deadlocking each other.
				synchronized (store) {
					synchronized (store.posteriors()) {
						synchronized (store.probeScheduler()) {
							stagedGlobals.forEach(store.posteriors()::restoreGlobal);
							stagedFamilies.forEach(store.posteriors()::restoreFamily);
							stagedExacts.forEach(store.posteriors()::restoreExact);
							store.probeScheduler().restoreCooldowns(cooldowns, currentWall);
						}
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// a malformed or incompatible checkpoint is ignored
		}
	}

	private static int readCount(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Every entry takes at least one byte, so a count above the remaining bytes must be
		// corrupt. Example: a count of 1,000,000 with 200 bytes left is rejected before the
		// cooldown list is presized.
		if (n < 0 || n > in.available()) {
			throw new IOException("invalid checkpoint section size");
		}
		return n;
	}

	private static <K, V> void putUnique(Map<K, V> values, K key, V value) throws IOException {
		// putIfAbsent returns the earlier value, so a non-null result means the key appeared
		// twice.
		if (values.putIfAbsent(key, value) != null) {
			throw new IOException("duplicate checkpoint key");
		}
	}

	private record Checkpoint(Map<LmdbNativeCostPosteriorStore.GlobalKey, LmdbNativePosteriorNode> globals,
			Map<LmdbNativeCostPosteriorStore.FamilyKey, LmdbNativePosteriorNode> families,
			Map<LmdbNativeCostPosteriorStore.ExactKey, LmdbNativePosteriorNode> exacts,
			List<LmdbNativeProbeScheduler.CooldownEntry> cooldowns) {
	}

	private Checkpoint checkpoint() {
		// Regimes sort by phase, adjacency epoch, kernel readiness and data generation. Fed into
		// the TreeMaps below, this makes the same state serialize to the same bytes.
		Comparator<LmdbNativeRegimeKey> regime = Comparator
				.comparing(LmdbNativeRegimeKey::phase)
				.thenComparingLong(LmdbNativeRegimeKey::adjacencyEpoch)
				.thenComparing(LmdbNativeRegimeKey::kernelReady)
				.thenComparingLong(LmdbNativeRegimeKey::dataGeneration);
		Comparator<LmdbNativeFamilyShapeKey> shape = Comparator
				.comparing(LmdbNativeFamilyShapeKey::strategyFamily)
				.thenComparing(LmdbNativeFamilyShapeKey::executionMode)
				.thenComparingInt(LmdbNativeFamilyShapeKey::boundMaskClass);
		// Snapshot live nodes and scheduler context atomically and then serialize from a stable
		// checkpoint in deterministic key order, outside the store monitors.
		Map<LmdbNativeCostPosteriorStore.GlobalKey, LmdbNativePosteriorNode> globals = new TreeMap<>(
				Comparator.comparing(LmdbNativeCostPosteriorStore.GlobalKey::regime, regime)
						.thenComparing(LmdbNativeCostPosteriorStore.GlobalKey::lane));
		Map<LmdbNativeCostPosteriorStore.FamilyKey, LmdbNativePosteriorNode> families = new TreeMap<>(
				Comparator.comparing(LmdbNativeCostPosteriorStore.FamilyKey::regime, regime)
						.thenComparing(LmdbNativeCostPosteriorStore.FamilyKey::lane)
						.thenComparing(LmdbNativeCostPosteriorStore.FamilyKey::shape, shape));
		Map<LmdbNativeCostPosteriorStore.ExactKey, LmdbNativePosteriorNode> exacts = new TreeMap<>(
				Comparator.comparing(LmdbNativeCostPosteriorStore.ExactKey::regime, regime)
						.thenComparing(LmdbNativeCostPosteriorStore.ExactKey::lane)
						.thenComparing(LmdbNativeCostPosteriorStore.ExactKey::variant));
		// The monitors are held only while copying entries; serialization in write happens after
		// they are released.
		synchronized (store) {
			synchronized (store.posteriors()) {
				synchronized (store.probeScheduler()) {
					store.posteriors().forEachGlobal(globals::put);
					store.posteriors().forEachFamily(families::put);
					store.posteriors().forEachExact(exacts::put);
					return new Checkpoint(globals, families, exacts,
							store.probeScheduler().snapshotCooldowns());
				}
			}
		}
	}

	private void write(long pendingDirty, long now) throws IOException {
		Checkpoint checkpoint = checkpoint();
		// The header goes straight into buffer through out; each posterior section is first built
		// in its own buffer so its count is known before its entries.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(1 << 16);
		try (DataOutputStream out = new DataOutputStream(buffer)) {
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			writeFingerprint(out, FEATURE_MODEL_VERSION);
			out.writeLong(now);
			ByteArrayOutputStream globals = new ByteArrayOutputStream();
			int[] counts = new int[3];
			try (DataOutputStream g = new DataOutputStream(globals)) {
				// The lambdas cannot throw IOException, so it is wrapped in a RuntimeException
				// that persistIfDue catches.
				checkpoint.globals().forEach((key, node) -> {
					try {
						writeRegime(g, key.regime());
						g.writeByte(key.lane().ordinal());
						node.writeTo(g);
						counts[0]++;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
			}
			ByteArrayOutputStream families = new ByteArrayOutputStream();
			try (DataOutputStream f = new DataOutputStream(families)) {
				checkpoint.families().forEach((key, node) -> {
					try {
						writeRegime(f, key.regime());
						f.writeByte(key.lane().ordinal());
						writeFamilyShape(f, key.shape());
						node.writeTo(f);
						counts[1]++;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
			}
			ByteArrayOutputStream exacts = new ByteArrayOutputStream();
			try (DataOutputStream x = new DataOutputStream(exacts)) {
				checkpoint.exacts().forEach((key, node) -> {
					try {
						writeRegime(x, key.regime());
						x.writeByte(key.lane().ordinal());
						writeVariantKey(x, key.variant());
						node.writeTo(x);
						counts[2]++;
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
			}
			// DataOutputStream writes straight through to buffer, so interleaving out.writeInt
			// with direct buffer.write keeps each count immediately before its section bytes.
			out.writeInt(counts[0]);
			buffer.write(globals.toByteArray());
			out.writeInt(counts[1]);
			buffer.write(families.toByteArray());
			out.writeInt(counts[2]);
			buffer.write(exacts.toByteArray());
			List<LmdbNativeProbeScheduler.CooldownEntry> cooldowns =
					checkpoint.cooldowns();
			out.writeInt(cooldowns.size());
			for (LmdbNativeProbeScheduler.CooldownEntry cooldown : cooldowns) {
				writeVariantKey(out, cooldown.variant());
				writeRegime(out, cooldown.regime());
				out.writeByte(cooldown.state().ordinal());
				out.writeLong(cooldown.untilWallMillis());
				out.writeInt(cooldown.strikes());
				out.writeLong(cooldown.epoch());
			}
		}
		byte[] body = buffer.toByteArray();
		CRC32C crc = new CRC32C();
		crc.update(body, 0, body.length);
		ByteArrayOutputStream full = new ByteArrayOutputStream(body.length + 8);
		full.write(body);
		// Appends the 8-byte big-endian CRC of the body that loadIfPresent reassembles.
		try (DataOutputStream trailer = new DataOutputStream(full)) {
			trailer.writeLong(crc.getValue());
		}
		// Writing to a temporary file and moving it means readers never see a partially written
		// checkpoint. If the atomic move throws any IOException, a plain replacing move is tried
		// instead.
		Path tmp = sidecar.resolveSibling(FILE_NAME + ".tmp");
		Files.write(tmp, full.toByteArray());
		try {
			Files.move(tmp, sidecar, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicUnsupported) {
			Files.move(tmp, sidecar, StandardCopyOption.REPLACE_EXISTING);
		}
		// Recorded only once the file is in place, so a failed write leaves the cadence state
		// unchanged.
		persistedDirty = pendingDirty;
		lastPersistMillis = now;
	}

	private void writeFingerprint(
			DataOutputStream out, int modelVersion) throws IOException {
		// The fingerprint covers the architecture, JVM vendor and version, the feature model
		// version, the feature count, the store UUID and the index generation; a null context
		// writes zeros. Any difference on load discards the checkpoint.
		out.writeUTF(System.getProperty("os.arch", ""));
		out.writeUTF(System.getProperty("java.vendor", "") + "/" + System.getProperty("java.version", ""));
		out.writeInt(modelVersion);
		out.writeInt(LmdbNativeCostVector.Feature.values().length);
		LmdbNativeCostModelContext context = store.context();
		out.writeLong(context == null ? 0
				: context.storeUuid().getMostSignificantBits());
		out.writeLong(context == null ? 0
				: context.storeUuid().getLeastSignificantBits());
		out.writeLong(context == null ? 0 : context.indexGeneration().getAsLong());
	}

	private int readCompatibleFeatureModelVersion(DataInputStream in) throws IOException {
		// Re-encodes the stored fingerprint byte for byte and compares it with a fresh one built
		// with the stored version, so both version 1 and version 2 files can match. The version is
		// checked first so an out-of-range file stops early.
		ByteArrayOutputStream actual = new ByteArrayOutputStream();
		int version;
		try (DataOutputStream copy = new DataOutputStream(actual)) {
			copy.writeUTF(in.readUTF());
			copy.writeUTF(in.readUTF());
			version = in.readInt();
			if (version < LEGACY_UNQUALIFIED_RESIDUAL_FEATURE_MODEL_VERSION
					|| version > FEATURE_MODEL_VERSION) {
				return -1;
			}
			copy.writeInt(version);
			copy.writeInt(in.readInt());
			copy.writeLong(in.readLong());
			copy.writeLong(in.readLong());
			copy.writeLong(in.readLong());
		}
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(expected)) {
			writeFingerprint(out, version);
		}
		return Arrays.equals(expected.toByteArray(), actual.toByteArray()) ? version : -1;
	}

	private static LmdbNativePosteriorNode decay(LmdbNativePosteriorNode node, double staleness,
			double priorVariance, LmdbNativePosteriorConfig config, long nowMillis) {
		// epistemic precision decays by staleness and is capped; the mean is preserved
		double tauSaved = 1.0 / node.epistemicVariance;
		double tauLoaded = Math.min(config.persistPrecisionCap(), staleness * tauSaved);
		double variance = tauLoaded > 0.0
				? Math.max(config.varianceFloorGlobal(), 1.0 / tauLoaded) : priorVariance;
		variance = Math.min(variance, priorVariance);
		// Weight sums are scaled by staleness while counts are kept; the last two arguments are 0
		// and the load time.
		return new LmdbNativePosteriorNode(node.meanLog, variance,
				Math.max(config.noiseFloorLog(), node.noiseVariance),
				node.weightSum * staleness, node.squaredWeightSum * staleness,
				node.completedCount, node.censoredCount, 0L, nowMillis);
	}

	private static void writeRegime(DataOutputStream out, LmdbNativeRegimeKey r) throws IOException {
		// Enums are stored by ordinal, so reordering or inserting constants changes how existing
		// files decode; readRegime must mirror this field order.
		out.writeByte(r.phase().ordinal());
		out.writeLong(r.adjacencyEpoch());
		out.writeBoolean(r.kernelReady());
		out.writeLong(r.dataGeneration());
	}

	private static LmdbNativeRegimeKey readRegime(DataInputStream in) throws IOException {
		return new LmdbNativeRegimeKey(
				LmdbNativeRegimeKey.Phase.values()[in.readByte()],
				in.readLong(), in.readBoolean(), in.readLong());
	}

	private static LmdbNativeCostPosteriorStore.Lane readLane(DataInputStream in) throws IOException {
		// An ordinal beyond the enum's constants throws ArrayIndexOutOfBoundsException, which
		// makes the load reject the file.
		return LmdbNativeCostPosteriorStore.Lane.values()[in.readByte()];
	}

	private static void writeFamilyShape(
			DataOutputStream out, LmdbNativeFamilyShapeKey shape) throws IOException {
		// Field order must match readFamilyShape: strategy family as modified UTF-8, execution
		// mode ordinal, then bound mask class.
		out.writeUTF(shape.strategyFamily());
		out.writeByte(shape.executionMode().ordinal());
		out.writeInt(shape.boundMaskClass());
	}

	private static LmdbNativeFamilyShapeKey readFamilyShape(DataInputStream in) throws IOException {
		return new LmdbNativeFamilyShapeKey(in.readUTF(),
				LmdbNativePhysicalVariantKey.ExecutionMode.values()[in.readByte()],
				in.readInt());
	}

	private static void writeVariantKey(DataOutputStream out, LmdbNativePhysicalVariantKey k) throws IOException {
		// Field order and widths must match readVariantKey exactly, because no field is tagged and
		// any shift garbles every field that follows.
		out.writeUTF(k.strategyFamily());
		out.writeLong(k.structuralOperatorFingerprint());
		out.writeUTF(k.physicalOrderAndProperties());
		out.writeInt(k.boundMaskClass());
		out.writeInt(k.domainArityBucket());
		out.writeInt(k.fanoutBucket());
		out.writeInt(k.cardinalityBucket());
		out.writeByte(k.groupingMode().ordinal());
		out.writeByte(k.distinctMode().ordinal());
		out.writeByte(k.sortMode().ordinal());
		out.writeByte(k.executionMode().ordinal());
		out.writeByte(k.compilationCacheState().ordinal());
		out.writeInt(k.workerBucket());
		out.writeInt(k.consumptionFractionBucket());
		out.writeInt(k.activeQueryBucket());
		out.writeBoolean(k.propertyPreserving());
		out.writeBoolean(k.requiresHashing());
	}

	private static LmdbNativePhysicalVariantKey readVariantKey(DataInputStream in) throws IOException {
		// Reads the fields in the order writeVariantKey emits them and rebuilds the key through
		// its builder.
		return LmdbNativePhysicalVariantKey.builder(in.readUTF())
				.structuralOperatorFingerprint(in.readLong())
				.physicalOrderAndProperties(in.readUTF())
				.boundMaskClass(in.readInt())
				.domainArityBucket(in.readInt())
				.fanoutBucket(in.readInt())
				.cardinalityBucket(in.readInt())
				.groupingMode(LmdbNativePhysicalVariantKey.GroupingMode.values()[in.readByte()])
				.distinctMode(LmdbNativePhysicalVariantKey.DistinctMode.values()[in.readByte()])
				.sortMode(LmdbNativePhysicalVariantKey.SortMode.values()[in.readByte()])
				.executionMode(LmdbNativePhysicalVariantKey.ExecutionMode.values()[in.readByte()])
				.compilationCacheState(
						LmdbNativePhysicalVariantKey.CompilationCacheState.values()[in.readByte()])
				.workerBucket(in.readInt())
				.consumptionFractionBucket(in.readInt())
				.activeQueryBucket(in.readInt())
				.propertyPreserving(in.readBoolean())
				.requiresHashing(in.readBoolean())
				.build();
	}
}
