/*
 * Stand-in for the native object runtime's AutomationException: the error a call
 * on a native object reports.
 */
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AutomationException(String message) {
        super(message);
    }
}
