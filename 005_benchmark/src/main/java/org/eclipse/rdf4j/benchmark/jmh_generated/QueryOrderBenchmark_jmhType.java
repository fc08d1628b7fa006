/*
 * Concrete end of the B3 chain, adding no members of its own.
 */
package org.eclipse.rdf4j.benchmark.jmh_generated;

public class QueryOrderBenchmark_jmhType extends org.eclipse.rdf4j.benchmark.jmh_generated.QueryOrderBenchmark_jmhType_B3 {
}
