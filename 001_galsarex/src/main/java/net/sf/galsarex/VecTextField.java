package net.sf.galsarex;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;

/**
 * Tokenized text field that also stores term vectors
 */
public class VecTextField extends Field {
    private static final FieldType TYPE_NOT_STORED = vectorType(TextField.TYPE_NOT_STORED);
    private static final FieldType TYPE_STORED = vectorType(TextField.TYPE_STORED);

    private static FieldType vectorType(FieldType text_type) {
        FieldType type = new FieldType(text_type);
        type.setStoreTermVectors(true);
        type.freeze();
        return type;
    }

    /**
     * @param name field name
     * @param value text to tokenize
     * @param store whether the text itself is stored
     */
    public VecTextField(String name, String value, Store store) {
        super(name, value, store == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
    }
}
