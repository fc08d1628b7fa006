/*
 * Holds shared coordination state for one benchmark state object: six volatile int counters, a
 * setup and a teardown one for each of the trial, iteration and invocation levels, plus three
 * volatile ready flags. Each counter is paired with a static AtomicIntegerFieldUpdater, so callers
 * can change that field atomically on any instance, for example by compare-and-set, without
 * holding a separate AtomicInteger per field.
 */
package org.eclipse.rdf4j.benchmark.rio.impl.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BinaryParserBenchmark_jmhType_B2 extends BinaryParserBenchmark_jmhType_B1 {
   /**
    * Starts at 0, like every counter here; it must stay a volatile int, because newUpdater rejects
    * any other kind of field.
    */
   public volatile int setupTrialMutex;
   public volatile int tearTrialMutex;
   /**
    * The string must match the field name exactly, or newUpdater throws when the class is
    * initialized, so rename the field and the string together.
    */
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "setupTrialMutex");
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "tearTrialMutex");
   public volatile int setupIterationMutex;
   public volatile int tearIterationMutex;
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "setupIterationMutex");
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "tearIterationMutex");
   public volatile int setupInvocationMutex;
   public volatile int tearInvocationMutex;
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "setupInvocationMutex");
   public static final AtomicIntegerFieldUpdater<BinaryParserBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(BinaryParserBenchmark_jmhType_B2.class, "tearInvocationMutex");
   public volatile boolean readyTrial, readyIteration, readyInvocation;
}
