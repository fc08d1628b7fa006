package org.eclipse.rdf4j.workbench.util;

import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;

/**
 * Parameters of a bounded SPARQL SELECT batch: size, offset and an optional known total.
 * A missing size falls back to {@link #DEFAULT_SIZE}.
 */
public final class QueryBatch {

    public static final String SIZE_PARAMETER = "batch-size";
    public static final String OFFSET_PARAMETER = "batch-offset";
    public static final String KNOWN_TOTAL_PARAMETER = "batch-known-total";
    public static final int DEFAULT_SIZE = 1_000_000;
    /** Largest integer a browser's JavaScript number represents exactly. */
    public static final long MAX_BROWSER_INTEGER = 9007199254740991L;

    private final int size;
    private final long offset;
    private final Long knownTotal;

    private QueryBatch(final int size, final long offset, final Long knownTotal) {
        this.size = size;
        this.offset = offset;
        this.knownTotal = knownTotal;
    }

    /**
     * Reads the batch parameters of the request.
     *
     * @throws BadRequestException for a parameter that is not an integer within its range
     */
    public static QueryBatch from(final WorkbenchRequest request) throws BadRequestException {
        final String[] knownTotals = request.getParameterValues(KNOWN_TOTAL_PARAMETER);
        // Null marks an absent known total; the default passed here is never used, because the
        // parameter is known to be present.
        final Long knownTotal = knownTotals != null && knownTotals.length != 0
                ? Long.valueOf(explicitInteger(request, KNOWN_TOTAL_PARAMETER, 0L, 0L, MAX_BROWSER_INTEGER))
                : null;
        // The cast cannot overflow because the maximum is DEFAULT_SIZE, an int.
        final int size = (int) explicitInteger(request, SIZE_PARAMETER, DEFAULT_SIZE, 1, DEFAULT_SIZE);
        final long offset = explicitInteger(request, OFFSET_PARAMETER, 0L, 0L, MAX_BROWSER_INTEGER);
        return new QueryBatch(size, offset, knownTotal);
    }

    private static long explicitInteger(
            final WorkbenchRequest request, final String parameter,
            final long defaultValue, final long minimum, final long maximum)
            throws BadRequestException {

        final String[] values = request.getParameterValues(parameter);
        if (values == null || values.length == 0) {
            return defaultValue;
        }

        // When a parameter is repeated, the last value wins.
        final String rawValue = values[values.length - 1];
        // Digits only, so a sign or whitespace is rejected even though Long.parseLong would accept
        // a leading '+' or '-'.
        if (rawValue != null && !rawValue.isEmpty()
                && rawValue.chars().allMatch(character -> character >= '0' && character <= '9')) {
            try {
                // Overflows beyond the long range, such as twenty digits, throw here and fall
                // through to the error below.
                final long value = Long.parseLong(rawValue);
                if (value >= minimum && value <= maximum) {
                    return value;
                }
            } catch (final NumberFormatException ignore) {
                // Reported with the parameter name below.
            }
        }

        throw new BadRequestException(parameter + " must be an integer from " + minimum + " to " + maximum);
    }

    /** Effective row limit for the visible query batch. */
    public int getSize() {
        return size;
    }

    public long getOffset() {
        return offset;
    }

    public Long getKnownTotal() {
        return knownTotal;
    }

    /**
     * Offset of the batch following this one after {@code count} rows.
     *
     * @throws BadRequestException when the result would leave the browser integer range
     */
    public long nextOffset(final long count) throws BadRequestException {
        // Comparing with MAX_BROWSER_INTEGER - offset avoids overflow. For example, offset
        // 9007199254740000 allows a count up to 991 (sum 9007199254740991) and rejects 992.
        // Negative counts are also rejected.
        if (count >= 0L && count <= MAX_BROWSER_INTEGER - offset) {
            return offset + count;
        }
        throw new BadRequestException("batch-offset continuation exceeds the browser integer range");
    }

}
