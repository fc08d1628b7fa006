/*
 * Provides six volatile int fields, setup and teardown for trial, iteration and invocation. Each
 * field is reachable through a static AtomicIntegerFieldUpdater created from its name. Because the
 * updaters are static, all instances share them, and each atomic operation takes the target
 * instance as an argument. The class extends B1 and is the parent of B3.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class QueryOrderBenchmark_jmhType_B2 extends org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B1 {

    /**
     * Volatile so that the updater accepts it and writes by one thread are visible to others. Its
     * default value is 0.
     */
    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * Built once at class initialization. If the named field is missing or not a volatile int,
     * newUpdater throws and the class cannot load.
     */
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "tearIterationMutex");

    /**
     * Same arrangement for the invocation level, with its own setup and teardown pair.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
