/*
 * Concrete end of the B3 chain; it adds no members and inherits every field.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

public class ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType extends org.eclipse.rdf4j.benchmark.jmh_generated.ForwardChainingSchemaCachingRDFSInferencerBenchmark_jmhType_B3 {
}
