package com.obroren.da;

/**
 * An exception thrown by Data Access Layer (DAO, DSR, DataSource)
 * the expected attribute is not returned from Switch.
 */
public class MissingAttributeException extends DataException {

    /**
     * Create an exception annotated with the string indicating the missing attribute.
     * @param attr attribute that's missing
     */
    public MissingAttributeException(String attr) {
	// The message carries the attribute name, for example attr "foo" gives "Expected Attribute
	// 'foo' was not found".
	super("Expected Attribute '" + attr + "' was not found");
    }
}
