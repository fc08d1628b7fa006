/*
 * Tests OwlIndex against the animals.owl resource, whose four classes Animal, Mammal, Cat and Bird
 * share one namespace. Each test writes its output into a fresh JUnit temporary directory and then
 * reads it back. Lucene documents and Sphinx document elements are keyed by their document_id
 * text, and word hits are counted on the content field. Together the tests cover the attribute and
 * full text choices of IndexFilter, its minimum literal length, the Sphinx config, and loading of
 * gzip, missing and malformed files.
 */
package net.sf.galsarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class OwlIndexTest {
    static final IRI LABEL = OWLRDFVocabulary.RDFS_LABEL.getIRI();
    /**
     * IndexFilter maps the skos: prefix, so this property is written under the name skos_altLabel.
     */
    static final IRI ALT_LABEL = IRI.create("http://www.w3.org/2004/02/skos/core#altLabel");
    static final String NS = "http://example.org/animals#";

    /**
     * JUnit creates this directory for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    static File owlFile() throws Exception {
        return new File(OwlIndexTest.class.getResource("animals.owl").toURI());
    }

    /** Reads the index back: document_id to the stored document */
    static Map<String, Document> readLucene(Path dir) throws Exception {
        Map<String, Document> docs = new HashMap<>();
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
            for (int i = 0; i < reader.maxDoc(); i++) {
                // Only stored fields come back here, so a field that is indexed but not stored
                // reads as null.
                Document doc = reader.storedFields().document(i);
                docs.put(doc.get("document_id"), doc);
                // Every document must carry term vectors for content, even in runs where content
                // itself is not stored.
                assertNotNull(reader.termVectors().get(i, "content"));
            }
        }
        return docs;
    }

    static int hits(Path dir, String word) throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(dir))) {
            return new IndexSearcher(reader).count(new TermQuery(new Term("content", word)));
        }
    }

    /** Parses the data source: document_id to the document element */
    static Map<String, Element> readSphinx(Path dir) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(dir.resolve("data_source.xml").toFile()).getElementsByTagName("sphinx:document");
        Map<String, Element> docs = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element doc = (Element) nodes.item(i);
            // Sphinx document ids are parsed as long and must not be negative.
            assertTrue(Long.parseLong(doc.getAttribute("id")) >= 0);
            docs.put(text(doc, "document_id"), doc);
        }
        return docs;
    }

    static String text(Element doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        // A missing element gives null, which the tests use to check that an attribute was not
        // written.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    @Test
    void luceneIndexHasOneDocumentPerClassWithItsLabels() throws Exception {
        // Only rdfs:label becomes an attribute. The empty fields list sends every literal
        // annotation to content, and a minimum length of 0 keeps all of them.
        new OwlIndex(owlFile(), new IndexFilter(List.of(LABEL), List.of(), 0)).owl2LucIdx(tmp.toFile());
        Map<String, Document> docs = readLucene(tmp);
        assertEquals(Map.of(NS + "Animal", "animal", NS + "Mammal", "mammal", NS + "Cat", "cat", NS + "Bird", "bird"),
            docs.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get("rdfs_label"))));
        assertNull(docs.get(NS + "Bird").get("rdfs_comment"));
        assertNull(docs.get(NS + "Bird").get("content"));
        // Both words come from annotations other than rdfs:label, for example Cat's skos:altLabel
        // "kitty", and they are found only through content.
        assertEquals(1, hits(tmp, "feathered"));
        assertEquals(1, hits(tmp, "kitty"));
    }

    @Test
    void sphinxSourceAndConfigListEveryClassAndAnnotation() throws Exception {
        // A null attrs writes every literal annotation as an attribute, so the config must declare
        // each one as a string attribute.
        new OwlIndex(owlFile(), new IndexFilter(null, List.of(), 0)).owl2SphDs(tmp.toFile(), "animals");
        Map<String, Element> docs = readSphinx(tmp);
        assertEquals(4, docs.size());
        // As many distinct ids as documents shows that no two classes share an id.
        assertEquals(4, docs.values().stream().map(doc -> doc.getAttribute("id")).distinct().count());
        assertEquals("kitty", text(docs.get(NS + "Cat"), "skos_altLabel"));
        // The ampersand has to survive XML escaping on write and unescaping on parse.
        assertEquals("A warm-blooded animal with hair & milk glands.", text(docs.get(NS + "Mammal"), "rdfs_comment"));
        // Content joins its literals with tabs; comparing them as a set ignores their order.
        assertEquals(Set.of("mammal", "A warm-blooded animal with hair & milk glands."),
            Set.of(text(docs.get(NS + "Mammal"), "content").split("\t")));
        String conf = Files.readString(tmp.resolve("data_source.conf"));
        assertTrue(conf.contains("source animals\n"));
        // Sphinx reads the data source by running cat on its absolute path.
        assertTrue(conf.contains("xmlpipe_command         = cat " + tmp.resolve("data_source.xml").toAbsolutePath()));
        for (String attr : List.of("rdfs_label", "rdfs_comment", "skos_altLabel")) {
            assertTrue(conf.contains("xmlpipe_attr_string     = " + attr + "\n"), attr);
        }
    }

    @Test
    void filterAttributesAndMinimumWordLength() throws Exception {
        // An empty attrs writes no attributes; content takes only the listed fields of at least 4 characters.
        OwlIndex owl_index = new OwlIndex(owlFile(), new IndexFilter(List.of(), List.of(LABEL, ALT_LABEL), 4));
        Path lucene = tmp.resolve("lucene");
        owl_index.owl2LucIdx(lucene.toFile());
        Document cat = readLucene(lucene).get(NS + "Cat");
        // With an empty attrs the stored document holds document_id and nothing else.
        assertEquals(List.of("document_id"), cat.getFields().stream().map(field -> field.name()).toList());
        // Cat's label "cat" has 3 characters and falls below the minimum of 4. Its alt label
        // "kitty" has 5 and is kept. "feathered" is in neither listed property.
        assertEquals(0, hits(lucene, "cat"));
        assertEquals(1, hits(lucene, "kitty"));
        assertEquals(0, hits(lucene, "feathered"));

        owl_index.owl2SphDs(tmp.toFile(), "animals");
        Map<String, Element> docs = readSphinx(tmp);
        assertEquals("kitty", text(docs.get(NS + "Cat"), "content"));
        // Animal's label "animal" has 6 characters and stays. Cat's content holds only "kitty",
        // since "cat" is dropped.
        assertEquals("animal", text(docs.get(NS + "Animal"), "content"));
        assertNull(text(docs.get(NS + "Cat"), "rdfs_label"));
        // When no attribute is written, the config declares none either.
        assertFalse(Files.readString(tmp.resolve("data_source.conf")).contains("rdfs_label"));
    }

    @Test
    void parserReadsGzipAndRejectsMissingOrUnreadableFiles() throws Exception {
        File gz = tmp.resolve("animals.owl.gz").toFile();
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(Files.readAllBytes(owlFile().toPath()));
        }
        // The gzip copy must parse to the same four classes as the plain file.
        assertEquals(4, OwlParser.parse(gz).classesInSignature().count());

        Files.writeString(tmp.resolve("broken.gz"), "not gzip");
        Files.writeString(tmp.resolve("broken.owl"), "this is not an ontology");
        IndexFilter filter = new IndexFilter(null, List.of(), 0);
        // A missing file, a ".gz" file that is not gzip and a file that is not an ontology must
        // each make the constructor throw OwlIndexException.
        for (String name : List.of("missing.owl", "broken.gz", "broken.owl")) {
            assertThrows(OwlIndexException.class, () -> new OwlIndex(tmp.resolve(name).toFile(), filter), name);
        }
    }
}
