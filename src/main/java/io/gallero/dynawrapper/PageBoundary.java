package io.gallero.dynawrapper;

/**
 * Page boundaries for DynaPDF.setBoundingBox. The ordinal is the native boundary type.
 */
public enum PageBoundary {
    MEDIA_BOX
}
