/*
 * Holds six volatile int fields, a setup and a teardown field for each of the trial, iteration and
 * invocation levels. Each field has a static AtomicIntegerFieldUpdater bound to it by name. The
 * updaters let any thread holding a shared instance change a field atomically, for example with
 * compareAndSet from 0 to 1, without giving each instance its own AtomicInteger object. The class
 * sits between B1 and B3 in the inheritance chain and adds only these fields.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2 extends org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B1 {

    /**
     * Starts at 0 like any int field. It must stay volatile, because newUpdater rejects a field
     * that is not volatile.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * One static updater serves every instance. The name string must match the field exactly, or
     * class initialization fails.
     */
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * The invocation pair follows the same pattern, in fields of its own apart from the trial and
     * iteration flags.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
