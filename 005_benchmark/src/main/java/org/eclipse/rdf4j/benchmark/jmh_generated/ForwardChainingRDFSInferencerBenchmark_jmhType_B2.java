/*
 * Declares six volatile int flags, a setup and a teardown flag for each of the trial, iteration
 * and invocation levels. Each flag is paired with a static AtomicIntegerFieldUpdater, so code can
 * compare-and-set the flag in place on any instance without keeping a separate atomic object per
 * instance.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ForwardChainingRDFSInferencerBenchmark_jmhType_B2 extends ForwardChainingRDFSInferencerBenchmark_jmhType_B1 {

	  /**
	   * These flags must stay volatile int, because newUpdater throws IllegalArgumentException for
	   * a field that is not volatile int, and that breaks static initialisation of the class.
	   */
	  public volatile int setupTrialMutex;
	  public volatile int tearTrialMutex;
	  /**
	   * The field is found by its name as a string, so renaming a flag without changing the
	   * matching literal makes class initialisation fail.
	   */
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> setupTrialMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "setupTrialMutex");
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> tearTrialMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "tearTrialMutex");

	  public volatile int setupIterationMutex;
	  public volatile int tearIterationMutex;
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> setupIterationMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "setupIterationMutex");
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> tearIterationMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "tearIterationMutex");

	  /**
	   * Each level has its own pair of flags, so a compareAndSet on one flag never changes
	   * another.
	   */
	  public volatile int setupInvocationMutex;
	  public volatile int tearInvocationMutex;
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> setupInvocationMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "setupInvocationMutex");
	  public final static AtomicIntegerFieldUpdater<ForwardChainingRDFSInferencerBenchmark_jmhType_B2> tearInvocationMutexUpdater =
	    AtomicIntegerFieldUpdater.newUpdater(ForwardChainingRDFSInferencerBenchmark_jmhType_B2.class, "tearInvocationMutex");
}
