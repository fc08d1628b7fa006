/*
 * Supplies two fixed namespace lists: a short core list and a larger fallback. The fallback is
 * built once, at class load, from RDF4J vocabulary constants, literally written configuration
 * namespaces and RDF4J's default namespace set. It is assembled in a fixed order through add,
 * which keeps only the first namespace for each prefix and for each name. add's seen-sets are
 * seeded with the core list, so no core entry, and nothing clashing with one, reaches the
 * fallback. Both lists are immutable and the same instances are handed to every caller.
 */
package org.eclipse.rdf4j.workbench.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.model.util.Namespaces;
import org.eclipse.rdf4j.model.vocabulary.AFN;
import org.eclipse.rdf4j.model.vocabulary.AGGF;
import org.eclipse.rdf4j.model.vocabulary.APF;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.model.vocabulary.BITF;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.model.vocabulary.DASH;
import org.eclipse.rdf4j.model.vocabulary.DC;
import org.eclipse.rdf4j.model.vocabulary.DCAT;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.DOAP;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.model.vocabulary.EARL;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.FOAF;
import org.eclipse.rdf4j.model.vocabulary.GEO;
import org.eclipse.rdf4j.model.vocabulary.GEOF;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.model.vocabulary.HYDRA;
import org.eclipse.rdf4j.model.vocabulary.JSONF;
import org.eclipse.rdf4j.model.vocabulary.LDP;
import org.eclipse.rdf4j.model.vocabulary.LIST;
import org.eclipse.rdf4j.model.vocabulary.LOCN;
import org.eclipse.rdf4j.model.vocabulary.MATHF;
import org.eclipse.rdf4j.model.vocabulary.MISCF;
import org.eclipse.rdf4j.model.vocabulary.ODRL2;
import org.eclipse.rdf4j.model.vocabulary.ORG;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.PROV;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.ROV;
import org.eclipse.rdf4j.model.vocabulary.RSX;
import org.eclipse.rdf4j.model.vocabulary.SD;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.model.vocabulary.SESAMEQNAME;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.SKOS;
import org.eclipse.rdf4j.model.vocabulary.SKOSXL;
import org.eclipse.rdf4j.model.vocabulary.SP;
import org.eclipse.rdf4j.model.vocabulary.SPIF;
import org.eclipse.rdf4j.model.vocabulary.SPIN;
import org.eclipse.rdf4j.model.vocabulary.SPINX;
import org.eclipse.rdf4j.model.vocabulary.SPL;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.model.vocabulary.TIME;
import org.eclipse.rdf4j.model.vocabulary.VANN;
import org.eclipse.rdf4j.model.vocabulary.VCARD4;
import org.eclipse.rdf4j.model.vocabulary.VOID;
import org.eclipse.rdf4j.model.vocabulary.WGS84;
import org.eclipse.rdf4j.model.vocabulary.WINF;
import org.eclipse.rdf4j.model.vocabulary.XSD;

/**
 * Container class for the default namespaces of the workbench
 */
public final class WorkbenchDefaultNamespaces {

	/**
	 * Assigned in the static block below, which must run before FALLBACK is built.
	 */
	private static final List<Namespace> NAMESPACES;
	static {
		// Immutable, order-stable list of the workbench's well-known namespaces.
		NAMESPACES = List.of(
				RDF.NS,
				RDFS.NS,
				XSD.NS,
				OWL.NS);

	}

	private WorkbenchDefaultNamespaces() {
		// hide utility class constructor
	}

	/**
	 * Returns the list of the well-known (standard) namespaces
	 *
	 * @return list of well-known (standard) namespaces
	 */
	public static List<Namespace> get() {
		// Always the same immutable instance; callers cannot change it.
		return NAMESPACES;
	}

	/**
	 * This initializer must stay after the static block: static initializers run in source order,
	 * and buildFallback reads NAMESPACES. If this line came first, NAMESPACES would still be null
	 * and class loading would fail with a NullPointerException.
	 */
	private static final List<Namespace> FALLBACK = buildFallback();

	/**
	 * Returns all namespaces known independently of any configured repository.
	 *
	 * @return the namespaces of the fallback, never {@code null}
	 */
	public static List<Namespace> fallback() {
		// Built once; holds no core namespace, since those are claimed before any fallback entry
		// is considered.
		return FALLBACK;
	}

	/**
	 * Builds the fallback: RDF4J's own vocabularies, the configuration namespaces and other
	 * well-known vocabularies, then the remaining RDF4J defaults ending in '#' or '/', sorted by
	 * prefix. A namespace whose prefix or name is already taken, also by a core namespace, is
	 * skipped.
	 *
	 * @return the namespaces of the fallback, never {@code null}
	 */
	private static List<Namespace> buildFallback() {
		// The list keeps insertion order; the two sets record every prefix and name claimed so
		// far, so add can reject a clash in constant time.
		List<Namespace> namespaces = new ArrayList<>();
		Set<String> prefixes = new HashSet<>();
		Set<String> names = new HashSet<>();
		// Seeding with the core namespaces makes any later candidate that reuses a core prefix or
		// core IRI get skipped. For example, a default entry with prefix rdf or the RDF namespace
		// IRI never appears in the fallback.
		for (Namespace core : NAMESPACES) {
			prefixes.add(core.getPrefix());
			names.add(core.getName());
		}
		// The order of these calls decides every clash, because the first claimant wins. RDF4J's
		// own function and configuration vocabularies therefore take precedence over the general
		// vocabularies below, and all of them over the default set added last.
		add(namespaces, prefixes, names, RDF4J.NS);
		add(namespaces, prefixes, names, SESAME.NS);
		add(namespaces, prefixes, names, SESAMEQNAME.NS);
		add(namespaces, prefixes, names, CONFIG.NS);
		add(namespaces, prefixes, names, RSX.NS);
		add(namespaces, prefixes, names, AGGF.NS);
		add(namespaces, prefixes, names, ARRAYF.NS);
		add(namespaces, prefixes, names, BITF.NS);
		add(namespaces, prefixes, names, DTF.NS);
		add(namespaces, prefixes, names, ENCF.NS);
		add(namespaces, prefixes, names, GEOX.NS);
		add(namespaces, prefixes, names, JSONF.NS);
		add(namespaces, prefixes, names, MATHF.NS);
		add(namespaces, prefixes, names, MISCF.NS);
		add(namespaces, prefixes, names, STRF.NS);
		add(namespaces, prefixes, names, TEXTF.NS);
		add(namespaces, prefixes, names, WINF.NS);
		// Namespaces with no vocabulary constant are built here as SimpleNamespace and go through
		// the same clash checks as the constants.
		add(namespaces, prefixes, names, new SimpleNamespace("search", "http://www.openrdf.org/contrib/lucenesail#"));
		add(namespaces, prefixes, names, new SimpleNamespace("fedx", "http://rdf4j.org/config/federation#"));
		add(namespaces, prefixes, names, new SimpleNamespace("lmdb", "http://rdf4j.org/config/sail/lmdb#"));
		add(namespaces, prefixes, names, new SimpleNamespace("rep", "http://www.openrdf.org/config/repository#"));
		add(namespaces, prefixes, names, new SimpleNamespace("sr", "http://www.openrdf.org/config/repository/sail#"));
		add(namespaces, prefixes, names, new SimpleNamespace("sail", "http://www.openrdf.org/config/sail#"));
		add(namespaces, prefixes, names, new SimpleNamespace("ms", "http://www.openrdf.org/config/sail/memory#"));
		add(namespaces, prefixes, names, new SimpleNamespace("sb", "http://www.openrdf.org/config/sail/base#"));
		// General vocabularies follow, in alphabetical order of their classes; an entry whose
		// prefix or IRI is already claimed is silently dropped.
		add(namespaces, prefixes, names, AFN.NS);
		add(namespaces, prefixes, names, APF.NS);
		add(namespaces, prefixes, names, DASH.NS);
		add(namespaces, prefixes, names, DC.NS);
		add(namespaces, prefixes, names, DCAT.NS);
		add(namespaces, prefixes, names, DCTERMS.NS);
		add(namespaces, prefixes, names, DOAP.NS);
		add(namespaces, prefixes, names, EARL.NS);
		add(namespaces, prefixes, names, FN.NS);
		add(namespaces, prefixes, names, FOAF.NS);
		add(namespaces, prefixes, names, GEO.NS);
		add(namespaces, prefixes, names, GEOF.NS);
		add(namespaces, prefixes, names, HYDRA.NS);
		add(namespaces, prefixes, names, LDP.NS);
		add(namespaces, prefixes, names, LIST.NS);
		add(namespaces, prefixes, names, LOCN.NS);
		add(namespaces, prefixes, names, ODRL2.NS);
		add(namespaces, prefixes, names, ORG.NS);
		add(namespaces, prefixes, names, PROV.NS);
		add(namespaces, prefixes, names, ROV.NS);
		add(namespaces, prefixes, names, SD.NS);
		add(namespaces, prefixes, names, SHACL.NS);
		add(namespaces, prefixes, names, SKOS.NS);
		add(namespaces, prefixes, names, SKOSXL.NS);
		add(namespaces, prefixes, names, SP.NS);
		add(namespaces, prefixes, names, SPIF.NS);
		add(namespaces, prefixes, names, SPIN.NS);
		add(namespaces, prefixes, names, SPINX.NS);
		add(namespaces, prefixes, names, SPL.NS);
		add(namespaces, prefixes, names, TIME.NS);
		add(namespaces, prefixes, names, VANN.NS);
		add(namespaces, prefixes, names, VCARD4.NS);
		add(namespaces, prefixes, names, VOID.NS);
		add(namespaces, prefixes, names, WGS84.NS);
		// Only defaults whose IRI ends in '#' or '/' are considered. Sorting by prefix makes the
		// added order, and so which entry wins a clash, independent of how DEFAULT_RDF4J iterates.
		// Most of these are skipped because the explicit calls above already claimed their prefix
		// or IRI.
		Namespaces.DEFAULT_RDF4J.stream()
				.filter(ns -> ns.getName().endsWith("#") || ns.getName().endsWith("/"))
				.sorted(Comparator.comparing(Namespace::getPrefix))
				.forEach(ns -> add(namespaces, prefixes, names, ns));
		// List.copyOf returns an unmodifiable list, so the working list cannot leak out as a
		// mutable view.
		return List.copyOf(namespaces);
	}

	/**
	 * Adds the namespace unless one with the same prefix or name is already present.
	 */
	private static void add(List<Namespace> namespaces, Set<String> prefixes, Set<String> names, Namespace namespace) {
		// A candidate is skipped if either its prefix or its IRI is taken. So a new prefix bound
		// to an already listed IRI is dropped, just like a known prefix bound to a new IRI.
		if (!prefixes.contains(namespace.getPrefix()) && !names.contains(namespace.getName())) {
			// All three collections are updated together so the sets always mirror exactly what
			// the list holds.
			prefixes.add(namespace.getPrefix());
			names.add(namespace.getName());
			namespaces.add(namespace);
		}
	}

}
