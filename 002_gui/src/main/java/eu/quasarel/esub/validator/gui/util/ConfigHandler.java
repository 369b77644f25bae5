package eu.quasarel.esub.validator.gui.util;

import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.menu.UpdateTestConfigurationsHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import jakarta.inject.Inject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.swt.widgets.Shell;

/**
 * Loads the settings from the user's settings file at application start (it is the product's
 * life cycle handler) and writes them back when the settings dialog is confirmed. Once the
 * workbench has started, it runs the update of the test configurations.
 */
public class ConfigHandler {

	private static final Logger log = LogManager.getLogger(ConfigHandler.class);

	/** The settings file in the user's area */
	public static final Path SETTINGS_FILE = Paths.get(System.getProperty("user.home"), ".esubvalidator", "settings.properties");

	/**
	 * Runs once at start, so the settings are loaded before the parts and handlers read them.
	 */
	@PostContextCreate
	public void startup() {
		loadSettings();
	}

	/**
	 * At start the test configurations are updated once: from the repository if the settings ask
	 * for it, otherwise only from what is installed.
	 */
	@Inject
	@Optional
	public void startupComplete(@UIEventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) MApplication app) {
		// The update handler reads these flags, so they must be set before the command runs.
		UpdateTestConfigurationsHandler.updateOnStart = true;
		UpdateTestConfigurationsHandler.onlyLocalUpdate = !SettingsIdentifiers.UPDATE_TESTCONFIG_ON_START.getValueBool();
		// This command id must match the one in the application model.
		app.getContext().get(EHandlerService.class).executeHandler(app.getContext().get(ECommandService.class)
				.createCommand("eu.quasarel.esub.validator.gui.command.updatetestconfigurations", null));
	}

	/**
	 * Reads every setting from the settings file; settings missing there keep their default.
	 */
	public static void loadSettings() {
		Properties props = new Properties();
		// Without a settings file, every default is used. A read error is only logged, and
		// settings not read keep their default.
		if (Files.exists(SETTINGS_FILE)) {
			try (Reader in = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
				props.load(in);
			} catch (IOException e) {
				log.error("Could not read the settings from " + SETTINGS_FILE, e);
			}
		}
		for (SettingsIdentifiers setting : SettingsIdentifiers.values()) {
			// Every setting is assigned, so values from an earlier load never remain.
			setting.setValue(props.getProperty(setting.getKey(), setting.getDefaultValue()));
		}
		// The log level takes effect at once, after every load.
		setLogLevel(SettingsIdentifiers.LOG_LEVEL.getValue());
	}

	/**
	 * Writes all settings to the settings file; a failure is shown to the user.
	 */
	public static void saveSettings(Shell shell) {
		// Every setting is written, including those still at their default.
		Properties props = new Properties();
		for (SettingsIdentifiers setting : SettingsIdentifiers.values()) {
			props.setProperty(setting.getKey(), setting.getValue());
		}
		try {
			// The folder does not exist before the first save.
			Files.createDirectories(SETTINGS_FILE.getParent());
			try (Writer out = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8)) {
				props.store(out, "eSubmission Validator settings");
			}
			log.debug("Settings saved to {}", SETTINGS_FILE);
		} catch (IOException e) {
			DialogHelper.showError(shell, "Could not save the settings to " + SETTINGS_FILE, e);
		}
	}

	public static String getSetting(SettingsIdentifiers setting) {
		return setting.getValue();
	}

	/**
	 * Sets the level of the root logger, and so of every logger without its own level; an unknown
	 * name gives INFO.
	 */
	public static void setLogLevel(String level) {
		// Case is ignored: "debug" gives DEBUG, while "verbose" or null gives INFO.
		Configurator.setRootLevel(Level.toLevel(level, Level.INFO));
		// This logs the name as given, not the level actually used.
		log.info("Log level set to {}", level);
	}
}
