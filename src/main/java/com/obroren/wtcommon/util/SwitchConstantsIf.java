/*
 * Shared constants for switch handling: length limits, argument and error keys, a license message
 * and a polling interval, which any implementing class can use unqualified.
 */
package com.obroren.wtcommon.util;

/**
 *        
 * define Switch Constants
 *
 */
public interface SwitchConstantsIf {
    /* Common */
	public static final int MIN_PASSWORD_LEN   = 8;
	/**
	 * Fifteen characters fits the longest dotted IPv4 address: four three-digit parts plus three
	 * dots.
	 */
	public static final int IPADDR_LEN         = 15;
	
	public static final String ARGC            = "argc";
	public static final String ARGV            = "argv";
	public static final String ERRORMSG        = "ErrorMessage"; 
	public static final String ERRORCODE       = "ErrorCode";
	
	/** Message*/
	public static final String MSG_LICENSE_MISSING   = "Webtools license is missing. Please close your application window.";
	
	public static final int POLL_INTERVAL          = 45000;
}
