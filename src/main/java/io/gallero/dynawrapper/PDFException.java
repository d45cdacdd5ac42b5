package io.gallero.dynawrapper;

/**
 * Thrown by the DynaPDF wrappers when a native call reports failure.
 */
public class PDFException extends Exception {
    public PDFException() {
        super();
    }
}
