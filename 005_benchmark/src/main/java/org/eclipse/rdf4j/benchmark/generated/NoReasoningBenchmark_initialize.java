/*
 * Runs NoReasoningBenchmark.initialize() as a JMH benchmark in four timing modes: throughput,
 * average time, sampled time and single shot. Each mode's entry method follows the same path:
 * fetch or lazily create the per-thread benchmark and Blackhole state objects, ready the Blackhole
 * for the iteration, spin through warmup, run a timed measurement loop, spin through warmdown,
 * tear down, and wrap the raw numbers in a JMH Result. InfraControl carries the run state the
 * loops poll, including the warmup and warmdown wait flags, the isDone stop flag, batch size, ops
 * per invocation and time unit. The two state objects stay in fields across iterations and are
 * released after the last one, while startRndMask carries the sampling rate from one SampleTime
 * iteration to the next. The nested classes wrap the benchmark and the Blackhole in padded
 * subclasses that add lifecycle flags and atomically updatable mutex fields.
 */
package org.eclipse.rdf4j.benchmark.generated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.eclipse.rdf4j.benchmark.NoReasoningBenchmark;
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
 * Has no locking of its own: the cached state fields and startRndMask are read and written without
 * synchronisation by whichever entry method runs.
 */
public final class NoReasoningBenchmark_initialize {

   // padding to keep the state below away from neighbouring objects (false sharing)
   private boolean outerPad0_0;
   /**
    * Sixteen rows of sixteen booleans give about 256 bytes at one byte per boolean, so the fields
    * declared after the pad do not share a cache line with the object allocated just before this
    * one.
    */
   private boolean outerPad0_1;
   private boolean outerPad0_2;
   private boolean outerPad0_3;
   private boolean outerPad0_4;
   private boolean outerPad0_5;
   private boolean outerPad0_6;
   private boolean outerPad0_7;
   private boolean outerPad0_8;
   private boolean outerPad0_9;
   private boolean outerPad0_10;
   private boolean outerPad0_11;
   private boolean outerPad0_12;
   private boolean outerPad0_13;
   private boolean outerPad0_14;
   private boolean outerPad0_15;
   private boolean outerPad1_0;
   private boolean outerPad1_1;
   private boolean outerPad1_2;
   private boolean outerPad1_3;
   private boolean outerPad1_4;
   private boolean outerPad1_5;
   private boolean outerPad1_6;
   private boolean outerPad1_7;
   private boolean outerPad1_8;
   private boolean outerPad1_9;
   private boolean outerPad1_10;
   private boolean outerPad1_11;
   private boolean outerPad1_12;
   private boolean outerPad1_13;
   private boolean outerPad1_14;
   private boolean outerPad1_15;
   private boolean outerPad2_0;
   private boolean outerPad2_1;
   private boolean outerPad2_2;
   private boolean outerPad2_3;
   private boolean outerPad2_4;
   private boolean outerPad2_5;
   private boolean outerPad2_6;
   private boolean outerPad2_7;
   private boolean outerPad2_8;
   private boolean outerPad2_9;
   private boolean outerPad2_10;
   private boolean outerPad2_11;
   private boolean outerPad2_12;
   private boolean outerPad2_13;
   private boolean outerPad2_14;
   private boolean outerPad2_15;
   private boolean outerPad3_0;
   private boolean outerPad3_1;
   private boolean outerPad3_2;
   private boolean outerPad3_3;
   private boolean outerPad3_4;
   private boolean outerPad3_5;
   private boolean outerPad3_6;
   private boolean outerPad3_7;
   private boolean outerPad3_8;
   private boolean outerPad3_9;
   private boolean outerPad3_10;
   private boolean outerPad3_11;
   private boolean outerPad3_12;
   private boolean outerPad3_13;
   private boolean outerPad3_14;
   private boolean outerPad3_15;
   /**
    * The values of these fields never matter, only the space they take, so the number of rows sets
    * how far the working fields sit from the start of the object.
    */
   private boolean outerPad4_0;
   private boolean outerPad4_1;
   private boolean outerPad4_2;
   private boolean outerPad4_3;
   private boolean outerPad4_4;
   private boolean outerPad4_5;
   private boolean outerPad4_6;
   private boolean outerPad4_7;
   private boolean outerPad4_8;
   private boolean outerPad4_9;
   private boolean outerPad4_10;
   private boolean outerPad4_11;
   private boolean outerPad4_12;
   private boolean outerPad4_13;
   private boolean outerPad4_14;
   private boolean outerPad4_15;
   private boolean outerPad5_0;
   private boolean outerPad5_1;
   private boolean outerPad5_2;
   private boolean outerPad5_3;
   private boolean outerPad5_4;
   private boolean outerPad5_5;
   private boolean outerPad5_6;
   private boolean outerPad5_7;
   private boolean outerPad5_8;
   private boolean outerPad5_9;
   private boolean outerPad5_10;
   private boolean outerPad5_11;
   private boolean outerPad5_12;
   private boolean outerPad5_13;
   private boolean outerPad5_14;
   private boolean outerPad5_15;
   private boolean outerPad6_0;
   private boolean outerPad6_1;
   private boolean outerPad6_2;
   private boolean outerPad6_3;
   private boolean outerPad6_4;
   private boolean outerPad6_5;
   private boolean outerPad6_6;
   private boolean outerPad6_7;
   private boolean outerPad6_8;
   private boolean outerPad6_9;
   private boolean outerPad6_10;
   private boolean outerPad6_11;
   private boolean outerPad6_12;
   private boolean outerPad6_13;
   private boolean outerPad6_14;
   private boolean outerPad6_15;
   private boolean outerPad7_0;
   private boolean outerPad7_1;
   private boolean outerPad7_2;
   private boolean outerPad7_3;
   private boolean outerPad7_4;
   private boolean outerPad7_5;
   private boolean outerPad7_6;
   private boolean outerPad7_7;
   private boolean outerPad7_8;
   private boolean outerPad7_9;
   private boolean outerPad7_10;
   private boolean outerPad7_11;
   private boolean outerPad7_12;
   private boolean outerPad7_13;
   private boolean outerPad7_14;
   private boolean outerPad7_15;
   /**
    * Removing rows shrinks the separation, and the false-sharing guard weakens without any visible
    * error.
    */
   private boolean outerPad8_0;
   private boolean outerPad8_1;
   private boolean outerPad8_2;
   private boolean outerPad8_3;
   private boolean outerPad8_4;
   private boolean outerPad8_5;
   private boolean outerPad8_6;
   private boolean outerPad8_7;
   private boolean outerPad8_8;
   private boolean outerPad8_9;
   private boolean outerPad8_10;
   private boolean outerPad8_11;
   private boolean outerPad8_12;
   private boolean outerPad8_13;
   private boolean outerPad8_14;
   private boolean outerPad8_15;
   private boolean outerPad9_0;
   private boolean outerPad9_1;
   private boolean outerPad9_2;
   private boolean outerPad9_3;
   private boolean outerPad9_4;
   private boolean outerPad9_5;
   private boolean outerPad9_6;
   private boolean outerPad9_7;
   private boolean outerPad9_8;
   private boolean outerPad9_9;
   private boolean outerPad9_10;
   private boolean outerPad9_11;
   private boolean outerPad9_12;
   private boolean outerPad9_13;
   private boolean outerPad9_14;
   private boolean outerPad9_15;
   private boolean outerPad10_0;
   private boolean outerPad10_1;
   private boolean outerPad10_2;
   private boolean outerPad10_3;
   private boolean outerPad10_4;
   private boolean outerPad10_5;
   private boolean outerPad10_6;
   private boolean outerPad10_7;
   private boolean outerPad10_8;
   private boolean outerPad10_9;
   private boolean outerPad10_10;
   private boolean outerPad10_11;
   private boolean outerPad10_12;
   private boolean outerPad10_13;
   private boolean outerPad10_14;
   private boolean outerPad10_15;
   private boolean outerPad11_0;
   private boolean outerPad11_1;
   private boolean outerPad11_2;
   private boolean outerPad11_3;
   private boolean outerPad11_4;
   private boolean outerPad11_5;
   private boolean outerPad11_6;
   private boolean outerPad11_7;
   private boolean outerPad11_8;
   private boolean outerPad11_9;
   private boolean outerPad11_10;
   private boolean outerPad11_11;
   private boolean outerPad11_12;
   private boolean outerPad11_13;
   private boolean outerPad11_14;
   private boolean outerPad11_15;
   /**
    * The pad runs through row 15, which keeps its size equal to the leading and trailing pads in
    * the nested classes.
    */
   private boolean outerPad12_0;
   private boolean outerPad12_1;
   private boolean outerPad12_2;
   private boolean outerPad12_3;
   private boolean outerPad12_4;
   private boolean outerPad12_5;
   private boolean outerPad12_6;
   private boolean outerPad12_7;
   private boolean outerPad12_8;
   private boolean outerPad12_9;
   private boolean outerPad12_10;
   private boolean outerPad12_11;
   private boolean outerPad12_12;
   private boolean outerPad12_13;
   private boolean outerPad12_14;
   private boolean outerPad12_15;
   private boolean outerPad13_0;
   private boolean outerPad13_1;
   private boolean outerPad13_2;
   private boolean outerPad13_3;
   private boolean outerPad13_4;
   private boolean outerPad13_5;
   private boolean outerPad13_6;
   private boolean outerPad13_7;
   private boolean outerPad13_8;
   private boolean outerPad13_9;
   private boolean outerPad13_10;
   private boolean outerPad13_11;
   private boolean outerPad13_12;
   private boolean outerPad13_13;
   private boolean outerPad13_14;
   private boolean outerPad13_15;
   private boolean outerPad14_0;
   private boolean outerPad14_1;
   private boolean outerPad14_2;
   private boolean outerPad14_3;
   private boolean outerPad14_4;
   private boolean outerPad14_5;
   private boolean outerPad14_6;
   private boolean outerPad14_7;
   private boolean outerPad14_8;
   private boolean outerPad14_9;
   private boolean outerPad14_10;
   private boolean outerPad14_11;
   private boolean outerPad14_12;
   private boolean outerPad14_13;
   private boolean outerPad14_14;
   private boolean outerPad14_15;
   private boolean outerPad15_0;
   private boolean outerPad15_1;
   private boolean outerPad15_2;
   private boolean outerPad15_3;
   private boolean outerPad15_4;
   private boolean outerPad15_5;
   private boolean outerPad15_6;
   private boolean outerPad15_7;
   private boolean outerPad15_8;
   private boolean outerPad15_9;
   private boolean outerPad15_10;
   private boolean outerPad15_11;
   private boolean outerPad15_12;
   private boolean outerPad15_13;
   private boolean outerPad15_14;
   private boolean outerPad15_15;

   /**
    * Sampling mask shared between SampleTime iterations. It starts at 0, which times every batch,
    * and is only ever raised by the Math.max at the end of initialize_sample_jmhLoop, so each
    * iteration starts at the thinnest rate any earlier one reached.
    */
   int startRndMask;

   /**
    * Cached per-thread Blackhole, created on first use by _jmh_tryInit_f_blackhole1_1 and set to
    * null after the last iteration so the object is released once measurement ends.
    */
   Blackhole_1_jmh f_blackhole1_1;
   /**
    * Cached benchmark instance that receives every initialize() call in warmup, measurement and
    * warmdown. It is created and released the same way as the Blackhole.
    */
   NoReasoningBenchmark_1_jmh f_noreasoningbenchmark0_0;

   /**
    * Returns a single PRIMARY ThroughputResult labelled initialize, built from the operation count
    * and elapsed time of the measurement loop. Only the thread with subgroup index 0 runs the
    * body; any other index falls through to the IllegalStateException.
    */
   public Collection<? extends Result> initialize_Throughput(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() == 0) {
         // The Blackhole is fetched before the benchmark. On the first iteration both calls
         // construct new objects, and on later iterations both return the cached ones.
         Blackhole_1_jmh l_blackhole1_1 = _jmh_tryInit_f_blackhole1_1(control, threadParams);
         NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0 = _jmh_tryInit_f_noreasoningbenchmark0_0(control, threadParams);

         // preSetup is the harness hook that runs before the Blackhole is prepared and before
         // warmup begins.
         control.preSetup();
         // The flag lives on a reused object, so this guard runs clearSinks only when the flag was
         // cleared at the end of the previous iteration, and at most once per iteration.
         if (!l_blackhole1_1.readyIteration) {
            l_blackhole1_1.clearSinks();
            l_blackhole1_1.readyIteration = true;
         }

         // Announces readiness and then keeps calling initialize() until the harness clears
         // warmupShouldWait, so this thread stays busy while other threads catch up. None of these
         // calls is counted or timed.
         control.announceWarmupReady();
         while (control.warmupShouldWait) {
            l_noreasoningbenchmark0_0.initialize();
         }

         // RawResults is created with the ops-per-invocation factor from the benchmark parameters,
         // and the loop fills in its start time, stop time and operation count.
         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         initialize_thrpt_jmhLoop(control, res, l_noreasoningbenchmark0_0, l_blackhole1_1);
         // Integer division by batch size: 1000 loop calls give 1000 operations with batch size 1
         // and 250 with batch size 4, while 1001 calls with batch size 4 also give 250 because the
         // remainder is dropped.
         res.operations /= control.iterationParams.getBatchSize();

         // Warmdown mirrors warmup. The benchmark keeps running, so this thread keeps loading the
         // machine until the harness clears warmdownShouldWait, and only then does preTearDown
         // run.
         control.announceWarmdownReady();
         try {
            while (control.warmdownShouldWait) {
               l_noreasoningbenchmark0_0.initialize();
            }
            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         // Clearing readyIteration re-arms the guard above, so the next iteration's entry runs
         // clearSinks again on the same Blackhole.
         if (l_blackhole1_1.readyIteration) {
            l_blackhole1_1.readyIteration = false;
         }

         // After the last iteration both cached fields become null. Any later call of an entry
         // method would build fresh state objects through the tryInit methods.
         if (control.isLastIteration()) {
            f_noreasoningbenchmark0_0 = null;
            f_blackhole1_1 = null;
         }

         Collection<Result> results = new ArrayList<Result>();
         // The result carries the operation count, the measured time and the benchmark's time
         // unit. A new list is built on every call and holds only this result.
         results.add(new ThroughputResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
      // Reached by any thread whose subgroup index is not 0, since the body handles only that
      // subgroup.
      throw new IllegalStateException("Harness failed to distribute threads among groups properly");
   }

   /**
    * Calls initialize() back to back until control.isDone becomes true, counting calls in a local
    * long between two System.nanoTime stamps. As a do/while loop it always makes at least one
    * call, even when isDone is already set on entry.
    */
   public void initialize_thrpt_jmhLoop(InfraControl control, RawResults result, NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
      long operations = 0;
      long realTime = 0;
      // The start stamp is taken before the first call and the stop stamp after the last, so the
      // cost of incrementing the counter and polling isDone is included in the measured time.
      result.startTime = System.nanoTime();
   
      do {
         l_noreasoningbenchmark0_0.initialize();
         operations++;
      } while(!control.isDone);
      result.stopTime = System.nanoTime();
      // realTime is written as 0 because nothing in this loop adds to it. The operation count
      // reaches result only here, once, after the loop.
      result.realTime = realTime;
      result.operations = operations;
   }

   /**
    * Same sequence as the throughput entry but uses the avgt loop. The counts feed an
    * AverageTimeResult, which reports time per operation rather than operations per unit of time.
    */
   public Collection<? extends Result> initialize_AverageTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() == 0) {
         // The same cached objects serve every mode entry on this instance, so state built by a
         // previous iteration is reused here.
         Blackhole_1_jmh l_blackhole1_1 = _jmh_tryInit_f_blackhole1_1(control, threadParams);
         NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0 = _jmh_tryInit_f_noreasoningbenchmark0_0(control, threadParams);

         control.preSetup();
         if (!l_blackhole1_1.readyIteration) {
            l_blackhole1_1.clearSinks();
            l_blackhole1_1.readyIteration = true;
         }

         control.announceWarmupReady();
         // Warmup calls here are not timed, exactly as in the throughput entry.
         while (control.warmupShouldWait) {
            l_noreasoningbenchmark0_0.initialize();
         }

         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         initialize_avgt_jmhLoop(control, res, l_noreasoningbenchmark0_0, l_blackhole1_1);
         // The batch-size division applies here too: 600 calls with batch size 3 become 200
         // operations, which triples the reported time per operation compared with batch size 1.
         res.operations /= control.iterationParams.getBatchSize();

         control.announceWarmdownReady();
         try {
            // The warmdown spin keeps the benchmark under load until the harness releases it. An
            // interrupt while spinning leads to preTearDownForce below.
            while (control.warmdownShouldWait) {
               l_noreasoningbenchmark0_0.initialize();
            }
            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         if (l_blackhole1_1.readyIteration) {
            l_blackhole1_1.readyIteration = false;
         }

         // The release after the last iteration is identical in all four entries, so a change to
         // it has to be made in each of them.
         if (control.isLastIteration()) {
            f_noreasoningbenchmark0_0 = null;
            f_blackhole1_1 = null;
         }

         Collection<Result> results = new ArrayList<Result>();
         // Passes the same operation count and time as the throughput result, and the result type
         // decides how they are combined.
         results.add(new AverageTimeResult(ResultRole.PRIMARY, "initialize", res.getOperations(), res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
      throw new IllegalStateException("Harness failed to distribute threads among groups properly");
   }

   /**
    * Same body as initialize_thrpt_jmhLoop: a do/while over initialize() until isDone, counting
    * calls between two nanoTime stamps and writing start time, stop time, realTime of 0 and the
    * count into result.
    */
   public void initialize_avgt_jmhLoop(InfraControl control, RawResults result, NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
      long operations = 0;
      long realTime = 0;
      result.startTime = System.nanoTime();
   
      do {
         // There is no per-call timer. The average comes from the total span divided by the count,
         // so the loop's own overhead is spread over every operation.
         l_noreasoningbenchmark0_0.initialize();
         operations++;
      } while(!control.isDone);
      result.stopTime = System.nanoTime();
      result.realTime = realTime;
      // A long counter cannot overflow in any practical iteration length, but the later division
      // by batch size still truncates.
      result.operations = operations;
   }

   /**
    * Instead of counting operations, times individual batches into a SampleBuffer and returns a
    * SampleTimeResult built from that distribution of per-operation times.
    */
   public Collection<? extends Result> initialize_SampleTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() == 0) {
         Blackhole_1_jmh l_blackhole1_1 = _jmh_tryInit_f_blackhole1_1(control, threadParams);
         NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0 = _jmh_tryInit_f_noreasoningbenchmark0_0(control, threadParams);

         control.preSetup();
         if (!l_blackhole1_1.readyIteration) {
            l_blackhole1_1.clearSinks();
            l_blackhole1_1.readyIteration = true;
         }

         // Warmup and warmdown are the same untimed spins as in the other looping modes, so only
         // the sample loop writes into the buffer.
         control.announceWarmupReady();
         while (control.warmupShouldWait) {
            l_noreasoningbenchmark0_0.initialize();
         }

         // The sample budget is 20 samples per millisecond of iteration duration, so a 1000 ms
         // iteration gives 20000. The long product is cast to int, so a duration above about 107
         // million ms would wrap.
         final int targetSamples = (int) (control.getDuration(TimeUnit.MILLISECONDS) * 20); // at max, 20 timestamps/ms
         final int batchSize = control.iterationParams.getBatchSize();
         // A new buffer is created for every iteration, so samples never carry over between
         // iterations, although the sampling rate does through startRndMask.
         SampleBuffer buffer = new SampleBuffer();
         // opsPerInv is the divisor applied to each timed batch, and batchSize is the number of
         // calls in each batch.
         initialize_sample_jmhLoop(control, buffer, targetSamples, control.benchmarkParams.getOpsPerInvocation(), batchSize, l_noreasoningbenchmark0_0, l_blackhole1_1);

         control.announceWarmdownReady();
         try {
            while (control.warmdownShouldWait) {
               l_noreasoningbenchmark0_0.initialize();
            }
            control.preTearDown();
         } catch (InterruptedException ie) {
            control.preTearDownForce();
         }

         if (l_blackhole1_1.readyIteration) {
            l_blackhole1_1.readyIteration = false;
         }

         if (control.isLastIteration()) {
            f_noreasoningbenchmark0_0 = null;
            f_blackhole1_1 = null;
         }

         Collection<Result> results = new ArrayList<Result>();
         // The result wraps the whole buffer rather than a single number, so the distribution of
         // sample times is kept.
         results.add(new SampleTimeResult(ResultRole.PRIMARY, "initialize", buffer, control.benchmarkParams.getTimeUnit()));
         return results;
      }
      throw new IllegalStateException("Harness failed to distribute threads among groups properly");
   }

   /**
    * Each round draws a pseudo-random number to decide whether to time the next batch, then runs
    * batchSize calls and, if the batch was timed, adds the elapsed nanoseconds divided by
    * opsPerInv to the buffer. Once the samples since the last thinning pass targetSamples, the
    * buffer is halved and the mask gains a bit, which halves the share of timed rounds and keeps
    * the buffer bounded however long the iteration runs.
    */
   public void initialize_sample_jmhLoop(InfraControl control, SampleBuffer buffer, int targetSamples, long opsPerInv, int batchSize, NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
      long realTime = 0;
      // The seed is the low 32 bits of nanoTime, so each call starts a different sequence of
      // draws.
      int rnd = (int) System.nanoTime();
      // Starts from the mask left by earlier iterations. On the first iteration it is 0, and
      // because rnd & 0 is always 0 every round is timed.
      int rndMask = startRndMask;
      boolean sample;
      long time = 0;
      // Counts timed rounds since the last thinning step and is reset to 0 each time the mask
      // widens.
      int currentStride = 0;
   
      do {
               // linear congruential step decides whether this batch is timed
               rnd = (rnd * 1664525 + 1013904223);
               // With a mask of 2^k - 1, a round is timed only when the low k bits of rnd are all
               // zero, which is about one round in 2^k: mask 0 times every round, mask 1 about
               // half and mask 3 about a quarter.
               sample = ((rnd & rndMask) == 0);
               if (sample) {
                   // nanoTime is read only in timed rounds, so thinning also cuts the timer
                   // overhead added to the run.
                   time = System.nanoTime();
               }
      
               // A batch of zero calls would time an empty span and record the timer overhead
               // alone.
               for (int b = 0; b < batchSize; b++) {
                  // volatileSpoiler is checked before every call. When it is set, the method
                  // returns at once and skips the rest of the batch, any pending sample and the
                  // startRndMask update at the end.
                  if (control.volatileSpoiler) return;
                  l_noreasoningbenchmark0_0.initialize();
               }
      
               if (sample) {
                   // The elapsed time covers the whole batch and is divided by opsPerInv using
                   // long division: 900 ns records 900 with opsPerInv 1 and 225 with opsPerInv 4.
                   buffer.add((System.nanoTime() - time) / opsPerInv);
                   // The comparison uses the value before the increment. With targetSamples 20000,
                   // the first thinning happens on the 20002nd timed round, when the value read is
                   // 20001.
                   if (currentStride++ > targetSamples) {
                       // Halving the stored samples is paired with the mask change below, so every
                       // thinning step both shrinks the buffer and halves the future rate, with
                       // the mask going 0, 1, 3, 7 and so on.
                       buffer.half();
                       currentStride = 0;
                       rndMask = (rndMask << 1) + 1;
                   }
               }
      } while(!control.isDone);
      // Keeps the larger of the stored mask and this run's final mask, so the next SampleTime
      // iteration on this instance starts already thinned.
      startRndMask = Math.max(startRndMask, rndMask);
   }

   /**
    * Times exactly one batch of batchSize calls, with no warmup or warmdown spin, and reports the
    * elapsed time as a SingleShotResult that carries no operation count.
    */
   public Collection<? extends Result> initialize_SingleShotTime(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (threadParams.getSubgroupIndex() == 0) {
         Blackhole_1_jmh l_blackhole1_1 = _jmh_tryInit_f_blackhole1_1(control, threadParams);
         NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0 = _jmh_tryInit_f_noreasoningbenchmark0_0(control, threadParams);

         // The Blackhole is prepared exactly as in the looping modes, even though only one batch
         // follows.
         control.preSetup();
         if (!l_blackhole1_1.readyIteration) {
            l_blackhole1_1.clearSinks();
            l_blackhole1_1.readyIteration = true;
         }

         RawResults res = new RawResults(control.benchmarkParams.getOpsPerInvocation());
         // The batch size goes straight to the stub, which makes exactly that many calls unless
         // volatileSpoiler is set first.
         initialize_ss_jmhStub(control, control.iterationParams.getBatchSize(), res, l_noreasoningbenchmark0_0, l_blackhole1_1);
         // Here preTearDown is called directly, without the InterruptedException handler used in
         // the looping modes.
         control.preTearDown();

         if (l_blackhole1_1.readyIteration) {
            l_blackhole1_1.readyIteration = false;
         }

         // The last-iteration release is the same as in the other entries, so a later call builds
         // fresh state objects.
         if (control.isLastIteration()) {
            f_noreasoningbenchmark0_0 = null;
            f_blackhole1_1 = null;
         }

         Collection<Result> results = new ArrayList<Result>();
         // Only the time is passed. The ops-per-invocation factor given to RawResults is the only
         // operation information available to getTime.
         results.add(new SingleShotResult(ResultRole.PRIMARY, "initialize", res.getTime(), control.benchmarkParams.getTimeUnit()));
         return results;
      }
      throw new IllegalStateException("Harness failed to distribute threads among groups properly");
   }

   /**
    * Stamps the start time, makes batchSize calls, then stamps the stop time. A batchSize of 0
    * records only the cost of two nanoTime calls, and if volatileSpoiler is set mid-batch the
    * method returns before stopTime and realTime are written.
    */
   public void initialize_ss_jmhStub(InfraControl control, int batchSize, RawResults result, NoReasoningBenchmark_1_jmh l_noreasoningbenchmark0_0, Blackhole_1_jmh l_blackhole1_1) throws Throwable {
      long realTime = 0;
      result.startTime = System.nanoTime();
   
      // A plain counted loop with no isDone check: the whole batch runs regardless of how long it
      // takes.
      for (int b = 0; b < batchSize; b++) {
         if (control.volatileSpoiler) return;
         l_noreasoningbenchmark0_0.initialize();
      }
      result.stopTime = System.nanoTime();
      // realTime stays 0, as in the other loops.
      result.realTime = realTime;
   }

   /**
    * Creates the Blackhole on the first call, sets readyTrial, stores it in the field and returns
    * it. Later calls return the cached instance until the last iteration sets the field to null.
    * The null check and the store are not locked.
    */
   Blackhole_1_jmh _jmh_tryInit_f_blackhole1_1(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (f_blackhole1_1 == null) {
         Blackhole_1_jmh val = new Blackhole_1_jmh();
         // readyTrial is set before the object is stored, so the field never holds an object on
         // which it is still false.
         val.readyTrial = true;
         f_blackhole1_1 = val;
      }
      return f_blackhole1_1;
   }

   /**
    * Same lazy pattern for the padded benchmark object, which is built with the no-argument
    * constructor; it is the object that all initialize() calls in this class run against.
    */
   NoReasoningBenchmark_1_jmh _jmh_tryInit_f_noreasoningbenchmark0_0(InfraControl control, ThreadParams threadParams) throws Throwable {
      if (f_noreasoningbenchmark0_0 == null) {
         NoReasoningBenchmark_1_jmh val = new NoReasoningBenchmark_1_jmh();
         // As with the Blackhole, readyTrial is true from the moment the object becomes reachable
         // through the field.
         val.readyTrial = true;
         f_noreasoningbenchmark0_0 = val;
      }
      return f_noreasoningbenchmark0_0;
   }

   /**
    * Final type for the cached Blackhole. The B1, B2, B3 chain places Blackhole's own fields
    * first, then the leading pad, then the control fields, then the trailing pad, because HotSpot
    * lays out superclass fields before subclass fields.
    */
   static final class Blackhole_1_jmh extends Blackhole_1_jmh_B3 {
      
   }
   /**
    * Extends Blackhole so this pad follows Blackhole's own fields and separates them from the
    * control fields in B2.
    */
   static class Blackhole_1_jmh_B1 extends Blackhole {
      // leading padding against false sharing
      private boolean leadPad0_0;
      private boolean leadPad0_1;
      private boolean leadPad0_2;
      private boolean leadPad0_3;
      private boolean leadPad0_4;
      private boolean leadPad0_5;
      private boolean leadPad0_6;
      private boolean leadPad0_7;
      private boolean leadPad0_8;
      private boolean leadPad0_9;
      private boolean leadPad0_10;
      private boolean leadPad0_11;
      private boolean leadPad0_12;
      private boolean leadPad0_13;
      private boolean leadPad0_14;
      private boolean leadPad0_15;
      /**
       * Like the outer pad, sixteen rows of sixteen one-byte booleans give about 256 bytes, and
       * only the count of fields matters.
       */
      private boolean leadPad1_0;
      private boolean leadPad1_1;
      private boolean leadPad1_2;
      private boolean leadPad1_3;
      private boolean leadPad1_4;
      private boolean leadPad1_5;
      private boolean leadPad1_6;
      private boolean leadPad1_7;
      private boolean leadPad1_8;
      private boolean leadPad1_9;
      private boolean leadPad1_10;
      private boolean leadPad1_11;
      private boolean leadPad1_12;
      private boolean leadPad1_13;
      private boolean leadPad1_14;
      private boolean leadPad1_15;
      private boolean leadPad2_0;
      private boolean leadPad2_1;
      private boolean leadPad2_2;
      private boolean leadPad2_3;
      private boolean leadPad2_4;
      private boolean leadPad2_5;
      private boolean leadPad2_6;
      private boolean leadPad2_7;
      private boolean leadPad2_8;
      private boolean leadPad2_9;
      private boolean leadPad2_10;
      private boolean leadPad2_11;
      private boolean leadPad2_12;
      private boolean leadPad2_13;
      private boolean leadPad2_14;
      private boolean leadPad2_15;
      private boolean leadPad3_0;
      private boolean leadPad3_1;
      private boolean leadPad3_2;
      private boolean leadPad3_3;
      private boolean leadPad3_4;
      private boolean leadPad3_5;
      private boolean leadPad3_6;
      private boolean leadPad3_7;
      private boolean leadPad3_8;
      private boolean leadPad3_9;
      private boolean leadPad3_10;
      private boolean leadPad3_11;
      private boolean leadPad3_12;
      private boolean leadPad3_13;
      private boolean leadPad3_14;
      private boolean leadPad3_15;
      private boolean leadPad4_0;
      private boolean leadPad4_1;
      private boolean leadPad4_2;
      private boolean leadPad4_3;
      private boolean leadPad4_4;
      private boolean leadPad4_5;
      private boolean leadPad4_6;
      private boolean leadPad4_7;
      private boolean leadPad4_8;
      private boolean leadPad4_9;
      private boolean leadPad4_10;
      private boolean leadPad4_11;
      private boolean leadPad4_12;
      private boolean leadPad4_13;
      private boolean leadPad4_14;
      private boolean leadPad4_15;
      private boolean leadPad5_0;
      private boolean leadPad5_1;
      private boolean leadPad5_2;
      private boolean leadPad5_3;
      private boolean leadPad5_4;
      private boolean leadPad5_5;
      private boolean leadPad5_6;
      private boolean leadPad5_7;
      private boolean leadPad5_8;
      private boolean leadPad5_9;
      private boolean leadPad5_10;
      private boolean leadPad5_11;
      private boolean leadPad5_12;
      private boolean leadPad5_13;
      private boolean leadPad5_14;
      private boolean leadPad5_15;
      private boolean leadPad6_0;
      private boolean leadPad6_1;
      private boolean leadPad6_2;
      private boolean leadPad6_3;
      private boolean leadPad6_4;
      private boolean leadPad6_5;
      private boolean leadPad6_6;
      private boolean leadPad6_7;
      private boolean leadPad6_8;
      private boolean leadPad6_9;
      private boolean leadPad6_10;
      private boolean leadPad6_11;
      private boolean leadPad6_12;
      private boolean leadPad6_13;
      private boolean leadPad6_14;
      private boolean leadPad6_15;
      private boolean leadPad7_0;
      private boolean leadPad7_1;
      private boolean leadPad7_2;
      private boolean leadPad7_3;
      private boolean leadPad7_4;
      private boolean leadPad7_5;
      private boolean leadPad7_6;
      private boolean leadPad7_7;
      private boolean leadPad7_8;
      private boolean leadPad7_9;
      private boolean leadPad7_10;
      private boolean leadPad7_11;
      private boolean leadPad7_12;
      private boolean leadPad7_13;
      private boolean leadPad7_14;
      private boolean leadPad7_15;
      private boolean leadPad8_0;
      private boolean leadPad8_1;
      private boolean leadPad8_2;
      private boolean leadPad8_3;
      private boolean leadPad8_4;
      private boolean leadPad8_5;
      private boolean leadPad8_6;
      private boolean leadPad8_7;
      private boolean leadPad8_8;
      private boolean leadPad8_9;
      private boolean leadPad8_10;
      private boolean leadPad8_11;
      private boolean leadPad8_12;
      private boolean leadPad8_13;
      private boolean leadPad8_14;
      private boolean leadPad8_15;
      /**
       * These fields are private and never written, so their default false values take space
       * without changing behaviour.
       */
      private boolean leadPad9_0;
      private boolean leadPad9_1;
      private boolean leadPad9_2;
      private boolean leadPad9_3;
      private boolean leadPad9_4;
      private boolean leadPad9_5;
      private boolean leadPad9_6;
      private boolean leadPad9_7;
      private boolean leadPad9_8;
      private boolean leadPad9_9;
      private boolean leadPad9_10;
      private boolean leadPad9_11;
      private boolean leadPad9_12;
      private boolean leadPad9_13;
      private boolean leadPad9_14;
      private boolean leadPad9_15;
      private boolean leadPad10_0;
      private boolean leadPad10_1;
      private boolean leadPad10_2;
      private boolean leadPad10_3;
      private boolean leadPad10_4;
      private boolean leadPad10_5;
      private boolean leadPad10_6;
      private boolean leadPad10_7;
      private boolean leadPad10_8;
      private boolean leadPad10_9;
      private boolean leadPad10_10;
      private boolean leadPad10_11;
      private boolean leadPad10_12;
      private boolean leadPad10_13;
      private boolean leadPad10_14;
      private boolean leadPad10_15;
      private boolean leadPad11_0;
      private boolean leadPad11_1;
      private boolean leadPad11_2;
      private boolean leadPad11_3;
      private boolean leadPad11_4;
      private boolean leadPad11_5;
      private boolean leadPad11_6;
      private boolean leadPad11_7;
      private boolean leadPad11_8;
      private boolean leadPad11_9;
      private boolean leadPad11_10;
      private boolean leadPad11_11;
      private boolean leadPad11_12;
      private boolean leadPad11_13;
      private boolean leadPad11_14;
      private boolean leadPad11_15;
      private boolean leadPad12_0;
      private boolean leadPad12_1;
      private boolean leadPad12_2;
      private boolean leadPad12_3;
      private boolean leadPad12_4;
      private boolean leadPad12_5;
      private boolean leadPad12_6;
      private boolean leadPad12_7;
      private boolean leadPad12_8;
      private boolean leadPad12_9;
      private boolean leadPad12_10;
      private boolean leadPad12_11;
      private boolean leadPad12_12;
      private boolean leadPad12_13;
      private boolean leadPad12_14;
      private boolean leadPad12_15;
      private boolean leadPad13_0;
      private boolean leadPad13_1;
      private boolean leadPad13_2;
      private boolean leadPad13_3;
      private boolean leadPad13_4;
      private boolean leadPad13_5;
      private boolean leadPad13_6;
      private boolean leadPad13_7;
      private boolean leadPad13_8;
      private boolean leadPad13_9;
      private boolean leadPad13_10;
      private boolean leadPad13_11;
      private boolean leadPad13_12;
      private boolean leadPad13_13;
      private boolean leadPad13_14;
      private boolean leadPad13_15;
      private boolean leadPad14_0;
      private boolean leadPad14_1;
      private boolean leadPad14_2;
      private boolean leadPad14_3;
      private boolean leadPad14_4;
      private boolean leadPad14_5;
      private boolean leadPad14_6;
      private boolean leadPad14_7;
      private boolean leadPad14_8;
      private boolean leadPad14_9;
      private boolean leadPad14_10;
      private boolean leadPad14_11;
      private boolean leadPad14_12;
      private boolean leadPad14_13;
      private boolean leadPad14_14;
      private boolean leadPad14_15;
      private boolean leadPad15_0;
      private boolean leadPad15_1;
      private boolean leadPad15_2;
      private boolean leadPad15_3;
      private boolean leadPad15_4;
      private boolean leadPad15_5;
      private boolean leadPad15_6;
      private boolean leadPad15_7;
      private boolean leadPad15_8;
      private boolean leadPad15_9;
      private boolean leadPad15_10;
      private boolean leadPad15_11;
      private boolean leadPad15_12;
      private boolean leadPad15_13;
      private boolean leadPad15_14;
      private boolean leadPad15_15;
      }

   /**
    * Holds the per-object lifecycle state between the two pads: six volatile int mutex fields,
    * each paired with a static AtomicIntegerFieldUpdater, and three ready flags.
    */
   static class Blackhole_1_jmh_B2 extends Blackhole_1_jmh_B1 {
      
      // Initialization mutexes
      volatile public int setupTrialMutex;
      volatile public int tearTrialMutex;
      /**
       * newUpdater finds the field by the string name when the class is initialised. Renaming
       * setupTrialMutex without updating the string, or making the field non-volatile or not an
       * int, makes class initialisation fail.
       */
      public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupTrialMutex");
      public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearTrialMutex");
      /**
       * The updaters allow atomic compare-and-set on these plain volatile int fields without
       * wrapping each one in a separate AtomicInteger object.
       */
      volatile public int setupIterationMutex;
      volatile public int tearIterationMutex;
      public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupIterationMutex");
      public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearIterationMutex");
      /**
       * Each updater is bound to Blackhole_1_jmh_B2.class, which declares the field, so it also
       * accepts instances of the subclasses B3 and Blackhole_1_jmh.
       */
      volatile public int setupInvocationMutex;
      volatile public int tearInvocationMutex;
      public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "setupInvocationMutex");
      public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(Blackhole_1_jmh_B2.class, "tearInvocationMutex");
      
      // Trial/Iteration/Invocation control state
      public boolean readyTrial;
      /**
       * readyIteration is set to true after clearSinks in each entry method and cleared after
       * teardown. readyTrial is set once, when _jmh_tryInit_f_blackhole1_1 creates the object.
       */
      public boolean readyIteration;
      public boolean readyInvocation;
      }

   /**
    * The trailing pad follows the control fields, so whatever object is allocated next does not
    * share their cache line.
    */
   static class Blackhole_1_jmh_B3 extends Blackhole_1_jmh_B2 {
      // trailing padding against false sharing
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
      /**
       * The trailing pad has the same sixteen-by-sixteen shape as the leading one, so the control
       * fields are isolated on both sides.
       */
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
      /**
       * As with the other pads, changing the row count changes only the spacing and object size,
       * not any logic.
       */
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
    * Final type of the cached benchmark object. initialize() is inherited from
    * NoReasoningBenchmark through the padded chain.
    */
   static final class NoReasoningBenchmark_1_jmh extends NoReasoningBenchmark_1_jmh_B3 {
      
   }
   /**
    * A subclass of the benchmark class itself, so the benchmark's own fields come first and this
    * leading pad separates them from the control flags in B2.
    */
   static class NoReasoningBenchmark_1_jmh_B1 extends NoReasoningBenchmark {
      // leading padding against false sharing
      private boolean leadPad0_0;
      private boolean leadPad0_1;
      private boolean leadPad0_2;
      private boolean leadPad0_3;
      private boolean leadPad0_4;
      private boolean leadPad0_5;
      private boolean leadPad0_6;
      private boolean leadPad0_7;
      private boolean leadPad0_8;
      private boolean leadPad0_9;
      private boolean leadPad0_10;
      private boolean leadPad0_11;
      private boolean leadPad0_12;
      private boolean leadPad0_13;
      private boolean leadPad0_14;
      private boolean leadPad0_15;
      /**
       * The pad is the same size as the Blackhole's, about 256 bytes of one-byte booleans.
       */
      private boolean leadPad1_0;
      private boolean leadPad1_1;
      private boolean leadPad1_2;
      private boolean leadPad1_3;
      private boolean leadPad1_4;
      private boolean leadPad1_5;
      private boolean leadPad1_6;
      private boolean leadPad1_7;
      private boolean leadPad1_8;
      private boolean leadPad1_9;
      private boolean leadPad1_10;
      private boolean leadPad1_11;
      private boolean leadPad1_12;
      private boolean leadPad1_13;
      private boolean leadPad1_14;
      private boolean leadPad1_15;
      private boolean leadPad2_0;
      private boolean leadPad2_1;
      private boolean leadPad2_2;
      private boolean leadPad2_3;
      private boolean leadPad2_4;
      private boolean leadPad2_5;
      private boolean leadPad2_6;
      private boolean leadPad2_7;
      private boolean leadPad2_8;
      private boolean leadPad2_9;
      private boolean leadPad2_10;
      private boolean leadPad2_11;
      private boolean leadPad2_12;
      private boolean leadPad2_13;
      private boolean leadPad2_14;
      private boolean leadPad2_15;
      private boolean leadPad3_0;
      private boolean leadPad3_1;
      private boolean leadPad3_2;
      private boolean leadPad3_3;
      private boolean leadPad3_4;
      private boolean leadPad3_5;
      private boolean leadPad3_6;
      private boolean leadPad3_7;
      private boolean leadPad3_8;
      private boolean leadPad3_9;
      private boolean leadPad3_10;
      private boolean leadPad3_11;
      private boolean leadPad3_12;
      private boolean leadPad3_13;
      private boolean leadPad3_14;
      private boolean leadPad3_15;
      private boolean leadPad4_0;
      private boolean leadPad4_1;
      private boolean leadPad4_2;
      private boolean leadPad4_3;
      private boolean leadPad4_4;
      private boolean leadPad4_5;
      private boolean leadPad4_6;
      private boolean leadPad4_7;
      private boolean leadPad4_8;
      private boolean leadPad4_9;
      private boolean leadPad4_10;
      private boolean leadPad4_11;
      private boolean leadPad4_12;
      private boolean leadPad4_13;
      private boolean leadPad4_14;
      private boolean leadPad4_15;
      private boolean leadPad5_0;
      private boolean leadPad5_1;
      private boolean leadPad5_2;
      private boolean leadPad5_3;
      private boolean leadPad5_4;
      private boolean leadPad5_5;
      private boolean leadPad5_6;
      private boolean leadPad5_7;
      private boolean leadPad5_8;
      private boolean leadPad5_9;
      private boolean leadPad5_10;
      private boolean leadPad5_11;
      private boolean leadPad5_12;
      private boolean leadPad5_13;
      private boolean leadPad5_14;
      private boolean leadPad5_15;
      private boolean leadPad6_0;
      private boolean leadPad6_1;
      private boolean leadPad6_2;
      private boolean leadPad6_3;
      private boolean leadPad6_4;
      private boolean leadPad6_5;
      private boolean leadPad6_6;
      private boolean leadPad6_7;
      private boolean leadPad6_8;
      private boolean leadPad6_9;
      private boolean leadPad6_10;
      private boolean leadPad6_11;
      private boolean leadPad6_12;
      private boolean leadPad6_13;
      private boolean leadPad6_14;
      private boolean leadPad6_15;
      private boolean leadPad7_0;
      private boolean leadPad7_1;
      private boolean leadPad7_2;
      private boolean leadPad7_3;
      private boolean leadPad7_4;
      private boolean leadPad7_5;
      private boolean leadPad7_6;
      private boolean leadPad7_7;
      private boolean leadPad7_8;
      private boolean leadPad7_9;
      private boolean leadPad7_10;
      private boolean leadPad7_11;
      private boolean leadPad7_12;
      private boolean leadPad7_13;
      private boolean leadPad7_14;
      private boolean leadPad7_15;
      private boolean leadPad8_0;
      private boolean leadPad8_1;
      private boolean leadPad8_2;
      private boolean leadPad8_3;
      private boolean leadPad8_4;
      private boolean leadPad8_5;
      private boolean leadPad8_6;
      private boolean leadPad8_7;
      private boolean leadPad8_8;
      private boolean leadPad8_9;
      private boolean leadPad8_10;
      private boolean leadPad8_11;
      private boolean leadPad8_12;
      private boolean leadPad8_13;
      private boolean leadPad8_14;
      private boolean leadPad8_15;
      /**
       * Only the number of these fields affects behaviour, through object layout and size.
       */
      private boolean leadPad9_0;
      private boolean leadPad9_1;
      private boolean leadPad9_2;
      private boolean leadPad9_3;
      private boolean leadPad9_4;
      private boolean leadPad9_5;
      private boolean leadPad9_6;
      private boolean leadPad9_7;
      private boolean leadPad9_8;
      private boolean leadPad9_9;
      private boolean leadPad9_10;
      private boolean leadPad9_11;
      private boolean leadPad9_12;
      private boolean leadPad9_13;
      private boolean leadPad9_14;
      private boolean leadPad9_15;
      private boolean leadPad10_0;
      private boolean leadPad10_1;
      private boolean leadPad10_2;
      private boolean leadPad10_3;
      private boolean leadPad10_4;
      private boolean leadPad10_5;
      private boolean leadPad10_6;
      private boolean leadPad10_7;
      private boolean leadPad10_8;
      private boolean leadPad10_9;
      private boolean leadPad10_10;
      private boolean leadPad10_11;
      private boolean leadPad10_12;
      private boolean leadPad10_13;
      private boolean leadPad10_14;
      private boolean leadPad10_15;
      private boolean leadPad11_0;
      private boolean leadPad11_1;
      private boolean leadPad11_2;
      private boolean leadPad11_3;
      private boolean leadPad11_4;
      private boolean leadPad11_5;
      private boolean leadPad11_6;
      private boolean leadPad11_7;
      private boolean leadPad11_8;
      private boolean leadPad11_9;
      private boolean leadPad11_10;
      private boolean leadPad11_11;
      private boolean leadPad11_12;
      private boolean leadPad11_13;
      private boolean leadPad11_14;
      private boolean leadPad11_15;
      private boolean leadPad12_0;
      private boolean leadPad12_1;
      private boolean leadPad12_2;
      private boolean leadPad12_3;
      private boolean leadPad12_4;
      private boolean leadPad12_5;
      private boolean leadPad12_6;
      private boolean leadPad12_7;
      private boolean leadPad12_8;
      private boolean leadPad12_9;
      private boolean leadPad12_10;
      private boolean leadPad12_11;
      private boolean leadPad12_12;
      private boolean leadPad12_13;
      private boolean leadPad12_14;
      private boolean leadPad12_15;
      private boolean leadPad13_0;
      private boolean leadPad13_1;
      private boolean leadPad13_2;
      private boolean leadPad13_3;
      private boolean leadPad13_4;
      private boolean leadPad13_5;
      private boolean leadPad13_6;
      private boolean leadPad13_7;
      private boolean leadPad13_8;
      private boolean leadPad13_9;
      private boolean leadPad13_10;
      private boolean leadPad13_11;
      private boolean leadPad13_12;
      private boolean leadPad13_13;
      private boolean leadPad13_14;
      private boolean leadPad13_15;
      private boolean leadPad14_0;
      private boolean leadPad14_1;
      private boolean leadPad14_2;
      private boolean leadPad14_3;
      private boolean leadPad14_4;
      private boolean leadPad14_5;
      private boolean leadPad14_6;
      private boolean leadPad14_7;
      private boolean leadPad14_8;
      private boolean leadPad14_9;
      private boolean leadPad14_10;
      private boolean leadPad14_11;
      private boolean leadPad14_12;
      private boolean leadPad14_13;
      private boolean leadPad14_14;
      private boolean leadPad14_15;
      private boolean leadPad15_0;
      private boolean leadPad15_1;
      private boolean leadPad15_2;
      private boolean leadPad15_3;
      private boolean leadPad15_4;
      private boolean leadPad15_5;
      private boolean leadPad15_6;
      private boolean leadPad15_7;
      private boolean leadPad15_8;
      private boolean leadPad15_9;
      private boolean leadPad15_10;
      private boolean leadPad15_11;
      private boolean leadPad15_12;
      private boolean leadPad15_13;
      private boolean leadPad15_14;
      private boolean leadPad15_15;
      }

   /**
    * Same mutex and flag layout as the Blackhole's B2, but the updaters here are bound to
    * NoReasoningBenchmark_1_jmh_B2.class and act only on benchmark-side objects.
    */
   static class NoReasoningBenchmark_1_jmh_B2 extends NoReasoningBenchmark_1_jmh_B1 {
      
      // Initialization mutexes
      volatile public int setupTrialMutex;
      volatile public int tearTrialMutex;
      /**
       * The name strings must match the volatile int declarations above exactly, or class
       * initialisation fails as with the Blackhole updaters.
       */
      public final static AtomicIntegerFieldUpdater setupTrialMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "setupTrialMutex");
      public final static AtomicIntegerFieldUpdater tearTrialMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "tearTrialMutex");
      volatile public int setupIterationMutex;
      volatile public int tearIterationMutex;
      /**
       * The iteration-level pair follows the same scheme as the trial pair, with one volatile int
       * and one static updater per step.
       */
      public final static AtomicIntegerFieldUpdater setupIterationMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "setupIterationMutex");
      public final static AtomicIntegerFieldUpdater tearIterationMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "tearIterationMutex");
      volatile public int setupInvocationMutex;
      volatile public int tearInvocationMutex;
      /**
       * The invocation-level pair works the same way. The updaters are static, so all instances
       * share them while each instance holds its own field values.
       */
      public final static AtomicIntegerFieldUpdater setupInvocationMutexUpdater =
          AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "setupInvocationMutex");
      public final static AtomicIntegerFieldUpdater tearInvocationMutexUpdater =
         AtomicIntegerFieldUpdater.newUpdater(NoReasoningBenchmark_1_jmh_B2.class, "tearInvocationMutex");
      
      // Trial/Iteration/Invocation control state
      public boolean readyTrial;
      /**
       * readyTrial becomes true when _jmh_tryInit_f_noreasoningbenchmark0_0 creates the object.
       */
      public boolean readyIteration;
      public boolean readyInvocation;
      }

   /**
    * The trailing pad closes the layout after the control flags. The class is left non-final
    * because NoReasoningBenchmark_1_jmh extends it.
    */
   static class NoReasoningBenchmark_1_jmh_B3 extends NoReasoningBenchmark_1_jmh_B2 {
      // trailing padding against false sharing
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
      /**
       * Sixteen rows again, matching the other three pads, so both state objects get the same
       * spacing on each side of their control fields.
       */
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
      /**
       * The fields are private to this class and never written, so they take only space.
       */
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
}
