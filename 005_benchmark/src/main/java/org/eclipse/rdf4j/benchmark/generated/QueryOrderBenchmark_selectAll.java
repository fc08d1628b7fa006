/*
 * Runs QueryOrderBenchmark.selectAll repeatedly under the JMH harness in four timing modes:
 * throughput, average time, sampled time and single shot. Each mode's entry method fetches one
 * cached benchmark and blackhole pair, runs the harness's setup step and unmeasured warmup calls,
 * and then runs a measured loop. After that it runs unmeasured warmdown calls, the teardown step
 * and, on the last iteration, a trial teardown that clears the cache. The measured loop fills a
 * RawResults or a SampleBuffer, which becomes one PRIMARY result named selectAll. The nested
 * classes wrap Blackhole and QueryOrderBenchmark between padding layers and add the ready flags
 * and mutex fields the entry methods read.
 */
package org.eclipse.rdf4j.benchmark.generated;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.eclipse.rdf4j.benchmark.QueryOrderBenchmark;
import org.openjdk.jmh.infra.Blackhole;
import org.openjdk.jmh.infra.ThreadParams;
import org.openjdk.jmh.results.AverageTimeResult;
import org.openjdk.jmh.results.RawResults;
import org.openjdk.jmh.results.Result;
import org.openjdk.jmh.results.ResultRole;
import org.openjdk.jmh.results.SampleTimeResult;
import org.openjdk.jmh.results.SingleShotResult;
import org.openjdk.jmh.results.ThroughputResult;
import org.openjdk.jmh.runner.InfraControl;
import org.openjdk.jmh.util.SampleBuffer;

/**
 * The four entry methods and the two lazy initialisers share the cached instance fields and
 * startRndMask. Calls for the same instance must therefore come from one thread in sequence, and
 * that is how the subgroup-0 check uses it.
 */
public final class QueryOrderBenchmark_selectAll {
	/**
	 * Sixteen rows of sixteen unused booleans, 256 fields in all, space the working fields below
	 * away from the object header and from neighbouring objects in memory, which limits false
	 * sharing between threads.
	 */
	private boolean pad0_0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9, pad0_10, pad0_11,
			pad0_12, pad0_13, pad0_14, pad0_15;
	private boolean pad1_0, pad1_1, pad1_2, pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10, pad1_11,
			pad1_12, pad1_13, pad1_14, pad1_15;
	private boolean pad2_0, pad2_1, pad2_2, pad2_3, pad2_4, pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10, pad2_11,
			pad2_12, pad2_13, pad2_14, pad2_15;
	private boolean pad3_0, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6, pad3_7, pad3_8, pad3_9, pad3_10, pad3_11,
			pad3_12, pad3_13, pad3_14, pad3_15;
	private boolean pad4_0, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8, pad4_9, pad4_10, pad4_11,
			pad4_12, pad4_13, pad4_14, pad4_15;
	private boolean pad5_0, pad5_1, pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10, pad5_11,
			pad5_12, pad5_13, pad5_14, pad5_15;
	private boolean pad6_0, pad6_1, pad6_2, pad6_3, pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10, pad6_11,
			pad6_12, pad6_13, pad6_14, pad6_15;
	private boolean pad7_0, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5, pad7_6, pad7_7, pad7_8, pad7_9, pad7_10, pad7_11,
			pad7_12, pad7_13, pad7_14, pad7_15;
	private boolean pad8_0, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7, pad8_8, pad8_9, pad8_10, pad8_11,
			pad8_12, pad8_13, pad8_14, pad8_15;
	private boolean pad9_0, pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9, pad9_10, pad9_11,
			pad9_12, pad9_13, pad9_14, pad9_15;
	private boolean pad10_0, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10,
			pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
	private boolean pad11_0, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10,
			pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
	private boolean pad12_0, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10,
			pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
	private boolean pad13_0, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10,
			pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
	private boolean pad14_0, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10,
			pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
	private boolean pad15_0, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10,
			pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;
	/**
	 * Carries the sampling mask from one sampled iteration to the next so that later iterations
	 * start at the sparsest rate reached so far. At its default of 0, every batch is sampled,
	 * because rnd & 0 is always 0.
	 */
	int startRndMask;
	/**
	 * Cached per trial: created on the first call to _jmh_tryInit_f_blackhole1_1 and set back to
	 * null after the last iteration so the next trial builds a new one.
	 */
	Blackhole_1_jmh blackholeInstance;
	/**
	 * Cached per trial like blackholeInstance; while it is non-null, every iteration reuses the
	 * same set-up benchmark object, and its setup runs only once.
	 */
	QueryOrderBenchmark_1_jmh benchmarkInstance;

	/**
	 * Throughput mode: the order is setup, warmup wait, measured loop, warmdown wait, teardown,
	 * then packaging the count and elapsed time as a ThroughputResult.
	 */
	public Collection<? extends Result> selectAll_Throughput(InfraControl control, ThreadParams threadParams)
			throws Throwable {
		// Only thread subgroup 0 is handled; any other index means the harness grouped threads in
		// a way this class cannot serve, and it throws IllegalStateException.
		if (threadParams.getSubgroupIndex() == 0) {
			// Both initialisers return the cached instances when present, so only the first
			// iteration of a trial pays for construction and setup().
			Blackhole_1_jmh blackhole = _jmh_tryInit_f_blackhole1_1(control, threadParams);
			QueryOrderBenchmark_1_jmh benchmark = _jmh_tryInit_f_queryorderbenchmark0_0(control, threadParams);
			// The harness's pre-setup step must run before the warmup handshake below.
			control.preSetup();
			// The sinks are cleared once per iteration: readyIteration stays true until it is
			// reset after the warmdown, so a second pass within the same iteration skips this.
			if (!blackhole.readyIteration) {
				blackhole.clearSinks();
				blackhole.readyIteration = true;
			}
			// After announcing readiness, this thread keeps calling selectAll without timing until
			// the control clears warmupShouldWait, so the load stays steady while other threads
			// finish warming up.
			control.announceWarmupReady();
			while (control.warmupShouldWait)
				benchmark.selectAll();
			// RawResults is given the ops-per-invocation setting; the loop below fills in its
			// start time, stop time and operation count.
			RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
			selectAll_thrpt_jmhLoop(control, res, benchmark, blackhole);
			// Each pass of the loop counts one call, so the count is divided by the batch size
			// with integer truncation: 1000 counted with batch size 10 gives 100, batch size 1
			// leaves it at 1000, and batch size 0 would throw ArithmeticException.
			res.operations /= (long) control.iterationParams.getBatchSize();
			// The warmdown mirrors the warmup: untimed calls continue until the control clears
			// warmdownShouldWait.
			control.announceWarmdownReady();
			try {
				while (control.warmdownShouldWait)
					benchmark.selectAll();
				// preTearDown is inside the try, so an InterruptedException from it, or from a
				// warmdown call, routes to preTearDownForce instead of escaping.
				control.preTearDown();
			} catch (InterruptedException ie) {
				control.preTearDownForce();
			}
			// Resetting readyIteration makes the next iteration clear the blackhole sinks again.
			if (blackhole.readyIteration)
				blackhole.readyIteration = false;
			// Trial teardown runs only after the last iteration; it calls tearDown once while
			// readyTrial is true and then nulls both cached fields, so a later call rebuilds them
			// and runs setup() again.
			if (control.isLastIteration()) {
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				blackholeInstance = null;
				benchmarkInstance = null;
			}
			// The returned collection always holds exactly one result, labelled selectAll and
			// reported in the benchmark's configured time unit.
			Collection<Result> results = new ArrayList<Result>();
			results.add(new ThroughputResult(ResultRole.PRIMARY, "selectAll", res.getOperations(), res.getTime(),
					control.benchmarkParams.getTimeUnit()));
			return results;
		} else
			throw new IllegalStateException("Harness failed to distribute threads among groups properly");
	}

	/**
	 * The do-while makes at least one call even if isDone is already set; the loop polls isDone
	 * after every call and records nanoTime around the whole run, and realTime stays 0.
	 */
	public void selectAll_thrpt_jmhLoop(InfraControl control, RawResults result, QueryOrderBenchmark_1_jmh l_queryorderbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
		long operations = 0;
		long realTime = 0;
		result.startTime = System.nanoTime();
		do {
			l_queryorderbenchmark0_0.selectAll();
			operations++;
		} while (!control.isDone);
		result.stopTime = System.nanoTime();
		result.realTime = realTime;
		result.operations = operations;
	}

	/**
	 * Average-time mode follows the same steps as throughput mode; only the loop it calls and the
	 * AverageTimeResult it builds from the same count and time differ.
	 */
	public Collection<? extends Result> selectAll_AverageTime(InfraControl control, ThreadParams threadParams)
			throws Throwable {
		if (threadParams.getSubgroupIndex() == 0) {
			Blackhole_1_jmh blackhole = _jmh_tryInit_f_blackhole1_1(control, threadParams);
			QueryOrderBenchmark_1_jmh benchmark = _jmh_tryInit_f_queryorderbenchmark0_0(control, threadParams);
			control.preSetup();
			if (!blackhole.readyIteration) {
				blackhole.clearSinks();
				blackhole.readyIteration = true;
			}
			control.announceWarmupReady();
			while (control.warmupShouldWait)
				benchmark.selectAll();
			RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
			// This loop works the same way as the throughput loop: one counted call per pass until
			// isDone.
			selectAll_avgt_jmhLoop(control, res, benchmark, blackhole);
			// The batch-size division works as in throughput mode: 500 counted passes with batch
			// size 5 leave 100 operations.
			res.operations /= (long) control.iterationParams.getBatchSize();
			control.announceWarmdownReady();
			try {
				while (control.warmdownShouldWait)
					benchmark.selectAll();
				control.preTearDown();
			} catch (InterruptedException ie) {
				control.preTearDownForce();
			}
			if (blackhole.readyIteration)
				blackhole.readyIteration = false;
			if (control.isLastIteration()) {
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				blackholeInstance = null;
				benchmarkInstance = null;
			}
			Collection<Result> results = new ArrayList<Result>();
			results.add(new AverageTimeResult(ResultRole.PRIMARY, "selectAll", res.getOperations(), res.getTime(),
					control.benchmarkParams.getTimeUnit()));
			return results;
		} else
			throw new IllegalStateException("Harness failed to distribute threads among groups properly");
	}

	/**
	 * A separate copy of the counting loop: it times the whole run with nanoTime, counts one
	 * operation per selectAll call and leaves realTime at 0.
	 */
	public void selectAll_avgt_jmhLoop(InfraControl control, RawResults result, QueryOrderBenchmark_1_jmh l_queryorderbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
		long operations = 0;
		long realTime = 0;
		result.startTime = System.nanoTime();
		do {
			l_queryorderbenchmark0_0.selectAll();
			operations++;
		} while (!control.isDone);
		result.stopTime = System.nanoTime();
		result.realTime = realTime;
		result.operations = operations;
	}

	/**
	 * Sample-time mode times randomly chosen batches into a SampleBuffer rather than counting
	 * operations, and reports them as a SampleTimeResult.
	 */
	public Collection<? extends Result> selectAll_SampleTime(InfraControl control, ThreadParams threadParams)
			throws Throwable {
		if (threadParams.getSubgroupIndex() == 0) {
			Blackhole_1_jmh blackhole = _jmh_tryInit_f_blackhole1_1(control, threadParams);
			QueryOrderBenchmark_1_jmh benchmark = _jmh_tryInit_f_queryorderbenchmark0_0(control, threadParams);
			control.preSetup();
			if (!blackhole.readyIteration) {
				blackhole.clearSinks();
				blackhole.readyIteration = true;
			}
			control.announceWarmupReady();
			while (control.warmupShouldWait)
				benchmark.selectAll();
			// The target number of samples is twenty per millisecond of iteration duration: a 1000
			// ms iteration gives 20000; the cast to int truncates.
			int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20);
			int batchSize = control.iterationParams.getBatchSize();
			// A new buffer is created each iteration, so samples never carry over between
			// iterations; only startRndMask does.
			SampleBuffer buffer = new SampleBuffer();
			selectAll_sample_jmhLoop(control, buffer, targetSamples, control.benchmarkParams.getOpsPerInvocation(),
					batchSize, benchmark, blackhole);
			control.announceWarmdownReady();
			try {
				while (control.warmdownShouldWait)
					benchmark.selectAll();
				control.preTearDown();
			} catch (InterruptedException ie) {
				control.preTearDownForce();
			}
			if (blackhole.readyIteration)
				blackhole.readyIteration = false;
			if (control.isLastIteration()) {
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				blackholeInstance = null;
				benchmarkInstance = null;
			}
			Collection<Result> results = new ArrayList<Result>();
			results.add(new SampleTimeResult(ResultRole.PRIMARY, "selectAll", buffer,
					control.benchmarkParams.getTimeUnit()));
			return results;
		} else
			throw new IllegalStateException("Harness failed to distribute threads among groups properly");
	}

	/**
	 * Each pass runs one batch of batchSize calls and times it only when a pseudo-random test
	 * passes, so the cost of nanoTime is paid on some batches only.
	 */
	public void selectAll_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv,
			int batchSize, QueryOrderBenchmark_1_jmh l_queryorderbenchmark0_0, Blackhole_1_jmh l_blackhole1_1)
			throws Throwable {
		long realTime = 0;
		// The seed comes from the clock, so the choice of sampled batches differs from run to run.
		int rnd = (int) System.nanoTime();
		// Starting from the mask left by the previous iteration keeps the sampling rate from
		// rising back to every batch.
		int rndMask = startRndMask;
		long time = 0;
		int currentStride = 0;
		do {
			// This is a linear congruential step: rnd is multiplied and incremented with int
			// overflow each pass, so its low bits vary from pass to pass.
			rnd = rnd * 1664525 + 1013904223;
			// A batch is sampled when every bit under the mask is zero: mask 0 samples every
			// batch, mask 1 about one in two, mask 3 about one in four.
			boolean sample = (rnd & rndMask) == 0;
			if (sample)
				time = System.nanoTime();
			for (int b = 0; b < batchSize; b++) {
				// When the control raises volatileSpoiler, the method returns at once, in the
				// middle of a batch, and the startRndMask update at the end is skipped.
				if (control.volatileSpoiler)
					return;
				l_queryorderbenchmark0_0.selectAll();
			}
			if (sample) {
				// The whole batch's elapsed nanoseconds are divided by opsPerInv, not by
				// batchSize: a batch measured at 5000 ns with opsPerInv 1 records 5000.
				buffer.add((System.nanoTime() - time) / opsPerInv);
				// The post-increment compares the old value, so with targetSamples 20000 the
				// thinning happens on the 20002nd sample since the last reset.
				if (currentStride++ > targetSamples) {
					// The buffer is halved together with the widening of the mask, which halves
					// the sampling rate, so samples taken earlier at the higher rate do not
					// outweigh later ones.
					buffer.half();
					currentStride = 0;
					// Shifting left and adding one widens the mask by one low bit: 0 becomes 1,
					// then 3, then 7, halving the sampling rate each time.
					rndMask = (rndMask << 1) + 1;
				}
			}
		} while (!control.isDone);
		// Math.max keeps the widest mask reached across iterations, so the starting rate never
		// goes back up within this instance.
		startRndMask = Math.max(startRndMask, rndMask);
	}

	/**
	 * Single-shot mode has no warmup or warmdown waits: it times one batch and reports only the
	 * elapsed time, as a SingleShotResult.
	 */
	public Collection<? extends Result> selectAll_SingleShotTime(InfraControl control, ThreadParams threadParams)
			throws Throwable {
		if (threadParams.getSubgroupIndex() == 0) {
			Blackhole_1_jmh blackhole = _jmh_tryInit_f_blackhole1_1(control, threadParams);
			QueryOrderBenchmark_1_jmh benchmark = _jmh_tryInit_f_queryorderbenchmark0_0(control, threadParams);
			control.preSetup();
			if (!blackhole.readyIteration) {
				blackhole.clearSinks();
				blackhole.readyIteration = true;
			}
			// Here only the times in RawResults are used; the result is built from res.getTime()
			// alone.
			RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
			int batchSize = control.iterationParams.getBatchSize();
			// One timed batch of batchSize selectAll calls is the whole measurement for this
			// iteration.
			selectAll_ss_jmhStub(control, batchSize, res, benchmark, blackhole);
			// With no warmdown loop, preTearDown is called directly and is not wrapped in an
			// InterruptedException handler.
			control.preTearDown();
			if (blackhole.readyIteration)
				blackhole.readyIteration = false;
			if (control.isLastIteration()) {
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				if (benchmark.readyTrial) {
					benchmark.tearDown();
					benchmark.readyTrial = false;
				}
				blackholeInstance = null;
				benchmarkInstance = null;
			}
			Collection<Result> results = new ArrayList<Result>();
			results.add(new SingleShotResult(ResultRole.PRIMARY, "selectAll", res.getTime(),
					control.benchmarkParams.getTimeUnit()));
			return results;
		} else
			throw new IllegalStateException("Harness failed to distribute threads among groups properly");
	}

	/**
	 * It records nanoTime before and after one loop of batchSize calls, leaves realTime at 0, and
	 * does not set an operation count.
	 */
	public void selectAll_ss_jmhStub(InfraControl control, int batchSize, RawResults result,
			QueryOrderBenchmark_1_jmh l_queryorderbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
		long realTime = 0;
		result.startTime = System.nanoTime();
		for (int b = 0; b < batchSize; b++) {
			// The spoiler check comes before each call, so a raised spoiler stops the batch before
			// the next selectAll starts.
			if (control.volatileSpoiler)
				return;
			l_queryorderbenchmark0_0.selectAll();
		}
		result.stopTime = System.nanoTime();
		result.realTime = realTime;
	}

	/**
	 * It returns the cached blackhole, building one on first use and marking it readyTrial.
	 */
	Blackhole_1_jmh _jmh_tryInit_f_blackhole1_1(InfraControl control, ThreadParams threadParams) throws Throwable {
		if (blackholeInstance == null) {
			Blackhole_1_jmh tmp = new Blackhole_1_jmh();
			tmp.readyTrial = true;
			blackholeInstance = tmp;
		}
		return blackholeInstance;
	}

	/**
	 * It builds the benchmark once per trial: three private int fields are injected from the run's
	 * string parameters before setup(), so setup() already sees them.
	 */
	QueryOrderBenchmark_1_jmh _jmh_tryInit_f_queryorderbenchmark0_0(InfraControl control, ThreadParams threadParams)
			throws Throwable {
		if (benchmarkInstance == null) {
			QueryOrderBenchmark_1_jmh tmp = new QueryOrderBenchmark_1_jmh();
			Field f;
			// getDeclaredField looks only at fields declared on QueryOrderBenchmark itself; if one
			// of the three is missing, NoSuchFieldException is thrown and no instance is cached.
			f = QueryOrderBenchmark.class.getDeclaredField("countk");
			f.setAccessible(true);
			// The parameter text is parsed with Integer.valueOf, so a non-numeric value throws
			// NumberFormatException before setup() runs.
			f.set(tmp, Integer.valueOf(control.getParam("countk")));
			f = QueryOrderBenchmark.class.getDeclaredField("limit");
			f.setAccessible(true);
			f.set(tmp, Integer.valueOf(control.getParam("limit")));
			f = QueryOrderBenchmark.class.getDeclaredField("syncThreshold");
			f.setAccessible(true);
			f.set(tmp, Integer.valueOf(control.getParam("syncThreshold")));
			// setup() must come after all three fields are set, and before readyTrial is raised
			// and the instance is cached.
			tmp.setup();
			// readyTrial is the flag the entry methods test before calling tearDown on the last
			// iteration.
			tmp.readyTrial = true;
			benchmarkInstance = tmp;
		}
		return benchmarkInstance;
	}

	/**
	 * It is the first padding layer: 256 boolean fields placed after Blackhole's own fields,
	 * separating them from the state fields added in the next subclass.
	 */
	static class Blackhole_1_jmh_B1 extends Blackhole {
		private boolean pad0_0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9, pad0_10,
				pad0_11, pad0_12, pad0_13, pad0_14, pad0_15;
		private boolean pad1_0, pad1_1, pad1_2, pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10,
				pad1_11, pad1_12, pad1_13, pad1_14, pad1_15;
		private boolean pad2_0, pad2_1, pad2_2, pad2_3, pad2_4, pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10,
				pad2_11, pad2_12, pad2_13, pad2_14, pad2_15;
		private boolean pad3_0, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6, pad3_7, pad3_8, pad3_9, pad3_10,
				pad3_11, pad3_12, pad3_13, pad3_14, pad3_15;
		private boolean pad4_0, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8, pad4_9, pad4_10,
				pad4_11, pad4_12, pad4_13, pad4_14, pad4_15;
		private boolean pad5_0, pad5_1, pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10,
				pad5_11, pad5_12, pad5_13, pad5_14, pad5_15;
		private boolean pad6_0, pad6_1, pad6_2, pad6_3, pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10,
				pad6_11, pad6_12, pad6_13, pad6_14, pad6_15;
		private boolean pad7_0, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5, pad7_6, pad7_7, pad7_8, pad7_9, pad7_10,
				pad7_11, pad7_12, pad7_13, pad7_14, pad7_15;
		private boolean pad8_0, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7, pad8_8, pad8_9, pad8_10,
				pad8_11, pad8_12, pad8_13, pad8_14, pad8_15;
		private boolean pad9_0, pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9, pad9_10,
				pad9_11, pad9_12, pad9_13, pad9_14, pad9_15;
		private boolean pad10_0, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9,
				pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
		private boolean pad11_0, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9,
				pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
		private boolean pad12_0, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9,
				pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
		private boolean pad13_0, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9,
				pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
		private boolean pad14_0, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9,
				pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
		private boolean pad15_0, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9,
				pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;
	}

	/**
	 * It holds the per-trial, per-iteration and per-invocation state: volatile mutex ints with
	 * atomic field updaters, plus plain ready flags.
	 */
	static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
		public volatile int setupTrialMutex;
		public volatile int tearTrialMutex;
		/**
		 * The static updaters allow atomic compare-and-set on the volatile int fields of any
		 * instance without a separate atomic object per field.
		 */
		public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
				Blackhole_1_jmh_B2.class, "setupTrialMutex");
		public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
				Blackhole_1_jmh_B2.class, "tearTrialMutex");
		public volatile int setupIterationMutex;
		public volatile int tearIterationMutex;
		public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
		public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
		public volatile int setupInvocationMutex;
		public volatile int tearInvocationMutex;
		public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
		public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");
		/**
		 * readyTrial is set on creation; readyIteration controls clearing of the sinks once per
		 * iteration in the entry methods.
		 */
		public boolean readyTrial;
		public boolean readyIteration;
		public boolean readyInvocation;
	}

	/**
	 * The second padding layer puts 256 more booleans after the state fields, so the flags sit
	 * between two padded regions.
	 */
	static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
		private boolean pad0_0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9, pad0_10,
				pad0_11, pad0_12, pad0_13, pad0_14, pad0_15;
		private boolean pad1_0, pad1_1, pad1_2, pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10,
				pad1_11, pad1_12, pad1_13, pad1_14, pad1_15;
		private boolean pad2_0, pad2_1, pad2_2, pad2_3, pad2_4, pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10,
				pad2_11, pad2_12, pad2_13, pad2_14, pad2_15;
		private boolean pad3_0, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6, pad3_7, pad3_8, pad3_9, pad3_10,
				pad3_11, pad3_12, pad3_13, pad3_14, pad3_15;
		private boolean pad4_0, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8, pad4_9, pad4_10,
				pad4_11, pad4_12, pad4_13, pad4_14, pad4_15;
		private boolean pad5_0, pad5_1, pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10,
				pad5_11, pad5_12, pad5_13, pad5_14, pad5_15;
		private boolean pad6_0, pad6_1, pad6_2, pad6_3, pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10,
				pad6_11, pad6_12, pad6_13, pad6_14, pad6_15;
		private boolean pad7_0, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5, pad7_6, pad7_7, pad7_8, pad7_9, pad7_10,
				pad7_11, pad7_12, pad7_13, pad7_14, pad7_15;
		private boolean pad8_0, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7, pad8_8, pad8_9, pad8_10,
				pad8_11, pad8_12, pad8_13, pad8_14, pad8_15;
		private boolean pad9_0, pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9, pad9_10,
				pad9_11, pad9_12, pad9_13, pad9_14, pad9_15;
		private boolean pad10_0, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9,
				pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
		private boolean pad11_0, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9,
				pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
		private boolean pad12_0, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9,
				pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
		private boolean pad13_0, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9,
				pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
		private boolean pad14_0, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9,
				pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
		private boolean pad15_0, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9,
				pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;
	}

	/**
	 * It is the final concrete type that the initialiser instantiates; all its fields come from
	 * the layered superclasses.
	 */
	final static class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {
	}

	/**
	 * It is the same padding scheme as for the blackhole, built on QueryOrderBenchmark so the
	 * benchmark's own fields come before the first padding block.
	 */
	static class QueryOrderBenchmark_1_jmh_B1 extends QueryOrderBenchmark {
		private boolean pad0_0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9, pad0_10,
				pad0_11, pad0_12, pad0_13, pad0_14, pad0_15;
		private boolean pad1_0, pad1_1, pad1_2, pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10,
				pad1_11, pad1_12, pad1_13, pad1_14, pad1_15;
		private boolean pad2_0, pad2_1, pad2_2, pad2_3, pad2_4, pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10,
				pad2_11, pad2_12, pad2_13, pad2_14, pad2_15;
		private boolean pad3_0, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6, pad3_7, pad3_8, pad3_9, pad3_10,
				pad3_11, pad3_12, pad3_13, pad3_14, pad3_15;
		private boolean pad4_0, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8, pad4_9, pad4_10,
				pad4_11, pad4_12, pad4_13, pad4_14, pad4_15;
		private boolean pad5_0, pad5_1, pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10,
				pad5_11, pad5_12, pad5_13, pad5_14, pad5_15;
		private boolean pad6_0, pad6_1, pad6_2, pad6_3, pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10,
				pad6_11, pad6_12, pad6_13, pad6_14, pad6_15;
		private boolean pad7_0, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5, pad7_6, pad7_7, pad7_8, pad7_9, pad7_10,
				pad7_11, pad7_12, pad7_13, pad7_14, pad7_15;
		private boolean pad8_0, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7, pad8_8, pad8_9, pad8_10,
				pad8_11, pad8_12, pad8_13, pad8_14, pad8_15;
		private boolean pad9_0, pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9, pad9_10,
				pad9_11, pad9_12, pad9_13, pad9_14, pad9_15;
		private boolean pad10_0, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9,
				pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
		private boolean pad11_0, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9,
				pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
		private boolean pad12_0, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9,
				pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
		private boolean pad13_0, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9,
				pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
		private boolean pad14_0, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9,
				pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
		private boolean pad15_0, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9,
				pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;
	}

	/**
	 * It holds the benchmark's state fields: mutex ints with atomic updaters bound to this class,
	 * plus the ready flags that the entry methods read and reset.
	 */
	static class QueryOrderBenchmark_1_jmh_B2 extends QueryOrderBenchmark_1_jmh_B1 {
		public volatile int setupTrialMutex;
		public volatile int tearTrialMutex;
		public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
				QueryOrderBenchmark_1_jmh_B2.class, "setupTrialMutex");
		public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
				QueryOrderBenchmark_1_jmh_B2.class, "tearTrialMutex");
		public volatile int setupIterationMutex;
		public volatile int tearIterationMutex;
		public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(QueryOrderBenchmark_1_jmh_B2.class, "setupIterationMutex");
		public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(QueryOrderBenchmark_1_jmh_B2.class, "tearIterationMutex");
		public volatile int setupInvocationMutex;
		public volatile int tearInvocationMutex;
		public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(QueryOrderBenchmark_1_jmh_B2.class, "setupInvocationMutex");
		public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
				.newUpdater(QueryOrderBenchmark_1_jmh_B2.class, "tearInvocationMutex");
		/**
		 * readyTrial is raised after setup() in the initialiser and cleared after tearDown on the
		 * last iteration.
		 */
		public boolean readyTrial;
		public boolean readyIteration;
		public boolean readyInvocation;
	}

	/**
	 * The trailing padding layer separates the benchmark's state fields from whatever lies after
	 * the object in memory.
	 */
	static class QueryOrderBenchmark_1_jmh_B3 extends QueryOrderBenchmark_1_jmh_B2 {
		private boolean pad0_0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9, pad0_10,
				pad0_11, pad0_12, pad0_13, pad0_14, pad0_15;
		private boolean pad1_0, pad1_1, pad1_2, pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10,
				pad1_11, pad1_12, pad1_13, pad1_14, pad1_15;
		private boolean pad2_0, pad2_1, pad2_2, pad2_3, pad2_4, pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10,
				pad2_11, pad2_12, pad2_13, pad2_14, pad2_15;
		private boolean pad3_0, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6, pad3_7, pad3_8, pad3_9, pad3_10,
				pad3_11, pad3_12, pad3_13, pad3_14, pad3_15;
		private boolean pad4_0, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8, pad4_9, pad4_10,
				pad4_11, pad4_12, pad4_13, pad4_14, pad4_15;
		private boolean pad5_0, pad5_1, pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10,
				pad5_11, pad5_12, pad5_13, pad5_14, pad5_15;
		private boolean pad6_0, pad6_1, pad6_2, pad6_3, pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10,
				pad6_11, pad6_12, pad6_13, pad6_14, pad6_15;
		private boolean pad7_0, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5, pad7_6, pad7_7, pad7_8, pad7_9, pad7_10,
				pad7_11, pad7_12, pad7_13, pad7_14, pad7_15;
		private boolean pad8_0, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7, pad8_8, pad8_9, pad8_10,
				pad8_11, pad8_12, pad8_13, pad8_14, pad8_15;
		private boolean pad9_0, pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9, pad9_10,
				pad9_11, pad9_12, pad9_13, pad9_14, pad9_15;
		private boolean pad10_0, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9,
				pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
		private boolean pad11_0, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9,
				pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
		private boolean pad12_0, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9,
				pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
		private boolean pad13_0, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9,
				pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
		private boolean pad14_0, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9,
				pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
		private boolean pad15_0, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9,
				pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;
	}

	/**
	 * It is the final concrete benchmark type; instantiating it runs QueryOrderBenchmark's
	 * constructor, and the fields injected by reflection live on the superclass.
	 */
	final static class QueryOrderBenchmark_1_jmh extends QueryOrderBenchmark_1_jmh_B3 {
	}
}
