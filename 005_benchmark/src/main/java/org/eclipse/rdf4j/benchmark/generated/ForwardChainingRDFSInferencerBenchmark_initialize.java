/*
 * Runs the benchmark's initialize() method under four JMH measurement modes (throughput, average
 * time, sample time and single-shot time) and turns the timings into JMH Result objects. Each mode
 * entry method follows the same order. It lazily obtains a blackhole holder and a benchmark-state
 * object, marks the iteration ready, and keeps calling initialize() during the harness warmup
 * wait. It then hands timing to a loop or stub method, keeps calling initialize() during the
 * warmdown wait, tears down, and builds the result. Both state objects live in fields of this
 * instance and are set to null on the last iteration, so a later call builds fresh ones. The
 * nested class chains wrap Blackhole and the benchmark class, with padding fields placed around
 * their mutex counters and ready flags.
 */
package org.eclipse.rdf4j.benchmark.generated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.eclipse.rdf4j.benchmark.ForwardChainingRDFSInferencerBenchmark;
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
 * Each mode method reads and writes the same instance fields, so every mode method called on one
 * instance shares one benchmark object and one blackhole until the last iteration clears them.
 */
public final class ForwardChainingRDFSInferencerBenchmark_initialize {
   // padding fields keep the hot state away from neighbouring objects (avoids false sharing)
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
   /**
    * Starting bit mask for the sample-time loop, kept between iterations; it begins at the int
    * default of zero, which samples every batch, and only grows because the loop stores Math.max
    * of the old and new mask.
    */
   int startRndMask;
   /**
    * Holder for the Blackhole_1_jmh instance. It is created on first use by
    * _jmh_tryInit_f_blackhole1_1 and reset to null when an iteration is the last one.
    */
   Blackhole_1_jmh blackholeState;
   /**
    * Holder for the benchmark object whose initialize() is measured. It is created on first use by
    * _jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0 and cleared on the last iteration,
    * just like blackholeState.
    */
   ForwardChainingRDFSInferencerBenchmark_1_jmh benchmarkState;

   /**
    * Throughput mode: counts how many initialize() calls fit in the measured window and reports
    * operations against elapsed time. The warmup and warmdown calls around the timed loop are not
    * counted, so threads stay busy while others start or finish.
    */
   public Collection<? extends Result> initialize_Throughput(InfraControl control, ThreadParams threadParams) throws Throwable {
      // Only subgroup index 0 is accepted, because this benchmark has a single thread group with
      // one method. Any other index means the harness split threads wrongly, and the method fails
      // before touching any state.
      if (threadParams.getSubgroupIndex() != 0) {
         throw new IllegalStateException("Harness failed to distribute threads among groups properly");
      } else {
         // The blackhole is obtained before the benchmark object; both calls return the cached
         // instance after the first one, so repeated iterations reuse the same objects.
         Blackhole_1_jmh blackhole = this._jmh_tryInit_f_blackhole1_1(control, threadParams);
         ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark = this._jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0(control, threadParams);
         // Notifies the harness control that setup is starting before the iteration flag is
         // touched and before warmup is announced.
         control.preSetup();
         // readyIteration guards clearSinks so the sinks are cleared once per iteration; the flag
         // is set back to false after teardown so the next iteration clears them again.
         if (!blackhole.readyIteration) {
            blackhole.clearSinks();
            blackhole.readyIteration = true;
         }

         // After the warmup announcement, this thread keeps calling initialize() while
         // warmupShouldWait is true. This keeps it loaded until every worker is ready, and those
         // calls are neither timed nor counted.
         control.announceWarmupReady();

         while(control.warmupShouldWait) {
            benchmark.initialize();
         }

         // Raw counters are built with the benchmark's operations-per-invocation so the reported
         // figures can be scaled by that factor.
         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         // The timed loop fills startTime, stopTime, realTime and operations in res; nothing else
         // writes them in throughput mode.
         this.initialize_thrpt_jmhLoop(control, res, benchmark, blackhole);
         // The call count is divided by the iteration batch size. For example, 1000 recorded calls
         // with a batch size of 1 stay 1000, and with a batch size of 10 they become 100.
         res.operations /= (long)control.iterationParams.getBatchSize();
         // Warmdown mirrors warmup: the thread keeps calling initialize() until warmdownShouldWait
         // turns false, so threads that finish early do not change the load on threads still
         // measuring.
         control.announceWarmdownReady();

         try {
            while(control.warmdownShouldWait) {
               benchmark.initialize();
            }

            // preTearDown can be interrupted; in that case preTearDownForce is used instead so
            // teardown still proceeds rather than the exception escaping the mode method.
            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         // Clears the iteration flag so the next call to a mode method clears the blackhole sinks
         // again.
         if (blackhole.readyIteration) {
            blackhole.readyIteration = false;
         }

         // On the last iteration both cached states are dropped, so the next call to any tryInit
         // method constructs a new benchmark object and blackhole.
         if (control.isLastIteration()) {
            this.benchmarkState = null;
            this.blackholeState = null;
         }

         Collection<Result> results = new ArrayList<>();
         // The primary result carries the label "initialize", the operation count and the elapsed
         // time, expressed in the benchmark's configured time unit.
         results.add(new ThroughputResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
   }

   /**
    * Timing loop for throughput: stamps the start, runs initialize() until the harness sets
    * isDone, then stamps the stop and stores the count. The do-while form makes at least one call
    * even if isDone is already true on entry.
    */
   public void initialize_thrpt_jmhLoop(InfraControl control, RawResults result, ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
      long operations = 0L;
      long realTime = 0L;
      // The start stamp is taken right before the first call, so the window covers every counted
      // call plus the isDone checks between them.
      result.startTime = System.nanoTime();

      do {
         benchmark.initialize();
         ++operations;
      } while(!control.isDone);

      // The stop stamp is taken only after isDone is seen, so a call still running when the
      // harness flips the flag is both counted and timed.
      result.stopTime = System.nanoTime();
      // realTime stays at its initial zero in this loop and is stored as such.
      result.realTime = realTime;
      result.operations = operations;
   }

   /**
    * Average-time mode: the same setup, warmup, timed loop, warmdown and teardown sequence as
    * throughput mode. It differs only in the loop method it calls and in reporting an
    * AverageTimeResult built from the same counts.
    */
   public Collection<? extends Result> initialize_AverageTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      // Same single-subgroup check as the other modes; a non-zero subgroup index throws before any
      // state is created.
      if (threadParams.getSubgroupIndex() != 0) {
         throw new IllegalStateException("Harness failed to distribute threads among groups properly");
      } else {
         Blackhole_1_jmh blackhole = this._jmh_tryInit_f_blackhole1_1(control, threadParams);
         ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark = this._jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0(control, threadParams);
         control.preSetup();
         if (!blackhole.readyIteration) {
            blackhole.clearSinks();
            blackhole.readyIteration = true;
         }

         control.announceWarmupReady();

         // Untimed warmup calls while other threads are still getting ready; they do not reach
         // res.
         while(control.warmupShouldWait) {
            benchmark.initialize();
         }

         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         // The loop writes the call count and start and stop stamps into res, which the result
         // below turns into time per operation.
         this.initialize_avgt_jmhLoop(control, res, benchmark, blackhole);
         // Same batch-size division as in throughput mode; with the usual batch size of 1 the
         // count is unchanged.
         res.operations /= (long)control.iterationParams.getBatchSize();
         control.announceWarmdownReady();

         try {
            // Untimed warmdown calls until the harness stops waiting; an interrupt during teardown
            // falls through to preTearDownForce.
            while(control.warmdownShouldWait) {
               benchmark.initialize();
            }

            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         if (blackhole.readyIteration) {
            blackhole.readyIteration = false;
         }

         // Clearing both fields on the last iteration makes the next trial start from new objects.
         if (control.isLastIteration()) {
            this.benchmarkState = null;
            this.blackholeState = null;
         }

         Collection<Result> results = new ArrayList<>();
         // AverageTimeResult gets the same operations and time pair as the throughput result; for
         // example, 500 operations over one second report as two milliseconds per operation.
         results.add(new AverageTimeResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
   }

   /**
    * Timing loop for average time, identical in steps to the throughput loop: one start stamp,
    * calls until isDone, one stop stamp, and the call count stored into result.
    */
   public void initialize_avgt_jmhLoop(InfraControl control, RawResults result, ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
      long operations = 0L;
      long realTime = 0L;
      result.startTime = System.nanoTime();

      // At least one call runs even if isDone is already true when the loop starts.
      do {
         benchmark.initialize();
         ++operations;
      } while(!control.isDone);

      result.stopTime = System.nanoTime();
      result.realTime = realTime;
      result.operations = operations;
   }

   /**
    * Sample-time mode records the durations of randomly chosen batches into a SampleBuffer instead
    * of counting calls. This lets the result show a distribution of per-call times rather than a
    * single average.
    */
   public Collection<? extends Result> initialize_SampleTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() != 0) {
         throw new IllegalStateException("Harness failed to distribute threads among groups properly");
      } else {
         Blackhole_1_jmh blackhole = this._jmh_tryInit_f_blackhole1_1(control, threadParams);
         ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark = this._jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0(control, threadParams);
         control.preSetup();
         if (!blackhole.readyIteration) {
            blackhole.clearSinks();
            blackhole.readyIteration = true;
         }

         control.announceWarmupReady();

         while(control.warmupShouldWait) {
            benchmark.initialize();
         }

         // Target sample count is the iteration duration in milliseconds times 20. For example, a
         // 10 second iteration gives 10000 times 20, or 200000 samples, before the loop starts
         // thinning its sampling.
         int targetSamples = (int)(control.getDuration(TimeUnit.MILLISECONDS) * 20L);
         // Batch size decides how many initialize() calls make up one sampled unit in the loop.
         int batchSize = control.iterationParams.getBatchSize();
         // A fresh buffer is made for every iteration, so samples from one iteration never mix
         // with the next.
         SampleBuffer buffer = new SampleBuffer();
         // The loop fills the buffer and may raise startRndMask; it stops on isDone, or early if
         // the harness sets volatileSpoiler.
         this.initialize_sample_jmhLoop(control, buffer, targetSamples, control.benchmarkParams.getOpsPerInvocation(), batchSize, benchmark, blackhole);
         control.announceWarmdownReady();

         try {
            while(control.warmdownShouldWait) {
               benchmark.initialize();
            }

            // Teardown follows the warmdown loop; if interrupted, the forced variant runs instead.
            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         if (blackhole.readyIteration) {
            blackhole.readyIteration = false;
         }

         // Last iteration: both states are cleared, but startRndMask is a plain int field and
         // keeps its value.
         if (control.isLastIteration()) {
            this.benchmarkState = null;
            this.blackholeState = null;
         }

         Collection<Result> results = new ArrayList<>();
         // The result is built straight from the buffer of per-operation durations in the
         // benchmark's time unit.
         results.add(new SampleTimeResult(ResultRole.PRIMARY, "initialize", buffer, control.benchmarkParams.getTimeUnit()));
         return results;
      }
   }

   /**
    * Sampling loop. Each pass draws a pseudo-random number and samples the batch when the masked
    * bits are zero. When too many samples pile up, it halves the buffer and widens the mask, which
    * halves the sampling rate. The widest mask reached is kept for the next iteration.
    */
   public void initialize_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv, int batchSize, ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
      long realTime = 0L;
      // The random state is seeded from the low 32 bits of the current nanosecond clock, so each
      // call starts at a different point in the sequence.
      int rnd = (int)System.nanoTime();
      // The mask starts from the value kept by earlier iterations, so a later iteration begins at
      // the rate the previous one settled on.
      int rndMask = this.startRndMask;
      long time = 0L;
      // Counts samples since the last thinning step; it is reset to zero each time the mask
      // widens.
      int currentStride = 0;

      do {
         // Linear congruential step on an int, so the multiply and add wrap modulo 2 to the 32nd
         // power instead of overflowing into an error.
         rnd = rnd * 1664525 + 1013904223;
         // A batch is sampled when every bit under the mask is zero. With mask 0 every batch is
         // sampled, mask 1 samples about half, and mask 3 about a quarter.
         boolean sample = (rnd & rndMask) == 0;
         if (sample) {
            // The clock is read only for sampled batches, so unsampled batches skip the timing
            // calls entirely.
            time = System.nanoTime();
         }

         // One sampled unit is batchSize calls in a row; the volatileSpoiler check before each
         // call lets the harness stop the loop mid-batch.
         for(int b = 0; b < batchSize; ++b) {
            if (control.volatileSpoiler) {
               // An early return skips the final Math.max, so startRndMask keeps the value it had
               // before this iteration.
               return;
            }

            benchmark.initialize();
         }

         if (sample) {
            // The recorded value is elapsed nanoseconds divided by operations per invocation; for
            // example, 6000 ns with opsPerInv 3 stores 2000.
            buffer.add((System.nanoTime() - time) / opsPerInv);
            // Because of the post-increment, the branch fires when the old stride exceeds
            // targetSamples. With a target of 200000, that first happens on the 200002nd sample
            // since the last reset.
            if (currentStride++ > targetSamples) {
               // Halving the buffer and widening the mask together keep the buffer near the target
               // size while later samples arrive at half the previous rate.
               buffer.half();
               currentStride = 0;
               // Shifting left and adding one grows the mask by one low bit each time: 0, 1, 3, 7,
               // 15, and so on.
               rndMask = (rndMask << 1) + 1;
            }
         }
      } while(!control.isDone);

      // Only a wider mask is kept, so the starting sampling rate for later iterations never
      // increases again within this instance.
      this.startRndMask = Math.max(this.startRndMask, rndMask);
   }

   /**
    * Single-shot mode times one batch of calls once, with no warmup or warmdown loops around it.
    * The reported time is for the whole batch rather than a per-call rate.
    */
   public Collection<? extends Result> initialize_SingleShotTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() != 0) {
         throw new IllegalStateException("Harness failed to distribute threads among groups properly");
      } else {
         Blackhole_1_jmh blackhole = this._jmh_tryInit_f_blackhole1_1(control, threadParams);
         ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark = this._jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0(control, threadParams);
         // Setup notice and iteration flag come in the same order as in the other modes.
         control.preSetup();
         if (!blackhole.readyIteration) {
            blackhole.clearSinks();
            blackhole.readyIteration = true;
         }

         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         // Batch size here is the number of initialize() calls inside the single timed window.
         int batchSize = control.iterationParams.getBatchSize();
         this.initialize_ss_jmhStub(control, batchSize, res, benchmark, blackhole);
         // preTearDown is called directly here; no InterruptedException handler surrounds it in
         // this mode.
         control.preTearDown();
         if (blackhole.readyIteration) {
            blackhole.readyIteration = false;
         }

         // On the last iteration the cached benchmark and blackhole are dropped, as in the other
         // modes.
         if (control.isLastIteration()) {
            this.benchmarkState = null;
            this.blackholeState = null;
         }

         Collection<Result> results = new ArrayList<>();
         // Only the elapsed time goes into the result; the operation count in res is not passed to
         // SingleShotResult.
         results.add(new SingleShotResult(ResultRole.PRIMARY, "initialize", res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
   }

   /**
    * Runs batchSize calls between two clock stamps and stores them in result. A volatileSpoiler
    * stop returns before stopTime and realTime are written.
    */
   public void initialize_ss_jmhStub(InfraControl control, int batchSize, RawResults result, ForwardChainingRDFSInferencerBenchmark_1_jmh benchmark, Blackhole_1_jmh blackhole) throws Throwable {
      long realTime = 0L;
      // Timing starts before the first call, so the recorded span covers all batchSize calls and
      // the spoiler checks between them.
      result.startTime = System.nanoTime();

      // With a batch size of 1, exactly one initialize() call is timed.
      for(int b = 0; b < batchSize; ++b) {
         if (control.volatileSpoiler) {
            return;
         }

         benchmark.initialize();
      }

      // Stop stamp taken only after the full batch has run.
      result.stopTime = System.nanoTime();
      result.realTime = realTime;
   }

   /**
    * Returns the cached blackhole, creating it and marking it ready for the trial on first use.
    * The control and threadParams arguments are not read, and the object is reused until a mode
    * method nulls the field on the last iteration.
    */
   Blackhole_1_jmh _jmh_tryInit_f_blackhole1_1(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (this.blackholeState == null) {
         Blackhole_1_jmh val = new Blackhole_1_jmh();
         // readyTrial is set before the object is stored, so any reader that gets it from the
         // field sees it already marked.
         val.readyTrial = true;
         this.blackholeState = val;
      }

      return this.blackholeState;
   }

   /**
    * Returns the cached benchmark object, creating it on first use with readyTrial set. No setup
    * method is invoked here, so initialize() runs on an object in the state its no-argument
    * constructor leaves it.
    */
   ForwardChainingRDFSInferencerBenchmark_1_jmh _jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (this.benchmarkState == null) {
         // The concrete type is the padded subclass of ForwardChainingRDFSInferencerBenchmark, so
         // initialize() is the benchmark class's own method reached through inheritance.
         ForwardChainingRDFSInferencerBenchmark_1_jmh val = new ForwardChainingRDFSInferencerBenchmark_1_jmh();
         val.readyTrial = true;
         this.benchmarkState = val;
      }

      return this.benchmarkState;
   }

   /**
    * First link of the blackhole chain: it extends the library Blackhole and adds 256 padding
    * booleans. These sit between Blackhole's own fields and the bookkeeping fields declared in the
    * next subclass.
    */
   static class Blackhole_1_jmh_B1 extends Blackhole {
      /**
       * Sixteen groups of sixteen booleans; nothing here reads or writes them.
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
      private boolean pad15_15;
   }

   /**
    * Middle link of the blackhole chain, holding the mutex counters and ready flags for trial,
    * iteration and invocation levels. The padding classes on either side keep these fields apart
    * from the other objects' fields.
    */
   static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
      /**
       * The setup and teardown counters are volatile ints because AtomicIntegerFieldUpdater only
       * accepts volatile int fields.
       */
      public volatile int setupTrialMutex;
      public volatile int tearTrialMutex;
      /**
       * The updater binds to the field by its exact name when this class is initialised; renaming
       * setupTrialMutex or changing its type makes newUpdater throw at class load.
       */
      public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupTrialMutex");
      public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearTrialMutex");
      /**
       * Iteration-level pair of counters with their own updaters, following the same naming rule
       * as the trial pair.
       */
      public volatile int setupIterationMutex;
      public volatile int tearIterationMutex;
      public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
      public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
      /**
       * Invocation-level pair of counters and updaters, with the same volatile int and exact-name
       * requirements.
       */
      public volatile int setupInvocationMutex;
      public volatile int tearInvocationMutex;
      public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
      public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");
      /**
       * Set true in _jmh_tryInit_f_blackhole1_1 when the blackhole is first created.
       */
      public boolean readyTrial;
      /**
       * Toggled by each mode method: set true after clearSinks at the start of an iteration and
       * set false after teardown.
       */
      public boolean readyIteration;
      /**
       * Invocation-level readiness flag alongside the trial and iteration flags.
       */
      public boolean readyInvocation;
   }

   /**
    * Last padding link of the blackhole chain, adding another 256 booleans after the bookkeeping
    * fields of its parent.
    */
   static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
      /**
       * Sixteen groups of sixteen booleans, matching the count in the first padding class.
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
      private boolean pad15_15;
   }

   /**
    * Final concrete blackhole type that the mode methods pass around; it adds no fields of its
    * own.
    */
   static final class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {
   }

   /**
    * First link of the benchmark chain: it extends the benchmark class itself and adds 256 padding
    * booleans after that class's own fields.
    */
   static class ForwardChainingRDFSInferencerBenchmark_1_jmh_B1 extends ForwardChainingRDFSInferencerBenchmark {
      /**
       * Padding only; no method here touches these fields.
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
      private boolean pad15_15;
   }

   /**
    * Middle link of the benchmark chain, with the same mutex counters, updaters and ready flags as
    * the blackhole chain, bound to this class.
    */
   static class ForwardChainingRDFSInferencerBenchmark_1_jmh_B2 extends ForwardChainingRDFSInferencerBenchmark_1_jmh_B1 {
      public volatile int setupTrialMutex;
      public volatile int tearTrialMutex;
      /**
       * Each updater names its field by string in this class, so the field names and the volatile
       * int type must stay in step with these calls or class initialisation fails.
       */
      public static final AtomicIntegerFieldUpdater setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "setupTrialMutex");
      public static final AtomicIntegerFieldUpdater tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "tearTrialMutex");
      public volatile int setupIterationMutex;
      public volatile int tearIterationMutex;
      public static final AtomicIntegerFieldUpdater setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "setupIterationMutex");
      public static final AtomicIntegerFieldUpdater tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "tearIterationMutex");
      public volatile int setupInvocationMutex;
      public volatile int tearInvocationMutex;
      public static final AtomicIntegerFieldUpdater setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "setupInvocationMutex");
      public static final AtomicIntegerFieldUpdater tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_1_jmh_B2.class, "tearInvocationMutex");
      /**
       * Set true when _jmh_tryInit_f_forwardchainingrdfsinferencerbenchmark0_0 first creates the
       * benchmark object.
       */
      public boolean readyTrial;
      /**
       * Iteration-level flag; unlike the blackhole's flag, the mode methods here do not toggle it.
       */
      public boolean readyIteration;
      public boolean readyInvocation;
   }

   /**
    * Trailing padding link of the benchmark chain, 256 more booleans after the bookkeeping fields.
    */
   static class ForwardChainingRDFSInferencerBenchmark_1_jmh_B3 extends ForwardChainingRDFSInferencerBenchmark_1_jmh_B2 {
      /**
       * Sixteen groups of sixteen booleans, the same layout as the other padding classes.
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
      private boolean pad15_15;
   }

   /**
    * Final concrete benchmark type stored in benchmarkState and passed to every timing loop;
    * initialize() on it runs the inherited benchmark method.
    */
   static final class ForwardChainingRDFSInferencerBenchmark_1_jmh extends ForwardChainingRDFSInferencerBenchmark_1_jmh_B3 {
   }
}
