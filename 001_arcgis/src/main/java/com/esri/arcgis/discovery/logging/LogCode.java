package com.esri.arcgis.discovery.logging;

/**
 * A numbered log message.
 */
public interface LogCode {
    int value();

    String message();
}
