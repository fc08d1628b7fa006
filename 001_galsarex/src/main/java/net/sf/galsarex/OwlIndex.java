/*
 * Turns the classes of a parsed OWL ontology into search index input: either a Lucene index, or a
 * Sphinx xmlpipe2 XML file plus a matching source config. The constructor parses the ontology
 * once. Both public builders then walk every class in the ontology's signature, read its
 * annotation assertion axioms and keep only literal values. The filter decides which annotation
 * properties become named attributes and which feed the "content" text, and literals shorter than
 * its minimum length are dropped from content. For Sphinx, the schema is written before the
 * documents, and the config is written last, pointing at the finished data file.
 */
package net.sf.galsarex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * Generate Lucene/Sphinx search indexes from OWL based ontology file
 */
public class OwlIndex {
    /**
     * Set only by the constructor; both builders refuse to run while it is null.
     */
    private OWLOntology owl_ontology = null;
    /**
     * Read for attrs (null means every annotation property, non-null but empty means none), fields
     * (empty means every literal goes to content), min_word_len and getAttrQName. fields is
     * dereferenced without a null check, so it must be non-null.
     */
    private IndexFilter index_filter = null;

    /**
     * Constructor
     *
     * @param owl_file OWL ontology file
     * @param index_filter IndexFilter object
     */
    public OwlIndex(File owl_file, IndexFilter index_filter)  throws OwlIndexException {
        try {
            // Both kinds of parse failure are wrapped, so callers handle a single exception type.
            owl_ontology = OwlParser.parse(owl_file);
        } catch (OWLOntologyCreationException | IOException e) {
            throw new OwlIndexException(e);
        }
        this.index_filter = index_filter;
    }

    /**
     * Generate Lucene search index from OWL ontology file
     *
     * @param idx_dir Directory to store indexes
     * */
    public void owl2LucIdx(File idx_dir) throws OwlIndexException {
        // Guard runs before any directory or writer is opened.
        if (owl_ontology == null) {
            throw new OwlIndexException("OWL ontology is null.");
        }
        try (Directory dir = FSDirectory.open(idx_dir.toPath())) {
            Analyzer analyzer = new StandardAnalyzer();
            IndexWriterConfig config = new IndexWriterConfig(analyzer);
            // CREATE discards any index already in idx_dir instead of appending to it, so a rerun
            // yields a fresh index rather than duplicate documents.
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            try (IndexWriter writer = new IndexWriter(dir, config)) {
            // One Lucene document is built per class; the lambda cannot throw IOException, so
            // write failures are caught inside it.
            owl_ontology.classesInSignature().forEach((OWLClass owl_class) -> {
                try {
                    // Create  Lucene Document for each OWL class
                    Document lucene_doc = new Document();
                    // Set document_id
                    lucene_doc.add(new StringField("document_id", owl_class.getIRI().toString(), Field.Store.YES));
                    // Set attributes
                    if (index_filter.attrs != null && index_filter.attrs.size() > 0) {
                        // Reached only when attrs is non-empty. Each listed property becomes a
                        // stored, tokenized field named by its qualified name, with one field
                        // instance per matching literal, so a class with two labels gets two
                        // values.
                        index_filter.attrs.forEach(attr -> {
                            // The axiom stream is fetched again for every attribute because a Java
                            // stream can be consumed only once.
                            Stream<OWLAnnotationAssertionAxiom> anno = owl_ontology.annotationAssertionAxioms(owl_class.getIRI());
                            anno.forEach(axiom -> {
                                if (axiom.getAnnotation().getProperty().getIRI().equals(attr)) {
                                    OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();
                                    if (anno_value instanceof OWLLiteral) {
                                        OWLLiteral literal = (OWLLiteral) anno_value;
                                        lucene_doc.add(new TextField(index_filter.getAttrQName(attr),
                                            literal.getLiteral(), Field.Store.YES));
                                    }
                                }
                            });
                        });
                    } else if (index_filter.attrs == null) {
                        // attrs is null here, so every literal-valued annotation becomes an
                        // attribute field; a non-null empty attrs skips both branches and adds
                        // none.
                        Stream<OWLAnnotationAssertionAxiom> anno = owl_ontology.annotationAssertionAxioms(owl_class.getIRI());
                        anno.forEach(axiom -> {
                            OWLAnnotation axiom_anno = axiom.getAnnotation();
                            OWLAnnotationValue anno_value = axiom_anno.getValue();
                            if (anno_value instanceof OWLLiteral) {
                                OWLLiteral literal = (OWLLiteral) anno_value;
                                lucene_doc.add(new TextField(index_filter.getAttrQName(axiom_anno.getProperty().getIRI()),
                                    literal.getLiteral(), Field.Store.YES));
                            }
                        });
                    }
                    // Set full text field 'content'
                    if (index_filter.fields.size() > 0) {
                        // Content is indexed but not stored (Field.Store.NO), so hits can be found
                        // by it but cannot return its text.
                        index_filter.fields.forEach(attr -> {
                            Stream<OWLAnnotationAssertionAxiom> anno = owl_ontology.annotationAssertionAxioms(owl_class.getIRI());
                            anno.forEach(axiom -> {
                                if (axiom.getAnnotation().getProperty().getIRI().equals(attr)) {
                                    OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();
                                    if (anno_value instanceof OWLLiteral) {
                                        OWLLiteral literal = (OWLLiteral) anno_value;
                                        String _literal = literal.getLiteral();
                                        // Length counts UTF-16 chars of the whole literal, not of
                                        // single words; with min_word_len 3, "ab" is dropped while
                                        // "a b c" is kept.
                                        if (_literal.length() >= index_filter.min_word_len) {
                                            lucene_doc.add(new VecTextField("content", _literal, Field.Store.NO));
                                        }
                                    }
                                }
                            });
                        });
                    } else {
                        // An empty fields list sends every literal annotation, whatever its
                        // property, into content.
                        Stream<OWLAnnotationAssertionAxiom> anno = owl_ontology.annotationAssertionAxioms(owl_class.getIRI());
                        anno.forEach(axiom -> {
                            OWLAnnotationValue anno_value = axiom.getAnnotation().getValue();
                            if (anno_value instanceof OWLLiteral) {
                                OWLLiteral literal = (OWLLiteral) anno_value;
                                String _literal = literal.getLiteral();
                                if (_literal.length() >= index_filter.min_word_len) {
                                    lucene_doc.add(new VecTextField("content", _literal, Field.Store.NO));
                                }
                            }
                        });
                    }
                    // Add document to index
                    writer.addDocument(lucene_doc);
                } catch (IOException e) {
                    // A failed document write stops the JVM with status 1 instead of reaching the
                    // OwlIndexException below.
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            // Merges all segments into one after every class has been added.
            writer.forceMerge(1); // Optimize the index
            // Commits and closes the writer before the directory is closed by the outer resource
            // block.
            writer.close(); // Very important to write the index to file
            }
        } catch (IOException e) {
            throw new OwlIndexException(e);
        }
    }

    /**
     * Created by owl2SphDs before the document loop; getHashKeyLong depends on that order.
     */
    private MessageDigest message_digest = null;
    /**
     * Derives a numeric Sphinx document id from an IRI. The SHA-1 digest of the string's
     * default-charset bytes is read as a signed big-endian integer, longValue keeps its low 64
     * bits, and Math.abs drops the sign. It is synchronized because one digest object is shared
     * and reset on every call.
     */
    private synchronized long getHashKeyLong(String key_name) {
        // Clears any input left in the shared digest before hashing.
        message_digest.reset();
        byte[] hash = message_digest.digest(key_name.getBytes());
        BigInteger bint = new BigInteger(hash);
        return Math.abs(bint.longValue());
    }
    // Escape text written as XML element content
    private static String escapeXml(String text) {
        // null is passed through unchanged, so string concatenation by a caller would print
        // "null".
        if (text == null) {
            return null;
        }
        // The & must be replaced first. Otherwise "a<b" would become "a&lt;b" and then
        // "a&amp;lt;b". Quotes are left as they are, so the result fits element text but not
        // attribute values.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    /**
     * Writes the XML declaration and opens sphinx:docset, which stays open for the documents and
     * is closed by owl2SphDs. The schema declares document_id as a string attribute and content as
     * the only full-text field, then one attribute per property, chosen by the same attrs rules
     * the documents use.
     */
    private void writeSphSchema(BufferedWriter buffw) throws OwlIndexException {
        try {
            buffw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            buffw.write("<sphinx:docset>\n");
            buffw.write("<sphinx:schema>\n");
            // Set document_id
            buffw.write("<sphinx:attr name=\"document_id\" type=\"string\"/>\n");
            // Set full text field
            buffw.write("<sphinx:field name=\"content\"/>\n");
            // Set attributes
            if (index_filter.attrs != null && index_filter.attrs.size() > 0) {
                index_filter.attrs.forEach(attr -> {
                    try {
                        buffw.write("<sphinx:attr name=\"" + index_filter.getAttrQName(attr) + "\"/>\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                });
            } else if (index_filter.attrs == null) {
                // With attrs null, the schema has to cover every annotation property used on any
                // class, so all classes are scanned and the property IRIs are deduplicated in a
                // set.
                Set<IRI> properties = new HashSet<>();
                owl_ontology.classesInSignature().forEach((OWLClass owl_class) -> {
                    properties.addAll(owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).map(axiom -> axiom.getAnnotation().getProperty().getIRI())
                        .collect(Collectors.toSet()));
                });
                properties.forEach(attr -> {
                    try {
                        buffw.write("<sphinx:attr name=\"" + index_filter.getAttrQName(attr) + "\"/>\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                });
            }
            buffw.write("</sphinx:schema>\n");
        } catch (IOException e) {
            throw new OwlIndexException(e);
        }
    }
    /**
     * Writes a Sphinx source block of type xmlpipe2 whose command cats the XML file by its
     * absolute path, so the config relies on that file staying where it was written.
     */
    private void writeSphConf(File sphinx_conf, String idx_name, File data_source) throws OwlIndexException {
        try (FileWriter filew = new FileWriter(sphinx_conf);
            BufferedWriter buffw = new BufferedWriter(filew)) {
            buffw.write("#\n" +
                "# Sphinx configuration file sample\n" +
                "#\n" +
                "# WARNING! While this sample file mentions all available options,\n" +
                "#\n" +
                "# it contains (very) short helper descriptions only. Please refer to\n" +
                "# doc/sphinx.html for details.\n" +
                "#\n" +
                "\n" +
                "#############################################################################\n" +
                "## data source definition\n" +
                "#############################################################################\n" +
                "\n");
            buffw.write("source " + idx_name + "\n{\n");
            buffw.write("\ttype                    = xmlpipe2\n");
            buffw.write("\txmlpipe_command         = cat " + data_source.getAbsolutePath() + "\n");
            // These names must match the element names written into the XML data file.
            buffw.write("\txmlpipe_attr_string     = document_id\n");
            buffw.write("\txmlpipe_field           = content\n");
            if (index_filter.attrs != null && index_filter.attrs.size() > 0) {
                index_filter.attrs.forEach(attr -> {
                    try {
                        buffw.write("\txmlpipe_attr_string     = " + index_filter.getAttrQName(attr) + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                });
            } else if (index_filter.attrs == null) {
                // Same property collection as in writeSphSchema, so the config and the XML schema
                // declare the same attributes.
                Set<IRI> properties = new HashSet<>();
                owl_ontology.classesInSignature().forEach(owl_class -> {
                    properties.addAll(owl_ontology.annotationAssertionAxioms(owl_class.getIRI()).map(axiom -> axiom.getAnnotation().getProperty().getIRI())
                        .collect(Collectors.toSet()));
                });
                properties.forEach(attr -> {
                    try {
                        buffw.write("\txmlpipe_attr_string     = " + index_filter.getAttrQName(attr) + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                });
            }
            buffw.write("}\n\n");
            buffw.close();
            filew.close();
        } catch (IOException e) {
            throw new OwlIndexException(e);
        }
    }
    /**
     * Generate Sphinx search indexes from OWL ontology file
     *
     * @param idx_dir Directory to store indexes
     * @param idx_name Name of the Sphinx data source
     * */
    public void owl2SphDs(File idx_dir, String idx_name) throws OwlIndexException {
        // Guard runs before the digest or any file is created.
        if (owl_ontology == null) {
            throw new OwlIndexException("OWL ontology is null.");
        }
        File sphinx_data_source = null;
        try {
            // The digest must exist before the document loop calls getHashKeyLong; if no SHA-1
            // provider is found, that surfaces as OwlIndexException.
            message_digest = MessageDigest.getInstance("SHA-1");
            // Fixed file name, so an earlier data_source.xml in idx_dir is overwritten.
            sphinx_data_source = new File(idx_dir, "data_source.xml");
            try (FileWriter filew = new FileWriter(sphinx_data_source);
                BufferedWriter buffw = new BufferedWriter(filew)) {
            // Must run first: it emits the XML declaration and the opening docset and schema
            // elements that the documents follow.
            writeSphSchema(buffw);
            owl_ontology.classesInSignature().forEach((OWLClass owl_class) -> {
                try {
                    IRI iri = owl_class.getIRI();
                    // For document_id
                    buffw.write("<sphinx:document id=\"" + getHashKeyLong(iri.toString()) + "\">\n");
                    buffw.write("<" + "document_id" + ">" + escapeXml(iri.toString()) + "</" + "document_id" + ">\n");
                    // For attributes
                    if (index_filter.attrs != null && index_filter.attrs.size() > 0) {
                        index_filter.attrs.forEach(attr -> {
                            // Only the first literal of each listed property is written and later
                            // values are ignored, unlike the Lucene index, which keeps them all.
                            List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
                                .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(attr.getIRIString()))
                                .map(axiom -> axiom.getAnnotation()).filter(annotation -> annotation.getValue() instanceof OWLLiteral)
                                .map(annotation -> (OWLLiteral)annotation.getValue())
                                .map(literal -> literal.getLiteral()).collect(Collectors.toList());
                            if (labels.size() > 0) {
                                try {
                                    String attr_qname = index_filter.getAttrQName(attr);
                                    // The qualified name is used unescaped as the element name;
                                    // only the text is escaped.
                                    buffw.write("<" + attr_qname + ">" + escapeXml(labels.get(0)) + "</" + attr_qname + ">\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    System.exit(1);
                                }
                                labels.clear();
                            }
                        });
                    } else if (index_filter.attrs == null) {
                        // Properties are gathered per class here, so a class gets elements only
                        // for properties it has with a literal value.
                        Set<IRI> properties = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
                            .map(axiom -> axiom.getAnnotation().getProperty().getIRI()).collect(Collectors.toSet());
                        properties.forEach(attr -> {
                            List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
                                .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(attr.getIRIString()))
                                .map(axiom -> axiom.getAnnotation()).filter(annotation -> annotation.getValue() instanceof OWLLiteral)
                                .map(annotation -> (OWLLiteral)annotation.getValue())
                                .map(literal -> literal.getLiteral()).collect(Collectors.toList());
                            if (labels.size() > 0) {
                                try {
                                    String attr_qname = index_filter.getAttrQName(attr);
                                    buffw.write("<" + attr_qname + ">" + escapeXml(labels.get(0)) + "</" + attr_qname + ">\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    System.exit(1);
                                }
                                labels.clear();
                            }
                        });
                    }
                    // For content
                    if (index_filter.fields.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        index_filter.fields.forEach(field -> {
                            // Collects every literal of each listed field that meets min_word_len,
                            // in the order of the fields.
                            List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
                                .filter(axiom -> axiom.getProperty().getIRI().getIRIString().equals(field.getIRIString()))
                                .map(axiom -> axiom.getAnnotation()).filter(annotation -> annotation.getValue() instanceof OWLLiteral)
                                .map(annotation -> (OWLLiteral)annotation.getValue())
                                .map(literal -> literal.getLiteral()).filter(literal -> literal.length() >= index_filter.min_word_len)
                                .collect(Collectors.toList());
                            if (labels.size() > 0) {
                                // Tabs inside a value become spaces so the tab can serve as the
                                // separator, and each value is followed by a tab; "heart" and
                                // "cardiac organ" give "heart\tcardiac organ\t".
                                labels.forEach(label -> sb.append(escapeXml(label.replaceAll("\t", " ")) + "\t"));
                                labels.clear();
                            }
                        });
                        // Skips an empty builder and a lone separator (one empty literal with
                        // min_word_len 0). Otherwise the trailing tab is cut before writing,
                        // leaving "heart\tcardiac organ".
                        if (sb.length() > 1) {
                            try {
                                buffw.write("<" + "content" + ">" + sb.substring(0, sb.length() - 1) + "</" + "content" + ">\n");
                            } catch (IOException e) {
                                e.printStackTrace();
                                System.exit(1);
                            }
                        }
                        sb.setLength(0);
                    } else {
                        // With an empty fields list, every literal annotation of the class,
                        // whatever its property, goes into content.
                        List<String> labels = owl_ontology.annotationAssertionAxioms(owl_class.getIRI())
                            .map(axiom -> axiom.getAnnotation()).filter(annotation -> annotation.getValue() instanceof OWLLiteral)
                            .map(annotation -> (OWLLiteral)annotation.getValue())
                            .map(literal -> literal.getLiteral()).filter(literal -> literal.length() >= index_filter.min_word_len)
                            .collect(Collectors.toList());
                        // A non-empty list makes sb at least one character long, so cutting off
                        // the last tab cannot fail.
                        if (labels.size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            labels.forEach(label -> sb.append(escapeXml(label.replaceAll("\t", " ")) + "\t"));
                            try {
                                buffw.write("<" + "content" + ">" + sb.substring(0, sb.length() - 1) + "</" + "content" + ">\n");
                            } catch (IOException e) {
                                e.printStackTrace();
                                System.exit(1);
                            }
                            sb.setLength(0);
                            labels.clear();
                        }
                    }
                    buffw.write("</sphinx:document>\n");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            // Closes the docset opened by writeSphSchema once all classes are written.
            buffw.write("</sphinx:docset>\n");
            buffw.close();
            filew.close();
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new OwlIndexException(e);
        }
        // The config is written only after the data file is complete and closed, and it names the
        // source idx_name.
        File sphinx_conf = new File(idx_dir, "data_source.conf");
        writeSphConf(sphinx_conf, idx_name, sphinx_data_source);
    }
}
