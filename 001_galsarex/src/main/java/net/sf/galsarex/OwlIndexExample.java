/*
 * Builds two indexes of the classes in one OWL file, a Lucene index and a Sphinx XML data source
 * with its config, in the "lucene" and "sphinx" subdirectories of the output directory. A single
 * OwlIndex feeds both, and its filter writes rdfs:label and rdfs:comment as attributes and also
 * puts them into the full text field. Literals under 3 characters are left out of that field.
 */
package net.sf.galsarex;

import java.io.File;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;

/**
 * Example: writes a Lucene index and a Sphinx data source with its config from an OWL file.
 * Usage: OwlIndexExample OWL_FILE OUTPUT_DIR
 */
public class OwlIndexExample {
    public static void main(String[] args) throws Exception {
        // Any argument count other than two exits with status 2 before the file is read.
        if (args.length != 2) {
            System.err.println("usage: OwlIndexExample OWL_FILE OUTPUT_DIR");
            System.exit(2);
        }
        List<IRI> labels = List.of(OWLRDFVocabulary.RDFS_LABEL.getIRI(), OWLRDFVocabulary.RDFS_COMMENT.getIRI());
        OwlIndex owl_index = new OwlIndex(new File(args[0]), new IndexFilter(labels, labels, 3));
        File lucene_dir = new File(args[1], "lucene");
        owl_index.owl2LucIdx(lucene_dir);
        // The finished index is reopened only to report its document count, and try-with-resources
        // closes the reader.
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(lucene_dir.toPath()))) {
            System.out.println("Lucene index: " + lucene_dir + " (" + reader.numDocs() + " documents)");
        }
        File sphinx_dir = new File(args[1], "sphinx");
        sphinx_dir.mkdirs();
        owl_index.owl2SphDs(sphinx_dir, "owl_classes");
        System.out.println("Sphinx source: " + new File(sphinx_dir, "data_source.xml"));
        System.out.println("Sphinx config: " + new File(sphinx_dir, "data_source.conf"));
    }
}
