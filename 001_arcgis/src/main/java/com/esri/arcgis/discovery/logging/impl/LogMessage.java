/*
 * Holds one log entry and converts it between three forms: a tagged text line, a JSON object and a
 * Java object. toString writes the tagged line and fromString reads it back using the compiled
 * line and attribute patterns. toJSON and fromJSON map the same fields to JSON keys. Time is kept
 * either as a formatted string or as epoch milliseconds, and each getter fills in the missing form
 * on demand through the shared formatter. All tag, attribute and key constants, and the four
 * regular expressions, come from a static table that the class builds when it is first loaded.
 */
package com.esri.arcgis.discovery.logging.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorting a list of these with compareTo puts the newest formatted time first, because the
 * comparison is reversed.
 */
public class LogMessage implements Serializable, Comparable<LogMessage> {

    private static final long serialVersionUID = 1L;

    /**
     * One static formatter is shared by every instance, for both formatting and parsing, so all
     * threads go through this single object.
     */
    public static final ConcurrentDateFormat DATE_FORMATTER = new ConcurrentDateFormat();

    /**
     * Group 1 of a match is the attribute name and group 2 is its value; fromString relies on
     * these two groups.
     */
    private static final Pattern attributePattern;
    /**
     * Group 1 holds the attribute section and group 2 the message body of one logged line.
     */
    private static final Pattern linePattern;
    private static final Pattern pathPattern;

    public static final Pattern DATE_PATTERN;

    public static final String OPEN_MESSAGE = "";
    public static final String CLOSE_ELEMENT = "";
    public static final String CLOSE_MESSAGE = "";
    public static final String ATTR_TIME = "";
    public static final String ATTR_TYPE = "";
    public static final String ATTR_CODE = "";
    public static final String ATTR_SOURCE = "";
    public static final String ATTR_TARGET = "";
    public static final String ATTR_PROCESS = "";
    public static final String ATTR_THREAD = "";
    public static final String ATTR_METHOD = "";
    public static final String ATTR_MACHINE = "";
    public static final String ATTR_USER = "";
    public static final String ATTR_ELAPSED = "";
    public static final String ATTR_MESSAGE = "";

    /**
     * Either time or millis is the source of truth at any moment. setTime clears millis and
     * setMillis nulls time, and each getter then rebuilds the other form.
     */
    private String time = "";

    private long millis = 0l;

    private String level;

    private long code;

    private String source;

    private String thread;

    private String process;

    private String machine;

    private String methodName;

    private String user;

    private String elapsed;

    private String message;

    public String messageStr = null;

    public static int checkFlag;

    public static int controlFlag;

    private static final String[] strings;

    /**
     * Stamps the entry with the current time in both forms, so neither getter needs to convert
     * later.
     */
    public LogMessage() {
        super();
        level = strings[37];
        code = 0l;
        source = "";
        thread = "";
        process = "";
        machine = "";
        methodName = "";
        user = "";
        elapsed = "";
        message = "";
        time = DATE_FORMATTER.format(new Date());
        millis = System.currentTimeMillis();
    }

    /**
     * Leaves time null so getTime formats it from millis on first use. If timeInMillis is 0,
     * getTime returns "" until setTime is called.
     */
    public LogMessage(final long timeInMillis) {
        super();
        level = strings[36];
        code = 0l;
        source = "";
        thread = "";
        process = "";
        machine = "";
        methodName = "";
        user = "";
        elapsed = "";
        message = "";
        time = null;
        this.millis = timeInMillis;
    }

    /**
     * Caches the formatted value. For example, after setMillis(1000) the first call formats 1000
     * once, and later calls reuse that string.
     */
    public String getTime() {
        if ((time == null) && (millis != 0l)) {
            time = DATE_FORMATTER.format(millis);
            if (checkFlag != 0) {
                return "";
            }
        }
        return time != null ? time : "";
    }

    public void setTime(final String time) {
        this.time = time;
        millis = 0l;
    }

    /**
     * A failed parse yields 0, which leaves millis at 0, so the parse is tried again on every call
     * until the time string changes.
     */
    public long getMillis() {
        if (millis != 0l) {
            return millis;
        }
        if (time != null) {
            millis = timeFromFormattedString(time);
            if (checkFlag != 0) {
                millis = 0l;
            }
        } else {
            millis = 0l;
        }
        return millis;
    }

    public void setMillis(final long millis) {
        this.millis = millis;
        time = null;
    }

    /**
     * The level is stored as the string from Level.toString and turned back into a Level on each
     * read.
     */
    public Level getLevel() {
        return Level.valueOf(level);
    }

    public void setLevel(final Level level) {
        this.level = level.toString();
    }

    public long getCode() {
        return code;
    }

    public void setCode(final long code) {
        this.code = code;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(final String thread) {
        this.thread = thread;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(final String process) {
        this.process = process;
    }

    public String getMachine() {
        return machine;
    }

    /**
     * The name passes through StringUtil.normalize with UPPER before it is stored, so lookups see
     * the normalized form.
     */
    public void setMachine(final String machine) {
        this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getElapsed() {
        return elapsed;
    }

    public void setElapsed(final String elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Cuts at the first newline only when it is not the first character. "a\nb" gives "a", but
     * "\nb" is returned whole.
     */
    public String shortMessage() {
        final String message = getMessage();
        final int pos = message.indexOf("\n");
        if (pos > 0) {
            return message.substring(0, pos);
        } else {
            return message;
        }
    }

    /**
     * On non-Windows hosts, only the first path match is converted with PathUtil.toNativePath. The
     * result is written back to the field, so later calls and toString see the converted text.
     */
    public String getMessage() {
        if (OSUtil.isWindows()) {
            return message;
        } else {
            final Matcher matcher = pathPattern.matcher(message);
            if (matcher.find()) {
                final String path = matcher.group(1);
                final int pos = message.indexOf(path);
                final StringBuilder newMessage = new StringBuilder(message.substring(0, pos));
                newMessage.append(PathUtil.toNativePath(path));
                if (message.length() > (pos + path.length())) {
                    newMessage.append(message.substring(pos + path.length()));
                }
                // the converted message replaces the stored one
                message = newMessage.toString();
            }
            return message;
        }
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Writes one record: an opening tag, each attribute wrapped in its constant prefix and suffix
     * pair, then the message and a closing tag, ending with a newline. The line is in the form
     * that fromString parses. getTime is used so that entries built from millis still carry a
     * formatted time.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(strings[16]);
        buffer.append(strings[23] + getTime() + strings[29]);
        buffer.append(strings[21] + level + strings[18]);
        buffer.append(strings[27] + code + strings[22]);
        buffer.append(strings[19] + source + strings[15]);
        buffer.append(strings[28] + process + strings[24]);
        buffer.append(strings[17] + thread + strings[32]);
        buffer.append(strings[25] + methodName + strings[31]);
        buffer.append(strings[20] + machine + strings[14]);
        buffer.append(strings[30] + user + strings[26]);
        buffer.append(strings[12] + elapsed + "");
        buffer.append("");
        // Only the message body is sanitized; attribute values are written as stored.
        buffer.append(sanitize(message));
        buffer.append(strings[13]);
        buffer.append("\n");
        final String result = buffer.toString();
        return result;
    }

    /**
     * Runs three regex replacements in sequence, so each one works on the output of the one before
     * it.
     */
    private static String sanitize(final String str) {
        return str.replaceAll("", strings[35]).replaceAll("", strings[33]).replaceAll("", strings[34]);
    }

    /**
     * Returns null for null input, for a line that does not match linePattern, or for an attribute
     * section with no attribute at all. The input is trimmed before matching.
     */
    public static LogMessage fromString(String logLine) {

        if (logLine == null) {
            return null;
        }

        logLine = logLine.trim();

        final Matcher outerMatcher = linePattern.matcher(logLine);
        if (outerMatcher.find() == false) {
            return null;
        }
        // Built with millis 0 and a null time, so the entry's time comes only from a parsed time
        // attribute.
        final LogMessage logMessage = new LogMessage(0l);

        logMessage.setMessage(outerMatcher.group(2));

        final String attributes = outerMatcher.group(1);
        final Matcher attributeMatcher = attributePattern.matcher(attributes);
        if (attributeMatcher.find() == false) {
            return null;
        }

        // A do-while is used because the first find already positioned the matcher. Each continue
        // jumps to the while condition, which moves on to the next attribute.
        do {
            final String attribute = attributeMatcher.group(1); // attribute name
            if (attribute.equalsIgnoreCase(strings[58])) {
                logMessage.setTime(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[54])) {
                logMessage.setLevel(Level.parse(attributeMatcher.group(2)));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[51])) {
                logMessage.setThread(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[57])) {
                logMessage.setMethodName(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[55])) {
                // A code that is not a valid int makes Integer.parseInt throw
                // NumberFormatException, and it leaves fromString uncaught.
                logMessage.setCode(Integer.parseInt(attributeMatcher.group(2)));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[49])) {
                logMessage.setMachine(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[59])) {
                logMessage.setProcess(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[52])) {
                logMessage.setElapsed(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            if (attribute.equalsIgnoreCase(strings[56])) {
                logMessage.setUser(attributeMatcher.group(2));
                if (checkFlag == 0) {
                    continue;
                }
            }
            // Two different attribute names both fill the source field, so lines using either name
            // parse the same way.
            if (attribute.equalsIgnoreCase(strings[53]) || attribute.equalsIgnoreCase(strings[50])) {
                logMessage.setSource(attributeMatcher.group(2));
            }
        } while (attributeMatcher.find());

        // fall back to the local host name when no machine was given
        final String machine = logMessage.getMachine();
        // Any failure looking up the host name is swallowed, and the machine stays empty.
        if (machine == null || machine.isEmpty()) {
            try {
                logMessage.setMachine(IPUtil.getFQLocalHost());
            } catch (final Exception ex) {
            }
        }

        return logMessage;
    }

    /**
     * Calls the getters, so a time held only as a string is parsed into millis here. On
     * non-Windows hosts the stored message may also be rewritten during the call.
     */
    public static JSONObject toJSON(final LogMessage logMessage) {

        final JSONObject jsonMsg = new JSONObject();

        jsonMsg.put(strings[40], logMessage.getLevel());
        jsonMsg.put(strings[38], logMessage.getMessage());
        jsonMsg.put(strings[48], logMessage.getMillis());
        jsonMsg.put(strings[45], logMessage.getSource());
        jsonMsg.put(strings[43], logMessage.getMachine());
        jsonMsg.put(strings[41], logMessage.getUser());
        jsonMsg.put(strings[46], logMessage.getCode());
        jsonMsg.put(strings[39], logMessage.getElapsed());
        jsonMsg.put(strings[42], logMessage.getProcess());
        jsonMsg.put(strings[47], logMessage.getThread());
        jsonMsg.put(strings[44], logMessage.getMethodName());

        return jsonMsg;
    }

    /**
     * Every key except the code is required: a missing one makes the JSONObject getter throw
     * JSONException out of this method. setMillis replaces the current time that the constructor
     * stamped.
     */
    public static LogMessage fromJSON(final JSONObject jsonMsg) {

        final LogMessage logMessage = new LogMessage();

        logMessage.setMillis(jsonMsg.getLong(strings[8]));
        logMessage.setMessage(jsonMsg.getString(strings[5]));
        logMessage.setLevel(Level.parse(jsonMsg.getString(strings[2])));
        logMessage.setSource(jsonMsg.getString(strings[3]));
        logMessage.setMachine(jsonMsg.getString(strings[6]));
        logMessage.setUser(jsonMsg.getString(strings[4]));
        try {
            // A missing or non-integer code becomes 9999 rather than failing the whole object.
            logMessage.setCode(jsonMsg.getInt(strings[9]));
        } catch (final JSONException ex) {
            logMessage.setCode(9999);
        }
        logMessage.setElapsed(jsonMsg.getString(strings[1]));
        logMessage.setProcess(jsonMsg.getString(strings[7]));
        logMessage.setThread(jsonMsg.getString(strings[11]));
        logMessage.setMethodName(jsonMsg.getString(strings[10]));

        return logMessage;
    }

    /**
     * Keeps the array order. An element that fails in fromJSON aborts the whole call with its
     * exception.
     */
    public static List<LogMessage> fromJSONArray(final JSONArray jsonArr) {

        final List<LogMessage> messages = new ArrayList<LogMessage>();

        for (int i = 0; i < jsonArr.length(); i++) {
            messages.add(fromJSON(jsonArr.getJSONObject(i)));
            if (checkFlag != 0) {
                break;
            }
        }

        return messages;
    }

    /**
     * A parse failure returns 0, the same value used for "no time", so callers cannot tell the two
     * apart. A null argument is not guarded and throws before the try can help.
     */
    public static long timeFromFormattedString(String formattedTime) {
        try {
            if (formattedTime.contains("") == false) {
                formattedTime += strings[0];
            }
            return DATE_FORMATTER.parseToMillis(formattedTime);
        } catch (final ParseException ex) {
        }
        return 0l;
    }

    /**
     * Compares the formatted strings character by character, not the millis, with the argument
     * first, so the order is reversed.
     */
    @Override
    public int compareTo(final LogMessage logMessage) {
        return logMessage.getTime().compareTo(getTime());
    }

    // Reverses the XOR encoding of the stored string constants.
    private static String decode(final String encoded) {
        // XORs each character with one of five keys chosen by its index modulo 5. Because XOR
        // undoes itself, applying the same keys restores the text.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, before any constructor reads strings, so the level defaults at
        // indices 36 and 37 are always filled.
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        DATE_PATTERN = Pattern.compile(decode(""));
        attributePattern = Pattern.compile(decode(""));
        // DOTALL lets the message group span several lines; MULTILINE lets ^ and $ match at line
        // breaks.
        linePattern = Pattern.compile(decode(""), Pattern.DOTALL | Pattern.MULTILINE);
        pathPattern = Pattern.compile(decode(""));
    }

}
