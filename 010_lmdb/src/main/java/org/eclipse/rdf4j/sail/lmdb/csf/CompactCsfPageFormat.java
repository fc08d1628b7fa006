package org.eclipse.rdf4j.sail.lmdb.csf;

/**
 * Binary layout constants for compact CSF LMDB pages: header field offsets, flag bits and limits.
 *
 * <p>
 * The header stores section byte offsets and lengths, so readers do not infer the layout from page order. Bytes from
 * {@link #HEADER_BYTES} up to the first section offset may hold an accelerator area described by its offset, length
 * and descriptor fields.
 * </p>
 */
final class CompactCsfPageFormat {

	/**
	 * Identification values stored at MAGIC_AT, VERSION_AT and FORMAT_HASH_AT.
	 */
	static final int MAGIC = 0x50435346;
	static final int VERSION = 4;
	static final int FORMAT_HASH = 0x2dc970b6;
	/**
	 * The header ends after the four-byte descriptor at offset 156.
	 */
	static final int HEADER_BYTES = 160;

	/**
	 * Flags use bits 0 to 9. FLAGS_AT leaves two bytes before CAPACITY_AT, so the flags field has
	 * room for 16 bits.
	 */
	static final int FLAG_CONTINUATION = 1;
	static final int FLAG_ROW_NEIGHBOR_ONE = 1 << 1;
	static final int FLAG_ROW_QUAD_EQUALS_NEIGHBOR = 1 << 2;
	static final int FLAG_CONTEXT_COUNT_ONE = 1 << 3;
	static final int FLAG_COMMON_CONTEXT = 1 << 4;
	static final int FLAG_ALL_ORDERED_INTEGER_NEIGHBORS = 1 << 5;
	static final int FLAG_UNIFORM_ROW_TERM_KIND = 1 << 6;
	static final int FLAG_UNIFORM_ROW_LITERAL_DATATYPE = 1 << 7;
	static final int FLAG_UNIFORM_NEIGHBOR_TERM_KIND = 1 << 8;
	static final int FLAG_UNIFORM_NEIGHBOR_LITERAL_DATATYPE = 1 << 9;
	/**
	 * Union of every flag defined above.
	 */
	static final int KNOWN_FLAGS = FLAG_CONTINUATION | FLAG_ROW_NEIGHBOR_ONE | FLAG_ROW_QUAD_EQUALS_NEIGHBOR
			| FLAG_CONTEXT_COUNT_ONE | FLAG_COMMON_CONTEXT | FLAG_ALL_ORDERED_INTEGER_NEIGHBORS
			| FLAG_UNIFORM_ROW_TERM_KIND | FLAG_UNIFORM_ROW_LITERAL_DATATYPE | FLAG_UNIFORM_NEIGHBOR_TERM_KIND
			| FLAG_UNIFORM_NEIGHBOR_LITERAL_DATATYPE;

	static final int MAGIC_AT = 0;
	static final int VERSION_AT = 4;
	static final int FLAGS_AT = 6;
	static final int CAPACITY_AT = 8;
	static final int USED_AT = 12;
	static final int PAGE_ID_AT = 16;
	static final int NEXT_EXTENT_AT = 20;
	static final int ROW_COUNT_AT = 24;
	static final int FIBER_COUNT_AT = 28;
	static final int QUAD_COUNT_AT = 32;
	static final int RESERVED_AT = 36;
	/**
	 * The fields from here through COMMON_CONTEXT_AT are eight bytes apart, one 64-bit id each.
	 */
	static final int FIRST_ROW_AT = 40;
	static final int LAST_ROW_AT = 48;
	static final int FIRST_NEIGHBOR_AT = 56;
	static final int LAST_NEIGHBOR_AT = 64;
	static final int COMMON_CONTEXT_AT = 72;

	/**
	 * Eight sections each have an offset followed by a length, four bytes apiece. Readers take
	 * positions from here rather than from section order.
	 */
	static final int ROW_IDS_OFFSET_AT = 80;
	static final int ROW_IDS_LENGTH_AT = 84;
	static final int ROW_FIBER_STARTS_OFFSET_AT = 88;
	static final int ROW_FIBER_STARTS_LENGTH_AT = 92;
	static final int ROW_QUAD_COUNTS_OFFSET_AT = 96;
	static final int ROW_QUAD_COUNTS_LENGTH_AT = 100;
	static final int FIRST_NEIGHBORS_OFFSET_AT = 104;
	static final int FIRST_NEIGHBORS_LENGTH_AT = 108;
	static final int NEIGHBOR_TAILS_OFFSET_AT = 112;
	static final int NEIGHBOR_TAILS_LENGTH_AT = 116;
	static final int CONTEXT_COUNTS_OFFSET_AT = 120;
	static final int CONTEXT_COUNTS_LENGTH_AT = 124;
	static final int FIRST_CONTEXTS_OFFSET_AT = 128;
	static final int FIRST_CONTEXTS_LENGTH_AT = 132;
	static final int CONTEXT_TAILS_OFFSET_AT = 136;
	static final int CONTEXT_TAILS_LENGTH_AT = 140;
	static final int FORMAT_HASH_AT = 144;
	static final int ACCELERATOR_OFFSET_AT = 148;
	static final int ACCELERATOR_LENGTH_AT = 152;
	static final int ACCELERATOR_DESCRIPTOR_AT = 156;

	static final int NO_PAGE = -1;
	static final int MAX_ROWS_PER_PAGE = 1024;

	private CompactCsfPageFormat() {
	}
}
