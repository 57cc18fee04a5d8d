package com.obroren.da;

import com.obroren.transport.Property;

import java.util.Map;

/**
 * Data transfer object: one CAL instance, its class name and its properties by name.
 */
public interface DTO {

    void addProperty(Property property);

    String getClassName();

    Property getProperty(String propName);

    Object getPropertyValue(String propName);

    String getPropertyStringValue(String propName) throws PropertyException;

    int getPropertyIntValue(String propName) throws PropertyException;

    boolean getPropertyBooleanValue(String propName) throws PropertyException;

    void clearProperties();

    /**
     * Property name to Property. DataFormatter casts each value of this map to Property and writes
     * that Property's own name, not the key.
     */
    Map getProperties();

    void setProperties(Map propMap);
}
