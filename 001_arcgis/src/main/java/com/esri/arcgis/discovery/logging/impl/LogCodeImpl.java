/*
 * Holds a numeric log code and a resource bundle key, plus optional format parameters set
 * afterwards, and turns them into message text through a ResourceBundle lookup formatted by
 * MessageFormat.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LogCodeImpl {
    protected String message = null;

    protected Object[] params = null;

    protected int value = 0;
    protected String key = null;

    public LogCodeImpl(final int code, final String key) {
        this.value = code;
        this.key = key;
    }

    /**
     * Replaces any earlier parameters; they are used as the MessageFormat arguments on the next
     * message call.
     */
    public void params(final Object... params) {
        this.params = params;
    }

    public int value() {
        return value;
    }

    /**
     * Stores the text in the message field only on success; the fallback drops any parameter that
     * is not a String, Number, Boolean or Character and joins the kept ones with no separator, so
     * key "k" with ("a", 3, new Object()) gives "k a3".
     */
    public String message(final ResourceBundle rb) {
        // if the bundle lookup or formatting fails, fall back to the key followed by the string and primitive parameters
        try {
            message = MessageFormat.format(rb.getString(key), params);
            return message;
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder(key);
            sb.append(" ");
            if (this.params != null) {
                for (final Object o : this.params) {
                    if (o instanceof String) {
                        sb.append((String) o);
                    } else if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
                        sb.append(o);
                    }
                }
            }
            return sb.toString();
        }
    }
}
