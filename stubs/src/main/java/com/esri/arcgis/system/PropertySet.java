/*
 * Stand-in for the native object runtime's property set: a map-backed working
 * replacement that keeps the names in the order they were set.
 */
package com.esri.arcgis.system;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public void getAllProperties(Object[] names, Object[] values) {
        names[0] = properties.keySet().toArray();
        values[0] = properties.values().toArray();
    }
}
