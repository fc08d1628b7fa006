package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Observable facts about the store available to the native cost module for one live query plan: its data
 * directory, store UUID, and suppliers of the current adjacency epoch, maintenance phase, and data and index
 * generations.
 */
@Experimental
public record LmdbNativeCostModelContext(

	Path dataDir,

	UUID storeUuid,

	LongSupplier adjacencyEpoch,

	Supplier<String> maintenancePhase,

	LongSupplier dataGeneration, LongSupplier indexGeneration) {
}
