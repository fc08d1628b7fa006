/*
 * Concrete end of the B3 chain, adding no members of its own.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

public class ReasoningUpdateBenchmark_jmhType extends org.eclipse.rdf4j.benchmark.jmh_generated.ReasoningUpdateBenchmark_jmhType_B3 {
}
