package com.esri.arcgis.discovery.logging;

import java.util.Locale;

/**
 * Log levels. A logger at a level logs the levels declared before it and that
 * level itself; {@code OFF} comes first, so a logger at {@code OFF} logs
 * nothing. {@code STAT} and {@code IMPSTAT} mark statistics events.
 */
public enum Level {
    OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG, STAT, IMPSTAT;

    /**
     * @param name
     *            level name, in any case
     * @return the level of that name
     * @throws IllegalArgumentException
     *             if no level has that name
     */
    public static Level parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
    }
}
