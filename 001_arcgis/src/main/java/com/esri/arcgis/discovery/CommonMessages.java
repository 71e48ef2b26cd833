/*
 * Numbered messages of the zip and unzip helpers: each constant wraps a LogCodeImpl built from its
 * code and constant name, and getMessage sets the call's parameters on that object and reads its
 * text back in one locked step.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

/**
 * Messages of the zip and unzip helpers. The key of each is its constant name.
 */
public enum CommonMessages {
    ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER(9101),
    ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED(9102),
    ZIP_HELPER_CANNOT_PROCEED_TO_ZIP(9103),
    ZIP_HELPER_CANNOT_ZIP_AGAIN(9104),
    ZIP_HELPER_FAILED_TO_ZIP(9105),
    ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP(9106),
    ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED(9107),
    ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION(9108),
    ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM(9109),
    /**
     * Unzip codes start at 9121, so 9110 to 9120 are not used by this enum.
     */
    UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP(9121),
    UNZIP_HELPER_CREATE_WORKSPACE_FAILED(9122),
    UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED(9123),
    UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM(9124),
    UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED(9125),
    UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP(9126),
    UNZIP_HELPER_CANNOT_UNZIP_AGAIN(9127),
    UNZIP_HELPER_FAILED_TO_UNZIP(9128),
    UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER(9129),
    UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION(9130);

    /**
     * There is one object per constant, and each enum constant is a single instance, so every
     * caller of a given constant shares it.
     */
    private final LogCodeImpl impl;

    CommonMessages(final int code) {
        this.impl = new LogCodeImpl(code, name());
    }

    public String message() {
        return getMessage();
    }

    /**
     * No message bundle is shipped: the text is the key followed by the parameters.
     */
    public String getMessage(final Object... params) {
        // The parameters are stored on the shared impl and then read by message, and holding its
        // lock keeps another thread's parameters from landing between the two calls.
        synchronized (impl) {
            impl.params(params);
            return impl.message(null);
        }
    }
}
