package net.sf.galsarex;

import java.util.Collection;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.util.DefaultPrefixManager;

/**
 * Selects which annotations of the OWL classes go into an index
 */
public class IndexFilter {
    /** Annotation properties written as attributes; null writes every literal annotation, empty none */
    public Collection<IRI> attrs;
    /** Annotation properties put into the full text field; empty puts every literal annotation */
    public Collection<IRI> fields;
    /** Literals shorter than this are left out of the full text field */
    public int min_word_len;

    private final DefaultPrefixManager prefixes = new DefaultPrefixManager();

    public IndexFilter(Collection<IRI> attrs, Collection<IRI> fields, int min_word_len) {
        this.attrs = attrs;
        this.fields = fields;
        this.min_word_len = min_word_len;
        prefixes.setPrefix("skos:", "http://www.w3.org/2004/02/skos/core#");
        prefixes.setPrefix("dc:", "http://purl.org/dc/elements/1.1/");
        prefixes.setPrefix("dcterms:", "http://purl.org/dc/terms/");
    }

    /**
     * Name of the index attribute for an annotation property: its prefixed name (e.g. "rdfs_label"),
     * or its short form when the namespace has no known prefix, kept to letters, digits and '_' so
     * that it serves as a Lucene field, an XML element and a Sphinx attribute name.
     */
    public String getAttrQName(IRI attr) {
        String qname = prefixes.getPrefixIRI(attr);
        if (qname == null) {
            qname = attr.getShortForm();
        }
        qname = qname.replaceAll("[^A-Za-z0-9_]", "_");
        return qname.isEmpty() || Character.isDigit(qname.charAt(0)) ? "_" + qname : qname;
    }
}
