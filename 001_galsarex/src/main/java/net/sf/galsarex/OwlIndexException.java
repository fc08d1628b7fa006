package net.sf.galsarex;

/**
 * Raised when an OWL ontology cannot be loaded or an index cannot be written
 */
public class OwlIndexException extends Exception {
    private static final long serialVersionUID = 1L;

    public OwlIndexException(String message) {
        super(message);
    }

    public OwlIndexException(Throwable cause) {
        super(cause);
    }
}
