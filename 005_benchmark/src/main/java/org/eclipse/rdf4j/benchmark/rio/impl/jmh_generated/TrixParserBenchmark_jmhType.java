/*
 * Declares nothing of its own; every member is inherited from its superclass.
 */
package org.eclipse.rdf4j.benchmark.rio.impl.jmh_generated;

public class TrixParserBenchmark_jmhType extends TrixParserBenchmark_jmhType_B3 {
}
