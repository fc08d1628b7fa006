/*
 * Declares nothing of its own; every member is inherited from its superclass.
 */
package org.eclipse.rdf4j.benchmark.rio.impl.jmh_generated;

public class NTriplesParserBenchmark_jmhType extends NTriplesParserBenchmark_jmhType_B3 {
}
