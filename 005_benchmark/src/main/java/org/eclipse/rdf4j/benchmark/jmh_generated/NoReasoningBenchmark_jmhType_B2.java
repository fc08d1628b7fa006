/*
 * Declares volatile int setup and teardown fields for the trial, iteration and invocation levels,
 * each paired with a static AtomicIntegerFieldUpdater. Through these updaters, threads sharing one
 * instance can read and atomically swap each field, for example with compareAndSet, without
 * wrapping the ints in per-instance atomic objects. The class inherits from B1 and is extended by
 * B3.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class NoReasoningBenchmark_jmhType_B2 extends org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B1 {

    /**
     * Holds 0 until a caller changes it through its updater. The volatile modifier is required by
     * AtomicIntegerFieldUpdater.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The literal field name is resolved reflectively when the class initializes. A mismatch after
     * a rename fails there, not at compile time.
     */
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * Invocation-level flags are kept separate from the trial and iteration pairs, so each level
     * is changed on its own.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.NoReasoningBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
