package org.eclipse.rdf4j.repository.util;

import org.eclipse.rdf4j.rio.helpers.LongRioSetting;

/**
 * Policy limits enforced while loading and decompressing RDF inputs.
 */
public final class RDFLoaderSettings {

    /**
     * Maximum aggregate nested expanded bytes accepted while loading an RDF input.
     */
    public static final LongRioSetting MAX_EXPANDED_BYTES = new LongRioSetting("org.eclipse.rdf4j.rio.loader.max_expanded_bytes",
            "Maximum aggregate nested expanded RDF input bytes", 4L * 1024 * 1024 * 1024);

    /**
     * Maximum nested expanded-to-compressed byte ratio.
     */
    public static final LongRioSetting MAX_EXPANSION_RATIO = new LongRioSetting("org.eclipse.rdf4j.rio.loader.max_expansion_ratio",
            "Maximum nested RDF input expansion ratio", 200L);

    /**
     * Expanded bytes allowed before the expansion ratio is evaluated.
     */
    public static final LongRioSetting EXPANSION_RATIO_GRACE_BYTES = new LongRioSetting("org.eclipse.rdf4j.rio.loader.expansion_ratio_grace_bytes",
            "RDF input expansion ratio grace bytes", 1024L * 1024);

    /**
     * Maximum nested compression-layer depth.
     */
    public static final LongRioSetting MAX_NESTING_DEPTH = new LongRioSetting("org.eclipse.rdf4j.rio.loader.max_nesting_depth",
            "Maximum RDF input compression nesting depth", 8L);

    /**
     * Maximum aggregate ZIP entries observed in one nested RDF input.
     */
    public static final LongRioSetting MAX_ZIP_ENTRIES = new LongRioSetting("org.eclipse.rdf4j.rio.loader.max_zip_entries",
            "Maximum aggregate RDF input ZIP entries", 50_000L);

    /**
     * Maximum aggregate archive entries observed in one nested RDF input.
     */
    public static final LongRioSetting MAX_ARCHIVE_ENTRIES = new LongRioSetting("org.eclipse.rdf4j.rio.loader.max_archive_entries",
            "Maximum aggregate RDF input archive entries", 50_000L);

	/**
	 * Holds constants only and is never instantiated. With the defaults, up to 4 GiB may expand
	 * across all layers. Once past the 1 MiB grace, each further expanded byte needs one
	 * compressed byte per 200. Depth may reach 8 layers, and up to 50,000 ZIP entries are counted.
	 */
	private RDFLoaderSettings() {
	}
}
