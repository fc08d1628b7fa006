/*
 * Adds no members of its own; it only inherits from
 * ForwardChainingRDFSInferencerBenchmark_jmhType_B3.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

public class ForwardChainingRDFSInferencerBenchmark_jmhType extends ForwardChainingRDFSInferencerBenchmark_jmhType_B3 {
}
