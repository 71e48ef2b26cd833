/*
 * Stand-in for the native object runtime's property set interface: named values,
 * with the members this library calls.
 */
package com.esri.arcgis.system;

import java.io.IOException;

import com.esri.arcgis.interop.AutomationException;

public interface IPropertySet {

    void setProperty(String name, Object value) throws IOException, AutomationException;

    Object getProperty(String name) throws IOException, AutomationException;

    void removeProperty(String name) throws IOException, AutomationException;

    /** Puts an array of the names at names[0] and an array of the values at values[0]. */
    void getAllProperties(Object[] names, Object[] values) throws IOException, AutomationException;
}
