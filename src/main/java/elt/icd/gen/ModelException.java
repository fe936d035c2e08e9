/*
 * Unchecked exception; when it is the direct cause of a failure that reaches Generator.main, the
 * process exits with code 4.
 */
package elt.icd.gen;

public class ModelException extends RuntimeException {

    private static final long serialVersionUID = 6637808550247357986L;

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
