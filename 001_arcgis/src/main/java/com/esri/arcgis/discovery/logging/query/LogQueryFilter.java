/*
 * Decides whether a log message matches query criteria stored in a JSON object that this class
 * itself extends, so the criteria are the object's own keys. doesMessagePass first requires the
 * message source to pass either the service-name test or the admin-component test, and then checks
 * its code and its process id. Each criteria set is parsed on first access and cached in a field,
 * so later edits to the JSON content are not seen. The static initializer builds the key table and
 * the admin-component list that these lookups read.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

public class LogQueryFilter extends JSONObject {

    /**
     * Holds 17 decoded keys and values, referenced by index throughout, so reordering the encoded
     * table changes which JSON key each lookup reads.
     */
    private static final String[] strings;
    private static final String SERVICES_KEY;
    private static final String COMPONENTS_KEY;
    public static final String CODES_KEY = "";
    private static final String ADMIN_KEY;
    public static final String PIDS_KEY = "";

    /**
     * The admin names joined into one upper-cased string; checks use String.contains, so they are
     * substring tests against the joined text, not exact set lookups.
     */
    public static final String VALID_ADMIN_COMPONENTS;

    /**
     * Each cache stays null until its getter or check first runs, then holds a TreeSet that is
     * never rebuilt.
     */
    private Set<String> machineNames;
    private Set<String> componentNames;
    private Set<String> serviceNames;
    private Set<String> adminComponents;
    private Set<Integer> codes;
    private Set<Integer> pids;


    public LogQueryFilter(String jsonData) {
        // A null argument falls back to the default JSON text in strings[9], so the superclass
        // always gets text to parse.
        super(jsonData != null ? jsonData : strings[9]);
        getCodes(); //kick off the codes processing so that an invalid code range fails here
    }

    public boolean doesMessagePass(LogMessage msg) {
        boolean success = true;
        String component = msg.getSource();
        // isAdminComponent runs only when the service test fails, and failing both rejects the
        // message before the code and pid checks.
        success = matchesServiceName(component) || isAdminComponent(component);
        if (!success) {
            return false;
        } else {

            success = isCodeAccepted(msg.getCode());
            if (!success) return false;

            success = isProcessIdAccepted(msg.getProcess());
            if (!success) return false;

            return true;
        }
    }

    private boolean isCodeAccepted(long code) {
        Set<Integer> codes = getCodes();
        // An empty set means no code filter; the long code is cast to int, so a value outside int
        // range wraps before the lookup.
        return codes.isEmpty() || codes.contains((int) code);
    }

    private boolean isProcessIdAccepted(String processString) {
        if (pids == null) {
            // readIntSet drops entries that are not numbers, and also any literal -1.
            pids = readIntSet(strings[3]);
        }
        // A non-numeric process string is rejected only when some pid filter exists.
        if (pids.isEmpty()) return true;
        try {
            int pid = Integer.parseInt(processString);
            return pids.contains(pid);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean matchesServiceName(String component) {
        // The service test applies only when the component set holds the marker strings[1].
        if (!getComponentNames().contains(strings[1]))
            return false;
        boolean result;
        // With no service names listed, any source not found in the admin list counts as a
        // service.
        if (getServiceNames().isEmpty()) {
            String normalizedComponentName = StringUtil.normalize(component, StringUtil.UPPER);
            return !VALID_ADMIN_COMPONENTS.contains(normalizedComponentName);
        } else if (getServiceNames().contains(component))
            return true;
        else {
            // After an exact match fails, names are split into a name part and a type part and
            // compared case-insensitively, where two null parts count as equal.
            String[] elems = ServiceNameBuilder.splitClassicFQServiceName(component);
            result = false;
            for (String servName : getServiceNames()) {
                String[] servElems = ServiceNameBuilder.splitClassicFQServiceName(servName);
                boolean foundName = servElems[0] == null ? elems[0] == null : servElems[0].equalsIgnoreCase(elems[0]);
                boolean foundType = servElems[1] == null ? elems[1] == null : servElems[1].equalsIgnoreCase(elems[1]);
                if (foundName && foundType) {
                    result = true;
                    break;
                }
            }
        }
        if (!result)
            return false;
        else
            return true;
    }

    private boolean isAdminComponent(String component) {
        // The admin test applies only when the component set holds the marker strings[5].
        if (!getComponentNames().contains(strings[5])) {
            return false;
        }

        String normalizedComponentName;
        // An explicit admin list narrows matches to its own entries, and those were already
        // limited to names found in VALID_ADMIN_COMPONENTS.
        if (!getAdminComponents().isEmpty()) {
            normalizedComponentName = StringUtil.normalize(component, StringUtil.UPPER);
            if (getAdminComponents().contains(normalizedComponentName)) {
                return true;
            } else {
                return false;
            }
        } else {
            normalizedComponentName = StringUtil.normalize(component, StringUtil.UPPER);
            return VALID_ADMIN_COMPONENTS.contains(normalizedComponentName);
        }
    }

    public Set<String> getMachineNames() {
        if (machineNames == null) {
            machineNames = readStringSet(strings[0]);
        }
        return machineNames;
    }

    public Set<Integer> getCodes() {
        if (codes == null) {
            codes = new TreeSet<>();
            // An entry that reads as an int is added directly, while anything else, including a
            // literal -1 that collides with the sentinel, is passed on as a range string.
            JSONArray codeArray = optJSONArray(strings[7]);
            if (codeArray != null) {
                for (int i = 0; i < codeArray.length(); i++) {
                    int intValue = codeArray.optInt(i, -1);
                    if (intValue != -1) {
                        codes.add(intValue);
                    } else {
                        String codeString = codeArray.optString(i);
                        addCodeRange(codeString, codes);
                    }
                }
            }
            // The separate range key strings[8] is read only when the array produced no codes.
            if (codes.isEmpty()) {
                String codeRangeString = optString(strings[8]);
                addCodeRange(codeRangeString, codes);
            }
        }
        return codes;
    }

    private void addCodeRange(String codeString, Set<Integer> codes) {
        if (codeString == null) return;
        String[] codeArray = codeString.split("");
        // Only a split into exactly two parts is a range; any other count is ignored. For start
        // 100 and end 103 the loop adds 100, 101, 102 and 103. An end below the start, or a
        // non-numeric part, throws, and the constructor's eager call surfaces that error.
        if (codeArray.length == 2) {
            try {
                int start = Integer.valueOf(codeArray[0]);
                int end = Integer.valueOf(codeArray[1]);
                if (end < start) {
                    throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(strings[2]).message());
                } else {
                    for (int i = start; i <= end; i++) {
                        codes.add(i);
                    }
                }
            } catch (NumberFormatException e) {
                throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(strings[2]).message(), e);
            }

        }
    }

    public Set<String> getServiceNames() {
        if (serviceNames == null) {
            serviceNames = readStringSet(strings[6]);
        }
        return serviceNames;
    }

    public Set<String> getComponentNames() {
        if (componentNames == null) {
            componentNames = new TreeSet<>();//ascending order, case sensitive
            boolean isAdminCheckFinished = false;

            // Presence of the strings[12] key adds strings[14] and suppresses the default pair
            // strings[11] and strings[10], which is added only when neither strings[12] nor
            // strings[16] is present.
            if (opt(strings[12]) != null) {
                componentNames.add(strings[14]);
                isAdminCheckFinished = true;
            }

            if (!isAdminCheckFinished) {
                if (opt(strings[16]) == null) {
                    componentNames.add(strings[11]);
                    componentNames.add(strings[10]);
                }
            }
            // The strings[13] key adds strings[15] plus every service name, so service names also
            // appear among the component names.
            if (opt(strings[13]) != null) {
                Set<String> services = getServiceNames();
                componentNames.add(strings[15]);
                componentNames.addAll(services);
            }
        }
        return componentNames;
    }

    public Set<String> getAdminComponents() {
        if (adminComponents == null) {
            adminComponents = new TreeSet<>();
            // Each requested name is upper-normalized and kept only if found in
            // VALID_ADMIN_COMPONENTS; others are dropped without error.
            Set<String> comps = readStringSet(strings[4]);

            for (String comp : comps) {
                if (VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(comp, StringUtil.UPPER))) {
                    adminComponents.add(StringUtil.normalize(comp, StringUtil.UPPER));
                }
            }
        }
        return adminComponents;
    }

    private Set<Integer> readIntSet(String lookFor) {
        JSONArray json = optJSONArray(lookFor);
        Set<Integer> set = new TreeSet<Integer>();
        if (json == null)
            return set;
        for (int i = 0; i < json.length(); i++) {
            // -1 serves as the missing-value sentinel, so non-numeric entries are skipped.
            int intValue = json.optInt(i, -1);
            if (intValue != -1)
                set.add(intValue);
        }
        return set;
    }

    private Set<String> readStringSet(String lookFor) {
        JSONArray json = optJSONArray(lookFor);
        Set<String> set = new TreeSet<String>();
        if (json == null)
            return set;
        for (int i = 0; i < json.length(); i++) {
            // optString turns non-string entries into their text form, so mixed arrays still yield
            // strings.
            set.add(json.optString(i));
        }
        return set;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its position mod 5; XOR
            // undoes itself, so the same routine serves both directions.
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 8;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(cs).intern();
    }

    static {
        SERVICES_KEY = decode("");
        COMPONENTS_KEY = decode("");
        ADMIN_KEY = decode("");

        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        strings = new String[17];
        // The loop is bounded by the encoded count, which must not exceed the 17 slots allocated
        // above.
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }

        String[] adminComponentNames = {"", "", "", "", ""};
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < adminComponentNames.length; i++) {
            // Names are decoded and upper-normalized before joining, matching the normalization
            // applied to inputs at check time; the separator goes between names, not after the
            // last.
            stringbuilder = stringbuilder.append(StringUtil.normalize(decode(adminComponentNames[i]), StringUtil.UPPER));
            if (i < adminComponentNames.length - 1) {
                stringbuilder = stringbuilder.append("");
            }
        }
        VALID_ADMIN_COMPONENTS = stringbuilder.toString();
    }
}
