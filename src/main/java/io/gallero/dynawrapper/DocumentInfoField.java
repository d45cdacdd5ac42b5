package io.gallero.dynawrapper;

/**
 * The text entries of a PDF's document information dictionary, for
 * DynaPDF.setDocumentInfoField. The ordinal is the native info tag.
 */
public enum DocumentInfoField {
    TITLE,
    AUTHOR,
    SUBJECT,
    KEYWORDS,
    CREATOR,
    PRODUCER
}
