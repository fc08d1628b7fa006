/*
 * Keeps volatile int setup and teardown fields for the trial, iteration and invocation levels,
 * each with a static AtomicIntegerFieldUpdater bound by name for atomic updates across threads. It
 * also adds three volatile boolean flags, one per level, which support only plain reads and
 * writes. The class extends B1 and is extended by B3.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ReasoningBenchmark_jmhType_B2 extends org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B1 {

    /**
     * Starts at 0. It must remain a volatile int for the updater below to accept it.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The field-name string is checked reflectively when the class initializes, so it must track
     * any rename of the field.
     */
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * These booleans have no updaters, so they allow no compare-and-set. Volatile only makes a
     * write by one thread visible to later reads by others. They default to false.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
}
