/*
 * Measures the average time of one parse of a pre-generated themed dataset in the RDF format a
 * subclass picks. setup encodes the dataset once per trial into a byte array. Each parse call then
 * reads those same bytes with a new parser and counts statements through a handler that closes
 * over a one-element array. Returning the count hands it to JMH, which consumes the benchmark's
 * result.
 */
package org.eclipse.rdf4j.benchmark.rio.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;

/**
 * Parser throughput on a themed dataset: the setup writes the dataset of {@code theme} with {@code size} root entities
 * in the benchmark's format, and each invocation parses those bytes and counts the statements.
 */
@State(Scope.Benchmark)
@BenchmarkMode(Mode.AverageTime)
@OutputTimeUnit(TimeUnit.MILLISECONDS)
public abstract class AbstractParserBenchmark {

	@Param({ "MEDICAL_RECORDS", "HIGHLY_CONNECTED" })
	public Theme theme;

	@Param({ "1000" })
	public int size;

	/**
	 * Filled once per trial by setup and only read by parse, so every invocation parses identical
	 * input.
	 */
	private byte[] data;

	protected abstract RDFFormat format();

	@Setup(Level.Trial)
	public void setup() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// format() is called here and again in parse, so a subclass must return the same format
		// each time, or parse would read bytes written in another syntax.
		ThemeDataSetGenerator.generate(theme, size, Rio.createWriter(format(), out));
		data = out.toByteArray();
	}

	@Benchmark
	public long parse() throws IOException {
		// A one-element array, because the anonymous handler can only capture effectively final
		// locals and cannot reassign a long.
		long[] statements = new long[1];
		RDFParser parser = Rio.createParser(format());
		parser.setRDFHandler(new AbstractRDFHandler() {
			@Override
			public void handleStatement(Statement st) {
				statements[0]++;
			}
		});
		// A new stream each call, so every invocation starts at the first byte; the base IRI is
		// empty.
		parser.parse(new ByteArrayInputStream(data), "");
		return statements[0];
	}
}
