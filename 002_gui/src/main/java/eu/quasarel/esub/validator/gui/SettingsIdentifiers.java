/*
 * Enum constants hold each setting's key, default and current value. The value starts as the
 * default and is changed in place through setValue, so every caller shares the same state. Boolean
 * settings are stored as the strings "true" and "false".
 */
package eu.quasarel.esub.validator.gui;

/**
 * The user's settings: each one has a key in the settings file and a default. The values are
 * loaded and saved by ConfigHandler and edited in the SettingsDialog.
 */
public enum SettingsIdentifiers {

	USER_NAME("user.name", ""),
	USER_ORG("user.organization", ""),
	USER_CONTACT("user.contact", ""),
	/**
	 * Taken from the JVM's user.home when the enum class is initialized.
	 */
	PREF_DIR("submission.directory", System.getProperty("user.home")),
	ESUB_VIEWER_EXE("viewer.executable", ""),
	HELP_URL("help.url", "http://portal.example/validator/help"),
	TESTCONFIG_REPO_URL("testconfig.repository.url", "http://portal.example/validator/testconfigurations/"),
	APP_REPO_URL("application.repository.url", "http://portal.example/validator/repository/"),
	UPDATE_TESTCONFIG_ON_START("testconfig.update.on.start", "false"),
	AUTO_DETECT_PROXY("proxy.auto.detect", "false"),
	USE_PROXY("proxy.use", "false"),
	PROXY_SERVER("proxy.server", ""),
	PROXY_PORT("proxy.port", ""),
	DEBUG_XSLT_OUTPUT("debug.schematron.xslt", "false"),
	DEBUG_SVRL_OUTPUT("debug.schematron.svrl", "false"),
	LOG_LEVEL("log.level", "INFO");

	private final String key;
	private final String defaultValue;
	/**
	 * Starts as defaultValue; setValue also accepts null, which getValueBool reads as false.
	 */
	private String value;

	SettingsIdentifiers(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Case-insensitive, so "TRUE" gives true; "yes", "1" or "" give false.
	 */
	public boolean getValueBool() {
		return Boolean.parseBoolean(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Stores "true" or "false", the form getValueBool reads back.
	 */
	public void setValueBool(boolean value) {
		this.value = String.valueOf(value);
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
