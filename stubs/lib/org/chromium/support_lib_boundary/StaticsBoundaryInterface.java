package org.chromium.support_lib_boundary;

/** Stand-in for the WebView support-library boundary interface of the same name (the WebView glue API), called members only. */
public interface StaticsBoundaryInterface {
    boolean isMultiProcessEnabled();
}
