package org.eclipse.rdf4j.sail.lmdb;

import static org.lwjgl.util.lmdb.LMDB.MDB_KEYEXIST;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOMETASYNC;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOSYNC;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTLS;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_close;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_create;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_info;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_set_mapsize;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_set_maxdbs;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_set_maxreaders;
import static org.lwjgl.util.lmdb.LMDB.mdb_env_stat;
import static org.lwjgl.util.lmdb.LMDB.MDB_NOTFOUND;
import static org.lwjgl.util.lmdb.LMDB.MDB_RDONLY;
import static org.lwjgl.util.lmdb.LMDB.MDB_SUCCESS;
import static org.lwjgl.util.lmdb.LMDB.mdb_dbi_open;
import static org.lwjgl.util.lmdb.LMDB.mdb_strerror;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_abort;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_begin;
import static org.lwjgl.util.lmdb.LMDB.mdb_txn_commit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.lmdb.MDBEnvInfo;
import org.lwjgl.util.lmdb.MDBStat;

/**
 * Helpers for calling LMDB through LWJGL.
 */
public final class LmdbUtil {

	/** Percentage of the map that, once used, makes the store grow the map before the next write. */
	public static final int PERCENTAGE_FULL_TRIGGERS_RESIZE = Integer
			.getInteger("rdf4j.lmdb.percentageFullTriggersResize", 90);

	private LmdbUtil() {
	}

	/**
	 * Throws an {@link IOException} for an LMDB error code, else returns it; {@code MDB_NOTFOUND} and
	 * {@code MDB_KEYEXIST} are answers, not errors, and are returned.
	 */
	public static int E(int rc) throws IOException {
		if (rc != MDB_SUCCESS && rc != MDB_NOTFOUND && rc != MDB_KEYEXIST) {
			throw new IOException(mdb_strerror(rc));
		}
		return rc;
	}

	/** Reads the byte at a native address. */
	public static byte getByte(long address) {
		return MemoryUtil.memGetByte(address);
	}

	/** Adds two non-negative values, giving {@link Long#MAX_VALUE} on overflow. */
	public static long saturatedAdd(long a, long b) {
		long sum = a + b;
		return ((a ^ sum) & (b ^ sum)) < 0 ? (sum < 0 ? Long.MAX_VALUE : Long.MIN_VALUE) : sum;
	}

	@FunctionalInterface
	public interface Transaction<T> {
		T exec(MemoryStack stack, long txn) throws IOException;
	}

	public static <T> T readTransaction(long env, Transaction<T> transaction) throws IOException {
		return transaction(env, MDB_RDONLY, transaction);
	}

	public static <T> T writeTransaction(long env, Transaction<T> transaction) throws IOException {
		return transaction(env, 0, transaction);
	}

	private static <T> T transaction(long env, int flags, Transaction<T> transaction) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			E(mdb_txn_begin(env, 0L, flags, pp));
			long txn = pp.get(0);
			boolean done = false;
			try {
				T result = transaction.exec(stack, txn);
				if (flags == MDB_RDONLY) {
					mdb_txn_abort(txn);
				} else {
					E(mdb_txn_commit(txn));
				}
				done = true;
				return result;
			} finally {
				if (!done) {
					mdb_txn_abort(txn);
				}
			}
		}
	}

	/**
	 * Creates and opens an environment in {@code dir} with room for {@code maxDbs} named databases, opened with
	 * {@code MDB_NOTLS} so that read transactions may move between threads.
	 */
	public static long openEnvironment(File dir, long mapSize, int maxDbs, boolean forceSync) throws IOException {
		Files.createDirectories(dir.toPath());
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer pp = stack.mallocPointer(1);
			E(mdb_env_create(pp));
			long env = pp.get(0);
			try {
				E(mdb_env_set_maxdbs(env, maxDbs));
				E(mdb_env_set_maxreaders(env, 256));
				E(mdb_env_set_mapsize(env, mapSize));
				int flags = MDB_NOTLS | (forceSync ? 0 : MDB_NOSYNC | MDB_NOMETASYNC);
				E(mdb_env_open(env, dir.getAbsolutePath(), flags, 0664));
				return env;
			} catch (IOException e) {
				mdb_env_close(env);
				throw e;
			}
		}
	}

	/** The map size of an environment. */
	public static long mapSize(long env) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBEnvInfo info = MDBEnvInfo.malloc(stack);
			mdb_env_info(env, info);
			return info.me_mapsize();
		}
	}

	/** Bytes in use: the pages up to the last one written, which the next write may extend. */
	public static long usedBytes(long env) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBEnvInfo info = MDBEnvInfo.malloc(stack);
			mdb_env_info(env, info);
			MDBStat stat = MDBStat.malloc(stack);
			mdb_env_stat(env, stat);
			return (info.me_last_pgno() + 1) * stat.ms_psize();
		}
	}

	/** Whether the map of an environment must grow before {@code projectedBytes} more are written. */
	public static boolean requiresGrowth(long env, MapGrowthPolicy policy, long projectedBytes) {
		return policy.requiresGrowth(mapSize(env), usedBytes(env), projectedBytes);
	}

	/**
	 * Grows the map of an environment to leave room for {@code projectedBytes} more; no transaction of this process
	 * may be active.
	 */
	public static void growMap(long env, MapGrowthPolicy policy, long projectedBytes) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBStat stat = MDBStat.malloc(stack);
			mdb_env_stat(env, stat);
			E(mdb_env_set_mapsize(env,
					policy.grownMapSize(mapSize(env), stat.ms_psize(), usedBytes(env) + projectedBytes)));
		}
	}

	/** Opens (and with {@code MDB_CREATE} creates) a named database in its own write transaction. */
	public static int openDatabase(long env, String name, int flags) throws IOException {
		return writeTransaction(env, (stack, txn) -> openDatabaseWithTxn(txn, name, flags));
	}

	/** Opens a named database inside the given transaction. */
	public static int openDatabaseWithTxn(long txn, String name, int flags) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer ip = stack.mallocInt(1);
			int rc = mdb_dbi_open(txn, name, flags, ip);
			if (rc != MDB_SUCCESS) {
				throw new IOException(mdb_strerror(rc));
			}
			return ip.get(0);
		}
	}
}
