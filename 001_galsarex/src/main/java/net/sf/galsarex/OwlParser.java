/*
 * Loads an OWL ontology from a file with a fresh ontology manager on each call, gunzipping the
 * file first when its name ends in .gz.
 */
package net.sf.galsarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FilenameUtils;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * Parse OWL ontology file
 */
public class OwlParser {
    public static OWLOntology parse(File owl_file) throws IOException, OWLOntologyCreationException {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLOntology owl_ontology = null;
        // The extension check is case-sensitive: only a lowercase "gz" takes the decompressing
        // path, and any other file is loaded as it is.
        if (FilenameUtils.getExtension(owl_file.getName()).equals("gz")) {
            FileInputStream in = new FileInputStream(owl_file);
            // The nested finally blocks close the raw stream even when the GZIPInputStream
            // constructor fails, for example on a bad gzip header.
            try {
                GZIPInputStream gzin = new GZIPInputStream(in);
                try {
                    owl_ontology = manager.loadOntologyFromOntologyDocument(gzin);
                } finally {
                    gzin.close();
                }
            } finally {
                in.close();
            }
        } else {
            owl_ontology = manager.loadOntologyFromOntologyDocument(owl_file);
        }
        return owl_ontology;
    }
}
