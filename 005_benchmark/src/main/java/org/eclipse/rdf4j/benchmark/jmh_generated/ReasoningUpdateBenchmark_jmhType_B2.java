/*
 * Holds a setup and a teardown volatile int for each of the trial, iteration and invocation
 * levels. Each has a static AtomicIntegerFieldUpdater that performs atomic operations such as
 * compareAndSet on that field of any instance passed to it. Sharing static updaters avoids an
 * atomic object per instance. The class extends B1 and is extended by B3.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ReasoningUpdateBenchmark_jmhType_B2 extends org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B1 {

    /**
     * Defaults to 0. The volatile modifier is required, or newUpdater rejects the field.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The name string must match the field exactly. A mismatch makes class initialization fail at
     * runtime.
     */
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * The invocation-level pair repeats the pattern in separate fields, so changing it leaves the
     * other levels untouched.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
