/*
 * Runs one method of ReasoningBenchmark,
 * forwardChainingSchemaCachingRDFSInferencerMultipleTransactions, under four JMH measurement
 * modes: throughput, average time, sample time and single-shot time. Each mode's entry method
 * builds a padded Blackhole and a padded ReasoningBenchmark on first use and caches them in fields
 * across iterations. It then makes untimed warmup-wait calls, hands the timed part to a separate
 * loop method, makes warmdown-wait calls and tears down. Finally it wraps the raw counts,
 * timestamps or samples in a JMH Result. The cached instances are dropped after the last
 * iteration, so the next trial starts with fresh state and a freshly injected parameter.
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
 * Each instance keeps state across calls: the sampling mask that carries over between sample-time
 * iterations, and the two cached state objects. The entry methods rely on being called once per
 * iteration on the same instance, because lazy creation and the last-iteration reset only make
 * sense if these fields survive between calls.
 */
public final class ReasoningBenchmark_forwardChainingSchemaCachingRDFSInferencerMultipleTransactions {

    /**
     * The first of 256 boolean padding fields, in sixteen groups (pad0 to pad15) of sixteen names
     * each. They sit ahead of startRndMask, blackhole and benchmark so those busy fields are less
     * likely to share a cache line with memory in front of this object.
     */
    private boolean pad0;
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
    private boolean pad1;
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
    private boolean pad2;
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
    private boolean pad3;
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
    /**
     * No method reads or writes these fields. They affect only the size and layout of the object,
     * so removing or renaming some of them changes the spacing but not the behaviour.
     */
    private boolean pad4;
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
    private boolean pad5;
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
    private boolean pad6;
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
    private boolean pad7;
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
    /**
     * Keep the full set when editing. Dropping a group shrinks the gap by sixteen fields, and that
     * can put the state fields back on a shared cache line without any visible error.
     */
    private boolean pad8;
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
    private boolean pad9;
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
    private boolean pad10;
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
    private boolean pad11;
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
    private boolean pad12;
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
    private boolean pad13;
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
    private boolean pad14;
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
    private boolean pad15;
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
     * This is the last padding field. The three state fields that follow keep their declared order
     * after it.
     */
    private boolean pad15_15;
    /**
     * Starting sampling mask for the sample-time loop, carried from one iteration to the next.
     * Each sampling loop begins with this value and writes back the largest mask it reached, so
     * the sampling rate never becomes denser in a later iteration. It starts at 0, which means
     * every batch is timed in the first sampling iteration.
     */
    int startRndMask;
    /**
     * Cached blackhole for this instance. _jmh_tryInit_blackhole creates it on the first call, and
     * every mode method sets it back to null after the last iteration.
     */
    Blackhole_1_jmh blackhole;
    /**
     * Cached benchmark object, with its param field already injected. It stays in place across
     * iterations so the reflective setup runs once per trial, and it is cleared after the last
     * iteration like the blackhole.
     */
    ReasoningBenchmark_1_jmh benchmark;

    /**
     * Throughput mode counts how many benchmark calls fit into the timed window and reports
     * operations per unit of time. The steps must stay in this order: get the state, preSetup, arm
     * the blackhole, warmup wait, timed loop, batch scaling, warmdown wait, teardown, disarm,
     * optional release, and build the result. It declares Throwable, so an exception from the
     * benchmark method reaches the harness unchanged.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_Throughput(InfraControl control, ThreadParams threadParams) throws Throwable {
        // This benchmark handles only subgroup 0. Any other index means the harness placed the
        // thread somewhere this class has no code for, so the method stops before it measures
        // anything.
        if (!(threadParams.getSubgroupIndex() == 0)) {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }

        // Both objects are built only when the cached field is null. On later iterations these
        // calls just return the same instances, and the benchmark keeps whatever state earlier
        // calls left in it.
        Blackhole_1_jmh localBlackhole = _jmh_tryInit_blackhole(control, threadParams);
        ReasoningBenchmark_1_jmh localBenchmark = _jmh_tryInit_benchmark(control, threadParams);

        // The harness is told setup is starting before the first benchmark call of this iteration,
        // including the warmup-wait calls below.
        control.preSetup();

        // clearSinks runs only if the blackhole is not yet armed for this iteration.
        // readyIteration is set here and cleared after teardown, so each iteration clears the
        // sinks exactly once.
        if (!localBlackhole.readyIteration) {
            localBlackhole.clearSinks();
            localBlackhole.readyIteration = true;
        }

        // After announcing readiness, this thread keeps calling the benchmark while
        // warmupShouldWait is true. Nothing here counts or times these calls; they only keep the
        // code and the system busy until the timed phase begins.
        control.announceWarmupReady();
        while (control.warmupShouldWait) {
            localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
        }

        // The harness's ops-per-invocation setting goes into RawResults along with the count. The
        // loop itself counts plain calls and leaves any scaling to the result.
        RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

        // The loop fills in res.startTime, res.stopTime, res.realTime and res.operations. No other
        // code writes them before the result is built.
        forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_thrpt_jmhLoop(control, res, localBenchmark, localBlackhole);
        // This is integer division by the batch size. For example, 1000 counted calls with batch
        // size 4 give 250, and with batch size 1 the count is unchanged.
        res.operations /= control.iterationParams.getBatchSize();

        // Warmdown mirrors warmup. These extra calls are untimed and continue while
        // warmdownShouldWait holds, so the load stays on until the harness lets this thread go.
        control.announceWarmdownReady();
        try {
            // Any benchmark exception thrown in this loop escapes past the catch below, because
            // only InterruptedException is handled.
            while (control.warmdownShouldWait) {
                localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
            }
            control.preTearDown();
        } catch (InterruptedException ie) {
            // If waiting is interrupted, the forced teardown replaces the normal one so the
            // iteration can still end.
            control.preTearDownForce();
        }

        // Disarming here makes the next iteration's entry clear the sinks again.
        if (localBlackhole.readyIteration) {
            localBlackhole.readyIteration = false;
        }

        // After the last iteration both caches are emptied. The next call to any mode method
        // rebuilds the objects and reads the parameter again.
        if (control.isLastIteration()) {
            benchmark = null;
            blackhole = null;
        }

        // A single PRIMARY result named after the benchmark method, built from the scaled
        // operation count, the elapsed time and the configured time unit.
        Collection<Result> results = new ArrayList<Result>();
        results.add(new ThroughputResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerMultipleTransactions", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));

        return results;
    }

    /**
     * Calls the benchmark back to back until the harness sets control.isDone, counting each call.
     * The do-while always makes at least one call, even if isDone is already true on entry.
     * realTime stays 0 because no step here adds to it. The unused blackhole parameter keeps the
     * loop signature the same across modes.
     */
    public void forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_thrpt_jmhLoop(InfraControl control, RawResults result, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;
        // Both timestamps bracket the whole loop, so loop overhead and the isDone read are part of
        // the time. For example, 5,000 calls between stamps 10 s apart give 500 operations per
        // second before unit conversion.
        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
            // The long counter cannot realistically overflow within one iteration.
            operations++;
        } while(!control.isDone);
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Average-time mode follows the same steps as throughput mode. The only difference is
     * AverageTimeResult, which reports time per operation. For example, 5,000 calls in 10 s report
     * 2 ms per operation.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_AverageTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        // Same subgroup check as throughput mode: only index 0 may go on to measure.
        if (!(threadParams.getSubgroupIndex() == 0)) {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }

        // Shares the cached objects with the other mode methods of this instance, so switching
        // modes within one trial keeps the benchmark state.
        Blackhole_1_jmh localBlackhole = _jmh_tryInit_blackhole(control, threadParams);
        ReasoningBenchmark_1_jmh localBenchmark = _jmh_tryInit_benchmark(control, threadParams);

        control.preSetup();

        // As in the other modes, the flag makes sure the sinks are cleared only once per
        // iteration.
        if (!localBlackhole.readyIteration) {
            localBlackhole.clearSinks();
            localBlackhole.readyIteration = true;
        }

        control.announceWarmupReady();
        // Untimed calls while the harness holds threads at the warmup barrier.
        while (control.warmupShouldWait) {
            localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
        }

        RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

        forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_avgt_jmhLoop(control, res, localBenchmark, localBlackhole);
        // Same scaling as throughput mode. For example, 1200 calls with batch size 3 become 400
        // operations.
        res.operations /= control.iterationParams.getBatchSize();

        control.announceWarmdownReady();
        try {
            while (control.warmdownShouldWait) {
                localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
            }
            // Normal teardown, reached only if the warmdown wait ended without interruption.
            control.preTearDown();
        } catch (InterruptedException ie) {
            control.preTearDownForce();
        }

        if (localBlackhole.readyIteration) {
            localBlackhole.readyIteration = false;
        }

        if (control.isLastIteration()) {
            // Releasing both references lets the objects from this trial be collected. Fresh
            // objects are built on demand.
            benchmark = null;
            blackhole = null;
        }

        Collection<Result> results = new ArrayList<Result>();
        // The same counts as in throughput mode, but AverageTimeResult turns elapsed time and
        // operations into time per operation.
        results.add(new AverageTimeResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerMultipleTransactions", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));

        return results;
    }

    /**
     * The body matches the throughput loop. A change to one timing loop should be made in the
     * other as well, or the two modes will measure different things.
     */
    public void forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_avgt_jmhLoop(InfraControl control, RawResults result, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long operations = 0;
        long realTime = 0;
        result.startTime = System.nanoTime();
        do {
            benchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
            operations++;
        } while(!control.isDone);
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
        result.operations = operations;
    }

    /**
     * Sample-time mode records how long individual batches take, in a SampleBuffer, rather than
     * one total. SampleTimeResult then turns that into a distribution. Warmup, warmdown and
     * teardown follow the same order as the other modes. No batch-size scaling happens here
     * because the loop scales each sample itself.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_SampleTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (!(threadParams.getSubgroupIndex() == 0)) {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }

        Blackhole_1_jmh localBlackhole = _jmh_tryInit_blackhole(control, threadParams);
        ReasoningBenchmark_1_jmh localBenchmark = _jmh_tryInit_benchmark(control, threadParams);

        control.preSetup();

        if (!localBlackhole.readyIteration) {
            localBlackhole.clearSinks();
            localBlackhole.readyIteration = true;
        }

        control.announceWarmupReady();
        while (control.warmupShouldWait) {
            localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
        }

        // The sample target grows with iteration length. A 1,000 ms iteration gives 20,000, and a
        // 10,000 ms iteration gives 200,000. The long product is cast to int, so durations above
        // about 107,374,182 ms would not fit.
        int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20); // at least some ops/sec
        int batchSize = control.iterationParams.getBatchSize();
        // A new buffer is made each iteration, so samples never carry over between iterations.
        // Only the mask carries over, through startRndMask.
        SampleBuffer buffer = new SampleBuffer();

        // The loop divides each sample by the ops-per-invocation value passed here. The batch size
        // sets how many calls each sample covers.
        forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_sample_jmhLoop(control, buffer, targetSamples, control.benchmarkParams.getOpsPerInvocation(), batchSize, localBenchmark, localBlackhole);

        // The warmdown wait starts only after the sampling loop has returned, whether it stopped
        // on isDone or on volatileSpoiler.
        control.announceWarmdownReady();
        try {
            while (control.warmdownShouldWait) {
                localBenchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
            }
            control.preTearDown();
        } catch (InterruptedException ie) {
            control.preTearDownForce();
        }

        // Clearing the flag lets the next iteration's entry clear the sinks again.
        if (localBlackhole.readyIteration) {
            localBlackhole.readyIteration = false;
        }

        if (control.isLastIteration()) {
            benchmark = null;
            blackhole = null;
        }

        Collection<Result> results = new ArrayList<Result>();
        // Built from the buffer alone: the distribution of per-operation sample times in the
        // configured unit.
        results.add(new SampleTimeResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerMultipleTransactions", buffer, control.benchmarkParams.getTimeUnit()));

        return results;
    }

    /**
     * Each pass runs one batch of batchSize calls. For a pseudo-randomly chosen subset of passes,
     * it times the batch and stores the time divided by opsPerInv. Once more than targetSamples
     * samples have been stored since the last thinning, the buffer is halved and the mask gains a
     * bit. That halves the sampling rate, so the buffer stays bounded however long the iteration
     * runs.
     */
    public void forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv, int batchSize, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long realTime = 0;
        // Seeded from the clock, so separate iterations choose different batches to time. Only the
        // low bits matter for the mask test.
        int rnd = (int)System.nanoTime();
        // Starts from the mask reached in earlier iterations. With startRndMask 3, about one batch
        // in four is timed from the outset.
        int rndMask = startRndMask;
        // Holds the start stamp of the batch being sampled. It is read only when sample is true.
        long time = 0;
        // Counts samples stored since the last thinning, and is reset to 0 each time the buffer is
        // halved.
        int currentStride = 0;
        do {
            // Advances the pseudo-random value with int arithmetic that wraps silently on
            // overflow. Only the low bits are used afterwards.
            rnd = rnd * 1664525 + 1013904223;
            // A batch is sampled when every masked bit of rnd is zero. With mask 0 every batch is
            // sampled, with 1 about half, and with 7 about one in eight.
            boolean sample = (rnd & rndMask) == 0;
            if (sample) {
                // Only sampled batches are timed, so unsampled batches skip the nanoTime call.
                time = System.nanoTime();
            }
            for (int b = 0; b < batchSize; b++) {
                // volatileSpoiler is checked before every call. When it is set, the method returns
                // at once and skips the pending sample, the remaining calls and the startRndMask
                // update below.
                if (control.volatileSpoiler) return;
                    benchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();

            }
            if (sample) {
                // Example: a batch measured at 900 ns with opsPerInv 3 stores 300 ns. The division
                // is integer, so 902 ns also stores 300.
                buffer.add((System.nanoTime() - time) / opsPerInv);

                // The increment happens after the comparison. With targetSamples 2, the stride
                // values 0, 1 and 2 fail and 3 passes, so thinning happens on the fourth sample
                // after each reset, every targetSamples + 2 samples.
                if (currentStride++ > targetSamples) {
                    // Thins the stored samples in step with the halved sampling rate that the new
                    // mask brings.
                    buffer.half();
                    currentStride = 0;
                    // Shifts in a one bit, so the mask goes 0, 1, 3, 7, 15. Each step halves the
                    // chance that a batch is sampled.
                    rndMask = (rndMask << 1) + 1;
                }
            }
        } while(!control.isDone);
        // The mask is carried into the next sampling iteration. rndMask starts at startRndMask and
        // only grows, so the max keeps the larger value and the mask never shrinks.
        startRndMask = Math.max(startRndMask, rndMask);
    }

    /**
     * Single-shot mode runs one batch and reports how long it took. It has no warmup-wait or
     * warmdown-wait loops and no interrupt handling around teardown. Each iteration makes exactly
     * batchSize calls, and the reported figure is their total time.
     */
    public Collection<? extends Result> forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_SingleShotTime(InfraControl control, ThreadParams threadParams) throws Throwable {
        // Same subgroup check as the other modes.
        if (!(threadParams.getSubgroupIndex() == 0)) {
            throw new IllegalStateException("Harness failed to distribute threads among groups properly");
        }

        // Like the other modes, it reuses the cached objects. Only the first iteration of a trial,
        // or the first after a last-iteration reset, creates them.
        Blackhole_1_jmh localBlackhole = _jmh_tryInit_blackhole(control, threadParams);
        ReasoningBenchmark_1_jmh localBenchmark = _jmh_tryInit_benchmark(control, threadParams);

        control.preSetup();

        // Clears the sinks before the single timed batch, as the other modes do before their
        // loops.
        if (!localBlackhole.readyIteration) {
            localBlackhole.clearSinks();
            localBlackhole.readyIteration = true;
        }

        // Only the timestamps of this object are used, because the single-shot result takes
        // getTime and no operation count.
        RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());

        // Example: batch size 5 means the stub times five consecutive calls and reports their
        // combined time.
        int batchSize = control.iterationParams.getBatchSize();
        forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_ss_jmhStub(control, batchSize, res, localBenchmark, localBlackhole);

        // Called outside any try/catch, so an InterruptedException here goes straight to the
        // harness.
        control.preTearDown();

        if (localBlackhole.readyIteration) {
            localBlackhole.readyIteration = false;
        }

        // Same last-iteration release as the other modes, so the next trial re-runs the lazy
        // creation.
        if (control.isLastIteration()) {
            benchmark = null;
            blackhole = null;
        }

        Collection<Result> results = new ArrayList<Result>();
        // SingleShotResult gets the total elapsed time from the stub's two stamps and the
        // configured unit.
        results.add(new SingleShotResult(ResultRole.PRIMARY, "forwardChainingSchemaCachingRDFSInferencerMultipleTransactions", res.getTime(), control.benchmarkParams.getTimeUnit()));

        return results;
    }

    /**
     * Times batchSize back-to-back calls between two nanoTime stamps. If volatileSpoiler is set,
     * the method returns before stopTime is written. realTime stays 0 here as well.
     */
    public void forwardChainingSchemaCachingRDFSInferencerMultipleTransactions_ss_jmhStub(InfraControl control, int batchSize, RawResults result, ReasoningBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
        long realTime = 0;
        // The start stamp comes before the first spoiler check, so the timed span covers every
        // check as well as every call.
        result.startTime = System.nanoTime();

        for (int b = 0; b < batchSize; b++) {
            if (control.volatileSpoiler) return;
            benchmark.forwardChainingSchemaCachingRDFSInferencerMultipleTransactions();
        }
        result.stopTime = System.nanoTime();
        result.realTime = realTime;
    }

    /**
     * Returns the cached blackhole, creating it only when the field is null. Because the field is
     * reset to null after a last iteration, a new instance comes into being once per trial.
     */
    Blackhole_1_jmh _jmh_tryInit_blackhole(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (blackhole == null) {
            Blackhole_1_jmh val = new Blackhole_1_jmh();

            // readyTrial is set before the object is stored in the field, so any code reading
            // blackhole gets an instance already marked ready for the trial.
            val.readyTrial = true;
            blackhole = val;
        }
        return blackhole;
    }

    /**
     * Returns the cached benchmark, creating it only when the field is null. A new instance gets
     * the run's value for the parameter named param before it is stored, so no caller ever sees an
     * uninjected object.
     */
    ReasoningBenchmark_1_jmh _jmh_tryInit_benchmark(InfraControl control, ThreadParams threadParams) throws Throwable {
        if (benchmark == null) {
            ReasoningBenchmark_1_jmh val = new ReasoningBenchmark_1_jmh();

            // Writes the harness's value for param into the field declared on ReasoningBenchmark,
            // which the padded subclass inherits. setAccessible lifts access checks so a
            // non-public field can be set. Renaming the field makes getDeclaredField throw
            // NoSuchFieldException on the first mode call. The field's type must accept the value
            // getParam returns, or Field.set throws.
            Field f = ReasoningBenchmark.class.getDeclaredField("param"); f.setAccessible(true); f.set(val, control.getParam("param"));
            // The object is marked ready for the trial only after its parameter has been set.
            val.readyTrial = true;
            benchmark = val;
        }
        return benchmark;
    }

    /*
    Padding keeps the state fields away from neighbouring objects' cache lines
     */
    static class Blackhole_1_jmh_B1 extends Blackhole {
        /**
         * These pads live in the first subclass of Blackhole, so they follow Blackhole's own
         * fields and come before the flags and mutexes declared one level down. Like the outer
         * class, there are 256 fields in sixteen groups.
         */
        private boolean padB1_0;
        private boolean padB1_0_1;
        private boolean padB1_0_2;
        private boolean padB1_0_3;
        private boolean padB1_0_4;
        private boolean padB1_0_5;
        private boolean padB1_0_6;
        private boolean padB1_0_7;
        private boolean padB1_0_8;
        private boolean padB1_0_9;
        private boolean padB1_0_10;
        private boolean padB1_0_11;
        private boolean padB1_0_12;
        private boolean padB1_0_13;
        private boolean padB1_0_14;
        private boolean padB1_0_15;
        private boolean padB1_1;
        private boolean padB1_1_1;
        private boolean padB1_1_2;
        private boolean padB1_1_3;
        private boolean padB1_1_4;
        private boolean padB1_1_5;
        private boolean padB1_1_6;
        private boolean padB1_1_7;
        private boolean padB1_1_8;
        private boolean padB1_1_9;
        private boolean padB1_1_10;
        private boolean padB1_1_11;
        private boolean padB1_1_12;
        private boolean padB1_1_13;
        private boolean padB1_1_14;
        private boolean padB1_1_15;
        private boolean padB1_2;
        private boolean padB1_2_1;
        private boolean padB1_2_2;
        private boolean padB1_2_3;
        private boolean padB1_2_4;
        private boolean padB1_2_5;
        private boolean padB1_2_6;
        private boolean padB1_2_7;
        private boolean padB1_2_8;
        private boolean padB1_2_9;
        private boolean padB1_2_10;
        private boolean padB1_2_11;
        private boolean padB1_2_12;
        private boolean padB1_2_13;
        private boolean padB1_2_14;
        private boolean padB1_2_15;
        private boolean padB1_3;
        private boolean padB1_3_1;
        private boolean padB1_3_2;
        private boolean padB1_3_3;
        private boolean padB1_3_4;
        private boolean padB1_3_5;
        private boolean padB1_3_6;
        private boolean padB1_3_7;
        private boolean padB1_3_8;
        private boolean padB1_3_9;
        private boolean padB1_3_10;
        private boolean padB1_3_11;
        private boolean padB1_3_12;
        private boolean padB1_3_13;
        private boolean padB1_3_14;
        private boolean padB1_3_15;
        private boolean padB1_4;
        private boolean padB1_4_1;
        private boolean padB1_4_2;
        private boolean padB1_4_3;
        private boolean padB1_4_4;
        private boolean padB1_4_5;
        private boolean padB1_4_6;
        private boolean padB1_4_7;
        private boolean padB1_4_8;
        private boolean padB1_4_9;
        private boolean padB1_4_10;
        private boolean padB1_4_11;
        private boolean padB1_4_12;
        private boolean padB1_4_13;
        private boolean padB1_4_14;
        private boolean padB1_4_15;
        private boolean padB1_5;
        private boolean padB1_5_1;
        private boolean padB1_5_2;
        private boolean padB1_5_3;
        private boolean padB1_5_4;
        private boolean padB1_5_5;
        private boolean padB1_5_6;
        private boolean padB1_5_7;
        private boolean padB1_5_8;
        private boolean padB1_5_9;
        private boolean padB1_5_10;
        private boolean padB1_5_11;
        private boolean padB1_5_12;
        private boolean padB1_5_13;
        private boolean padB1_5_14;
        private boolean padB1_5_15;
        private boolean padB1_6;
        private boolean padB1_6_1;
        private boolean padB1_6_2;
        private boolean padB1_6_3;
        private boolean padB1_6_4;
        private boolean padB1_6_5;
        private boolean padB1_6_6;
        private boolean padB1_6_7;
        private boolean padB1_6_8;
        private boolean padB1_6_9;
        private boolean padB1_6_10;
        private boolean padB1_6_11;
        private boolean padB1_6_12;
        private boolean padB1_6_13;
        private boolean padB1_6_14;
        private boolean padB1_6_15;
        private boolean padB1_7;
        private boolean padB1_7_1;
        private boolean padB1_7_2;
        private boolean padB1_7_3;
        private boolean padB1_7_4;
        private boolean padB1_7_5;
        private boolean padB1_7_6;
        private boolean padB1_7_7;
        private boolean padB1_7_8;
        private boolean padB1_7_9;
        private boolean padB1_7_10;
        private boolean padB1_7_11;
        private boolean padB1_7_12;
        private boolean padB1_7_13;
        private boolean padB1_7_14;
        private boolean padB1_7_15;
        private boolean padB1_8;
        private boolean padB1_8_1;
        private boolean padB1_8_2;
        private boolean padB1_8_3;
        private boolean padB1_8_4;
        private boolean padB1_8_5;
        /**
         * Nothing refers to these fields, so their only job is to take up space in the object
         * between Blackhole's own fields and the state declared in the next class.
         */
        private boolean padB1_8_6;
        private boolean padB1_8_7;
        private boolean padB1_8_8;
        private boolean padB1_8_9;
        private boolean padB1_8_10;
        private boolean padB1_8_11;
        private boolean padB1_8_12;
        private boolean padB1_8_13;
        private boolean padB1_8_14;
        private boolean padB1_8_15;
        private boolean padB1_9;
        private boolean padB1_9_1;
        private boolean padB1_9_2;
        private boolean padB1_9_3;
        private boolean padB1_9_4;
        private boolean padB1_9_5;
        private boolean padB1_9_6;
        private boolean padB1_9_7;
        private boolean padB1_9_8;
        private boolean padB1_9_9;
        private boolean padB1_9_10;
        private boolean padB1_9_11;
        private boolean padB1_9_12;
        private boolean padB1_9_13;
        private boolean padB1_9_14;
        private boolean padB1_9_15;
        private boolean padB1_10;
        private boolean padB1_10_1;
        private boolean padB1_10_2;
        private boolean padB1_10_3;
        private boolean padB1_10_4;
        private boolean padB1_10_5;
        private boolean padB1_10_6;
        private boolean padB1_10_7;
        private boolean padB1_10_8;
        private boolean padB1_10_9;
        private boolean padB1_10_10;
        private boolean padB1_10_11;
        private boolean padB1_10_12;
        private boolean padB1_10_13;
        private boolean padB1_10_14;
        private boolean padB1_10_15;
        private boolean padB1_11;
        private boolean padB1_11_1;
        private boolean padB1_11_2;
        private boolean padB1_11_3;
        private boolean padB1_11_4;
        private boolean padB1_11_5;
        private boolean padB1_11_6;
        private boolean padB1_11_7;
        private boolean padB1_11_8;
        private boolean padB1_11_9;
        private boolean padB1_11_10;
        private boolean padB1_11_11;
        private boolean padB1_11_12;
        private boolean padB1_11_13;
        private boolean padB1_11_14;
        private boolean padB1_11_15;
        private boolean padB1_12;
        private boolean padB1_12_1;
        private boolean padB1_12_2;
        private boolean padB1_12_3;
        private boolean padB1_12_4;
        private boolean padB1_12_5;
        private boolean padB1_12_6;
        private boolean padB1_12_7;
        private boolean padB1_12_8;
        private boolean padB1_12_9;
        private boolean padB1_12_10;
        private boolean padB1_12_11;
        private boolean padB1_12_12;
        private boolean padB1_12_13;
        private boolean padB1_12_14;
        private boolean padB1_12_15;
        private boolean padB1_13;
        private boolean padB1_13_1;
        private boolean padB1_13_2;
        private boolean padB1_13_3;
        private boolean padB1_13_4;
        private boolean padB1_13_5;
        private boolean padB1_13_6;
        private boolean padB1_13_7;
        private boolean padB1_13_8;
        private boolean padB1_13_9;
        private boolean padB1_13_10;
        private boolean padB1_13_11;
        private boolean padB1_13_12;
        private boolean padB1_13_13;
        private boolean padB1_13_14;
        private boolean padB1_13_15;
        private boolean padB1_14;
        private boolean padB1_14_1;
        private boolean padB1_14_2;
        private boolean padB1_14_3;
        private boolean padB1_14_4;
        private boolean padB1_14_5;
        private boolean padB1_14_6;
        private boolean padB1_14_7;
        private boolean padB1_14_8;
        private boolean padB1_14_9;
        private boolean padB1_14_10;
        private boolean padB1_14_11;
        private boolean padB1_14_12;
        private boolean padB1_14_13;
        private boolean padB1_14_14;
        private boolean padB1_14_15;
        private boolean padB1_15;
        private boolean padB1_15_1;
        private boolean padB1_15_2;
        private boolean padB1_15_3;
        private boolean padB1_15_4;
        private boolean padB1_15_5;
        private boolean padB1_15_6;
        private boolean padB1_15_7;
        private boolean padB1_15_8;
        private boolean padB1_15_9;
        private boolean padB1_15_10;
        private boolean padB1_15_11;
        private boolean padB1_15_12;
        private boolean padB1_15_13;
        private boolean padB1_15_14;
        /**
         * Last of the leading pads. The next class in the chain declares the flags and mutexes
         * that the padding surrounds.
         */
        private boolean padB1_15_15;
    }

    /**
     * Holds the per-level state for the blackhole. readyTrial, readyIteration and readyInvocation
     * record which setup levels are active. Each volatile int pairs with a static
     * AtomicIntegerFieldUpdater, which allows compare-and-set on that field without a separate
     * AtomicInteger object per instance.
     */
    static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        /**
         * newUpdater looks up the field by name when the class is initialized. The string must
         * match a volatile int field declared in this class exactly, or the class fails to load.
         */
        public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupTrialMutex");
        public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearTrialMutex");
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        /**
         * Iteration-level pair built the same way as the trial-level updaters above. The names
         * again must match the volatile fields exactly.
         */
        public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
        public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        /**
         * Invocation-level pair, following the same naming rule.
         */
        public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
        public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");
        /**
         * Set once when _jmh_tryInit_blackhole creates the object.
         */
        public boolean readyTrial;
        /**
         * Set and cleared by every mode method around each iteration. It decides whether
         * clearSinks runs.
         */
        public boolean readyIteration;
        public boolean readyInvocation;
    }

    /**
     * Trailing pads in a subclass place padding after the B2 fields too, so the flags and mutexes
     * have padding on both sides, not just in front.
     */
    static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
        private boolean padB3_0;
        private boolean padB3_0_1;
        private boolean padB3_0_2;
        private boolean padB3_0_3;
        private boolean padB3_0_4;
        private boolean padB3_0_5;
        private boolean padB3_0_6;
        private boolean padB3_0_7;
        private boolean padB3_0_8;
        private boolean padB3_0_9;
        private boolean padB3_0_10;
        private boolean padB3_0_11;
        private boolean padB3_0_12;
        private boolean padB3_0_13;
        private boolean padB3_0_14;
        private boolean padB3_0_15;
        private boolean padB3_1;
        private boolean padB3_1_1;
        private boolean padB3_1_2;
        private boolean padB3_1_3;
        private boolean padB3_1_4;
        private boolean padB3_1_5;
        private boolean padB3_1_6;
        private boolean padB3_1_7;
        private boolean padB3_1_8;
        private boolean padB3_1_9;
        private boolean padB3_1_10;
        private boolean padB3_1_11;
        private boolean padB3_1_12;
        private boolean padB3_1_13;
        private boolean padB3_1_14;
        private boolean padB3_1_15;
        private boolean padB3_2;
        private boolean padB3_2_1;
        private boolean padB3_2_2;
        private boolean padB3_2_3;
        private boolean padB3_2_4;
        private boolean padB3_2_5;
        private boolean padB3_2_6;
        private boolean padB3_2_7;
        private boolean padB3_2_8;
        private boolean padB3_2_9;
        private boolean padB3_2_10;
        private boolean padB3_2_11;
        private boolean padB3_2_12;
        private boolean padB3_2_13;
        private boolean padB3_2_14;
        private boolean padB3_2_15;
        private boolean padB3_3;
        private boolean padB3_3_1;
        private boolean padB3_3_2;
        private boolean padB3_3_3;
        private boolean padB3_3_4;
        private boolean padB3_3_5;
        private boolean padB3_3_6;
        private boolean padB3_3_7;
        private boolean padB3_3_8;
        private boolean padB3_3_9;
        private boolean padB3_3_10;
        private boolean padB3_3_11;
        private boolean padB3_3_12;
        private boolean padB3_3_13;
        private boolean padB3_3_14;
        private boolean padB3_3_15;
        private boolean padB3_4;
        private boolean padB3_4_1;
        private boolean padB3_4_2;
        private boolean padB3_4_3;
        private boolean padB3_4_4;
        private boolean padB3_4_5;
        private boolean padB3_4_6;
        private boolean padB3_4_7;
        private boolean padB3_4_8;
        private boolean padB3_4_9;
        private boolean padB3_4_10;
        private boolean padB3_4_11;
        private boolean padB3_4_12;
        private boolean padB3_4_13;
        private boolean padB3_4_14;
        private boolean padB3_4_15;
        private boolean padB3_5;
        private boolean padB3_5_1;
        private boolean padB3_5_2;
        private boolean padB3_5_3;
        private boolean padB3_5_4;
        private boolean padB3_5_5;
        private boolean padB3_5_6;
        private boolean padB3_5_7;
        private boolean padB3_5_8;
        private boolean padB3_5_9;
        private boolean padB3_5_10;
        private boolean padB3_5_11;
        private boolean padB3_5_12;
        private boolean padB3_5_13;
        private boolean padB3_5_14;
        private boolean padB3_5_15;
        private boolean padB3_6;
        private boolean padB3_6_1;
        private boolean padB3_6_2;
        private boolean padB3_6_3;
        private boolean padB3_6_4;
        private boolean padB3_6_5;
        private boolean padB3_6_6;
        private boolean padB3_6_7;
        private boolean padB3_6_8;
        private boolean padB3_6_9;
        private boolean padB3_6_10;
        private boolean padB3_6_11;
        private boolean padB3_6_12;
        private boolean padB3_6_13;
        private boolean padB3_6_14;
        private boolean padB3_6_15;
        private boolean padB3_7;
        private boolean padB3_7_1;
        private boolean padB3_7_2;
        private boolean padB3_7_3;
        private boolean padB3_7_4;
        private boolean padB3_7_5;
        private boolean padB3_7_6;
        private boolean padB3_7_7;
        private boolean padB3_7_8;
        private boolean padB3_7_9;
        private boolean padB3_7_10;
        private boolean padB3_7_11;
        private boolean padB3_7_12;
        private boolean padB3_7_13;
        private boolean padB3_7_14;
        private boolean padB3_7_15;
        private boolean padB3_8;
        private boolean padB3_8_1;
        private boolean padB3_8_2;
        private boolean padB3_8_3;
        private boolean padB3_8_4;
        private boolean padB3_8_5;
        private boolean padB3_8_6;
        private boolean padB3_8_7;
        private boolean padB3_8_8;
        private boolean padB3_8_9;
        private boolean padB3_8_10;
        private boolean padB3_8_11;
        private boolean padB3_8_12;
        private boolean padB3_8_13;
        private boolean padB3_8_14;
        private boolean padB3_8_15;
        private boolean padB3_9;
        private boolean padB3_9_1;
        private boolean padB3_9_2;
        private boolean padB3_9_3;
        private boolean padB3_9_4;
        private boolean padB3_9_5;
        private boolean padB3_9_6;
        private boolean padB3_9_7;
        private boolean padB3_9_8;
        private boolean padB3_9_9;
        private boolean padB3_9_10;
        private boolean padB3_9_11;
        private boolean padB3_9_12;
        /**
         * Like the leading block, these fields are never accessed. Changing how many there are
         * only moves the boundary between the B2 state and whatever follows the object.
         */
        private boolean padB3_9_13;
        private boolean padB3_9_14;
        private boolean padB3_9_15;
        private boolean padB3_10;
        private boolean padB3_10_1;
        private boolean padB3_10_2;
        private boolean padB3_10_3;
        private boolean padB3_10_4;
        private boolean padB3_10_5;
        private boolean padB3_10_6;
        private boolean padB3_10_7;
        private boolean padB3_10_8;
        private boolean padB3_10_9;
        private boolean padB3_10_10;
        private boolean padB3_10_11;
        private boolean padB3_10_12;
        private boolean padB3_10_13;
        private boolean padB3_10_14;
        private boolean padB3_10_15;
        private boolean padB3_11;
        private boolean padB3_11_1;
        private boolean padB3_11_2;
        private boolean padB3_11_3;
        private boolean padB3_11_4;
        private boolean padB3_11_5;
        private boolean padB3_11_6;
        private boolean padB3_11_7;
        private boolean padB3_11_8;
        private boolean padB3_11_9;
        private boolean padB3_11_10;
        private boolean padB3_11_11;
        private boolean padB3_11_12;
        private boolean padB3_11_13;
        private boolean padB3_11_14;
        private boolean padB3_11_15;
        private boolean padB3_12;
        private boolean padB3_12_1;
        private boolean padB3_12_2;
        private boolean padB3_12_3;
        private boolean padB3_12_4;
        private boolean padB3_12_5;
        private boolean padB3_12_6;
        private boolean padB3_12_7;
        private boolean padB3_12_8;
        private boolean padB3_12_9;
        private boolean padB3_12_10;
        private boolean padB3_12_11;
        private boolean padB3_12_12;
        private boolean padB3_12_13;
        private boolean padB3_12_14;
        private boolean padB3_12_15;
        private boolean padB3_13;
        private boolean padB3_13_1;
        private boolean padB3_13_2;
        private boolean padB3_13_3;
        private boolean padB3_13_4;
        private boolean padB3_13_5;
        private boolean padB3_13_6;
        private boolean padB3_13_7;
        private boolean padB3_13_8;
        private boolean padB3_13_9;
        private boolean padB3_13_10;
        private boolean padB3_13_11;
        private boolean padB3_13_12;
        private boolean padB3_13_13;
        private boolean padB3_13_14;
        private boolean padB3_13_15;
        private boolean padB3_14;
        private boolean padB3_14_1;
        private boolean padB3_14_2;
        private boolean padB3_14_3;
        private boolean padB3_14_4;
        private boolean padB3_14_5;
        private boolean padB3_14_6;
        private boolean padB3_14_7;
        private boolean padB3_14_8;
        private boolean padB3_14_9;
        private boolean padB3_14_10;
        private boolean padB3_14_11;
        private boolean padB3_14_12;
        private boolean padB3_14_13;
        private boolean padB3_14_14;
        private boolean padB3_14_15;
        private boolean padB3_15;
        private boolean padB3_15_1;
        private boolean padB3_15_2;
        private boolean padB3_15_3;
        private boolean padB3_15_4;
        private boolean padB3_15_5;
        private boolean padB3_15_6;
        private boolean padB3_15_7;
        private boolean padB3_15_8;
        private boolean padB3_15_9;
        private boolean padB3_15_10;
        private boolean padB3_15_11;
        private boolean padB3_15_12;
        private boolean padB3_15_13;
        private boolean padB3_15_14;
        /**
         * Last trailing pad. Nothing follows it in the blackhole chain except the empty final
         * class below.
         */
        private boolean padB3_15_15;
    }

    /**
     * The concrete type that _jmh_tryInit_blackhole creates. It adds no members of its own, only
     * the padded layout from the three classes above it.
     */
    static final class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {
    }

    /**
     * The same three-level layout applied to the benchmark class. ReasoningBenchmark's own fields,
     * including the injected param, come first, then these pads, then the B2 flags and mutexes,
     * then more pads.
     */
    static class ReasoningBenchmark_1_jmh_B1 extends ReasoningBenchmark {
        private boolean padB1_0;
        private boolean padB1_0_1;
        private boolean padB1_0_2;
        private boolean padB1_0_3;
        private boolean padB1_0_4;
        private boolean padB1_0_5;
        private boolean padB1_0_6;
        private boolean padB1_0_7;
        private boolean padB1_0_8;
        private boolean padB1_0_9;
        private boolean padB1_0_10;
        private boolean padB1_0_11;
        private boolean padB1_0_12;
        private boolean padB1_0_13;
        private boolean padB1_0_14;
        private boolean padB1_0_15;
        private boolean padB1_1;
        private boolean padB1_1_1;
        private boolean padB1_1_2;
        private boolean padB1_1_3;
        private boolean padB1_1_4;
        private boolean padB1_1_5;
        private boolean padB1_1_6;
        private boolean padB1_1_7;
        private boolean padB1_1_8;
        private boolean padB1_1_9;
        private boolean padB1_1_10;
        private boolean padB1_1_11;
        private boolean padB1_1_12;
        private boolean padB1_1_13;
        private boolean padB1_1_14;
        private boolean padB1_1_15;
        private boolean padB1_2;
        private boolean padB1_2_1;
        private boolean padB1_2_2;
        private boolean padB1_2_3;
        private boolean padB1_2_4;
        private boolean padB1_2_5;
        private boolean padB1_2_6;
        private boolean padB1_2_7;
        private boolean padB1_2_8;
        private boolean padB1_2_9;
        private boolean padB1_2_10;
        private boolean padB1_2_11;
        private boolean padB1_2_12;
        private boolean padB1_2_13;
        private boolean padB1_2_14;
        private boolean padB1_2_15;
        private boolean padB1_3;
        private boolean padB1_3_1;
        private boolean padB1_3_2;
        private boolean padB1_3_3;
        private boolean padB1_3_4;
        private boolean padB1_3_5;
        private boolean padB1_3_6;
        private boolean padB1_3_7;
        private boolean padB1_3_8;
        private boolean padB1_3_9;
        private boolean padB1_3_10;
        private boolean padB1_3_11;
        private boolean padB1_3_12;
        private boolean padB1_3_13;
        private boolean padB1_3_14;
        private boolean padB1_3_15;
        private boolean padB1_4;
        private boolean padB1_4_1;
        private boolean padB1_4_2;
        private boolean padB1_4_3;
        private boolean padB1_4_4;
        private boolean padB1_4_5;
        private boolean padB1_4_6;
        private boolean padB1_4_7;
        private boolean padB1_4_8;
        private boolean padB1_4_9;
        private boolean padB1_4_10;
        private boolean padB1_4_11;
        private boolean padB1_4_12;
        private boolean padB1_4_13;
        private boolean padB1_4_14;
        private boolean padB1_4_15;
        private boolean padB1_5;
        private boolean padB1_5_1;
        private boolean padB1_5_2;
        private boolean padB1_5_3;
        private boolean padB1_5_4;
        private boolean padB1_5_5;
        private boolean padB1_5_6;
        private boolean padB1_5_7;
        private boolean padB1_5_8;
        private boolean padB1_5_9;
        private boolean padB1_5_10;
        private boolean padB1_5_11;
        private boolean padB1_5_12;
        private boolean padB1_5_13;
        private boolean padB1_5_14;
        private boolean padB1_5_15;
        private boolean padB1_6;
        private boolean padB1_6_1;
        private boolean padB1_6_2;
        private boolean padB1_6_3;
        private boolean padB1_6_4;
        private boolean padB1_6_5;
        private boolean padB1_6_6;
        private boolean padB1_6_7;
        private boolean padB1_6_8;
        private boolean padB1_6_9;
        private boolean padB1_6_10;
        private boolean padB1_6_11;
        private boolean padB1_6_12;
        private boolean padB1_6_13;
        private boolean padB1_6_14;
        private boolean padB1_6_15;
        private boolean padB1_7;
        private boolean padB1_7_1;
        private boolean padB1_7_2;
        private boolean padB1_7_3;
        private boolean padB1_7_4;
        private boolean padB1_7_5;
        private boolean padB1_7_6;
        private boolean padB1_7_7;
        private boolean padB1_7_8;
        private boolean padB1_7_9;
        private boolean padB1_7_10;
        private boolean padB1_7_11;
        private boolean padB1_7_12;
        private boolean padB1_7_13;
        private boolean padB1_7_14;
        private boolean padB1_7_15;
        private boolean padB1_8;
        private boolean padB1_8_1;
        private boolean padB1_8_2;
        private boolean padB1_8_3;
        private boolean padB1_8_4;
        private boolean padB1_8_5;
        private boolean padB1_8_6;
        private boolean padB1_8_7;
        private boolean padB1_8_8;
        private boolean padB1_8_9;
        private boolean padB1_8_10;
        private boolean padB1_8_11;
        private boolean padB1_8_12;
        private boolean padB1_8_13;
        private boolean padB1_8_14;
        private boolean padB1_8_15;
        private boolean padB1_9;
        /**
         * No method refers to these pads. They only set how far the flags below sit from the
         * benchmark's own fields.
         */
        private boolean padB1_9_1;
        private boolean padB1_9_2;
        private boolean padB1_9_3;
        private boolean padB1_9_4;
        private boolean padB1_9_5;
        private boolean padB1_9_6;
        private boolean padB1_9_7;
        private boolean padB1_9_8;
        private boolean padB1_9_9;
        private boolean padB1_9_10;
        private boolean padB1_9_11;
        private boolean padB1_9_12;
        private boolean padB1_9_13;
        private boolean padB1_9_14;
        private boolean padB1_9_15;
        private boolean padB1_10;
        private boolean padB1_10_1;
        private boolean padB1_10_2;
        private boolean padB1_10_3;
        private boolean padB1_10_4;
        private boolean padB1_10_5;
        private boolean padB1_10_6;
        private boolean padB1_10_7;
        private boolean padB1_10_8;
        private boolean padB1_10_9;
        private boolean padB1_10_10;
        private boolean padB1_10_11;
        private boolean padB1_10_12;
        private boolean padB1_10_13;
        private boolean padB1_10_14;
        private boolean padB1_10_15;
        private boolean padB1_11;
        private boolean padB1_11_1;
        private boolean padB1_11_2;
        private boolean padB1_11_3;
        private boolean padB1_11_4;
        private boolean padB1_11_5;
        private boolean padB1_11_6;
        private boolean padB1_11_7;
        private boolean padB1_11_8;
        private boolean padB1_11_9;
        private boolean padB1_11_10;
        private boolean padB1_11_11;
        private boolean padB1_11_12;
        private boolean padB1_11_13;
        private boolean padB1_11_14;
        private boolean padB1_11_15;
        private boolean padB1_12;
        private boolean padB1_12_1;
        private boolean padB1_12_2;
        private boolean padB1_12_3;
        private boolean padB1_12_4;
        private boolean padB1_12_5;
        private boolean padB1_12_6;
        private boolean padB1_12_7;
        private boolean padB1_12_8;
        private boolean padB1_12_9;
        private boolean padB1_12_10;
        private boolean padB1_12_11;
        private boolean padB1_12_12;
        private boolean padB1_12_13;
        private boolean padB1_12_14;
        private boolean padB1_12_15;
        private boolean padB1_13;
        private boolean padB1_13_1;
        private boolean padB1_13_2;
        private boolean padB1_13_3;
        private boolean padB1_13_4;
        private boolean padB1_13_5;
        private boolean padB1_13_6;
        private boolean padB1_13_7;
        private boolean padB1_13_8;
        private boolean padB1_13_9;
        private boolean padB1_13_10;
        private boolean padB1_13_11;
        private boolean padB1_13_12;
        private boolean padB1_13_13;
        private boolean padB1_13_14;
        private boolean padB1_13_15;
        private boolean padB1_14;
        private boolean padB1_14_1;
        private boolean padB1_14_2;
        private boolean padB1_14_3;
        private boolean padB1_14_4;
        private boolean padB1_14_5;
        private boolean padB1_14_6;
        private boolean padB1_14_7;
        private boolean padB1_14_8;
        private boolean padB1_14_9;
        private boolean padB1_14_10;
        private boolean padB1_14_11;
        private boolean padB1_14_12;
        private boolean padB1_14_13;
        private boolean padB1_14_14;
        private boolean padB1_14_15;
        private boolean padB1_15;
        private boolean padB1_15_1;
        private boolean padB1_15_2;
        private boolean padB1_15_3;
        private boolean padB1_15_4;
        private boolean padB1_15_5;
        private boolean padB1_15_6;
        private boolean padB1_15_7;
        private boolean padB1_15_8;
        private boolean padB1_15_9;
        private boolean padB1_15_10;
        private boolean padB1_15_11;
        private boolean padB1_15_12;
        private boolean padB1_15_13;
        private boolean padB1_15_14;
        /**
         * Last leading pad before the benchmark's state flags.
         */
        private boolean padB1_15_15;
    }

    /**
     * Same set of flags and updater-backed mutexes as the blackhole's B2 class, but declared for
     * the benchmark object. readyTrial is set in _jmh_tryInit_benchmark.
     */
    static class ReasoningBenchmark_1_jmh_B2 extends ReasoningBenchmark_1_jmh_B1 {
        public volatile int setupTrialMutex;
        public volatile int tearTrialMutex;
        /**
         * The updater is tied to this class and to the field name given. Moving or renaming
         * setupTrialMutex breaks class initialization.
         */
        public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupTrialMutex");
        public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearTrialMutex");
        public volatile int setupIterationMutex;
        public volatile int tearIterationMutex;
        /**
         * Iteration-level updaters. Their strings must match the two volatile fields above
         * exactly.
         */
        public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupIterationMutex");
        public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearIterationMutex");
        public volatile int setupInvocationMutex;
        public volatile int tearInvocationMutex;
        /**
         * Invocation-level updaters, under the same naming rule.
         */
        public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "setupInvocationMutex");
        public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ReasoningBenchmark_1_jmh_B2.class, "tearInvocationMutex");
        /**
         * Set to true right after the parameter is injected, and never cleared in this class.
         */
        public boolean readyTrial;
        /**
         * No method here sets or reads this flag for the benchmark object; the mode methods toggle
         * the blackhole's readyIteration, not this one.
         */
        public boolean readyIteration;
        public boolean readyInvocation;
    }

    /**
     * Trailing pads that close off the benchmark's flags and mutexes from whatever memory follows
     * the object.
     */
    static class ReasoningBenchmark_1_jmh_B3 extends ReasoningBenchmark_1_jmh_B2 {
        private boolean padB3_0;
        private boolean padB3_0_1;
        private boolean padB3_0_2;
        private boolean padB3_0_3;
        private boolean padB3_0_4;
        private boolean padB3_0_5;
        private boolean padB3_0_6;
        private boolean padB3_0_7;
        private boolean padB3_0_8;
        private boolean padB3_0_9;
        private boolean padB3_0_10;
        private boolean padB3_0_11;
        private boolean padB3_0_12;
        private boolean padB3_0_13;
        private boolean padB3_0_14;
        private boolean padB3_0_15;
        private boolean padB3_1;
        private boolean padB3_1_1;
        private boolean padB3_1_2;
        private boolean padB3_1_3;
        private boolean padB3_1_4;
        private boolean padB3_1_5;
        private boolean padB3_1_6;
        private boolean padB3_1_7;
        private boolean padB3_1_8;
        private boolean padB3_1_9;
        private boolean padB3_1_10;
        private boolean padB3_1_11;
        private boolean padB3_1_12;
        private boolean padB3_1_13;
        private boolean padB3_1_14;
        private boolean padB3_1_15;
        private boolean padB3_2;
        private boolean padB3_2_1;
        private boolean padB3_2_2;
        private boolean padB3_2_3;
        private boolean padB3_2_4;
        private boolean padB3_2_5;
        private boolean padB3_2_6;
        private boolean padB3_2_7;
        private boolean padB3_2_8;
        private boolean padB3_2_9;
        private boolean padB3_2_10;
        private boolean padB3_2_11;
        private boolean padB3_2_12;
        private boolean padB3_2_13;
        private boolean padB3_2_14;
        private boolean padB3_2_15;
        private boolean padB3_3;
        private boolean padB3_3_1;
        private boolean padB3_3_2;
        private boolean padB3_3_3;
        private boolean padB3_3_4;
        private boolean padB3_3_5;
        private boolean padB3_3_6;
        private boolean padB3_3_7;
        private boolean padB3_3_8;
        private boolean padB3_3_9;
        private boolean padB3_3_10;
        private boolean padB3_3_11;
        private boolean padB3_3_12;
        private boolean padB3_3_13;
        private boolean padB3_3_14;
        private boolean padB3_3_15;
        private boolean padB3_4;
        private boolean padB3_4_1;
        private boolean padB3_4_2;
        private boolean padB3_4_3;
        private boolean padB3_4_4;
        private boolean padB3_4_5;
        private boolean padB3_4_6;
        private boolean padB3_4_7;
        private boolean padB3_4_8;
        private boolean padB3_4_9;
        private boolean padB3_4_10;
        private boolean padB3_4_11;
        private boolean padB3_4_12;
        private boolean padB3_4_13;
        private boolean padB3_4_14;
        private boolean padB3_4_15;
        private boolean padB3_5;
        private boolean padB3_5_1;
        private boolean padB3_5_2;
        private boolean padB3_5_3;
        private boolean padB3_5_4;
        private boolean padB3_5_5;
        private boolean padB3_5_6;
        private boolean padB3_5_7;
        private boolean padB3_5_8;
        private boolean padB3_5_9;
        private boolean padB3_5_10;
        private boolean padB3_5_11;
        private boolean padB3_5_12;
        private boolean padB3_5_13;
        private boolean padB3_5_14;
        private boolean padB3_5_15;
        private boolean padB3_6;
        private boolean padB3_6_1;
        private boolean padB3_6_2;
        private boolean padB3_6_3;
        private boolean padB3_6_4;
        private boolean padB3_6_5;
        private boolean padB3_6_6;
        private boolean padB3_6_7;
        private boolean padB3_6_8;
        private boolean padB3_6_9;
        private boolean padB3_6_10;
        private boolean padB3_6_11;
        private boolean padB3_6_12;
        private boolean padB3_6_13;
        private boolean padB3_6_14;
        private boolean padB3_6_15;
        private boolean padB3_7;
        private boolean padB3_7_1;
        private boolean padB3_7_2;
        private boolean padB3_7_3;
        private boolean padB3_7_4;
        private boolean padB3_7_5;
        /**
         * These pads add size only, and nothing reads or writes them.
         */
        private boolean padB3_7_6;
        private boolean padB3_7_7;
        private boolean padB3_7_8;
        private boolean padB3_7_9;
        private boolean padB3_7_10;
        private boolean padB3_7_11;
        private boolean padB3_7_12;
        private boolean padB3_7_13;
        private boolean padB3_7_14;
        private boolean padB3_7_15;
        private boolean padB3_8;
        private boolean padB3_8_1;
        private boolean padB3_8_2;
        private boolean padB3_8_3;
        private boolean padB3_8_4;
        private boolean padB3_8_5;
        private boolean padB3_8_6;
        private boolean padB3_8_7;
        private boolean padB3_8_8;
        private boolean padB3_8_9;
        private boolean padB3_8_10;
        private boolean padB3_8_11;
        private boolean padB3_8_12;
        private boolean padB3_8_13;
        private boolean padB3_8_14;
        private boolean padB3_8_15;
        private boolean padB3_9;
        private boolean padB3_9_1;
        private boolean padB3_9_2;
        private boolean padB3_9_3;
        private boolean padB3_9_4;
        private boolean padB3_9_5;
        private boolean padB3_9_6;
        private boolean padB3_9_7;
        private boolean padB3_9_8;
        private boolean padB3_9_9;
        private boolean padB3_9_10;
        private boolean padB3_9_11;
        private boolean padB3_9_12;
        private boolean padB3_9_13;
        private boolean padB3_9_14;
        private boolean padB3_9_15;
        private boolean padB3_10;
        private boolean padB3_10_1;
        private boolean padB3_10_2;
        private boolean padB3_10_3;
        private boolean padB3_10_4;
        private boolean padB3_10_5;
        private boolean padB3_10_6;
        private boolean padB3_10_7;
        private boolean padB3_10_8;
        private boolean padB3_10_9;
        private boolean padB3_10_10;
        private boolean padB3_10_11;
        private boolean padB3_10_12;
        private boolean padB3_10_13;
        private boolean padB3_10_14;
        private boolean padB3_10_15;
        private boolean padB3_11;
        private boolean padB3_11_1;
        private boolean padB3_11_2;
        private boolean padB3_11_3;
        private boolean padB3_11_4;
        private boolean padB3_11_5;
        private boolean padB3_11_6;
        private boolean padB3_11_7;
        private boolean padB3_11_8;
        private boolean padB3_11_9;
        private boolean padB3_11_10;
        private boolean padB3_11_11;
        private boolean padB3_11_12;
        private boolean padB3_11_13;
        private boolean padB3_11_14;
        private boolean padB3_11_15;
        private boolean padB3_12;
        private boolean padB3_12_1;
        private boolean padB3_12_2;
        private boolean padB3_12_3;
        private boolean padB3_12_4;
        private boolean padB3_12_5;
        private boolean padB3_12_6;
        private boolean padB3_12_7;
        private boolean padB3_12_8;
        private boolean padB3_12_9;
        private boolean padB3_12_10;
        private boolean padB3_12_11;
        private boolean padB3_12_12;
        private boolean padB3_12_13;
        private boolean padB3_12_14;
        private boolean padB3_12_15;
        private boolean padB3_13;
        private boolean padB3_13_1;
        private boolean padB3_13_2;
        private boolean padB3_13_3;
        private boolean padB3_13_4;
        private boolean padB3_13_5;
        private boolean padB3_13_6;
        private boolean padB3_13_7;
        private boolean padB3_13_8;
        private boolean padB3_13_9;
        private boolean padB3_13_10;
        private boolean padB3_13_11;
        private boolean padB3_13_12;
        private boolean padB3_13_13;
        private boolean padB3_13_14;
        private boolean padB3_13_15;
        private boolean padB3_14;
        private boolean padB3_14_1;
        private boolean padB3_14_2;
        private boolean padB3_14_3;
        private boolean padB3_14_4;
        private boolean padB3_14_5;
        private boolean padB3_14_6;
        private boolean padB3_14_7;
        private boolean padB3_14_8;
        private boolean padB3_14_9;
        private boolean padB3_14_10;
        private boolean padB3_14_11;
        private boolean padB3_14_12;
        private boolean padB3_14_13;
        private boolean padB3_14_14;
        private boolean padB3_14_15;
        private boolean padB3_15;
        private boolean padB3_15_1;
        private boolean padB3_15_2;
        private boolean padB3_15_3;
        private boolean padB3_15_4;
        private boolean padB3_15_5;
        private boolean padB3_15_6;
        private boolean padB3_15_7;
        private boolean padB3_15_8;
        private boolean padB3_15_9;
        private boolean padB3_15_10;
        private boolean padB3_15_11;
        private boolean padB3_15_12;
        private boolean padB3_15_13;
        private boolean padB3_15_14;
        /**
         * Last trailing pad of the benchmark chain.
         */
        private boolean padB3_15_15;
    }

    /**
     * The concrete type that _jmh_tryInit_benchmark creates and that every measured loop calls. It
     * adds nothing beyond the inherited benchmark code and padded layout.
     */
    static final class ReasoningBenchmark_1_jmh extends ReasoningBenchmark_1_jmh_B3 {
    }
}
