/*
 * Drives repeated calls to the benchmark's initialize method on one measuring thread and turns the
 * timings into harness results in four modes: throughput, average time, sampled time and single
 * shot. Each mode's entry method gets the per-trial blackhole and benchmark objects from the two
 * tryInit methods and prepares the iteration. It then hands off to a mode-specific loop that makes
 * the timed calls. Apart from single shot, the entry methods announce warmup and warmdown
 * readiness to the InfraControl and keep calling initialize while it says to wait, so the measured
 * loop sits between those phases. State lives in three instance fields that persist across
 * iterations until the last iteration clears them.
 */
package org.eclipse.rdf4j.benchmark.generated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.eclipse.rdf4j.benchmark.ForwardChainingSchemaCachingRDFSInferencerBenchmark;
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
 * Holds the benchmark and blackhole objects across the iterations of a trial, plus the sampling
 * mask carried from one SampleTime iteration to the next; each entry method is called once per
 * iteration with the harness's control and thread parameters.
 */
public final class ForwardChainingSchemaCachingRDFSInferencerBenchmark_initialize {
    // Padding for false sharing exclusion
    private boolean pad0, pad0_1, pad0_2, pad0_3, pad0_4, pad0_5, pad0_6, pad0_7, pad0_8, pad0_9;
    private boolean pad0_10, pad0_11, pad0_12, pad0_13, pad0_14, pad0_15, pad1, pad1_1, pad1_2;
    private boolean pad1_3, pad1_4, pad1_5, pad1_6, pad1_7, pad1_8, pad1_9, pad1_10, pad1_11;
    private boolean pad1_12, pad1_13, pad1_14, pad1_15, pad2, pad2_1, pad2_2, pad2_3, pad2_4;
    private boolean pad2_5, pad2_6, pad2_7, pad2_8, pad2_9, pad2_10, pad2_11, pad2_12, pad2_13;
    private boolean pad2_14, pad2_15, pad3, pad3_1, pad3_2, pad3_3, pad3_4, pad3_5, pad3_6;
    private boolean pad3_7, pad3_8, pad3_9, pad3_10, pad3_11, pad3_12, pad3_13, pad3_14, pad3_15;
    private boolean pad4, pad4_1, pad4_2, pad4_3, pad4_4, pad4_5, pad4_6, pad4_7, pad4_8;
    private boolean pad4_9, pad4_10, pad4_11, pad4_12, pad4_13, pad4_14, pad4_15, pad5, pad5_1;
    private boolean pad5_2, pad5_3, pad5_4, pad5_5, pad5_6, pad5_7, pad5_8, pad5_9, pad5_10;
    private boolean pad5_11, pad5_12, pad5_13, pad5_14, pad5_15, pad6, pad6_1, pad6_2, pad6_3;
    private boolean pad6_4, pad6_5, pad6_6, pad6_7, pad6_8, pad6_9, pad6_10, pad6_11, pad6_12;
    private boolean pad6_13, pad6_14, pad6_15, pad7, pad7_1, pad7_2, pad7_3, pad7_4, pad7_5;
    private boolean pad7_6, pad7_7, pad7_8, pad7_9, pad7_10, pad7_11, pad7_12, pad7_13, pad7_14;
    private boolean pad7_15, pad8, pad8_1, pad8_2, pad8_3, pad8_4, pad8_5, pad8_6, pad8_7;
    private boolean pad8_8, pad8_9, pad8_10, pad8_11, pad8_12, pad8_13, pad8_14, pad8_15, pad9;
    private boolean pad9_1, pad9_2, pad9_3, pad9_4, pad9_5, pad9_6, pad9_7, pad9_8, pad9_9;
    private boolean pad9_10, pad9_11, pad9_12, pad9_13, pad9_14, pad9_15, pad10, pad10_1, pad10_2;
    private boolean pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11;
    private boolean pad10_12, pad10_13, pad10_14, pad10_15, pad11, pad11_1, pad11_2, pad11_3, pad11_4;
    private boolean pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13;
    private boolean pad11_14, pad11_15, pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6;
    private boolean pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
    private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8;
    private boolean pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15, pad14, pad14_1;
    private boolean pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10;
    private boolean pad14_11, pad14_12, pad14_13, pad14_14, pad14_15, pad15, pad15_1, pad15_2, pad15_3;
    private boolean pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12;
    private boolean pad15_13, pad15_14, pad15_15;
    /**
     * Sampling mask that the SampleTime loop starts from. As an int field it starts at 0, so every
     * batch is timed at first, and it only grows because the loop stores the larger of it and the
     * mask it ended with.
     */
    int startRndMask;
    /**
     * Created on first use by _jmh_tryInit_blackholeState and set back to null after the last
     * iteration, so a later call builds a new one.
     */
    Blackhole_1_jmh blackholeState;
    /**
     * Created on first use by _jmh_tryInit_benchmarkState; its initialize method is the call being
     * measured, and it is reset to null after the last iteration just like the blackhole field.
     */
    ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmarkState;

    /**
     * Throughput mode: counts how many initialize calls fit into the measured window and reports
     * that count with the elapsed time as a ThroughputResult. Only the thread in subgroup 0 does
     * any work; any other subgroup index falls through to the IllegalStateException at the end.
     */
    public Collection<? extends Result> initialize_Throughput(InfraControl control, ThreadParams threadParams)
            throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            // On the first iteration of a trial these calls create the objects; on later
            // iterations they return the same ones, so benchmark state built by earlier calls
            // carries over.
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control,
                    threadParams);
            control.preSetup();
            // The readyIteration flag makes the sinks clear once per iteration: it is set here and
            // cleared after tear-down, so the next iteration clears them again.
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            // After announcing readiness, initialize keeps running for as long as the control
            // holds the wait, so this thread is already busy when the measured loop begins instead
            // of sitting idle.
            control.announceWarmupReady();
            while (control.warmupShouldWait) {
                benchmark.initialize();
            }
            // RawResults is created with the operations-per-invocation setting from the benchmark
            // parameters; the loop fills in the start time, stop time and count.
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            initialize_thrpt_jmhLoop(control, res, benchmark, blackhole);
            // The loop counts single calls, so dividing by the batch size reports batches: 1000
            // calls with batch size 1 stay 1000, and with batch size 4 they count as 250. Integer
            // division drops any remainder.
            res.operations /= (long) control.iterationParams.getBatchSize();
            // Warmdown mirrors warmup: calls continue while the control says to wait, so the load
            // on the system stays the same until the wait ends.
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait) {
                    benchmark.initialize();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                // If the warmdown wait or preTearDown is interrupted, tear-down is forced instead
                // of finishing normally.
                control.preTearDownForce();
            }
            // Pairs with the check before warmup; resetting the flag here is what lets the next
            // iteration clear the sinks again.
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            // After the last iteration both state references are dropped, so a later trial on this
            // object starts from new instances through the tryInit methods.
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            // One primary result, labelled with the benchmark method's name, built from the
            // batch-adjusted count, the start-to-stop time and the time unit from the benchmark
            // parameters.
            Collection<Result> results = new ArrayList<>();
            results.add(new ThroughputResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(),
                    control.benchmarkParams.getTimeUnit()));
            return results;
        }
        // Reached only when the subgroup index is not 0.
        throw new IllegalStateException("Harness failed to distribute threads among groups properly");
    }

    /**
     * Runs initialize back to back until the control's isDone flag is set. Because it is a
     * do-while, at least one call happens even if isDone is already true, so the reported count is
     * at least 1 before the batch division.
     */
    public void initialize_thrpt_jmhLoop(InfraControl control, RawResults result,
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole)
            throws Throwable {
        long operations = 0;
        long realTime = 0;
        // The two nanoTime readings bracket the whole loop, including every isDone check, so the
        // time covers every counted call.
        result.startTime = System.nanoTime();
        do {
            benchmark.initialize();
            operations++;
        } while (!control.isDone);
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Average-time mode: follows exactly the same steps as the throughput entry method and the
     * same kind of loop, but wraps the count and time in an AverageTimeResult, which reports time
     * per operation rather than operations per time.
     */
    public Collection<? extends Result> initialize_AverageTime(InfraControl control, ThreadParams threadParams)
            throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control,
                    threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            control.announceWarmupReady();
            // Same warmup wait as in throughput mode: initialize keeps running until the control
            // releases the thread into the measured loop.
            while (control.warmupShouldWait) {
                benchmark.initialize();
            }
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            initialize_avgt_jmhLoop(control, res, benchmark, blackhole);
            // Same batch adjustment as in throughput mode, applied before the count becomes time
            // per operation.
            res.operations /= (long) control.iterationParams.getBatchSize();
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait) {
                    benchmark.initialize();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            Collection<Result> results = new ArrayList<>();
            results.add(new AverageTimeResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(),
                    control.benchmarkParams.getTimeUnit()));
            return results;
        }
        throw new IllegalStateException("Harness failed to distribute threads among groups properly");
    }

    /**
     * Same body as the throughput loop: a do-while of initialize calls, timed from just before the
     * first call until isDone is seen.
     */
    public void initialize_avgt_jmhLoop(InfraControl control, RawResults result,
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole)
            throws Throwable {
        long operations = 0;
        long realTime = 0;
        result.startTime = System.nanoTime();
        do {
            benchmark.initialize();
            operations++;
        } while (!control.isDone);
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Sample-time mode: times randomly chosen batches of calls into a SampleBuffer and reports
     * their distribution as a SampleTimeResult instead of a single count and time.
     */
    public Collection<? extends Result> initialize_SampleTime(InfraControl control, ThreadParams threadParams)
            throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control,
                    threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            control.announceWarmupReady();
            while (control.warmupShouldWait) {
                benchmark.initialize();
            }
            // For a 1000 ms iteration this gives 20000; the sampling loop thins its rate each time
            // it has collected more samples than this.
            int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20); // at
                                                                                         // max
                                                                                         // 20
                                                                                         // samples
                                                                                         // per
                                                                                         // ms
            int batchSize = control.iterationParams.getBatchSize();
            // A new buffer for each iteration, so the result holds only this iteration's samples.
            SampleBuffer buffer = new SampleBuffer();
            // The batch size and operations per invocation are passed in as plain values, so the
            // loop reads them once instead of going through the control on every pass.
            initialize_sample_jmhLoop(control, buffer, targetSamples,
                    control.benchmarkParams.getOpsPerInvocation(), batchSize, benchmark, blackhole);
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait) {
                    benchmark.initialize();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            Collection<Result> results = new ArrayList<>();
            results.add(
                    new SampleTimeResult(ResultRole.PRIMARY, "initialize", buffer, control.benchmarkParams.getTimeUnit()));
            return results;
        }
        throw new IllegalStateException("Harness failed to distribute threads among groups properly");
    }

    /**
     * Decides for each batch, with a cheap pseudo-random test, whether to time it, and widens the
     * test whenever enough samples have been gathered. Long iterations therefore record fewer
     * batches per second as they go on.
     */
    public void initialize_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv,
            int batchSize, ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole)
            throws Throwable {
        long realTime = 0;
        // Seeds the pseudo-random sequence from the low 32 bits of the clock, so a different set
        // of batches is timed on each run.
        int rnd = (int) System.nanoTime();
        // Starts from the mask the previous iteration ended with; on the first iteration that is
        // 0.
        int rndMask = startRndMask;
        long time = 0;
        int currentStride = 0;
        do {
            // Linear congruential step in int arithmetic; the multiplication wraps on overflow, as
            // Java int arithmetic does, which the sequence needs.
            rnd = (rnd * 1664525 + 1013904223);
            // A batch is timed only when every bit selected by rndMask is zero in rnd: mask 0
            // times every batch, mask 1 about one in two, mask 3 about one in four.
            boolean sample = (rnd & rndMask) == 0;
            if (sample) {
                time = System.nanoTime();
            }
            // Each batch makes batchSize calls. volatileSpoiler is read before every call and ends
            // the method at once when set, so the current sample and the mask update at the end
            // are skipped.
            for (int b = 0; b < batchSize; b++) {
                if (control.volatileSpoiler) {
                    return;
                }
                benchmark.initialize();
            }
            if (sample) {
                // Stores the batch's nanoseconds divided by operations per invocation; for
                // example, 6000 ns with opsPerInv 3 stores 2000. Integer division drops any
                // fraction.
                buffer.add((System.nanoTime() - time) / opsPerInv);
                // currentStride counts samples since the last thinning. Because of the
                // post-increment, the test first passes when the count before incrementing is
                // targetSamples + 1, that is on sample targetSamples + 2; with targetSamples 20000
                // that is the 20002nd sample.
                if (currentStride++ > targetSamples) {
                    buffer.half();
                    currentStride = 0;
                    // Adds one more low bit to the mask, which roughly halves the sampling rate
                    // just as the buffer is halved: 0 becomes 1, 1 becomes 3, 3 becomes 7.
                    rndMask = (rndMask << 1) + 1;
                }
            }
        } while (!control.isDone);
        // Carries the widest mask into the next iteration, so it starts at the rate this one ended
        // with instead of timing every batch again. This line is not reached when volatileSpoiler
        // ends the loop early.
        startRndMask = Math.max(startRndMask, rndMask);
    }

    /**
     * Single-shot mode: times exactly one batch of batchSize calls, with no warmup or warmdown
     * waiting, and reports only the elapsed time.
     */
    public Collection<? extends Result> initialize_SingleShotTime(InfraControl control,
            ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control,
                    threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            // Only the timestamps of res are filled in for this mode; no operation count is set.
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            int batchSize = control.iterationParams.getBatchSize();
            // Unlike the other modes, the timed calls run right after setup, with no
            // announceWarmupReady or wait loop before them.
            initialize_ss_jmhStub(control, batchSize, res, benchmark, blackhole);
            // Called directly, without a warmdown loop or an InterruptedException handler, so an
            // interrupt here propagates out of the method.
            control.preTearDown();
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            Collection<Result> results = new ArrayList<>();
            // SingleShotResult takes the batch's total elapsed time, not a time per call.
            results.add(new SingleShotResult(ResultRole.PRIMARY, "initialize", res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        }
        throw new IllegalStateException("Harness failed to distribute threads among groups properly");
    }

    /**
     * Times batchSize calls between two nanoTime readings. If volatileSpoiler is set, the method
     * returns before stopTime is recorded.
     */
    public void initialize_ss_jmhStub(InfraControl control, int batchSize, RawResults result,
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole)
            throws Throwable {
        long realTime = 0;
        result.startTime = System.nanoTime();
        // With batch size 5, for example, initialize runs five times and all five fall inside the
        // single timed span.
        for (int b = 0; b < batchSize; b++) {
            if (control.volatileSpoiler) {
                return;
            }
            benchmark.initialize();
        }
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
    }

    /**
     * Returns the shared blackhole. It is created on the first call of a trial and marked
     * trial-ready; later calls return the same object until the last iteration sets the field back
     * to null.
     */
    Blackhole_1_jmh _jmh_tryInit_blackholeState(InfraControl control, ThreadParams threadParams) throws Throwable {
		if (blackholeState == null) {
            Blackhole_1_jmh tmp = null;
            tmp = new Blackhole_1_jmh();
            // The object is built in a local and stored only after readyTrial is set, so the field
            // never holds an instance without that flag.
            tmp.readyTrial = true;
			blackholeState = tmp;
		}

		return blackholeState;
	}

    /**
     * Returns the shared benchmark object, creating it on the first call of a trial. It builds the
     * padded final subclass rather than the benchmark class itself, so the mutex and ready fields
     * come with it.
     */
    ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh _jmh_tryInit_benchmarkState(InfraControl control,
            ThreadParams threadParams) throws Throwable {
		if (benchmarkState == null) {
            ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh tmp = null;
            tmp = new ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh();
            // As with the blackhole, the flag is set before the instance is published to the
            // field.
            tmp.readyTrial = true;
			benchmarkState = tmp;
		}
		return benchmarkState;
	}

    /**
     * Outer layer of the blackhole chain: a Blackhole subclass whose only addition is 256 boolean
     * fields, placed in the class chain before the fields declared in the next layer.
     */
    static class Blackhole_1_jmh_B1 extends Blackhole {
        // Padding for false sharing exclusion
        private boolean padB1_0, padB1_0_1, padB1_0_2, padB1_0_3, padB1_0_4, padB1_0_5, padB1_0_6, padB1_0_7, padB1_0_8, padB1_0_9;
        private boolean padB1_0_10, padB1_0_11, padB1_0_12, padB1_0_13, padB1_0_14, padB1_0_15, padB1_1, padB1_1_1, padB1_1_2;
        private boolean padB1_1_3, padB1_1_4, padB1_1_5, padB1_1_6, padB1_1_7, padB1_1_8, padB1_1_9, padB1_1_10, padB1_1_11;
        private boolean padB1_1_12, padB1_1_13, padB1_1_14, padB1_1_15, padB1_2, padB1_2_1, padB1_2_2, padB1_2_3, padB1_2_4;
        private boolean padB1_2_5, padB1_2_6, padB1_2_7, padB1_2_8, padB1_2_9, padB1_2_10, padB1_2_11, padB1_2_12, padB1_2_13;
        private boolean padB1_2_14, padB1_2_15, padB1_3, padB1_3_1, padB1_3_2, padB1_3_3, padB1_3_4, padB1_3_5, padB1_3_6;
        private boolean padB1_3_7, padB1_3_8, padB1_3_9, padB1_3_10, padB1_3_11, padB1_3_12, padB1_3_13, padB1_3_14, padB1_3_15;
        private boolean padB1_4, padB1_4_1, padB1_4_2, padB1_4_3, padB1_4_4, padB1_4_5, padB1_4_6, padB1_4_7, padB1_4_8;
        private boolean padB1_4_9, padB1_4_10, padB1_4_11, padB1_4_12, padB1_4_13, padB1_4_14, padB1_4_15, padB1_5, padB1_5_1;
        private boolean padB1_5_2, padB1_5_3, padB1_5_4, padB1_5_5, padB1_5_6, padB1_5_7, padB1_5_8, padB1_5_9, padB1_5_10;
        private boolean padB1_5_11, padB1_5_12, padB1_5_13, padB1_5_14, padB1_5_15, padB1_6, padB1_6_1, padB1_6_2, padB1_6_3;
        private boolean padB1_6_4, padB1_6_5, padB1_6_6, padB1_6_7, padB1_6_8, padB1_6_9, padB1_6_10, padB1_6_11, padB1_6_12;
        private boolean padB1_6_13, padB1_6_14, padB1_6_15, padB1_7, padB1_7_1, padB1_7_2, padB1_7_3, padB1_7_4, padB1_7_5;
        private boolean padB1_7_6, padB1_7_7, padB1_7_8, padB1_7_9, padB1_7_10, padB1_7_11, padB1_7_12, padB1_7_13, padB1_7_14;
        private boolean padB1_7_15, padB1_8, padB1_8_1, padB1_8_2, padB1_8_3, padB1_8_4, padB1_8_5, padB1_8_6, padB1_8_7;
        private boolean padB1_8_8, padB1_8_9, padB1_8_10, padB1_8_11, padB1_8_12, padB1_8_13, padB1_8_14, padB1_8_15, padB1_9;
        private boolean padB1_9_1, padB1_9_2, padB1_9_3, padB1_9_4, padB1_9_5, padB1_9_6, padB1_9_7, padB1_9_8, padB1_9_9;
        private boolean padB1_9_10, padB1_9_11, padB1_9_12, padB1_9_13, padB1_9_14, padB1_9_15, padB1_10, padB1_10_1, padB1_10_2;
        private boolean padB1_10_3, padB1_10_4, padB1_10_5, padB1_10_6, padB1_10_7, padB1_10_8, padB1_10_9, padB1_10_10, padB1_10_11;
        private boolean padB1_10_12, padB1_10_13, padB1_10_14, padB1_10_15, padB1_11, padB1_11_1, padB1_11_2, padB1_11_3, padB1_11_4;
        private boolean padB1_11_5, padB1_11_6, padB1_11_7, padB1_11_8, padB1_11_9, padB1_11_10, padB1_11_11, padB1_11_12, padB1_11_13;
        private boolean padB1_11_14, padB1_11_15, padB1_12, padB1_12_1, padB1_12_2, padB1_12_3, padB1_12_4, padB1_12_5, padB1_12_6;
        private boolean padB1_12_7, padB1_12_8, padB1_12_9, padB1_12_10, padB1_12_11, padB1_12_12, padB1_12_13, padB1_12_14, padB1_12_15;
        private boolean padB1_13, padB1_13_1, padB1_13_2, padB1_13_3, padB1_13_4, padB1_13_5, padB1_13_6, padB1_13_7, padB1_13_8;
        private boolean padB1_13_9, padB1_13_10, padB1_13_11, padB1_13_12, padB1_13_13, padB1_13_14, padB1_13_15, padB1_14, padB1_14_1;
        private boolean padB1_14_2, padB1_14_3, padB1_14_4, padB1_14_5, padB1_14_6, padB1_14_7, padB1_14_8, padB1_14_9, padB1_14_10;
        private boolean padB1_14_11, padB1_14_12, padB1_14_13, padB1_14_14, padB1_14_15, padB1_15, padB1_15_1, padB1_15_2, padB1_15_3;
        private boolean padB1_15_4, padB1_15_5, padB1_15_6, padB1_15_7, padB1_15_8, padB1_15_9, padB1_15_10, padB1_15_11, padB1_15_12;
        private boolean padB1_15_13, padB1_15_14, padB1_15_15;
    }

    /**
     * Middle layer with the per-level mutex words and ready flags; the layers on either side of it
     * in the chain hold only padding, so these fields sit between two padding blocks.
     */
    static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
        /**
         * Plain volatile ints paired with the static updaters below, which allow atomic
         * compare-and-set on each field without wrapping it in an AtomicInteger.
         */
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        /**
         * newUpdater finds the field by name through reflection, so renaming a field without
         * changing its string here makes class initialization fail.
         */
        public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupTrialMutex");
        public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearTrialMutex");
        /**
         * Same pair of mutex words and updaters as the trial level, kept separately for the
         * iteration level.
         */
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
        public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
        /**
         * Same pair again for the invocation level.
         */
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
        public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");

        /**
         * readyTrial is set when the tryInit method creates the state, and readyIteration is
         * toggled around each iteration by the entry methods.
         */
        public boolean readyTrial;
        public boolean readyIteration;
        public boolean readyInvocation;

    }

    /**
     * Trailing padding layer, so the middle layer's fields are followed by another 256 boolean
     * fields.
     */
    static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
        // Padding for false sharing exclusion
        private boolean padB3_0, padB3_0_1, padB3_0_2, padB3_0_3, padB3_0_4, padB3_0_5, padB3_0_6, padB3_0_7, padB3_0_8, padB3_0_9;
        private boolean padB3_0_10, padB3_0_11, padB3_0_12, padB3_0_13, padB3_0_14, padB3_0_15, padB3_1, padB3_1_1, padB3_1_2;
        private boolean padB3_1_3, padB3_1_4, padB3_1_5, padB3_1_6, padB3_1_7, padB3_1_8, padB3_1_9, padB3_1_10, padB3_1_11;
        private boolean padB3_1_12, padB3_1_13, padB3_1_14, padB3_1_15, padB3_2, padB3_2_1, padB3_2_2, padB3_2_3, padB3_2_4;
        private boolean padB3_2_5, padB3_2_6, padB3_2_7, padB3_2_8, padB3_2_9, padB3_2_10, padB3_2_11, padB3_2_12, padB3_2_13;
        private boolean padB3_2_14, padB3_2_15, padB3_3, padB3_3_1, padB3_3_2, padB3_3_3, padB3_3_4, padB3_3_5, padB3_3_6;
        private boolean padB3_3_7, padB3_3_8, padB3_3_9, padB3_3_10, padB3_3_11, padB3_3_12, padB3_3_13, padB3_3_14, padB3_3_15;
        private boolean padB3_4, padB3_4_1, padB3_4_2, padB3_4_3, padB3_4_4, padB3_4_5, padB3_4_6, padB3_4_7, padB3_4_8;
        private boolean padB3_4_9, padB3_4_10, padB3_4_11, padB3_4_12, padB3_4_13, padB3_4_14, padB3_4_15, padB3_5, padB3_5_1;
        private boolean padB3_5_2, padB3_5_3, padB3_5_4, padB3_5_5, padB3_5_6, padB3_5_7, padB3_5_8, padB3_5_9, padB3_5_10;
        private boolean padB3_5_11, padB3_5_12, padB3_5_13, padB3_5_14, padB3_5_15, padB3_6, padB3_6_1, padB3_6_2, padB3_6_3;
        private boolean padB3_6_4, padB3_6_5, padB3_6_6, padB3_6_7, padB3_6_8, padB3_6_9, padB3_6_10, padB3_6_11, padB3_6_12;
        private boolean padB3_6_13, padB3_6_14, padB3_6_15, padB3_7, padB3_7_1, padB3_7_2, padB3_7_3, padB3_7_4, padB3_7_5;
        private boolean padB3_7_6, padB3_7_7, padB3_7_8, padB3_7_9, padB3_7_10, padB3_7_11, padB3_7_12, padB3_7_13, padB3_7_14;
        private boolean padB3_7_15, padB3_8, padB3_8_1, padB3_8_2, padB3_8_3, padB3_8_4, padB3_8_5, padB3_8_6, padB3_8_7;
        private boolean padB3_8_8, padB3_8_9, padB3_8_10, padB3_8_11, padB3_8_12, padB3_8_13, padB3_8_14, padB3_8_15, padB3_9;
        private boolean padB3_9_1, padB3_9_2, padB3_9_3, padB3_9_4, padB3_9_5, padB3_9_6, padB3_9_7, padB3_9_8, padB3_9_9;
        private boolean padB3_9_10, padB3_9_11, padB3_9_12, padB3_9_13, padB3_9_14, padB3_9_15, padB3_10, padB3_10_1, padB3_10_2;
        private boolean padB3_10_3, padB3_10_4, padB3_10_5, padB3_10_6, padB3_10_7, padB3_10_8, padB3_10_9, padB3_10_10, padB3_10_11;
        private boolean padB3_10_12, padB3_10_13, padB3_10_14, padB3_10_15, padB3_11, padB3_11_1, padB3_11_2, padB3_11_3, padB3_11_4;
        private boolean padB3_11_5, padB3_11_6, padB3_11_7, padB3_11_8, padB3_11_9, padB3_11_10, padB3_11_11, padB3_11_12, padB3_11_13;
        private boolean padB3_11_14, padB3_11_15, padB3_12, padB3_12_1, padB3_12_2, padB3_12_3, padB3_12_4, padB3_12_5, padB3_12_6;
        private boolean padB3_12_7, padB3_12_8, padB3_12_9, padB3_12_10, padB3_12_11, padB3_12_12, padB3_12_13, padB3_12_14, padB3_12_15;
        private boolean padB3_13, padB3_13_1, padB3_13_2, padB3_13_3, padB3_13_4, padB3_13_5, padB3_13_6, padB3_13_7, padB3_13_8;
        private boolean padB3_13_9, padB3_13_10, padB3_13_11, padB3_13_12, padB3_13_13, padB3_13_14, padB3_13_15, padB3_14, padB3_14_1;
        private boolean padB3_14_2, padB3_14_3, padB3_14_4, padB3_14_5, padB3_14_6, padB3_14_7, padB3_14_8, padB3_14_9, padB3_14_10;
        private boolean padB3_14_11, padB3_14_12, padB3_14_13, padB3_14_14, padB3_14_15, padB3_15, padB3_15_1, padB3_15_2, padB3_15_3;
        private boolean padB3_15_4, padB3_15_5, padB3_15_6, padB3_15_7, padB3_15_8, padB3_15_9, padB3_15_10, padB3_15_11, padB3_15_12;
        private boolean padB3_15_13, padB3_15_14, padB3_15_15;
    }

    /**
     * Adds no fields; this is the type that _jmh_tryInit_blackholeState instantiates and the entry
     * methods pass around.
     */
    final static class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {

    }

    /**
     * Same layering as the blackhole chain, but rooted at the benchmark class, so the object whose
     * initialize method is called carries the padding and state fields within itself.
     */
    static class ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B1
            extends ForwardChainingSchemaCachingRDFSInferencerBenchmark {
        // Padding for false sharing exclusion
        private boolean padFB1_0, padFB1_0_1, padFB1_0_2, padFB1_0_3, padFB1_0_4, padFB1_0_5, padFB1_0_6, padFB1_0_7, padFB1_0_8, padFB1_0_9;
        private boolean padFB1_0_10, padFB1_0_11, padFB1_0_12, padFB1_0_13, padFB1_0_14, padFB1_0_15, padFB1_1, padFB1_1_1, padFB1_1_2;
        private boolean padFB1_1_3, padFB1_1_4, padFB1_1_5, padFB1_1_6, padFB1_1_7, padFB1_1_8, padFB1_1_9, padFB1_1_10, padFB1_1_11;
        private boolean padFB1_1_12, padFB1_1_13, padFB1_1_14, padFB1_1_15, padFB1_2, padFB1_2_1, padFB1_2_2, padFB1_2_3, padFB1_2_4;
        private boolean padFB1_2_5, padFB1_2_6, padFB1_2_7, padFB1_2_8, padFB1_2_9, padFB1_2_10, padFB1_2_11, padFB1_2_12, padFB1_2_13;
        private boolean padFB1_2_14, padFB1_2_15, padFB1_3, padFB1_3_1, padFB1_3_2, padFB1_3_3, padFB1_3_4, padFB1_3_5, padFB1_3_6;
        private boolean padFB1_3_7, padFB1_3_8, padFB1_3_9, padFB1_3_10, padFB1_3_11, padFB1_3_12, padFB1_3_13, padFB1_3_14, padFB1_3_15;
        private boolean padFB1_4, padFB1_4_1, padFB1_4_2, padFB1_4_3, padFB1_4_4, padFB1_4_5, padFB1_4_6, padFB1_4_7, padFB1_4_8;
        private boolean padFB1_4_9, padFB1_4_10, padFB1_4_11, padFB1_4_12, padFB1_4_13, padFB1_4_14, padFB1_4_15, padFB1_5, padFB1_5_1;
        private boolean padFB1_5_2, padFB1_5_3, padFB1_5_4, padFB1_5_5, padFB1_5_6, padFB1_5_7, padFB1_5_8, padFB1_5_9, padFB1_5_10;
        private boolean padFB1_5_11, padFB1_5_12, padFB1_5_13, padFB1_5_14, padFB1_5_15, padFB1_6, padFB1_6_1, padFB1_6_2, padFB1_6_3;
        private boolean padFB1_6_4, padFB1_6_5, padFB1_6_6, padFB1_6_7, padFB1_6_8, padFB1_6_9, padFB1_6_10, padFB1_6_11, padFB1_6_12;
        private boolean padFB1_6_13, padFB1_6_14, padFB1_6_15, padFB1_7, padFB1_7_1, padFB1_7_2, padFB1_7_3, padFB1_7_4, padFB1_7_5;
        private boolean padFB1_7_6, padFB1_7_7, padFB1_7_8, padFB1_7_9, padFB1_7_10, padFB1_7_11, padFB1_7_12, padFB1_7_13, padFB1_7_14;
        private boolean padFB1_7_15, padFB1_8, padFB1_8_1, padFB1_8_2, padFB1_8_3, padFB1_8_4, padFB1_8_5, padFB1_8_6, padFB1_8_7;
        private boolean padFB1_8_8, padFB1_8_9, padFB1_8_10, padFB1_8_11, padFB1_8_12, padFB1_8_13, padFB1_8_14, padFB1_8_15, padFB1_9;
        private boolean padFB1_9_1, padFB1_9_2, padFB1_9_3, padFB1_9_4, padFB1_9_5, padFB1_9_6, padFB1_9_7, padFB1_9_8, padFB1_9_9;
        private boolean padFB1_9_10, padFB1_9_11, padFB1_9_12, padFB1_9_13, padFB1_9_14, padFB1_9_15, padFB1_10, padFB1_10_1, padFB1_10_2;
        private boolean padFB1_10_3, padFB1_10_4, padFB1_10_5, padFB1_10_6, padFB1_10_7, padFB1_10_8, padFB1_10_9, padFB1_10_10, padFB1_10_11;
        private boolean padFB1_10_12, padFB1_10_13, padFB1_10_14, padFB1_10_15, padFB1_11, padFB1_11_1, padFB1_11_2, padFB1_11_3, padFB1_11_4;
        private boolean padFB1_11_5, padFB1_11_6, padFB1_11_7, padFB1_11_8, padFB1_11_9, padFB1_11_10, padFB1_11_11, padFB1_11_12, padFB1_11_13;
        private boolean padFB1_11_14, padFB1_11_15, padFB1_12, padFB1_12_1, padFB1_12_2, padFB1_12_3, padFB1_12_4, padFB1_12_5, padFB1_12_6;
        private boolean padFB1_12_7, padFB1_12_8, padFB1_12_9, padFB1_12_10, padFB1_12_11, padFB1_12_12, padFB1_12_13, padFB1_12_14, padFB1_12_15;
        private boolean padFB1_13, padFB1_13_1, padFB1_13_2, padFB1_13_3, padFB1_13_4, padFB1_13_5, padFB1_13_6, padFB1_13_7, padFB1_13_8;
        private boolean padFB1_13_9, padFB1_13_10, padFB1_13_11, padFB1_13_12, padFB1_13_13, padFB1_13_14, padFB1_13_15, padFB1_14, padFB1_14_1;
        private boolean padFB1_14_2, padFB1_14_3, padFB1_14_4, padFB1_14_5, padFB1_14_6, padFB1_14_7, padFB1_14_8, padFB1_14_9, padFB1_14_10;
        private boolean padFB1_14_11, padFB1_14_12, padFB1_14_13, padFB1_14_14, padFB1_14_15, padFB1_15, padFB1_15_1, padFB1_15_2, padFB1_15_3;
        private boolean padFB1_15_4, padFB1_15_5, padFB1_15_6, padFB1_15_7, padFB1_15_8, padFB1_15_9, padFB1_15_10, padFB1_15_11, padFB1_15_12;
        private boolean padFB1_15_13, padFB1_15_14, padFB1_15_15;
    }

    /**
     * Middle layer for the benchmark chain, with the same mutex words, updaters and ready flags as
     * the blackhole's middle layer but bound to this class.
     */
    static class ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2
            extends ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B1 {
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
                ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class, "setupTrialMutex");
        public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(
                ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class, "tearTrialMutex");
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class,
                        "setupIterationMutex");
        public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class,
                        "tearIterationMutex");
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class,
                        "setupInvocationMutex");
        public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2.class,
                        "tearInvocationMutex");

        public boolean readyTrial;
        public boolean readyIteration;
        public boolean readyInvocation;

    }

    /**
     * Trailing padding for the benchmark chain, placed after the middle layer's fields just as on
     * the blackhole side.
     */
    static class ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B3
            extends ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B2 {
        // Padding for false sharing exclusion
        private boolean padFB3_0, padFB3_0_1, padFB3_0_2, padFB3_0_3, padFB3_0_4, padFB3_0_5, padFB3_0_6, padFB3_0_7, padFB3_0_8, padFB3_0_9;
        private boolean padFB3_0_10, padFB3_0_11, padFB3_0_12, padFB3_0_13, padFB3_0_14, padFB3_0_15, padFB3_1, padFB3_1_1, padFB3_1_2;
        private boolean padFB3_1_3, padFB3_1_4, padFB3_1_5, padFB3_1_6, padFB3_1_7, padFB3_1_8, padFB3_1_9, padFB3_1_10, padFB3_1_11;
        private boolean padFB3_1_12, padFB3_1_13, padFB3_1_14, padFB3_1_15, padFB3_2, padFB3_2_1, padFB3_2_2, padFB3_2_3, padFB3_2_4;
        private boolean padFB3_2_5, padFB3_2_6, padFB3_2_7, padFB3_2_8, padFB3_2_9, padFB3_2_10, padFB3_2_11, padFB3_2_12, padFB3_2_13;
        private boolean padFB3_2_14, padFB3_2_15, padFB3_3, padFB3_3_1, padFB3_3_2, padFB3_3_3, padFB3_3_4, padFB3_3_5, padFB3_3_6;
        private boolean padFB3_3_7, padFB3_3_8, padFB3_3_9, padFB3_3_10, padFB3_3_11, padFB3_3_12, padFB3_3_13, padFB3_3_14, padFB3_3_15;
        private boolean padFB3_4, padFB3_4_1, padFB3_4_2, padFB3_4_3, padFB3_4_4, padFB3_4_5, padFB3_4_6, padFB3_4_7, padFB3_4_8;
        private boolean padFB3_4_9, padFB3_4_10, padFB3_4_11, padFB3_4_12, padFB3_4_13, padFB3_4_14, padFB3_4_15, padFB3_5, padFB3_5_1;
        private boolean padFB3_5_2, padFB3_5_3, padFB3_5_4, padFB3_5_5, padFB3_5_6, padFB3_5_7, padFB3_5_8, padFB3_5_9, padFB3_5_10;
        private boolean padFB3_5_11, padFB3_5_12, padFB3_5_13, padFB3_5_14, padFB3_5_15, padFB3_6, padFB3_6_1, padFB3_6_2, padFB3_6_3;
        private boolean padFB3_6_4, padFB3_6_5, padFB3_6_6, padFB3_6_7, padFB3_6_8, padFB3_6_9, padFB3_6_10, padFB3_6_11, padFB3_6_12;
        private boolean padFB3_6_13, padFB3_6_14, padFB3_6_15, padFB3_7, padFB3_7_1, padFB3_7_2, padFB3_7_3, padFB3_7_4, padFB3_7_5;
        private boolean padFB3_7_6, padFB3_7_7, padFB3_7_8, padFB3_7_9, padFB3_7_10, padFB3_7_11, padFB3_7_12, padFB3_7_13, padFB3_7_14;
        private boolean padFB3_7_15, padFB3_8, padFB3_8_1, padFB3_8_2, padFB3_8_3, padFB3_8_4, padFB3_8_5, padFB3_8_6, padFB3_8_7;
        private boolean padFB3_8_8, padFB3_8_9, padFB3_8_10, padFB3_8_11, padFB3_8_12, padFB3_8_13, padFB3_8_14, padFB3_8_15, padFB3_9;
        private boolean padFB3_9_1, padFB3_9_2, padFB3_9_3, padFB3_9_4, padFB3_9_5, padFB3_9_6, padFB3_9_7, padFB3_9_8, padFB3_9_9;
        private boolean padFB3_9_10, padFB3_9_11, padFB3_9_12, padFB3_9_13, padFB3_9_14, padFB3_9_15, padFB3_10, padFB3_10_1, padFB3_10_2;
        private boolean padFB3_10_3, padFB3_10_4, padFB3_10_5, padFB3_10_6, padFB3_10_7, padFB3_10_8, padFB3_10_9, padFB3_10_10, padFB3_10_11;
        private boolean padFB3_10_12, padFB3_10_13, padFB3_10_14, padFB3_10_15, padFB3_11, padFB3_11_1, padFB3_11_2, padFB3_11_3, padFB3_11_4;
        private boolean padFB3_11_5, padFB3_11_6, padFB3_11_7, padFB3_11_8, padFB3_11_9, padFB3_11_10, padFB3_11_11, padFB3_11_12, padFB3_11_13;
        private boolean padFB3_11_14, padFB3_11_15, padFB3_12, padFB3_12_1, padFB3_12_2, padFB3_12_3, padFB3_12_4, padFB3_12_5, padFB3_12_6;
        private boolean padFB3_12_7, padFB3_12_8, padFB3_12_9, padFB3_12_10, padFB3_12_11, padFB3_12_12, padFB3_12_13, padFB3_12_14, padFB3_12_15;
        private boolean padFB3_13, padFB3_13_1, padFB3_13_2, padFB3_13_3, padFB3_13_4, padFB3_13_5, padFB3_13_6, padFB3_13_7, padFB3_13_8;
        private boolean padFB3_13_9, padFB3_13_10, padFB3_13_11, padFB3_13_12, padFB3_13_13, padFB3_13_14, padFB3_13_15, padFB3_14, padFB3_14_1;
        private boolean padFB3_14_2, padFB3_14_3, padFB3_14_4, padFB3_14_5, padFB3_14_6, padFB3_14_7, padFB3_14_8, padFB3_14_9, padFB3_14_10;
        private boolean padFB3_14_11, padFB3_14_12, padFB3_14_13, padFB3_14_14, padFB3_14_15, padFB3_15, padFB3_15_1, padFB3_15_2, padFB3_15_3;
        private boolean padFB3_15_4, padFB3_15_5, padFB3_15_6, padFB3_15_7, padFB3_15_8, padFB3_15_9, padFB3_15_10, padFB3_15_11, padFB3_15_12;
        private boolean padFB3_15_13, padFB3_15_14, padFB3_15_15;
    }

    /**
     * Adds no fields; this is the type that _jmh_tryInit_benchmarkState creates, and its inherited
     * initialize method is what every measured loop calls.
     */
    final static class ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh
            extends ForwardChainingSchemaCachingRDFSInferencerBenchmark_1_jmh_B3 {

    }
}
