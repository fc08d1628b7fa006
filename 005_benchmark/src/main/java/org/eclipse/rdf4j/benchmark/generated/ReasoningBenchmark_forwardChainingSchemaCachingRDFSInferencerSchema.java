/*
 * Runs ReasoningBenchmark.forwardChainingSchemaCachingRDFSInferencerSchema under the JMH harness
 * in four measurement modes: throughput, average time, sampled time and single-shot time. Each
 * mode's entry point lazily builds a padded Blackhole and a padded benchmark instance, keeps them
 * in fields of this object across iterations, and releases them after the last one. It then
 * follows the InfraControl handshake: setup, warmup calls, a measured loop, warmdown calls and
 * teardown. The measured loops only count calls and read System.nanoTime, and the matching JMH
 * Result class turns those raw numbers into the reported figure. The nested classes stack padding,
 * per-phase mutex fields and ready flags in a fixed superclass chain around the state the loops
 * touch.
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
 * One instance of this class serves one harness thread, and the state fields below belong to that
 * instance. All four mode entry points share blackholeState, benchmarkState and startRndMask, so
 * whichever mode runs sees state left by earlier iterations of the same trial until the last
 * iteration clears it.
 */
public final class ReasoningBenchmark_forwardChainingSchemaCachingRDFSInferencerSchema {
    /**
     * The 256 boolean fields from pad0_0 to pad15_15 only take up space; nothing reads or writes
     * them. They sit in front of startRndMask and the two state references so those fields land
     * away from whatever memory precedes this object. Removing them, or declaring new hot fields
     * above them, changes that layout and can shift the timings.
     */
    private boolean pad0_0;
    private boolean pad0_1;
    private boolean pad0_2;
    private boolean pad0_3;
    private boolean pad0_4;
    private boolean pad0_5;
    private boolean pad0_6;
    private boolean pad0_7;
    private boolean pad0_8;
    private boolean pad0_9;
    private boolean pad0_10;
    private boolean pad0_11;
    private boolean pad0_12;
    private boolean pad0_13;
    private boolean pad0_14;
    private boolean pad0_15;
    private boolean pad1_0;
    private boolean pad1_1;
    private boolean pad1_2;
    private boolean pad1_3;
    private boolean pad1_4;
    private boolean pad1_5;
    private boolean pad1_6;
    private boolean pad1_7;
    private boolean pad1_8;
    private boolean pad1_9;
    private boolean pad1_10;
    private boolean pad1_11;
    private boolean pad1_12;
    private boolean pad1_13;
    private boolean pad1_14;
    private boolean pad1_15;
    private boolean pad2_0;
    private boolean pad2_1;
    private boolean pad2_2;
    private boolean pad2_3;
    private boolean pad2_4;
    private boolean pad2_5;
    private boolean pad2_6;
    private boolean pad2_7;
    private boolean pad2_8;
    private boolean pad2_9;
    private boolean pad2_10;
    private boolean pad2_11;
    private boolean pad2_12;
    private boolean pad2_13;
    private boolean pad2_14;
    private boolean pad2_15;
    private boolean pad3_0;
    private boolean pad3_1;
    private boolean pad3_2;
    private boolean pad3_3;
    private boolean pad3_4;
    private boolean pad3_5;
    private boolean pad3_6;
    private boolean pad3_7;
    private boolean pad3_8;
    private boolean pad3_9;
    private boolean pad3_10;
    private boolean pad3_11;
    private boolean pad3_12;
    private boolean pad3_13;
    private boolean pad3_14;
    private boolean pad3_15;
    private boolean pad4_0;
    private boolean pad4_1;
    private boolean pad4_2;
    private boolean pad4_3;
    private boolean pad4_4;
    private boolean pad4_5;
    private boolean pad4_6;
    private boolean pad4_7;
    private boolean pad4_8;
    private boolean pad4_9;
    private boolean pad4_10;
    private boolean pad4_11;
    private boolean pad4_12;
    private boolean pad4_13;
    private boolean pad4_14;
    private boolean pad4_15;
    private boolean pad5_0;
    private boolean pad5_1;
    private boolean pad5_2;
    private boolean pad5_3;
    private boolean pad5_4;
    private boolean pad5_5;
    private boolean pad5_6;
    private boolean pad5_7;
    private boolean pad5_8;
    private boolean pad5_9;
    private boolean pad5_10;
    private boolean pad5_11;
    private boolean pad5_12;
    private boolean pad5_13;
    private boolean pad5_14;
    private boolean pad5_15;
    private boolean pad6_0;
    private boolean pad6_1;
    private boolean pad6_2;
    private boolean pad6_3;
    private boolean pad6_4;
    private boolean pad6_5;
    private boolean pad6_6;
    private boolean pad6_7;
    private boolean pad6_8;
    private boolean pad6_9;
    private boolean pad6_10;
    private boolean pad6_11;
    private boolean pad6_12;
    private boolean pad6_13;
    private boolean pad6_14;
    private boolean pad6_15;
    private boolean pad7_0;
    private boolean pad7_1;
    private boolean pad7_2;
    private boolean pad7_3;
    private boolean pad7_4;
    private boolean pad7_5;
    private boolean pad7_6;
    private boolean pad7_7;
    private boolean pad7_8;
    private boolean pad7_9;
    private boolean pad7_10;
    private boolean pad7_11;
    private boolean pad7_12;
    private boolean pad7_13;
    private boolean pad7_14;
    private boolean pad7_15;
    private boolean pad8_0;
    private boolean pad8_1;
    private boolean pad8_2;
    private boolean pad8_3;
    private boolean pad8_4;
    private boolean pad8_5;
    private boolean pad8_6;
    private boolean pad8_7;
    private boolean pad8_8;
    private boolean pad8_9;
    private boolean pad8_10;
    private boolean pad8_11;
    private boolean pad8_12;
    private boolean pad8_13;
    private boolean pad8_14;
    private boolean pad8_15;
    private boolean pad9_0;
    private boolean pad9_1;
    private boolean pad9_2;
    private boolean pad9_3;
    private boolean pad9_4;
    private boolean pad9_5;
    private boolean pad9_6;
    private boolean pad9_7;
    private boolean pad9_8;
    private boolean pad9_9;
    private boolean pad9_10;
    private boolean pad9_11;
    private boolean pad9_12;
    private boolean pad9_13;
    private boolean pad9_14;
    private boolean pad9_15;
    private boolean pad10_0;
    private boolean pad10_1;
    private boolean pad10_2;
    private boolean pad10_3;
    private boolean pad10_4;
    private boolean pad10_5;
    private boolean pad10_6;
    private boolean pad10_7;
    private boolean pad10_8;
    private boolean pad10_9;
    private boolean pad10_10;
    private boolean pad10_11;
    private boolean pad10_12;
    private boolean pad10_13;
    private boolean pad10_14;
    private boolean pad10_15;
    private boolean pad11_0;
    private boolean pad11_1;
    private boolean pad11_2;
    private boolean pad11_3;
    private boolean pad11_4;
    private boolean pad11_5;
    private boolean pad11_6;
    private boolean pad11_7;
    private boolean pad11_8;
    private boolean pad11_9;
    private boolean pad11_10;
    private boolean pad11_11;
    private boolean pad11_12;
    private boolean pad11_13;
    private boolean pad11_14;
    private boolean pad11_15;
    private boolean pad12_0;
    private boolean pad12_1;
    private boolean pad12_2;
    private boolean pad12_3;
    private boolean pad12_4;
    private boolean pad12_5;
    private boolean pad12_6;
    private boolean pad12_7;
    private boolean pad12_8;
    private boolean pad12_9;
    private boolean pad12_10;
    private boolean pad12_11;
    private boolean pad12_12;
    private boolean pad12_13;
    private boolean pad12_14;
    private boolean pad12_15;
    private boolean pad13_0;
    private boolean pad13_1;
    private boolean pad13_2;
    private boolean pad13_3;
    private boolean pad13_4;
    private boolean pad13_5;
    private boolean pad13_6;
    private boolean pad13_7;
    private boolean pad13_8;
    private boolean pad13_9;
    private boolean pad13_10;
    private boolean pad13_11;
    private boolean pad13_12;
    private boolean pad13_13;
    private boolean pad13_14;
    private boolean pad13_15;
    private boolean pad14_0;
    private boolean pad14_1;
    private boolean pad14_2;
    private boolean pad14_3;
    private boolean pad14_4;
    private boolean pad14_5;
    private boolean pad14_6;
    private boolean pad14_7;
    private boolean pad14_8;
    private boolean pad14_9;
    private boolean pad14_10;
    private boolean pad14_11;
    private boolean pad14_12;
    private boolean pad14_13;
    private boolean pad14_14;
    private boolean pad14_15;
    private boolean pad15_0;
    private boolean pad15_1;
    private boolean pad15_2;
    private boolean pad15_3;
    private boolean pad15_4;
    private boolean pad15_5;
    private boolean pad15_6;
    private boolean pad15_7;
    private boolean pad15_8;
    private boolean pad15_9;
    private boolean pad15_10;
    private boolean pad15_11;
    private boolean pad15_12;
    private boolean pad15_13;
    private boolean pad15_14;
    /**
     * This is the last padding field. The fields below are the only ones this class's methods
     * actually use.
     */
    private boolean pad15_15;

    /**
     * Holds the sampling mask that the sample loop reached in earlier iterations. It starts at 0,
     * and with mask 0 every batch is timed. The sample loop raises it with Math.max and never
     * lowers it, so each later iteration starts at least as sparse as the widest mask used before.
     */
    int startRndMask;

    /**
     * This holds the lazily created Blackhole for this thread. It is null before the first
     * iteration and again after the last one. _jmh_tryInit_blackholeState fills it, and each mode
     * method sets it back to null when control.isLastIteration() is true.
     */
    Blackhole_1_jmh blackholeState;

    /**
     * This holds the benchmark instance whose method is being timed, with its "param" field
     * already set by reflection. Like blackholeState, it is created on first use and nulled after
     * the last iteration, so a later trial builds and configures a fresh instance.
     */
    ReasoningBenchmark_1_jmh benchmarkState;

    /**
     * Throughput mode: one iteration of calls on this thread, reported as operations over elapsed
     * time. The order of steps is fixed by the harness handshake. State must exist before
     * preSetup, warmup must be announced before the measured loop, and warmdown must be announced
     * before teardown. Otherwise other threads waiting on the same InfraControl flags would not be
     * released at the right moments.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerSchema_Throughput(
            InfraControl control, ThreadParams threadParams) throws Throwable {
        // Only subgroup index 0 runs the benchmark. Any other index means the harness grouped
        // threads differently from what this class expects, and the else branch fails the
        // iteration instead of measuring it.
        if (threadParams.getSubgroupIndex() == 0) {
            // The blackhole is fetched or created before the benchmark state, and both come back
            // from the same cached fields on every iteration after the first.
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ReasoningBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control, threadParams);
            // Lets the harness run its setup bookkeeping before this thread begins its timed work.
            control.preSetup();
            // readyIteration is false at the start of each iteration, because the block near the
            // end resets it. So clearSinks runs once per iteration, and the flag then records that
            // the blackhole has been prepared.
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            // From here, the warmup loop keeps calling the benchmark for as long as the harness
            // holds warmupShouldWait set. Those calls are not counted, so this thread stays busy
            // without affecting the measured numbers. If the flag is already clear, the loop body
            // runs zero times.
            control.announceWarmupReady();
            while (control.warmupShouldWait)
                benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            // RawResults is given the ops-per-invocation setting here. The loop below fills in
            // only the start time, stop time, realTime and the operation count.
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            // The measured part of the iteration. It returns only after control.isDone turns true,
            // and it has made at least one call by then.
            forwardChainingSchemaCachingRDFSInferencerSchema_thrpt_jmhLoop(control, res, benchmark, blackhole);
            // This converts counted calls into batches. For example, 1000 calls with a batch size
            // of 4 gives 250 operations. The division is integer division, so 1001 calls also
            // gives 250. A batch size of 0 would throw ArithmeticException here.
            res.operations /= (long) control.iterationParams.getBatchSize();
            // Tells the harness that this thread has finished its measured loop. The warmdown loop
            // below then keeps calling the benchmark, uncounted, while warmdownShouldWait stays
            // set.
            control.announceWarmdownReady();
            // preTearDown can be interrupted while it waits on the harness. The catch turns that
            // into preTearDownForce, so teardown still happens and the iteration still returns a
            // result instead of propagating InterruptedException.
            try {
                while (control.warmdownShouldWait)
                    benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
                control.preTearDown();
            } catch (InterruptedException ie) {
                control.preTearDownForce();
            }
            // Clearing the flag here makes the next iteration call clearSinks again before it
            // measures anything.
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            // After the final iteration, both state references are dropped. The next call to any
            // mode method in a later trial then creates a new blackhole and a new benchmark with
            // its param set again.
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            // The result list always holds exactly one PRIMARY result, labelled with the benchmark
            // method's name. The time unit comes from the benchmark parameters, and the
            // ThroughputResult converts operations and elapsed time into that unit.
            Collection<Result> results = new ArrayList<>();
            results.add(new ThroughputResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerSchema",
                    res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            // This is reached when the thread's subgroup index is not 0. No state is created and
            // no calls are made before the exception is thrown.
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * The measured loop for throughput mode. The timestamps are taken just outside the loop, so
     * the loop's own overhead of counting and checking isDone is inside the measured interval.
     * Because it is a do-while, a call is made and counted even if isDone is already true on
     * entry. The count is held in a local long and written to the result only once, after the
     * loop.
     */
    public void forwardChainingSchemaCachingRDFSInferencerSchema_thrpt_jmhLoop(InfraControl control,
            RawResults result, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;
        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            operations++;
        } while (!control.isDone);
        result.stopTime = System.nanoTime();
        // The realTime local is never changed in this loop, so the result always receives 0 here.
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Average-time mode uses the same step sequence as throughput mode, including warmup,
     * warmdown, the division by batch size and state release on the last iteration. The only
     * difference is the result type: AverageTimeResult reports elapsed time per operation instead
     * of operations per unit of time.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerSchema_AverageTime(
            InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ReasoningBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control, threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            control.announceWarmupReady();
            while (control.warmupShouldWait)
                benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            // The avgt loop has the same body as the thrpt loop, so the raw numbers collected in
            // the two modes are directly comparable.
            forwardChainingSchemaCachingRDFSInferencerSchema_avgt_jmhLoop(control, res, benchmark, blackhole);
            // This is the same batch-size division as in throughput mode. For example, with a
            // batch size of 1, 1000 calls stay 1000 operations, and the AverageTimeResult divides
            // the elapsed time by that count.
            res.operations /= (long) control.iterationParams.getBatchSize();
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait)
                    benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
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
            // The same operation count and elapsed time that throughput mode reports as a rate are
            // reported here as time per operation, in the benchmark's configured time unit.
            results.add(new AverageTimeResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerSchema",
                    res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * The measured loop for average-time mode. It counts calls until control.isDone is set, makes
     * at least one call, and brackets the loop with two System.nanoTime readings, exactly like the
     * throughput loop.
     */
    public void forwardChainingSchemaCachingRDFSInferencerSchema_avgt_jmhLoop(InfraControl control, RawResults result,
            ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;
        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            operations++;
        } while (!control.isDone);
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Sample-time mode times selected batches one by one and stores each time in a SampleBuffer,
     * instead of timing the whole loop as a single interval. The result is therefore a
     * distribution of per-operation times, not a single count.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerSchema_SampleTime(
            InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ReasoningBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control, threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            control.announceWarmupReady();
            while (control.warmupShouldWait)
                benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            // The sample target scales with the iteration length at 20 per millisecond. For
            // example, a 10 s iteration is 10000 ms and gives 200000 samples before the sample
            // loop first halves the buffer and widens its mask. The long product is cast to int,
            // so an extremely long duration would wrap around.
            int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20);
            // Here the batch size shapes the sampled unit. Each sample covers one whole batch of
            // calls, rather than dividing a counted total afterwards as the throughput and average
            // modes do.
            int batchSize = control.iterationParams.getBatchSize();
            // A new buffer is created for each iteration, so samples never carry over between
            // iterations. Only the mask in startRndMask does.
            SampleBuffer buffer = new SampleBuffer();
            forwardChainingSchemaCachingRDFSInferencerSchema_sample_jmhLoop(control, buffer, targetSamples,
                    control.benchmarkParams.getOpsPerInvocation(), batchSize, benchmark, blackhole);
            control.announceWarmdownReady();
            try {
                while (control.warmdownShouldWait)
                    benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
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
            // SampleTimeResult is built directly from the buffer's recorded per-operation times.
            // No operation count is passed to it.
            results.add(new SampleTimeResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerSchema",
                    buffer, control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * The measured loop for sample-time mode. For each batch it decides pseudo-randomly whether to
     * time it, adds timed batches to the buffer, and makes timing rarer as samples accumulate.
     * Untimed batches still run, so the load on the benchmark stays the same whether or not a
     * batch is sampled.
     */
    public void forwardChainingSchemaCachingRDFSInferencerSchema_sample_jmhLoop(InfraControl control,
            SampleBuffer buffer, int targetSamples, long opsPerInv, int batchSize, ReasoningBenchmark_1_jmh benchmark,
            Blackhole_1_jmh blackhole) throws Throwable {
        long realTime = 0;
        // The seed is the low 32 bits of the current nanoTime. Runs therefore start from different
        // points in the sequence, but nothing depends on the seed's exact value.
        int rnd = (int) System.nanoTime();
        // On the first sample iteration this mask is 0. On later ones it is whatever mask the
        // previous iteration ended with.
        int rndMask = startRndMask;
        long time = 0;
        int currentStride = 0;
        do {
            // Linear congruential step; a batch is timed only when the masked bits are all zero
            rnd = rnd * 1664525 + 1013904223;
            // With mask 0 every batch is timed. With mask 1, roughly every second batch is timed,
            // and with mask 3 roughly every fourth. Each widening of the mask adds one bit that
            // must also be zero, which about halves how often a batch is timed.
            boolean sample = (rnd & rndMask) == 0;
            if (sample) {
                // The start time is read only for batches chosen for timing, so unsampled batches
                // pay no nanoTime cost.
                time = System.nanoTime();
            }
            for (int b = 0; b < batchSize; b++) {
                // volatileSpoiler is checked before every call. When it is set, the method returns
                // at once: the current batch is not recorded, and startRndMask is not updated for
                // this iteration.
                if (control.volatileSpoiler)
                    return;
                benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
            }
            if (sample) {
                // The batch time is divided by ops-per-invocation using integer division. For
                // example, a batch that took 5000 ns with opsPerInv of 1 stores 5000, and with
                // opsPerInv of 3 stores 1666. The result is recorded even when the batch size is
                // more than 1, so each sample covers the whole batch.
                buffer.add((System.nanoTime() - time) / opsPerInv);
                // Because of the post-increment, the old stride count is compared. Starting from
                // 0, the test first succeeds on the sample taken when the count was targetSamples
                // + 1, which is the (targetSamples + 2)th sample. At that point the buffer is
                // halved, the count restarts at 0, and the mask gains one more low bit, going 0 to
                // 1 to 3 to 7 and so on.
                if (currentStride++ > targetSamples) {
                    buffer.half();
                    currentStride = 0;
                    // Shifting left and adding 1 keeps the mask of the form 2^k - 1, all low bits
                    // set. That is what makes each widening halve the chance that rnd & rndMask is
                    // zero.
                    rndMask = (rndMask << 1) + 1;
                }
            }
        } while (!control.isDone);
        // Math.max keeps the widest mask reached so far. Since every mask here is all low bits
        // set, the larger number is also the sparser sampling rate. The next sample-mode iteration
        // then starts at that rate instead of going back to timing every batch.
        startRndMask = Math.max(startRndMask, rndMask);
    }

    /**
     * Single-shot mode times one batch of calls for each iteration. Unlike the other modes, it has
     * no warmup or warmdown loop, it does not handle InterruptedException around preTearDown, and
     * it reports only the elapsed time.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerSchema_SingleShotTime(
            InfraControl control, ThreadParams threadParams) throws Throwable {
        if (threadParams.getSubgroupIndex() == 0) {
            Blackhole_1_jmh blackhole = _jmh_tryInit_blackholeState(control, threadParams);
            ReasoningBenchmark_1_jmh benchmark = _jmh_tryInit_benchmarkState(control, threadParams);
            control.preSetup();
            if (!blackhole.readyIteration) {
                blackhole.clearSinks();
                blackhole.readyIteration = true;
            }
            // Here RawResults only carries the start and stop timestamps for the batch. No
            // operation count is set, because SingleShotResult uses only the elapsed time.
            RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
            // Batch size here is the number of calls timed together in this one shot. For example,
            // a batch size of 5 times five consecutive calls as a single measurement.
            int batchSize = control.iterationParams.getBatchSize();
            forwardChainingSchemaCachingRDFSInferencerSchema_ss_jmhStub(control, batchSize, res, benchmark, blackhole);
            // Teardown comes straight after the stub. Any InterruptedException from it propagates
            // to the caller, because this mode has no preTearDownForce fallback.
            control.preTearDown();
            if (blackhole.readyIteration) {
                blackhole.readyIteration = false;
            }
            if (control.isLastIteration()) {
                benchmarkState = null;
                blackholeState = null;
            }
            Collection<Result> results = new ArrayList<>();
            // The reported value is res.getTime(), the whole batch's elapsed time, converted to
            // the benchmark's time unit.
            results.add(new SingleShotResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerSchema",
                    res.getTime(), control.benchmarkParams.getTimeUnit()));
            return results;
        } else {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }
    }

    /**
     * Times a single run of batchSize calls, between two nanoTime readings. If batchSize is 0, no
     * calls are made and the two readings are nearly equal. If volatileSpoiler is set part way
     * through, the method returns before stopTime and realTime are written.
     */
    public void forwardChainingSchemaCachingRDFSInferencerSchema_ss_jmhStub(InfraControl control, int batchSize,
            RawResults result, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long realTime = 0;
        result.startTime = System.nanoTime();
        for (int b = 0; b < batchSize; b++) {
            if (control.volatileSpoiler)
                return;
            benchmark.forwardChainingSchemaCachingRDFSInferencerSchema();
        }
        result.stopTime = System.nanoTime();
        // As in the other loops, realTime is left at 0 here.
        result.realTime = realTime;
    }

    /**
     * Creates the blackhole on first use and marks it readyTrial, then returns the cached instance
     * on every later call until a last iteration nulls the field. The control and threadParams
     * arguments are not read here. The field is not synchronized, so the method relies on each
     * instance of this class being used by one thread.
     */
    Blackhole_1_jmh _jmh_tryInit_blackholeState(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (blackholeState == null) {
            Blackhole_1_jmh val = new Blackhole_1_jmh();
            val.readyTrial = true;
            blackholeState = val;
        }
        return blackholeState;
    }

    /**
     * Creates the benchmark instance on first use, sets its "param" field from the harness's
     * parameter values, and caches it for later iterations. Since getParam is called only when the
     * field is null, a change in parameter values reaches the benchmark only after the last
     * iteration has cleared the cached instance.
     */
    ReasoningBenchmark_1_jmh _jmh_tryInit_benchmarkState(InfraControl control, ThreadParams threadParams)
            throws Throwable {
        if (benchmarkState == null) {
            ReasoningBenchmark_1_jmh val = new ReasoningBenchmark_1_jmh();
            // Set the private "param" field from the run's parameter values
            Field f0 = ReasoningBenchmark.class.getDeclaredField("param");
            // setAccessible is needed because the field is private to ReasoningBenchmark. Without
            // it, the write below would throw IllegalAccessException.
            f0.setAccessible(true);
            // The value from control.getParam is written as it is. The field's declared type must
            // accept that value, or Field.set throws IllegalArgumentException and no benchmark
            // state is cached.
            f0.set(val, control.getParam("param"));
            // readyTrial is set only after the param is assigned, so a cached instance is always
            // one whose field has been set.
            val.readyTrial = true;
            benchmarkState = val;
        }
        return benchmarkState;
    }

    /**
     * The first layer of the blackhole's state chain. It extends Blackhole with 256 padding
     * booleans, so the mutex fields and ready flags declared in the subclass come after
     * Blackhole's own fields and after this padding. On HotSpot, superclass fields are laid out
     * before subclass fields, which is what keeps this ordering stable.
     */
    static class Blackhole_1_jmh_B1 extends Blackhole {
        private boolean pad0_0;
        private boolean pad0_1;
        private boolean pad0_2;
        private boolean pad0_3;
        private boolean pad0_4;
        private boolean pad0_5;
        private boolean pad0_6;
        private boolean pad0_7;
        private boolean pad0_8;
        private boolean pad0_9;
        private boolean pad0_10;
        private boolean pad0_11;
        private boolean pad0_12;
        private boolean pad0_13;
        private boolean pad0_14;
        private boolean pad0_15;
        private boolean pad1_0;
        private boolean pad1_1;
        private boolean pad1_2;
        private boolean pad1_3;
        private boolean pad1_4;
        private boolean pad1_5;
        private boolean pad1_6;
        private boolean pad1_7;
        private boolean pad1_8;
        private boolean pad1_9;
        private boolean pad1_10;
        private boolean pad1_11;
        private boolean pad1_12;
        private boolean pad1_13;
        private boolean pad1_14;
        private boolean pad1_15;
        private boolean pad2_0;
        private boolean pad2_1;
        private boolean pad2_2;
        private boolean pad2_3;
        private boolean pad2_4;
        private boolean pad2_5;
        private boolean pad2_6;
        private boolean pad2_7;
        private boolean pad2_8;
        private boolean pad2_9;
        private boolean pad2_10;
        private boolean pad2_11;
        private boolean pad2_12;
        private boolean pad2_13;
        private boolean pad2_14;
        private boolean pad2_15;
        private boolean pad3_0;
        private boolean pad3_1;
        private boolean pad3_2;
        private boolean pad3_3;
        private boolean pad3_4;
        private boolean pad3_5;
        private boolean pad3_6;
        private boolean pad3_7;
        private boolean pad3_8;
        private boolean pad3_9;
        private boolean pad3_10;
        private boolean pad3_11;
        private boolean pad3_12;
        private boolean pad3_13;
        private boolean pad3_14;
        private boolean pad3_15;
        private boolean pad4_0;
        private boolean pad4_1;
        private boolean pad4_2;
        private boolean pad4_3;
        private boolean pad4_4;
        private boolean pad4_5;
        private boolean pad4_6;
        private boolean pad4_7;
        private boolean pad4_8;
        private boolean pad4_9;
        private boolean pad4_10;
        private boolean pad4_11;
        private boolean pad4_12;
        private boolean pad4_13;
        private boolean pad4_14;
        private boolean pad4_15;
        private boolean pad5_0;
        private boolean pad5_1;
        private boolean pad5_2;
        private boolean pad5_3;
        private boolean pad5_4;
        private boolean pad5_5;
        private boolean pad5_6;
        private boolean pad5_7;
        private boolean pad5_8;
        private boolean pad5_9;
        private boolean pad5_10;
        private boolean pad5_11;
        private boolean pad5_12;
        private boolean pad5_13;
        private boolean pad5_14;
        private boolean pad5_15;
        private boolean pad6_0;
        private boolean pad6_1;
        private boolean pad6_2;
        private boolean pad6_3;
        private boolean pad6_4;
        private boolean pad6_5;
        private boolean pad6_6;
        private boolean pad6_7;
        private boolean pad6_8;
        private boolean pad6_9;
        private boolean pad6_10;
        private boolean pad6_11;
        private boolean pad6_12;
        private boolean pad6_13;
        private boolean pad6_14;
        private boolean pad6_15;
        private boolean pad7_0;
        private boolean pad7_1;
        private boolean pad7_2;
        private boolean pad7_3;
        private boolean pad7_4;
        private boolean pad7_5;
        private boolean pad7_6;
        private boolean pad7_7;
        private boolean pad7_8;
        private boolean pad7_9;
        private boolean pad7_10;
        private boolean pad7_11;
        private boolean pad7_12;
        private boolean pad7_13;
        private boolean pad7_14;
        private boolean pad7_15;
        private boolean pad8_0;
        private boolean pad8_1;
        private boolean pad8_2;
        private boolean pad8_3;
        private boolean pad8_4;
        private boolean pad8_5;
        private boolean pad8_6;
        private boolean pad8_7;
        private boolean pad8_8;
        private boolean pad8_9;
        private boolean pad8_10;
        private boolean pad8_11;
        private boolean pad8_12;
        private boolean pad8_13;
        private boolean pad8_14;
        private boolean pad8_15;
        private boolean pad9_0;
        private boolean pad9_1;
        private boolean pad9_2;
        private boolean pad9_3;
        private boolean pad9_4;
        private boolean pad9_5;
        private boolean pad9_6;
        private boolean pad9_7;
        private boolean pad9_8;
        private boolean pad9_9;
        private boolean pad9_10;
        private boolean pad9_11;
        private boolean pad9_12;
        private boolean pad9_13;
        private boolean pad9_14;
        private boolean pad9_15;
        private boolean pad10_0;
        private boolean pad10_1;
        private boolean pad10_2;
        private boolean pad10_3;
        private boolean pad10_4;
        private boolean pad10_5;
        private boolean pad10_6;
        private boolean pad10_7;
        private boolean pad10_8;
        private boolean pad10_9;
        private boolean pad10_10;
        private boolean pad10_11;
        private boolean pad10_12;
        private boolean pad10_13;
        private boolean pad10_14;
        private boolean pad10_15;
        private boolean pad11_0;
        private boolean pad11_1;
        private boolean pad11_2;
        private boolean pad11_3;
        private boolean pad11_4;
        private boolean pad11_5;
        private boolean pad11_6;
        private boolean pad11_7;
        private boolean pad11_8;
        private boolean pad11_9;
        private boolean pad11_10;
        private boolean pad11_11;
        private boolean pad11_12;
        private boolean pad11_13;
        private boolean pad11_14;
        private boolean pad11_15;
        private boolean pad12_0;
        private boolean pad12_1;
        private boolean pad12_2;
        private boolean pad12_3;
        private boolean pad12_4;
        private boolean pad12_5;
        private boolean pad12_6;
        private boolean pad12_7;
        private boolean pad12_8;
        private boolean pad12_9;
        private boolean pad12_10;
        private boolean pad12_11;
        private boolean pad12_12;
        private boolean pad12_13;
        private boolean pad12_14;
        private boolean pad12_15;
        private boolean pad13_0;
        private boolean pad13_1;
        private boolean pad13_2;
        private boolean pad13_3;
        private boolean pad13_4;
        private boolean pad13_5;
        private boolean pad13_6;
        private boolean pad13_7;
        private boolean pad13_8;
        private boolean pad13_9;
        private boolean pad13_10;
        private boolean pad13_11;
        private boolean pad13_12;
        private boolean pad13_13;
        private boolean pad13_14;
        private boolean pad13_15;
        private boolean pad14_0;
        private boolean pad14_1;
        private boolean pad14_2;
        private boolean pad14_3;
        private boolean pad14_4;
        private boolean pad14_5;
        private boolean pad14_6;
        private boolean pad14_7;
        private boolean pad14_8;
        private boolean pad14_9;
        private boolean pad14_10;
        private boolean pad14_11;
        private boolean pad14_12;
        private boolean pad14_13;
        private boolean pad14_14;
        private boolean pad14_15;
        private boolean pad15_0;
        private boolean pad15_1;
        private boolean pad15_2;
        private boolean pad15_3;
        private boolean pad15_4;
        private boolean pad15_5;
        private boolean pad15_6;
        private boolean pad15_7;
        private boolean pad15_8;
        private boolean pad15_9;
        private boolean pad15_10;
        private boolean pad15_11;
        private boolean pad15_12;
        private boolean pad15_13;
        private boolean pad15_14;
        private boolean pad15_15;
    }

    /**
     * The middle layer holds the mutable per-thread state. It has three pairs of volatile int
     * fields, for setup and teardown at trial, iteration and invocation level. Each field has a
     * static AtomicIntegerFieldUpdater that allows atomic updates on it without a separate atomic
     * object per field.
     */
    static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        /**
         * newUpdater checks when the class initializes that the named field exists, is a volatile
         * int, and is accessible. Renaming one of these fields without changing the matching
         * string would therefore fail as soon as the class loads.
         */
        public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupTrialMutex");
        public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearTrialMutex");
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
        public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
        public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");
        /**
         * readyTrial is set when the blackhole is created. readyIteration is turned on and off
         * around each iteration by the mode methods. Because all three flags are plain booleans,
         * reads and writes on them carry no cross-thread visibility guarantee.
         */
        public boolean readyTrial;
        public boolean readyIteration;
        public boolean readyInvocation;
    }

    /**
     * The final padding layer, placed after the mutex fields and ready flags. It keeps them apart
     * from whatever memory follows the object, just as B1 separates them from what comes before.
     */
    static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
        private boolean pad0_0;
        private boolean pad0_1;
        private boolean pad0_2;
        private boolean pad0_3;
        private boolean pad0_4;
        private boolean pad0_5;
        private boolean pad0_6;
        private boolean pad0_7;
        private boolean pad0_8;
        private boolean pad0_9;
        private boolean pad0_10;
        private boolean pad0_11;
        private boolean pad0_12;
        private boolean pad0_13;
        private boolean pad0_14;
        private boolean pad0_15;
        private boolean pad1_0;
        private boolean pad1_1;
        private boolean pad1_2;
        private boolean pad1_3;
        private boolean pad1_4;
        private boolean pad1_5;
        private boolean pad1_6;
        private boolean pad1_7;
        private boolean pad1_8;
        private boolean pad1_9;
        private boolean pad1_10;
        private boolean pad1_11;
        private boolean pad1_12;
        private boolean pad1_13;
        private boolean pad1_14;
        private boolean pad1_15;
        private boolean pad2_0;
        private boolean pad2_1;
        private boolean pad2_2;
        private boolean pad2_3;
        private boolean pad2_4;
        private boolean pad2_5;
        private boolean pad2_6;
        private boolean pad2_7;
        private boolean pad2_8;
        private boolean pad2_9;
        private boolean pad2_10;
        private boolean pad2_11;
        private boolean pad2_12;
        private boolean pad2_13;
        private boolean pad2_14;
        private boolean pad2_15;
        private boolean pad3_0;
        private boolean pad3_1;
        private boolean pad3_2;
        private boolean pad3_3;
        private boolean pad3_4;
        private boolean pad3_5;
        private boolean pad3_6;
        private boolean pad3_7;
        private boolean pad3_8;
        private boolean pad3_9;
        private boolean pad3_10;
        private boolean pad3_11;
        private boolean pad3_12;
        private boolean pad3_13;
        private boolean pad3_14;
        private boolean pad3_15;
        private boolean pad4_0;
        private boolean pad4_1;
        private boolean pad4_2;
        private boolean pad4_3;
        private boolean pad4_4;
        private boolean pad4_5;
        private boolean pad4_6;
        private boolean pad4_7;
        private boolean pad4_8;
        private boolean pad4_9;
        private boolean pad4_10;
        private boolean pad4_11;
        private boolean pad4_12;
        private boolean pad4_13;
        private boolean pad4_14;
        private boolean pad4_15;
        private boolean pad5_0;
        private boolean pad5_1;
        private boolean pad5_2;
        private boolean pad5_3;
        private boolean pad5_4;
        private boolean pad5_5;
        private boolean pad5_6;
        private boolean pad5_7;
        private boolean pad5_8;
        private boolean pad5_9;
        private boolean pad5_10;
        private boolean pad5_11;
        private boolean pad5_12;
        private boolean pad5_13;
        private boolean pad5_14;
        private boolean pad5_15;
        private boolean pad6_0;
        private boolean pad6_1;
        private boolean pad6_2;
        private boolean pad6_3;
        private boolean pad6_4;
        private boolean pad6_5;
        private boolean pad6_6;
        private boolean pad6_7;
        private boolean pad6_8;
        private boolean pad6_9;
        private boolean pad6_10;
        private boolean pad6_11;
        private boolean pad6_12;
        private boolean pad6_13;
        private boolean pad6_14;
        private boolean pad6_15;
        private boolean pad7_0;
        private boolean pad7_1;
        private boolean pad7_2;
        private boolean pad7_3;
        private boolean pad7_4;
        private boolean pad7_5;
        private boolean pad7_6;
        private boolean pad7_7;
        private boolean pad7_8;
        private boolean pad7_9;
        private boolean pad7_10;
        private boolean pad7_11;
        private boolean pad7_12;
        private boolean pad7_13;
        private boolean pad7_14;
        private boolean pad7_15;
        private boolean pad8_0;
        private boolean pad8_1;
        private boolean pad8_2;
        private boolean pad8_3;
        private boolean pad8_4;
        private boolean pad8_5;
        private boolean pad8_6;
        private boolean pad8_7;
        private boolean pad8_8;
        private boolean pad8_9;
        private boolean pad8_10;
        private boolean pad8_11;
        private boolean pad8_12;
        private boolean pad8_13;
        private boolean pad8_14;
        private boolean pad8_15;
        private boolean pad9_0;
        private boolean pad9_1;
        private boolean pad9_2;
        private boolean pad9_3;
        private boolean pad9_4;
        private boolean pad9_5;
        private boolean pad9_6;
        private boolean pad9_7;
        private boolean pad9_8;
        private boolean pad9_9;
        private boolean pad9_10;
        private boolean pad9_11;
        private boolean pad9_12;
        private boolean pad9_13;
        private boolean pad9_14;
        private boolean pad9_15;
        private boolean pad10_0;
        private boolean pad10_1;
        private boolean pad10_2;
        private boolean pad10_3;
        private boolean pad10_4;
        private boolean pad10_5;
        private boolean pad10_6;
        private boolean pad10_7;
        private boolean pad10_8;
        private boolean pad10_9;
        private boolean pad10_10;
        private boolean pad10_11;
        private boolean pad10_12;
        private boolean pad10_13;
        private boolean pad10_14;
        private boolean pad10_15;
        private boolean pad11_0;
        private boolean pad11_1;
        private boolean pad11_2;
        private boolean pad11_3;
        private boolean pad11_4;
        private boolean pad11_5;
        private boolean pad11_6;
        private boolean pad11_7;
        private boolean pad11_8;
        private boolean pad11_9;
        private boolean pad11_10;
        private boolean pad11_11;
        private boolean pad11_12;
        private boolean pad11_13;
        private boolean pad11_14;
        private boolean pad11_15;
        private boolean pad12_0;
        private boolean pad12_1;
        private boolean pad12_2;
        private boolean pad12_3;
        private boolean pad12_4;
        private boolean pad12_5;
        private boolean pad12_6;
        private boolean pad12_7;
        private boolean pad12_8;
        private boolean pad12_9;
        private boolean pad12_10;
        private boolean pad12_11;
        private boolean pad12_12;
        private boolean pad12_13;
        private boolean pad12_14;
        private boolean pad12_15;
        private boolean pad13_0;
        private boolean pad13_1;
        private boolean pad13_2;
        private boolean pad13_3;
        private boolean pad13_4;
        private boolean pad13_5;
        private boolean pad13_6;
        private boolean pad13_7;
        private boolean pad13_8;
        private boolean pad13_9;
        private boolean pad13_10;
        private boolean pad13_11;
        private boolean pad13_12;
        private boolean pad13_13;
        private boolean pad13_14;
        private boolean pad13_15;
        private boolean pad14_0;
        private boolean pad14_1;
        private boolean pad14_2;
        private boolean pad14_3;
        private boolean pad14_4;
        private boolean pad14_5;
        private boolean pad14_6;
        private boolean pad14_7;
        private boolean pad14_8;
        private boolean pad14_9;
        private boolean pad14_10;
        private boolean pad14_11;
        private boolean pad14_12;
        private boolean pad14_13;
        private boolean pad14_14;
        private boolean pad14_15;
        private boolean pad15_0;
        private boolean pad15_1;
        private boolean pad15_2;
        private boolean pad15_3;
        private boolean pad15_4;
        private boolean pad15_5;
        private boolean pad15_6;
        private boolean pad15_7;
        private boolean pad15_8;
        private boolean pad15_9;
        private boolean pad15_10;
        private boolean pad15_11;
        private boolean pad15_12;
        private boolean pad15_13;
        private boolean pad15_14;
        private boolean pad15_15;
    }

    /**
     * The concrete blackhole type passed around by the mode methods. Declaring it final with no
     * members of its own means every instance has exactly the padded layout built up by the chain
     * above.
     */
    static final class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {
    }

    /**
     * The benchmark's state chain starts by extending ReasoningBenchmark itself. The benchmark's
     * own fields, including the private "param" set by reflection, therefore come first, followed
     * by 256 padding booleans before the fields this wrapper adds.
     */
    static class ReasoningBenchmark_1_jmh_B1 extends ReasoningBenchmark {
        private boolean pad0_0;
        private boolean pad0_1;
        private boolean pad0_2;
        private boolean pad0_3;
        private boolean pad0_4;
        private boolean pad0_5;
        private boolean pad0_6;
        private boolean pad0_7;
        private boolean pad0_8;
        private boolean pad0_9;
        private boolean pad0_10;
        private boolean pad0_11;
        private boolean pad0_12;
        private boolean pad0_13;
        private boolean pad0_14;
        private boolean pad0_15;
        private boolean pad1_0;
        private boolean pad1_1;
        private boolean pad1_2;
        private boolean pad1_3;
        private boolean pad1_4;
        private boolean pad1_5;
        private boolean pad1_6;
        private boolean pad1_7;
        private boolean pad1_8;
        private boolean pad1_9;
        private boolean pad1_10;
        private boolean pad1_11;
        private boolean pad1_12;
        private boolean pad1_13;
        private boolean pad1_14;
        private boolean pad1_15;
        private boolean pad2_0;
        private boolean pad2_1;
        private boolean pad2_2;
        private boolean pad2_3;
        private boolean pad2_4;
        private boolean pad2_5;
        private boolean pad2_6;
        private boolean pad2_7;
        private boolean pad2_8;
        private boolean pad2_9;
        private boolean pad2_10;
        private boolean pad2_11;
        private boolean pad2_12;
        private boolean pad2_13;
        private boolean pad2_14;
        private boolean pad2_15;
        private boolean pad3_0;
        private boolean pad3_1;
        private boolean pad3_2;
        private boolean pad3_3;
        private boolean pad3_4;
        private boolean pad3_5;
        private boolean pad3_6;
        private boolean pad3_7;
        private boolean pad3_8;
        private boolean pad3_9;
        private boolean pad3_10;
        private boolean pad3_11;
        private boolean pad3_12;
        private boolean pad3_13;
        private boolean pad3_14;
        private boolean pad3_15;
        private boolean pad4_0;
        private boolean pad4_1;
        private boolean pad4_2;
        private boolean pad4_3;
        private boolean pad4_4;
        private boolean pad4_5;
        private boolean pad4_6;
        private boolean pad4_7;
        private boolean pad4_8;
        private boolean pad4_9;
        private boolean pad4_10;
        private boolean pad4_11;
        private boolean pad4_12;
        private boolean pad4_13;
        private boolean pad4_14;
        private boolean pad4_15;
        private boolean pad5_0;
        private boolean pad5_1;
        private boolean pad5_2;
        private boolean pad5_3;
        private boolean pad5_4;
        private boolean pad5_5;
        private boolean pad5_6;
        private boolean pad5_7;
        private boolean pad5_8;
        private boolean pad5_9;
        private boolean pad5_10;
        private boolean pad5_11;
        private boolean pad5_12;
        private boolean pad5_13;
        private boolean pad5_14;
        private boolean pad5_15;
        private boolean pad6_0;
        private boolean pad6_1;
        private boolean pad6_2;
        private boolean pad6_3;
        private boolean pad6_4;
        private boolean pad6_5;
        private boolean pad6_6;
        private boolean pad6_7;
        private boolean pad6_8;
        private boolean pad6_9;
        private boolean pad6_10;
        private boolean pad6_11;
        private boolean pad6_12;
        private boolean pad6_13;
        private boolean pad6_14;
        private boolean pad6_15;
        private boolean pad7_0;
        private boolean pad7_1;
        private boolean pad7_2;
        private boolean pad7_3;
        private boolean pad7_4;
        private boolean pad7_5;
        private boolean pad7_6;
        private boolean pad7_7;
        private boolean pad7_8;
        private boolean pad7_9;
        private boolean pad7_10;
        private boolean pad7_11;
        private boolean pad7_12;
        private boolean pad7_13;
        private boolean pad7_14;
        private boolean pad7_15;
        private boolean pad8_0;
        private boolean pad8_1;
        private boolean pad8_2;
        private boolean pad8_3;
        private boolean pad8_4;
        private boolean pad8_5;
        private boolean pad8_6;
        private boolean pad8_7;
        private boolean pad8_8;
        private boolean pad8_9;
        private boolean pad8_10;
        private boolean pad8_11;
        private boolean pad8_12;
        private boolean pad8_13;
        private boolean pad8_14;
        private boolean pad8_15;
        private boolean pad9_0;
        private boolean pad9_1;
        private boolean pad9_2;
        private boolean pad9_3;
        private boolean pad9_4;
        private boolean pad9_5;
        private boolean pad9_6;
        private boolean pad9_7;
        private boolean pad9_8;
        private boolean pad9_9;
        private boolean pad9_10;
        private boolean pad9_11;
        private boolean pad9_12;
        private boolean pad9_13;
        private boolean pad9_14;
        private boolean pad9_15;
        private boolean pad10_0;
        private boolean pad10_1;
        private boolean pad10_2;
        private boolean pad10_3;
        private boolean pad10_4;
        private boolean pad10_5;
        private boolean pad10_6;
        private boolean pad10_7;
        private boolean pad10_8;
        private boolean pad10_9;
        private boolean pad10_10;
        private boolean pad10_11;
        private boolean pad10_12;
        private boolean pad10_13;
        private boolean pad10_14;
        private boolean pad10_15;
        private boolean pad11_0;
        private boolean pad11_1;
        private boolean pad11_2;
        private boolean pad11_3;
        private boolean pad11_4;
        private boolean pad11_5;
        private boolean pad11_6;
        private boolean pad11_7;
        private boolean pad11_8;
        private boolean pad11_9;
        private boolean pad11_10;
        private boolean pad11_11;
        private boolean pad11_12;
        private boolean pad11_13;
        private boolean pad11_14;
        private boolean pad11_15;
        private boolean pad12_0;
        private boolean pad12_1;
        private boolean pad12_2;
        private boolean pad12_3;
        private boolean pad12_4;
        private boolean pad12_5;
        private boolean pad12_6;
        private boolean pad12_7;
        private boolean pad12_8;
        private boolean pad12_9;
        private boolean pad12_10;
        private boolean pad12_11;
        private boolean pad12_12;
        private boolean pad12_13;
        private boolean pad12_14;
        private boolean pad12_15;
        private boolean pad13_0;
        private boolean pad13_1;
        private boolean pad13_2;
        private boolean pad13_3;
        private boolean pad13_4;
        private boolean pad13_5;
        private boolean pad13_6;
        private boolean pad13_7;
        private boolean pad13_8;
        private boolean pad13_9;
        private boolean pad13_10;
        private boolean pad13_11;
        private boolean pad13_12;
        private boolean pad13_13;
        private boolean pad13_14;
        private boolean pad13_15;
        private boolean pad14_0;
        private boolean pad14_1;
        private boolean pad14_2;
        private boolean pad14_3;
        private boolean pad14_4;
        private boolean pad14_5;
        private boolean pad14_6;
        private boolean pad14_7;
        private boolean pad14_8;
        private boolean pad14_9;
        private boolean pad14_10;
        private boolean pad14_11;
        private boolean pad14_12;
        private boolean pad14_13;
        private boolean pad14_14;
        private boolean pad14_15;
        private boolean pad15_0;
        private boolean pad15_1;
        private boolean pad15_2;
        private boolean pad15_3;
        private boolean pad15_4;
        private boolean pad15_5;
        private boolean pad15_6;
        private boolean pad15_7;
        private boolean pad15_8;
        private boolean pad15_9;
        private boolean pad15_10;
        private boolean pad15_11;
        private boolean pad15_12;
        private boolean pad15_13;
        private boolean pad15_14;
        private boolean pad15_15;
    }

    /**
     * Mirrors the blackhole's middle layer for the benchmark instance: three pairs of volatile int
     * mutex fields, each with a static field updater, plus three ready flags. The updaters name
     * this class, so their field-name strings must match the declarations here.
     */
    static class ReasoningBenchmark_1_jmh_B2 extends ReasoningBenchmark_1_jmh_B1 {
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupTrialMutex");
        public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearTrialMutex");
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupIterationMutex");
        public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearIterationMutex");
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupInvocationMutex");
        public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater
                .newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearInvocationMutex");
        /**
         * readyTrial is set by _jmh_tryInit_benchmarkState after the param field has been written.
         * The iteration and invocation flags are not changed by the methods in this class.
         */
        public boolean readyTrial;
        public boolean readyIteration;
        public boolean readyInvocation;
    }

    /**
     * Trailing padding for the benchmark wrapper. It places 256 booleans after the mutex fields
     * and flags so they are also spaced off from memory that follows the instance.
     */
    static class ReasoningBenchmark_1_jmh_B3 extends ReasoningBenchmark_1_jmh_B2 {
        private boolean pad0_0;
        private boolean pad0_1;
        private boolean pad0_2;
        private boolean pad0_3;
        private boolean pad0_4;
        private boolean pad0_5;
        private boolean pad0_6;
        private boolean pad0_7;
        private boolean pad0_8;
        private boolean pad0_9;
        private boolean pad0_10;
        private boolean pad0_11;
        private boolean pad0_12;
        private boolean pad0_13;
        private boolean pad0_14;
        private boolean pad0_15;
        private boolean pad1_0;
        private boolean pad1_1;
        private boolean pad1_2;
        private boolean pad1_3;
        private boolean pad1_4;
        private boolean pad1_5;
        private boolean pad1_6;
        private boolean pad1_7;
        private boolean pad1_8;
        private boolean pad1_9;
        private boolean pad1_10;
        private boolean pad1_11;
        private boolean pad1_12;
        private boolean pad1_13;
        private boolean pad1_14;
        private boolean pad1_15;
        private boolean pad2_0;
        private boolean pad2_1;
        private boolean pad2_2;
        private boolean pad2_3;
        private boolean pad2_4;
        private boolean pad2_5;
        private boolean pad2_6;
        private boolean pad2_7;
        private boolean pad2_8;
        private boolean pad2_9;
        private boolean pad2_10;
        private boolean pad2_11;
        private boolean pad2_12;
        private boolean pad2_13;
        private boolean pad2_14;
        private boolean pad2_15;
        private boolean pad3_0;
        private boolean pad3_1;
        private boolean pad3_2;
        private boolean pad3_3;
        private boolean pad3_4;
        private boolean pad3_5;
        private boolean pad3_6;
        private boolean pad3_7;
        private boolean pad3_8;
        private boolean pad3_9;
        private boolean pad3_10;
        private boolean pad3_11;
        private boolean pad3_12;
        private boolean pad3_13;
        private boolean pad3_14;
        private boolean pad3_15;
        private boolean pad4_0;
        private boolean pad4_1;
        private boolean pad4_2;
        private boolean pad4_3;
        private boolean pad4_4;
        private boolean pad4_5;
        private boolean pad4_6;
        private boolean pad4_7;
        private boolean pad4_8;
        private boolean pad4_9;
        private boolean pad4_10;
        private boolean pad4_11;
        private boolean pad4_12;
        private boolean pad4_13;
        private boolean pad4_14;
        private boolean pad4_15;
        private boolean pad5_0;
        private boolean pad5_1;
        private boolean pad5_2;
        private boolean pad5_3;
        private boolean pad5_4;
        private boolean pad5_5;
        private boolean pad5_6;
        private boolean pad5_7;
        private boolean pad5_8;
        private boolean pad5_9;
        private boolean pad5_10;
        private boolean pad5_11;
        private boolean pad5_12;
        private boolean pad5_13;
        private boolean pad5_14;
        private boolean pad5_15;
        private boolean pad6_0;
        private boolean pad6_1;
        private boolean pad6_2;
        private boolean pad6_3;
        private boolean pad6_4;
        private boolean pad6_5;
        private boolean pad6_6;
        private boolean pad6_7;
        private boolean pad6_8;
        private boolean pad6_9;
        private boolean pad6_10;
        private boolean pad6_11;
        private boolean pad6_12;
        private boolean pad6_13;
        private boolean pad6_14;
        private boolean pad6_15;
        private boolean pad7_0;
        private boolean pad7_1;
        private boolean pad7_2;
        private boolean pad7_3;
        private boolean pad7_4;
        private boolean pad7_5;
        private boolean pad7_6;
        private boolean pad7_7;
        private boolean pad7_8;
        private boolean pad7_9;
        private boolean pad7_10;
        private boolean pad7_11;
        private boolean pad7_12;
        private boolean pad7_13;
        private boolean pad7_14;
        private boolean pad7_15;
        private boolean pad8_0;
        private boolean pad8_1;
        private boolean pad8_2;
        private boolean pad8_3;
        private boolean pad8_4;
        private boolean pad8_5;
        private boolean pad8_6;
        private boolean pad8_7;
        private boolean pad8_8;
        private boolean pad8_9;
        private boolean pad8_10;
        private boolean pad8_11;
        private boolean pad8_12;
        private boolean pad8_13;
        private boolean pad8_14;
        private boolean pad8_15;
        private boolean pad9_0;
        private boolean pad9_1;
        private boolean pad9_2;
        private boolean pad9_3;
        private boolean pad9_4;
        private boolean pad9_5;
        private boolean pad9_6;
        private boolean pad9_7;
        private boolean pad9_8;
        private boolean pad9_9;
        private boolean pad9_10;
        private boolean pad9_11;
        private boolean pad9_12;
        private boolean pad9_13;
        private boolean pad9_14;
        private boolean pad9_15;
        private boolean pad10_0;
        private boolean pad10_1;
        private boolean pad10_2;
        private boolean pad10_3;
        private boolean pad10_4;
        private boolean pad10_5;
        private boolean pad10_6;
        private boolean pad10_7;
        private boolean pad10_8;
        private boolean pad10_9;
        private boolean pad10_10;
        private boolean pad10_11;
        private boolean pad10_12;
        private boolean pad10_13;
        private boolean pad10_14;
        private boolean pad10_15;
        private boolean pad11_0;
        private boolean pad11_1;
        private boolean pad11_2;
        private boolean pad11_3;
        private boolean pad11_4;
        private boolean pad11_5;
        private boolean pad11_6;
        private boolean pad11_7;
        private boolean pad11_8;
        private boolean pad11_9;
        private boolean pad11_10;
        private boolean pad11_11;
        private boolean pad11_12;
        private boolean pad11_13;
        private boolean pad11_14;
        private boolean pad11_15;
        private boolean pad12_0;
        private boolean pad12_1;
        private boolean pad12_2;
        private boolean pad12_3;
        private boolean pad12_4;
        private boolean pad12_5;
        private boolean pad12_6;
        private boolean pad12_7;
        private boolean pad12_8;
        private boolean pad12_9;
        private boolean pad12_10;
        private boolean pad12_11;
        private boolean pad12_12;
        private boolean pad12_13;
        private boolean pad12_14;
        private boolean pad12_15;
        private boolean pad13_0;
        private boolean pad13_1;
        private boolean pad13_2;
        private boolean pad13_3;
        private boolean pad13_4;
        private boolean pad13_5;
        private boolean pad13_6;
        private boolean pad13_7;
        private boolean pad13_8;
        private boolean pad13_9;
        private boolean pad13_10;
        private boolean pad13_11;
        private boolean pad13_12;
        private boolean pad13_13;
        private boolean pad13_14;
        private boolean pad13_15;
        private boolean pad14_0;
        private boolean pad14_1;
        private boolean pad14_2;
        private boolean pad14_3;
        private boolean pad14_4;
        private boolean pad14_5;
        private boolean pad14_6;
        private boolean pad14_7;
        private boolean pad14_8;
        private boolean pad14_9;
        private boolean pad14_10;
        private boolean pad14_11;
        private boolean pad14_12;
        private boolean pad14_13;
        private boolean pad14_14;
        private boolean pad14_15;
        private boolean pad15_0;
        private boolean pad15_1;
        private boolean pad15_2;
        private boolean pad15_3;
        private boolean pad15_4;
        private boolean pad15_5;
        private boolean pad15_6;
        private boolean pad15_7;
        private boolean pad15_8;
        private boolean pad15_9;
        private boolean pad15_10;
        private boolean pad15_11;
        private boolean pad15_12;
        private boolean pad15_13;
        private boolean pad15_14;
        private boolean pad15_15;
    }

    /**
     * The concrete benchmark type the mode methods call on. Since it is a ReasoningBenchmark
     * subclass, forwardChainingSchemaCachingRDFSInferencerSchema runs directly on it. The
     * reflective write in _jmh_tryInit_benchmarkState reaches the private param field it inherits
     * from ReasoningBenchmark.
     */
    static final class ReasoningBenchmark_1_jmh extends ReasoningBenchmark_1_jmh_B3 {
    }
}
