package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record's message as it is; the message already is a whole log
 * line.
 */
public class AGSFormatter extends Formatter {
    @Override
    public String format(final LogRecord record) {
        return record.getMessage();
    }
}
