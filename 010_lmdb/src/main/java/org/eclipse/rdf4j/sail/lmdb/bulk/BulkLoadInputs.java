package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * The paths and reported formats of a fresh load's inputs, persisted in the load state properties.
 */
record BulkLoadInputs(BulkLoadInputs.Source source, List<LmdbBulkLoader.PathInput> paths) {

	/** How the inputs were supplied. */
	enum Source {
		/** Input files given by path. */
		PATHS,
		/** A caller stream; no paths are recorded. */
		STREAM
	}

	private static final String SOURCE = "input.source";

	private static final String COUNT = "input.count";

	static BulkLoadInputs ofPaths(final List<LmdbBulkLoader.PathInput> paths) {
		return new BulkLoadInputs(Source.PATHS, List.copyOf(paths));
	}

	/** A caller stream: no paths are recorded. */
	static BulkLoadInputs ofStream() {
		return new BulkLoadInputs(Source.STREAM, List.of());
	}

	void store(final Properties state) {
		// This clears every earlier input entry so a shorter list leaves no stale indexes.
		// stringPropertyNames returns a separate set, so removing while iterating is fine.
		for (final String stale : state.stringPropertyNames()) {
			if (stale.startsWith("input.")) {
				state.remove(stale);
			}
		}
		state.setProperty(SOURCE, source.name());
		state.setProperty(COUNT, Integer.toString(paths.size()));
		for (int index = 0; index < paths.size(); index++) {
			final LmdbBulkLoader.PathInput input = paths.get(index);
			state.setProperty("input." + index + ".path", input.path().toString());
			// The format is stored by default MIME type and restored through the parser format for
			// that type.
			state.setProperty("input." + index + ".format", input.format().getDefaultMIMEType());
			state.setProperty("input." + index + ".base-uri", input.baseUri());
		}
	}

	/** The persisted inputs, or {@code null} when they are absent or incomplete. */
	static BulkLoadInputs restore(final Properties state) {
		final String source = state.getProperty(SOURCE);
		if (source == null) {
			return null;
		}
		// A stream source records no paths, so none are read back.
		if (Source.STREAM.name().equals(source)) {
			return ofStream();
		}
		final int count;
		try {
			// A missing count reads as 0, which restores a paths source with an empty list.
			count = Integer.parseInt(state.getProperty(COUNT, "0").trim());
		} catch (final NumberFormatException notACount) {
			return null;
		}
		final List<LmdbBulkLoader.PathInput> paths = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			final String path = state.getProperty("input." + index + ".path");
			final String baseUri = state.getProperty("input." + index + ".base-uri");
			final Optional<RDFFormat> format = Rio.getParserFormatForMIMEType(
					state.getProperty("input." + index + ".format", ""));
			// Any missing path, base URI or unknown format discards the whole list rather than
			// returning part of it.
			if (path == null || baseUri == null || format.isEmpty()) {
				return null;
			}
			paths.add(new LmdbBulkLoader.PathInput(Path.of(path), format.get(), baseUri));
		}
		return ofPaths(paths);
	}
}
