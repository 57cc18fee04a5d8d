/*
 * Holds the properties of one instance of a named class as a map from property name to Property.
 * Lookups by name either return null or throw PropertyException when the name is absent, depending
 * on the accessor. Equality covers both the class name and the whole map.
 */
package com.obroren.da;

import com.obroren.transport.Property;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of DTO
 */
public class DtoImpl implements DTO, Serializable {
    private Map properties;
    private String clas;
    
    /**
     * A null class or map throws NullArgumentException; the map is copied through setProperties.
     */
    public DtoImpl(String clas, Map properties) {
        if (clas == null || properties == null) {
            throw new NullArgumentException();
        }
        this.clas = clas;
        setProperties(properties);
    }
    
    /**
     * Keys by the property's own name, so adding a property with an existing name replaces the old
     * one.
     */
    public void addProperty(Property property) {
        if ((property == null) || (property.getName() == null)) {
            throw new NullArgumentException();
        }
        properties.put(property.getName(), property);
    }
    
    public String getClassName() {
        return clas;
    }

    public Property getProperty(String propName) {
        return (Property)properties.get(propName);
    }

    public Object getPropertyValue(String propName) {
        Property prop = getProperty(propName);
        if (prop == null) {
            return null;
        }
        return prop.getValue();
    }

    /**
     * Unlike getPropertyValue, a missing property throws PropertyException instead of returning
     * null; the int and boolean getters behave the same way.
     */
    public String getPropertyStringValue(String propName) throws PropertyException {
        Property prop = getProperty(propName);
        if (prop == null) {
            throw new PropertyException("No such property: " + propName);
        }
        return prop.getStringValue();
    }
    
    public int getPropertyIntValue(String propName) throws PropertyException {
        Property prop = getProperty(propName);
        if (prop == null) {
            throw new PropertyException("No such property: " + propName);
        }
        return prop.getIntValue();
    }

    public boolean getPropertyBooleanValue(String propName) throws PropertyException {
        Property prop = getProperty(propName);
        if (prop == null) {
            throw new PropertyException("No such property: " + propName);
        }
        return prop.getBooleanValue();
    }
    
    public void clearProperties() {
        properties.clear();
    }

    /**
     * Returns the internal map itself, so changes made through it affect this DTO.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Rebuilds the map from the values alone: each Property is keyed by its own name, not by its
     * key in propMap, and a null value throws NullArgumentException.
     */
    public void setProperties(Map propMap) {
        if (propMap == null) {
            throw new NullArgumentException();
        }
        properties = new HashMap(); // HashMap is not thread safe
        Set s = propMap.keySet();
        for (Iterator i=s.iterator(); i.hasNext();) {
            Object name = i.next();
            Property p = (Property)propMap.get(name);
            addProperty(p);
        }
    }
    
    public String toString() {
        return "DtoImpl[class="+ clas + ", properties=" + properties+"]";
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof DtoImpl)) {
            return false;
        }
        return (clas.equals(((DtoImpl)o).getClassName()) && properties.equals(((DtoImpl)o).getProperties()));
    }
    
    /**
     * XORs the two hashes that equals compares, so equal DTOs hash alike.
     */
    public int hashCode() {
        return clas.hashCode()^properties.hashCode();
    }
}
