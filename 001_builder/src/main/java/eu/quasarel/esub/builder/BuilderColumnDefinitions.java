/*
 * Holds shared column sizes with matching SQL varchar type strings, plus regex patterns for
 * fixed-format values. Each sized varchar string is built by concatenating its size constant, so
 * changing SHORT, MEDIUM, LONG, OVERSIZE or FILESOURCE also changes the declared type, while the
 * MD5, version and date types have their lengths written as literals.
 */
package eu.quasarel.esub.builder;

/**
 * The literal lengths match their patterns: 32 hex characters for an MD5, 8 for a version such as
 * 01.02.03, and 10 for four, two and two digits joined by hyphens.
 */
public class BuilderColumnDefinitions {
	
	/** SHORT : 20*/
	public static final int SHORT = 20;
	/** SHORT_VARCHAR : varchar(20)*/
	public static final String SHORT_VARCHAR = "varchar(" + SHORT + ")";

	/** MEDIUM : 100*/
	public static final int MEDIUM = 100;
	/** MEDIUM_VARCHAR : varchar(100)*/
	public static final String MEDIUM_VARCHAR = "varchar(" + MEDIUM + ")";
	
	/** LONG : 250*/
	public static final int LONG = 250;
	/** LONG_VARCHAR : varchar(250)*/
	public static final String LONG_VARCHAR = "varchar(" + LONG + ")";
	
	/** OVERSIZE : 2000*/
	public static final int OVERSIZE = 2000;
	/** OVERSIZE_VARCHAR : varchar(2000)*/
	public static final String OVERSIZE_VARCHAR = "varchar(" + OVERSIZE + ")";


	/** FILESOURCE : 260 */
	public static final int FILESOURCE = 260;
	/** FILESOURCE_VARCHAR : varchar(260) */
	public static final String FILESOURCE_VARCHAR = "varchar(" + FILESOURCE + ")";

	/** MD5_VARCHAR : varchar(32)*/
	public static final String MD5_VARCHAR = "varchar(32)";
	/** MD5_PATTERN */
	public static final String MD5_PATTERN = "[a-f,A-F,0-9]{32}";
	
	/** VERSION_VARCHAR : varchar(8)*/
	public static final String VERSION_VARCHAR = "varchar(8)";
	/** VERSION_PATTERN */
	public static final String VERSION_PATTERN = "\\d{2}\\.\\d{2}\\.\\d{2}";
	
	/** DATE_VARCHAR : varchar(10)*/
	public static final String DATE_VARCHAR = "varchar(10)";
	/** DATE_PATTERN */
	public static final String DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}";
}
