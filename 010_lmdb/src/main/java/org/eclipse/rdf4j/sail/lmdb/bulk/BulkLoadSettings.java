/*
 * Holds the settings of a bulk load and round-trips them through java.util.Properties so that an
 * unfinished load can be checked and resumed. of copies the values from a loader, and
 * forInvocation merges them with the settings recorded for an unfinished load at the loader's
 * target. store and restore write and read the keys, and restore falls back to defaults for
 * missing or malformed values. structuralDifferencesFrom compares requested settings with recorded
 * ones so that incompatible structural changes can be reported.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Components mirror the stored keys: the config.* ones describe the store layout, and the loader.*
 * ones describe how the load runs and the capacity policies.
 */
@Experimental
public record BulkLoadSettings(String tripleIndexes,
                               String tripleTermIndexes,
                               boolean inlineLiterals,
                               boolean orderedNumericIds,
                               boolean valueHashCache,
                               int partitionCount,
                               LmdbBulkLoader.ParserMode parserMode,
                               long memoryBudgetBytes,
                               int maxOpenFiles,
                               int workers,
                               int queueBatches,
                               int writeTransactionRecords,
                               long writeTransactionBytes,
                               BulkCapacityPolicy valueCapacity,
                               BulkCapacityPolicy tripleCapacity) {

    private static final String TRIPLE_INDEXES = "config.triple-indexes";
    private static final String TRIPLE_TERM_INDEXES = "config.triple-term-indexes";
    private static final String INLINE_LITERALS = "config.inline-literals";
    private static final String ORDERED_NUMERIC_IDS = "config.ordered-numeric-ids";
    private static final String VALUE_HASH_CACHE = "config.value-hash-cache";
    private static final String PARTITION_COUNT = "loader.partition-count";
    private static final String PARSER_MODE = "loader.parser-mode";
    private static final String MEMORY_BUDGET_BYTES = "loader.memory-budget-bytes";
    private static final String MAX_OPEN_FILES = "loader.max-open-files";
    private static final String WORKERS = "loader.workers";
    private static final String QUEUE_BATCHES = "loader.queue-batches";
    private static final String WRITE_TRANSACTION_RECORDS = "loader.write-transaction-records";
    private static final String WRITE_TRANSACTION_BYTES = "loader.write-transaction-bytes";
    private static final String VALUE_CAPACITY = "loader.value-capacity";
    private static final String TRIPLE_CAPACITY = "loader.triple-capacity";

    /**
     * Shorter constructor that applies BulkCapacityPolicy.defaultHeadroom() to both value and
     * triple capacity.
     */
    public BulkLoadSettings(String tripleIndexes,
                            String tripleTermIndexes,
                            boolean inlineLiterals,
                            boolean orderedNumericIds,
                            boolean valueHashCache,
                            int partitionCount,
                            LmdbBulkLoader.ParserMode parserMode,
                            long memoryBudgetBytes,
                            int maxOpenFiles,
                            int workers,
                            int queueBatches,
                            int writeTransactionRecords,
                            long writeTransactionBytes) {
        this(tripleIndexes, tripleTermIndexes, inlineLiterals, orderedNumericIds, valueHashCache, partitionCount,
                parserMode, memoryBudgetBytes, maxOpenFiles, workers, queueBatches, writeTransactionRecords,
                writeTransactionBytes, BulkCapacityPolicy.defaultHeadroom(), BulkCapacityPolicy.defaultHeadroom());
    }

    /**
     * Literal inlining and ordered numeric ids come from the loader's format, while the index
     * strings and the hash-cache flag come from its config.
     */
    static BulkLoadSettings of(LmdbBulkLoader loader) {
        return new BulkLoadSettings(loader.config().getTripleIndexes(),
                loader.config().getTripleTermIndexes(),
                loader.format().inlinesLiterals(),
                loader.format().usesOrderedNumericIds(),
                loader.config().getValueHashCacheEnabled(),
                loader.partitionCount(),
                loader.parserMode(),
                loader.memoryBudgetBytes(),
                loader.maxOpenFiles(),
                loader.workers(),
                loader.queueBatches(),
                loader.writeTransactionRecords(),
                loader.writeTransactionBytes(),
                loader.valueCapacity(),
                loader.tripleCapacity());
    }

    /**
     * Example: with recorded triple capacity P and no explicit triple capacity on the loader, the
     * result takes every field from the loader but keeps P, so a resume keeps the recorded sizing.
     */
    static BulkLoadSettings forInvocation(LmdbBulkLoader loader) throws IOException {
        BulkLoadSettings requested = of(loader);
        BulkLoadSettings recorded = UnfinishedBulkLoad.find(loader.target())
                .flatMap(UnfinishedBulkLoad::settings)
                .orElse(null);
        // With no unfinished load, or one without readable settings, the loader's values are used
        // as they are.
        if (recorded == null) {
            return requested;
        }
        // Only the two capacity policies can come from the recorded state; each is taken from it
        // when the matching requested*Capacity() accessor returns null.
        return new BulkLoadSettings(requested.tripleIndexes, requested.tripleTermIndexes,
                requested.inlineLiterals, requested.orderedNumericIds, requested.valueHashCache,
                requested.partitionCount, requested.parserMode, requested.memoryBudgetBytes,
                requested.maxOpenFiles, requested.workers, requested.queueBatches,
                requested.writeTransactionRecords, requested.writeTransactionBytes,
                loader.requestedValueCapacity() == null ? recorded.valueCapacity : requested.valueCapacity,
                loader.requestedTripleCapacity() == null ? recorded.tripleCapacity : requested.tripleCapacity);
    }

    /**
     * Null index strings are written as empty strings, so restore yields "" rather than null for
     * them.
     */
    void store(Properties state) {
        state.setProperty(TRIPLE_INDEXES, tripleIndexes == null ? "" : tripleIndexes);
        state.setProperty(TRIPLE_TERM_INDEXES, tripleTermIndexes == null ? "" : tripleTermIndexes);
        state.setProperty(INLINE_LITERALS, Boolean.toString(inlineLiterals));
        state.setProperty(ORDERED_NUMERIC_IDS, Boolean.toString(orderedNumericIds));
        state.setProperty(VALUE_HASH_CACHE, Boolean.toString(valueHashCache));
        state.setProperty(PARTITION_COUNT, Integer.toString(partitionCount));
        state.setProperty(PARSER_MODE, parserMode.name());
        state.setProperty(MEMORY_BUDGET_BYTES, Long.toString(memoryBudgetBytes));
        state.setProperty(MAX_OPEN_FILES, Integer.toString(maxOpenFiles));
        state.setProperty(WORKERS, Integer.toString(workers));
        state.setProperty(QUEUE_BATCHES, Integer.toString(queueBatches));
        state.setProperty(WRITE_TRANSACTION_RECORDS, Integer.toString(writeTransactionRecords));
        state.setProperty(WRITE_TRANSACTION_BYTES, Long.toString(writeTransactionBytes));
        storeCapacityPolicies(state, valueCapacity, tripleCapacity);
    }

    /**
     * Static so capacity policies can be written on their own; they are stored with toString and
     * read back with BulkCapacityPolicy.parse in restore.
     */
    static void storeCapacityPolicies(Properties state, BulkCapacityPolicy value, BulkCapacityPolicy triple) {
        state.setProperty(VALUE_CAPACITY, value.toString());
        state.setProperty(TRIPLE_CAPACITY, triple.toString());
    }

    /**
     * True only when both policy keys are present.
     */
    static boolean hasCapacityPolicies(Properties state) {
        return state.getProperty(VALUE_CAPACITY) != null && state.getProperty(TRIPLE_CAPACITY) != null;
    }

    static BulkLoadSettings restore(Properties state) {
        // Without the triple-indexes or partition-count key the state counts as holding no
        // settings, and null is returned.
        if (state.getProperty(TRIPLE_INDEXES) == null || state.getProperty(PARTITION_COUNT) == null) {
            return null;
        }
        // Defaults for absent or unparseable keys: 256 partitions, 1024 open files, 0 queue
        // batches, 100,000 records per transaction, 64L << 20 = 67,108,864 bytes per transaction,
        // AUTO parser mode, and "default" for the capacity policies.
        return new BulkLoadSettings(
                state.getProperty(TRIPLE_INDEXES),
                state.getProperty(TRIPLE_TERM_INDEXES, ""),
                flag(state, INLINE_LITERALS),
                flag(state, ORDERED_NUMERIC_IDS),
                flag(state, VALUE_HASH_CACHE),
                (int) number(state, PARTITION_COUNT, 256L),
                parserMode(state.getProperty(PARSER_MODE)),
                number(state, MEMORY_BUDGET_BYTES, LmdbBulkLoader.defaultMemoryBudgetBytes()),
                (int) number(state, MAX_OPEN_FILES, 1024L),
                (int) number(state, WORKERS, LmdbBulkLoader.defaultWorkerCount()),
                (int) number(state, QUEUE_BATCHES, 0L),
                (int) number(state, WRITE_TRANSACTION_RECORDS, 100_000L),
                number(state, WRITE_TRANSACTION_BYTES, 64L << 20),
                BulkCapacityPolicy.parse(state.getProperty(VALUE_CAPACITY, "default")),
                BulkCapacityPolicy.parse(state.getProperty(TRIPLE_CAPACITY, "default")));
    }

    /**
     * Returns human-readable descriptions for structural fields whose values differ from the recorded resumable
     * configuration. Runtime-only controls (workers, queue size, parser mode, memory budget, file descriptor limit,
     * and write-transaction grouping) are not compared.
     */
    List<String> structuralDifferencesFrom(BulkLoadSettings recorded) {
        // Everything is compared as text, so capacity policies match when their toString output
        // matches, and an empty list means no structural differences.
        List<String> differences = new ArrayList<>();
        difference(differences, "triple-indexes", text(recorded.tripleIndexes()), text(tripleIndexes));
        difference(differences, "triple-term-indexes", text(recorded.tripleTermIndexes()),
                text(tripleTermIndexes));
        difference(differences, "inline-literals", recorded.inlineLiterals(), inlineLiterals);
        difference(differences, "ordered-numeric-ids", recorded.orderedNumericIds(), orderedNumericIds);
        difference(differences, "value-hash-cache", recorded.valueHashCache(), valueHashCache);
        difference(differences, "partition-count", recorded.partitionCount(), partitionCount);
        difference(differences, "value-capacity", recorded.valueCapacity(), valueCapacity);
        difference(differences, "triple-capacity", recorded.tripleCapacity(), tripleCapacity);
        return differences;
    }

    /**
     * Example: recorded partition count 256 and requested 512 add "partition-count recorded 256
     * but requested 512"; null values render as "null".
     */
    private static void difference(List<String> differences, String name, Object recorded, Object requested) {
        String recordedText = String.valueOf(recorded);
        String requestedText = String.valueOf(requested);
        if (!recordedText.equals(requestedText)) {
            differences.add(name + " recorded " + recordedText + " but requested " + requestedText);
        }
    }

    /**
     * Maps null to "" so a null index string equals the empty string that store writes for it.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * A missing key reads as false, and so does any text other than a case-insensitive "true".
     */
    private static boolean flag(Properties state, String key) {
        return Boolean.parseBoolean(state.getProperty(key, "false"));
    }

    /**
     * Surrounding whitespace is trimmed, so " 512 " parses as 512, while text that is not a number
     * yields the fallback.
     */
    private static long number(Properties state, String key, long fallback) {
        String value = state.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException notANumber) {
            return fallback;
        }
    }

    /**
     * Matches mode names regardless of case; a missing or unknown name falls back to AUTO.
     */
    private static LmdbBulkLoader.ParserMode parserMode(String value) {
        if (value == null) {
            return LmdbBulkLoader.ParserMode.AUTO;
        }
        try {
            return LmdbBulkLoader.ParserMode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknownMode) {
            return LmdbBulkLoader.ParserMode.AUTO;
        }
    }

}
