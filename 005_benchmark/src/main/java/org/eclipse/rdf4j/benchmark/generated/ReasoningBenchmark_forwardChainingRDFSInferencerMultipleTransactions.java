/*
 * Runs ReasoningBenchmark's forwardChainingRDFSInferencerMultipleTransactions method under four
 * measurement modes: throughput, average time, sampled time and single shot. Each mode entry
 * method checks the thread's subgroup and fetches two state objects cached on this instance from
 * initBlackhole and initBenchmark. It then calls the workload uncounted through the warmup
 * handshake with InfraControl, hands off to a mode-specific loop that counts calls or records
 * timings, and calls the workload again through the warmdown handshake. Finally it wraps the
 * numbers in a JMH Result. The cached state is reused across iterations and dropped after the last
 * one, and its class hierarchies surround the coordination fields with padding blocks.
 */
package org.eclipse.rdf4j.benchmark.generated;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.eclipse.rdf4j.benchmark.ReasoningBenchmark;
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
 * State kept in this instance's fields, namely the two cached state objects and startRndMask,
 * persists between calls of the mode methods, so consecutive iterations reuse the same workload
 * object and sampling mask.
 */
public final class ReasoningBenchmark_forwardChainingRDFSInferencerMultipleTransactions {

    // Padding against false sharing with neighbouring objects.
    private boolean pad00, pad00_1, pad00_2, pad00_3, pad00_4, pad00_5, pad00_6, pad00_7, pad00_8, pad00_9, pad00_10, pad00_11, pad00_12, pad00_13, pad00_14, pad00_15;
    private boolean pad01, pad01_1, pad01_2, pad01_3, pad01_4, pad01_5, pad01_6, pad01_7, pad01_8, pad01_9, pad01_10, pad01_11, pad01_12, pad01_13, pad01_14, pad01_15;
    private boolean pad02, pad02_1, pad02_2, pad02_3, pad02_4, pad02_5, pad02_6, pad02_7, pad02_8, pad02_9, pad02_10, pad02_11, pad02_12, pad02_13, pad02_14, pad02_15;
    private boolean pad03, pad03_1, pad03_2, pad03_3, pad03_4, pad03_5, pad03_6, pad03_7, pad03_8, pad03_9, pad03_10, pad03_11, pad03_12, pad03_13, pad03_14, pad03_15;
    private boolean pad04, pad04_1, pad04_2, pad04_3, pad04_4, pad04_5, pad04_6, pad04_7, pad04_8, pad04_9, pad04_10, pad04_11, pad04_12, pad04_13, pad04_14, pad04_15;
    private boolean pad05, pad05_1, pad05_2, pad05_3, pad05_4, pad05_5, pad05_6, pad05_7, pad05_8, pad05_9, pad05_10, pad05_11, pad05_12, pad05_13, pad05_14, pad05_15;
    private boolean pad06, pad06_1, pad06_2, pad06_3, pad06_4, pad06_5, pad06_6, pad06_7, pad06_8, pad06_9, pad06_10, pad06_11, pad06_12, pad06_13, pad06_14, pad06_15;
    private boolean pad07, pad07_1, pad07_2, pad07_3, pad07_4, pad07_5, pad07_6, pad07_7, pad07_8, pad07_9, pad07_10, pad07_11, pad07_12, pad07_13, pad07_14, pad07_15;
    private boolean pad08, pad08_1, pad08_2, pad08_3, pad08_4, pad08_5, pad08_6, pad08_7, pad08_8, pad08_9, pad08_10, pad08_11, pad08_12, pad08_13, pad08_14, pad08_15;
    private boolean pad09, pad09_1, pad09_2, pad09_3, pad09_4, pad09_5, pad09_6, pad09_7, pad09_8, pad09_9, pad09_10, pad09_11, pad09_12, pad09_13, pad09_14, pad09_15;
    private boolean pad10, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
    private boolean pad11, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
    private boolean pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
    private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
    private boolean pad14, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
    private boolean pad15, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;

    /**
     * Sampling mask carried from one sample-time iteration to the next. It starts at the int
     * default 0, which times every batch, and it never shrinks, because the sample loop stores the
     * larger of it and the mask that loop reached.
     */
    int startRndMask;

    /**
     * Throughput mode: returns one primary result built from the number of workload calls
     * completed between the measured start and stop times.
     */
    public Collection<? extends Result> forwardChainingRDFSInferencerMultipleTransactions_Throughput(InfraControl control, ThreadParams threadParams) throws Throwable {
        // Only subgroup 0 runs the workload; any other index means the threads were split among
        // groups in a way this single-method benchmark cannot handle, so it throws.
        if (threadParams.getSubgroupIndex() == 0) {
            // On later iterations both init calls return the same cached objects, so trial-level
            // state survives between iterations.
            BlackholeState blackhole = initBlackhole(control, threadParams);
            ReasoningBenchmarkState benchmark = initBenchmark(control, threadParams);

            control.preSetup();

            // readyIteration is false when an iteration starts, so the sinks are cleared once per
            // iteration entry; the flag is reset after warmdown so the next entry clears them
            // again.
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }

            // After announcing readiness, this thread keeps calling the workload until the control
            // clears warmupShouldWait. Those calls are not counted, and the measured loop starts
            // with the thread already running.
            control.announceWarmupReady();
            while (control.warmupShouldWait) {
                benchmark.forwardChainingRDFSInferencerMultipleTransactions();
            }

            // RawResults takes the ops-per-invocation factor; the loop below fills in startTime,
            // stopTime and operations.
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

            forwardChainingRDFSInferencerMultipleTransactions_thrpt_jmhLoop(control, res, benchmark, blackhole);

            // Long integer division by the batch size: 1000 counted calls with batch size 10 give
            // 100, and 1005 calls would also give 100.
            res.operations /= control.iterationParams.getBatchSize();

            // Go to teardown
            control.announceWarmdownReady();
            // Warmdown keeps calling the workload, uncounted, while the control asks this thread
            // to wait. An interrupt during that wait or during preTearDown switches to the forced
            // teardown path instead of propagating.
            try {
                while (control.warmdownShouldWait) {
                    benchmark.forwardChainingRDFSInferencerMultipleTransactions();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }

            // Resetting the flag here is what lets the next iteration's entry clear the sinks
            // again.
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }

            // After the last iteration the cached objects are dropped, so any later trial run on
            // this instance builds fresh state through initBlackhole and initBenchmark.
            if (control.isLastIteration()) {
                cachedBenchmark = null;
                cachedBlackhole = null;
            }

            Collection<Result> results = new ArrayList<>();
            // The result pairs the divided operation count with the elapsed time taken from res,
            // reported in the benchmark's configured time unit.
            results.add(new ThroughputResult(ResultRole.PRIMARY, "forwardChainingRDFSInferencerMultipleTransactions", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * Counts workload calls between two nanoTime reads. Because it is a do-while, at least one
     * call is made even if isDone is already set, so operations is at least 1 when the method
     * returns normally.
     */
    public void forwardChainingRDFSInferencerMultipleTransactions_thrpt_jmhLoop(InfraControl control, RawResults result, ReasoningBenchmarkState benchmark, BlackholeState blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;

        // The start time is read immediately before the first call, so only the loop body is
        // inside the measured span.
        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingRDFSInferencerMultipleTransactions();

            operations++;
        } while(!control.isDone);
        result.stopTime = System.nanoTime();

        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Average-time mode: the same sequence of steps as the throughput method; only the result type
     * differs, and AverageTimeResult turns the same count and elapsed time into time per
     * operation.
     */
    public Collection<? extends Result> forwardChainingRDFSInferencerMultipleTransactions_AverageTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            BlackholeState blackhole = initBlackhole(control, threadParams);
            ReasoningBenchmarkState benchmark = initBenchmark(control, threadParams);

            control.preSetup();

            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }

            control.announceWarmupReady();
            while (control.warmupShouldWait) {
                benchmark.forwardChainingRDFSInferencerMultipleTransactions();
            }

            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

            forwardChainingRDFSInferencerMultipleTransactions_avgt_jmhLoop(control, res, benchmark, blackhole);

            // Same long division by batch size as the throughput path, so the two modes report
            // counts on the same basis.
            res.operations /= control.iterationParams.getBatchSize();

            // Go to teardown
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait) {
                    benchmark.forwardChainingRDFSInferencerMultipleTransactions();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }

            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }

            if (control.isLastIteration()) {
                cachedBenchmark = null;
                cachedBlackhole = null;
            }

            Collection<Result> results = new ArrayList<>();
            results.add(new AverageTimeResult(ResultRole.PRIMARY, "forwardChainingRDFSInferencerMultipleTransactions", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * Same body as the throughput loop, so a change to one should be mirrored in the other to keep
     * the two modes comparable.
     */
    public void forwardChainingRDFSInferencerMultipleTransactions_avgt_jmhLoop(InfraControl control, RawResults result, ReasoningBenchmarkState benchmark, BlackholeState blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;

        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingRDFSInferencerMultipleTransactions();

            operations++;
        } while(!control.isDone);
        result.stopTime = System.nanoTime();

        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Sample-time mode: instead of a single count, it fills a SampleBuffer with timings of
     * individual batches and reports their distribution.
     */
    public Collection<? extends Result> forwardChainingRDFSInferencerMultipleTransactions_SampleTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            BlackholeState blackhole = initBlackhole(control, threadParams);
            ReasoningBenchmarkState benchmark = initBenchmark(control, threadParams);

            control.preSetup();

            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }

            control.announceWarmupReady();
            while (control.warmupShouldWait) {
                benchmark.forwardChainingRDFSInferencerMultipleTransactions();
            }

            // Cap on samples per cycle at 20 per millisecond of iteration time: a 1000 ms
            // iteration gives 20000. The long product is narrowed to int by the cast.
            int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20); // at max, 20 samples per millisecond.
            int batchSize = control.iterationParams.getBatchSize();
            // The buffer is filled only by the sample loop and then handed unchanged to
            // SampleTimeResult.
            SampleBuffer buffer = new SampleBuffer();

            // opsPerInv and batchSize are read here once and passed in, so the loop does not query
            // the control on each pass.
            forwardChainingRDFSInferencerMultipleTransactions_sample_jmhLoop(control, buffer, targetSamples, control.benchmarkParams.getOpsPerInvocation(), batchSize, benchmark, blackhole);

            // Go to teardown
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait) {
                    benchmark.forwardChainingRDFSInferencerMultipleTransactions();
                }
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }

            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }

            if (control.isLastIteration()) {
                cachedBenchmark = null;
                cachedBlackhole = null;
            }

            Collection<Result> results = new ArrayList<>();
            // Unlike the count-based modes, this result is built from the whole buffer, not from a
            // start and stop time.
            results.add(new SampleTimeResult(ResultRole.PRIMARY, "forwardChainingRDFSInferencerMultipleTransactions", buffer, control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * Times only a random subset of batches. A batch is timed when the bits of the pseudo-random
     * value selected by rndMask are all zero, so mask 0 times every batch, mask 1 about every
     * second batch and mask 3 about every fourth.
     */
    public void forwardChainingRDFSInferencerMultipleTransactions_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv, int batchSize, ReasoningBenchmarkState benchmark, BlackholeState blackhole) throws Throwable {
        long realTime = 0;

        // Seeding from the clock makes the set of sampled batches differ between runs; the cast
        // keeps the low 32 bits.
        int rnd = (int) System.nanoTime();
        // The loop resumes from the mask carried over from earlier iterations rather than from 0.
        int rndMask = startRndMask;
        long time = 0;
        int currentStride = 0;

        do {
            // The multiply-and-add wraps around in int arithmetic. With an odd increment and a
            // multiplier one more than a multiple of four, the sequence passes through every
            // 32-bit value before repeating.
            rnd = rnd * 1664525 + 1013904223; // linear congruential step
            boolean sample = (rnd & rndMask) == 0;

            if (sample) {
                // The clock is read only for sampled batches, so unsampled batches carry no timing
                // overhead.
                time = System.nanoTime();
            }

            for (int b = 0; b < batchSize; b++) {
                // volatileSpoiler is checked before every call. When it is set, the method returns
                // at once without recording the current batch and without updating startRndMask.
                if (control.volatileSpoiler) return;
                benchmark.forwardChainingRDFSInferencerMultipleTransactions();
            }

            if (sample) {
                // Records the whole batch's elapsed nanoseconds divided by opsPerInv, in long
                // arithmetic: a 12000 ns batch with opsPerInv 4 stores 3000.
                buffer.add((System.nanoTime() - time) / opsPerInv);

                // Post-increment compares the old count, so with targetSamples 20000 this fires on
                // the 20002nd sample since the last reset.
                if (currentStride++ > targetSamples) {
                    // buffer.half() is paired with widening the mask by one bit, so future batches
                    // are sampled about half as often. The mask goes from 0 to 1, then 3, then 7,
                    // keeping the sample count bounded for long iterations.
                    buffer.half();
                    currentStride = 0;
                    rndMask = (rndMask << 1) + 1;
                }
            }

        } while (!control.isDone);

        // Keeps the widest mask seen, so the next iteration starts at the sampling rate this one
        // settled on instead of restarting at every-batch sampling.
        startRndMask = Math.max(startRndMask, rndMask);
    }

    /**
     * Single-shot mode: there is no warmup or warmdown loop; one batch of calls is timed once and
     * reported as a single elapsed time.
     */
    public Collection<? extends Result> forwardChainingRDFSInferencerMultipleTransactions_SingleShotTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            BlackholeState blackhole = initBlackhole(control, threadParams);
            ReasoningBenchmarkState benchmark = initBenchmark(control, threadParams);

            control.preSetup();

            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }

            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

            // The batch size is the whole workload for this mode: it sets how many calls fall
            // inside the single measured span.
            int batchSize = control.iterationParams.getBatchSize();
            forwardChainingRDFSInferencerMultipleTransactions_ss_jmhStub(control, batchSize, res, benchmark, blackhole);

            // Called directly, outside any try block, so an InterruptedException here propagates
            // to the caller instead of taking the forced teardown path used by the other modes.
            control.preTearDown();

            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }

            if (control.isLastIteration()) {
                cachedBenchmark = null;
                cachedBlackhole = null;
            }

            Collection<Result> results = new ArrayList<>();
            // SingleShotResult receives only the elapsed time; res.operations is never set on this
            // path.
            results.add(new SingleShotResult(ResultRole.PRIMARY, "forwardChainingRDFSInferencerMultipleTransactions", res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * Times one pass of batchSize workload calls. With batchSize 0 the loop is skipped and the
     * span covers only the two clock reads.
     */
    public void forwardChainingRDFSInferencerMultipleTransactions_ss_jmhStub(InfraControl control, int batchSize, RawResults result, ReasoningBenchmarkState benchmark, BlackholeState blackhole) throws Throwable {
        long realTime = 0;

        result.startTime = System.nanoTime();

        for (int b = 0; b < batchSize; b++) {
            if (control.volatileSpoiler) return;
            benchmark.forwardChainingRDFSInferencerMultipleTransactions();
        }

        result.stopTime = System.nanoTime();

        result.realTime = realTime;
    }

    /**
     * First block of 256 boolean padding fields (16 per line) for the Blackhole state. It comes
     * before the coordination fields declared one level down in BlackholeMutexes.
     */
    static class BlackholePad1 extends Blackhole {
        private boolean pad00, pad00_1, pad00_2, pad00_3, pad00_4, pad00_5, pad00_6, pad00_7, pad00_8, pad00_9, pad00_10, pad00_11, pad00_12, pad00_13, pad00_14, pad00_15;
        private boolean pad01, pad01_1, pad01_2, pad01_3, pad01_4, pad01_5, pad01_6, pad01_7, pad01_8, pad01_9, pad01_10, pad01_11, pad01_12, pad01_13, pad01_14, pad01_15;
        private boolean pad02, pad02_1, pad02_2, pad02_3, pad02_4, pad02_5, pad02_6, pad02_7, pad02_8, pad02_9, pad02_10, pad02_11, pad02_12, pad02_13, pad02_14, pad02_15;
        private boolean pad03, pad03_1, pad03_2, pad03_3, pad03_4, pad03_5, pad03_6, pad03_7, pad03_8, pad03_9, pad03_10, pad03_11, pad03_12, pad03_13, pad03_14, pad03_15;
        private boolean pad04, pad04_1, pad04_2, pad04_3, pad04_4, pad04_5, pad04_6, pad04_7, pad04_8, pad04_9, pad04_10, pad04_11, pad04_12, pad04_13, pad04_14, pad04_15;
        private boolean pad05, pad05_1, pad05_2, pad05_3, pad05_4, pad05_5, pad05_6, pad05_7, pad05_8, pad05_9, pad05_10, pad05_11, pad05_12, pad05_13, pad05_14, pad05_15;
        private boolean pad06, pad06_1, pad06_2, pad06_3, pad06_4, pad06_5, pad06_6, pad06_7, pad06_8, pad06_9, pad06_10, pad06_11, pad06_12, pad06_13, pad06_14, pad06_15;
        private boolean pad07, pad07_1, pad07_2, pad07_3, pad07_4, pad07_5, pad07_6, pad07_7, pad07_8, pad07_9, pad07_10, pad07_11, pad07_12, pad07_13, pad07_14, pad07_15;
        private boolean pad08, pad08_1, pad08_2, pad08_3, pad08_4, pad08_5, pad08_6, pad08_7, pad08_8, pad08_9, pad08_10, pad08_11, pad08_12, pad08_13, pad08_14, pad08_15;
        private boolean pad09, pad09_1, pad09_2, pad09_3, pad09_4, pad09_5, pad09_6, pad09_7, pad09_8, pad09_9, pad09_10, pad09_11, pad09_12, pad09_13, pad09_14, pad09_15;
        private boolean pad10, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
        private boolean pad11, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
        private boolean pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
        private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
        private boolean pad14, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
        private boolean pad15, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;

    }

    /**
     * Holds setup and teardown mutex words for each level (trial, iteration, invocation) plus the
     * readiness flags for the Blackhole state object. The static updaters allow atomic operations
     * on these volatile ints without wrapping each one in an AtomicInteger.
     */
    static class BlackholeMutexes extends BlackholePad1 {
        // These are used by the infrastructure to prevent contention:
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;

        /**
         * newUpdater looks each field up by name and requires a volatile int declared in this
         * class; renaming or retyping one of these fields makes class initialization fail.
         */
        public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "setupTrialMutex");
        public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "tearTrialMutex");

        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;

        public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "setupIterationMutex");
        public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "tearIterationMutex");

        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;

        public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "setupInvocationMutex");
        public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BlackholeMutexes.class, "tearInvocationMutex");

        // This field allows to coordinate the level Trial/Iteration change
        public boolean readyTrial;

        // This field allows to coordinate the level Iteration/Invocation change
        public boolean readyIteration;

        // This field allows to coordinate the level Invocation/Benchmark change
        public boolean readyInvocation;
    }

    /**
     * Second block of 256 booleans, declared below the coordination fields so that the mutexes and
     * flags are surrounded by padding on both sides in the inheritance chain.
     */
    static class BlackholePad2 extends BlackholeMutexes {
        private boolean pad00, pad00_1, pad00_2, pad00_3, pad00_4, pad00_5, pad00_6, pad00_7, pad00_8, pad00_9, pad00_10, pad00_11, pad00_12, pad00_13, pad00_14, pad00_15;
        private boolean pad01, pad01_1, pad01_2, pad01_3, pad01_4, pad01_5, pad01_6, pad01_7, pad01_8, pad01_9, pad01_10, pad01_11, pad01_12, pad01_13, pad01_14, pad01_15;
        private boolean pad02, pad02_1, pad02_2, pad02_3, pad02_4, pad02_5, pad02_6, pad02_7, pad02_8, pad02_9, pad02_10, pad02_11, pad02_12, pad02_13, pad02_14, pad02_15;
        private boolean pad03, pad03_1, pad03_2, pad03_3, pad03_4, pad03_5, pad03_6, pad03_7, pad03_8, pad03_9, pad03_10, pad03_11, pad03_12, pad03_13, pad03_14, pad03_15;
        private boolean pad04, pad04_1, pad04_2, pad04_3, pad04_4, pad04_5, pad04_6, pad04_7, pad04_8, pad04_9, pad04_10, pad04_11, pad04_12, pad04_13, pad04_14, pad04_15;
        private boolean pad05, pad05_1, pad05_2, pad05_3, pad05_4, pad05_5, pad05_6, pad05_7, pad05_8, pad05_9, pad05_10, pad05_11, pad05_12, pad05_13, pad05_14, pad05_15;
        private boolean pad06, pad06_1, pad06_2, pad06_3, pad06_4, pad06_5, pad06_6, pad06_7, pad06_8, pad06_9, pad06_10, pad06_11, pad06_12, pad06_13, pad06_14, pad06_15;
        private boolean pad07, pad07_1, pad07_2, pad07_3, pad07_4, pad07_5, pad07_6, pad07_7, pad07_8, pad07_9, pad07_10, pad07_11, pad07_12, pad07_13, pad07_14, pad07_15;
        private boolean pad08, pad08_1, pad08_2, pad08_3, pad08_4, pad08_5, pad08_6, pad08_7, pad08_8, pad08_9, pad08_10, pad08_11, pad08_12, pad08_13, pad08_14, pad08_15;
        private boolean pad09, pad09_1, pad09_2, pad09_3, pad09_4, pad09_5, pad09_6, pad09_7, pad09_8, pad09_9, pad09_10, pad09_11, pad09_12, pad09_13, pad09_14, pad09_15;
        private boolean pad10, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
        private boolean pad11, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
        private boolean pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
        private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
        private boolean pad14, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
        private boolean pad15, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;

    }

    /**
     * Leaf type that the runner methods use. It adds no members and exists only to sit at the
     * bottom of the padded hierarchy.
     */
    static final class BlackholeState extends BlackholePad2 {

    }

    /**
     * Created lazily by initBlackhole and set back to null after the last iteration of a mode
     * method.
     */
    BlackholeState cachedBlackhole;

    /**
     * Returns the cached Blackhole state, creating it on first use. readyTrial is set only when
     * the object is created, so it marks trial-level readiness once per trial rather than once per
     * iteration.
     */
    BlackholeState initBlackhole(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (cachedBlackhole == null) {
            BlackholeState blackhole = new BlackholeState();
            blackhole.readyTrial = true;
            cachedBlackhole = blackhole;
        }

        return cachedBlackhole;
    }

    /**
     * First padding block for the workload state. Since the workload class is its superclass, the
     * benchmark's own fields come before this padding.
     */
    static class ReasoningBenchmarkPad1 extends ReasoningBenchmark {
        private boolean pad00, pad00_1, pad00_2, pad00_3, pad00_4, pad00_5, pad00_6, pad00_7, pad00_8, pad00_9, pad00_10, pad00_11, pad00_12, pad00_13, pad00_14, pad00_15;
        private boolean pad01, pad01_1, pad01_2, pad01_3, pad01_4, pad01_5, pad01_6, pad01_7, pad01_8, pad01_9, pad01_10, pad01_11, pad01_12, pad01_13, pad01_14, pad01_15;
        private boolean pad02, pad02_1, pad02_2, pad02_3, pad02_4, pad02_5, pad02_6, pad02_7, pad02_8, pad02_9, pad02_10, pad02_11, pad02_12, pad02_13, pad02_14, pad02_15;
        private boolean pad03, pad03_1, pad03_2, pad03_3, pad03_4, pad03_5, pad03_6, pad03_7, pad03_8, pad03_9, pad03_10, pad03_11, pad03_12, pad03_13, pad03_14, pad03_15;
        private boolean pad04, pad04_1, pad04_2, pad04_3, pad04_4, pad04_5, pad04_6, pad04_7, pad04_8, pad04_9, pad04_10, pad04_11, pad04_12, pad04_13, pad04_14, pad04_15;
        private boolean pad05, pad05_1, pad05_2, pad05_3, pad05_4, pad05_5, pad05_6, pad05_7, pad05_8, pad05_9, pad05_10, pad05_11, pad05_12, pad05_13, pad05_14, pad05_15;
        private boolean pad06, pad06_1, pad06_2, pad06_3, pad06_4, pad06_5, pad06_6, pad06_7, pad06_8, pad06_9, pad06_10, pad06_11, pad06_12, pad06_13, pad06_14, pad06_15;
        private boolean pad07, pad07_1, pad07_2, pad07_3, pad07_4, pad07_5, pad07_6, pad07_7, pad07_8, pad07_9, pad07_10, pad07_11, pad07_12, pad07_13, pad07_14, pad07_15;
        private boolean pad08, pad08_1, pad08_2, pad08_3, pad08_4, pad08_5, pad08_6, pad08_7, pad08_8, pad08_9, pad08_10, pad08_11, pad08_12, pad08_13, pad08_14, pad08_15;
        private boolean pad09, pad09_1, pad09_2, pad09_3, pad09_4, pad09_5, pad09_6, pad09_7, pad09_8, pad09_9, pad09_10, pad09_11, pad09_12, pad09_13, pad09_14, pad09_15;
        private boolean pad10, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
        private boolean pad11, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
        private boolean pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
        private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
        private boolean pad14, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
        private boolean pad15, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;

    }

    /**
     * Per-level mutex words and readiness flags for the workload state object, in the same
     * arrangement as the Blackhole chain so both states follow one coordination scheme.
     */
    static class ReasoningBenchmarkMutexes extends ReasoningBenchmarkPad1 {
        // These are used by the infrastructure to prevent contention:
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;

        /**
         * As in the Blackhole chain, these updaters bind to fields by name at class
         * initialization, so the field names and volatile int types must stay as declared.
         */
        public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "setupTrialMutex");
        public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "tearTrialMutex");

        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;

        public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "setupIterationMutex");
        public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "tearIterationMutex");

        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;

        public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "setupInvocationMutex");
        public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmarkMutexes.class, "tearInvocationMutex");

        // This field allows to coordinate the level Trial/Iteration change
        public boolean readyTrial;

        // This field allows to coordinate the level Iteration/Invocation change
        public boolean readyIteration;

        // This field allows to coordinate the level Invocation/Benchmark change
        public boolean readyInvocation;
    }

    /**
     * Closing padding block on the far side of the workload state's coordination fields.
     */
    static class ReasoningBenchmarkPad2 extends ReasoningBenchmarkMutexes {
        private boolean pad00, pad00_1, pad00_2, pad00_3, pad00_4, pad00_5, pad00_6, pad00_7, pad00_8, pad00_9, pad00_10, pad00_11, pad00_12, pad00_13, pad00_14, pad00_15;
        private boolean pad01, pad01_1, pad01_2, pad01_3, pad01_4, pad01_5, pad01_6, pad01_7, pad01_8, pad01_9, pad01_10, pad01_11, pad01_12, pad01_13, pad01_14, pad01_15;
        private boolean pad02, pad02_1, pad02_2, pad02_3, pad02_4, pad02_5, pad02_6, pad02_7, pad02_8, pad02_9, pad02_10, pad02_11, pad02_12, pad02_13, pad02_14, pad02_15;
        private boolean pad03, pad03_1, pad03_2, pad03_3, pad03_4, pad03_5, pad03_6, pad03_7, pad03_8, pad03_9, pad03_10, pad03_11, pad03_12, pad03_13, pad03_14, pad03_15;
        private boolean pad04, pad04_1, pad04_2, pad04_3, pad04_4, pad04_5, pad04_6, pad04_7, pad04_8, pad04_9, pad04_10, pad04_11, pad04_12, pad04_13, pad04_14, pad04_15;
        private boolean pad05, pad05_1, pad05_2, pad05_3, pad05_4, pad05_5, pad05_6, pad05_7, pad05_8, pad05_9, pad05_10, pad05_11, pad05_12, pad05_13, pad05_14, pad05_15;
        private boolean pad06, pad06_1, pad06_2, pad06_3, pad06_4, pad06_5, pad06_6, pad06_7, pad06_8, pad06_9, pad06_10, pad06_11, pad06_12, pad06_13, pad06_14, pad06_15;
        private boolean pad07, pad07_1, pad07_2, pad07_3, pad07_4, pad07_5, pad07_6, pad07_7, pad07_8, pad07_9, pad07_10, pad07_11, pad07_12, pad07_13, pad07_14, pad07_15;
        private boolean pad08, pad08_1, pad08_2, pad08_3, pad08_4, pad08_5, pad08_6, pad08_7, pad08_8, pad08_9, pad08_10, pad08_11, pad08_12, pad08_13, pad08_14, pad08_15;
        private boolean pad09, pad09_1, pad09_2, pad09_3, pad09_4, pad09_5, pad09_6, pad09_7, pad09_8, pad09_9, pad09_10, pad09_11, pad09_12, pad09_13, pad09_14, pad09_15;
        private boolean pad10, pad10_1, pad10_2, pad10_3, pad10_4, pad10_5, pad10_6, pad10_7, pad10_8, pad10_9, pad10_10, pad10_11, pad10_12, pad10_13, pad10_14, pad10_15;
        private boolean pad11, pad11_1, pad11_2, pad11_3, pad11_4, pad11_5, pad11_6, pad11_7, pad11_8, pad11_9, pad11_10, pad11_11, pad11_12, pad11_13, pad11_14, pad11_15;
        private boolean pad12, pad12_1, pad12_2, pad12_3, pad12_4, pad12_5, pad12_6, pad12_7, pad12_8, pad12_9, pad12_10, pad12_11, pad12_12, pad12_13, pad12_14, pad12_15;
        private boolean pad13, pad13_1, pad13_2, pad13_3, pad13_4, pad13_5, pad13_6, pad13_7, pad13_8, pad13_9, pad13_10, pad13_11, pad13_12, pad13_13, pad13_14, pad13_15;
        private boolean pad14, pad14_1, pad14_2, pad14_3, pad14_4, pad14_5, pad14_6, pad14_7, pad14_8, pad14_9, pad14_10, pad14_11, pad14_12, pad14_13, pad14_14, pad14_15;
        private boolean pad15, pad15_1, pad15_2, pad15_3, pad15_4, pad15_5, pad15_6, pad15_7, pad15_8, pad15_9, pad15_10, pad15_11, pad15_12, pad15_13, pad15_14, pad15_15;

    }

    /**
     * Leaf workload type that is instantiated and called by every mode's loop; it adds no members
     * to the padded hierarchy.
     */
    static final class ReasoningBenchmarkState extends ReasoningBenchmarkPad2 {

    }

    /**
     * Created lazily by initBenchmark and cleared after the last iteration, so one workload object
     * serves every iteration of a trial.
     */
    ReasoningBenchmarkState cachedBenchmark;

    /**
     * Builds the workload object once per trial and then returns the cached one. On creation it
     * injects the runner's parameter named param into the field of the same name before marking
     * the object ready.
     */
    ReasoningBenchmarkState initBenchmark(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (cachedBenchmark == null) {
            ReasoningBenchmarkState benchmark = new ReasoningBenchmarkState();
            // getDeclaredField searches only ReasoningBenchmark's own fields, so renaming param or
            // moving it to another class throws NoSuchFieldException out of this method.
            Field f2 = ReasoningBenchmark.class.getDeclaredField("param");
            // setAccessible lets the write below succeed even when the field is not public.
            f2.setAccessible(true);
            // Field.set throws IllegalArgumentException if the value returned by control.getParam
            // cannot be assigned to the field's type.
            f2.set(benchmark, control.getParam("param"));
            // readyTrial is set only after the parameter is injected, so it marks an object that
            // is already configured.
            benchmark.readyTrial = true;
            // The object is cached only after all setup succeeds; if reflection throws, the field
            // stays null and the next call tries again.
            cachedBenchmark = benchmark;
        }

        return cachedBenchmark;
    }
}
