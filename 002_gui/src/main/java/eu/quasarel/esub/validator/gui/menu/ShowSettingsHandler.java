/*
 * On execution of the settings command, opens the SettingsDialog over the shell the framework
 * injects.
 */
package eu.quasarel.esub.validator.gui.menu;

import eu.quasarel.esub.validator.gui.parts.SettingsDialog;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the settings dialog
 */
public class ShowSettingsHandler {

	@Execute
	public void showSettings(Shell shell) {
		new SettingsDialog(shell).open();
	}
}
