/*
 * Opens the help address stored in the settings under HELP_URL, through URLHelper, using the
 * injected composite as the parent.
 */
package eu.quasarel.esub.validator.gui.menu;

import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.util.ConfigHandler;
import eu.quasarel.esub.validator.gui.util.URLHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays the URL with additional information for the validator
 */
public class ShowHelpHandler {

	private static final Logger log = LogManager.getLogger(ShowHelpHandler.class);
	
	/**
	 * Called by the e4 framework when the command runs; it does no more than log and open the
	 * address.
	 */
	@Execute
	public void showHelp(Composite parent) {
		log.debug("Opening help url");
		URLHelper.open(parent, ConfigHandler.getSetting(SettingsIdentifiers.HELP_URL));
	}
}
