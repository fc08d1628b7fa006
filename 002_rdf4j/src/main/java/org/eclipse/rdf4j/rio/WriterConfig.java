package org.eclipse.rdf4j.rio;

/**
 * The settings of a writer.
 */
public class WriterConfig extends RioConfig {
}
