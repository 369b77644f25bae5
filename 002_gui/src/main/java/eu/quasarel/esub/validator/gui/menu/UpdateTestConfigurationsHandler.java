/*
 * Refreshes the test configurations on the UI thread. UpdateTests gets the proxy from the settings
 * unless the run is local only, then runTestUpdate runs and its result is reported in a dialog.
 * Whatever the outcome, every open SubmissionPart refills its configuration table, the cursor is
 * restored, and both static flags go back to false, so each flag setting affects a single call.
 */
package eu.quasarel.esub.validator.gui.menu;

import eu.quasarel.esub.validator.gui.GUIIdentifiers;
import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.parts.SubmissionPart;
import eu.quasarel.esub.validator.gui.util.CursorHelper;
import eu.quasarel.esub.validator.gui.util.DialogHelper;
import eu.quasarel.esub.validator.gui.util.ValidatorMap;
import eu.quasarel.esub.validator.utils.update.UpdateTestResult;
import eu.quasarel.esub.validator.utils.update.UpdateTests;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * Handles all requests necessary for updating test configurations.
 * 	a) download test configuration from remote location <br>
 *  b) update test configuration list if new configurations were found
 */
public class UpdateTestConfigurationsHandler {
	
	private static final Logger log = LogManager.getLogger(UpdateTestConfigurationsHandler.class);
	
	/**
	 * This class only resets it to false at the end of each update.
	 */
	public static boolean updateOnStart = false;
	/**
	 * When true, no proxy is set up, runTestUpdate gets true, and an empty result shows no dialog;
	 * it is reset after every call.
	 */
	public static boolean onlyLocalUpdate = false;
	
	/**
	 * Same rule as the application update: disabled while any validator in the perspective's
	 * ValidatorMap is running.
	 */
	@CanExecute
	public boolean canExecute(EModelService modelService, MWindow window, MApplication app, EPartService partService) {
		MPerspective perspective = (MPerspective) modelService.find(GUIIdentifiers.ValidatorPerspectiveID.toString(), app);
		ValidatorMap valmap = perspective.getContext().get(ValidatorMap.class);
		return !valmap.isAnyRunning();
	}
	
	@Execute
	public void executeTestConfigurationsUpdate(Composite parent, EModelService modelService, MWindow window, MApplication app, EPartService partService) {
		try {
			// Everything runs synchronously on the UI thread, so the wait cursor stays until the
			// finally block restores it.
			CursorHelper.setWait();
			
			UpdateTests updateTests = new UpdateTests();
			// Proxy settings are applied only when the remote repository will be contacted; a
			// local-only run leaves the UpdateTests proxy untouched.
			if(!onlyLocalUpdate) {
				if (SettingsIdentifiers.USE_PROXY.getValueBool()) {
					log.debug("Using proxy from settings to update test configurations");
					updateTests.setHttpProxy(true, SettingsIdentifiers.PROXY_SERVER.getValue(), SettingsIdentifiers.PROXY_PORT.getValue());
				} else {
					updateTests.clearHttpProxy();
				}
			}
			UpdateTestResult utr = updateTests.runTestUpdate(onlyLocalUpdate);
				
			if(utr.isSuccess()) {
				showUpdatedFiles(utr, parent);
			} else {
				DialogHelper.showError(parent, "Could not update test configurations:" + "\n" + utr.getReason());
			}	
			
		} catch(ConnectException | UnknownHostException ex) {
			connectionFailureMessage(parent, ex);
		} catch (Exception e) {
			DialogHelper.showError(parent, "Could not update local test configurations.", e);
		} finally {
			// Runs on success and failure alike, so the table shows whatever configurations are
			// now present, and the next call defaults to a full remote update.
			fillTable(parent, partService);
			CursorHelper.setNormal();
			onlyLocalUpdate = false;
			updateOnStart = false;
		}
	}
	
	private void connectionFailureMessage(Composite parent, Exception ex) {
		MessageDialog.openWarning(parent.getShell(), "Error Updating test configuration", 
				new StringBuilder("Could not access remote configuration directory at <")
				.append(SettingsIdentifiers.TESTCONFIG_REPO_URL.getValue()).append(">\n\n")
				.append("Please check the proxy configuration in the settings dialog and/or your internet connection and try again.\n\n")
				.append("Error message: ").append(ex.getMessage()).append("\n")
				.append("Error type: ").append(ex.getClass().getSimpleName())
				.toString());
	}

	private void fillTable(Composite parent, EPartService partService) {
		try {
			for (MPart mPart : partService.getParts()) {
				// Every part whose object is a SubmissionPart is refilled; a part that has not
				// been created yet fails the instanceof check and is skipped.
				if (mPart != null && mPart.getObject() instanceof SubmissionPart) {
					// Refresh Table
					SubmissionPart submissionPart = (SubmissionPart) mPart.getObject();
					submissionPart.fillTableWithTestConfigurations(parent);
				}
			}
		} catch (Exception ex) {
			// One failing part stops the loop for the parts after it, and a single error is shown.
			DialogHelper.showError(parent, "Could not fill test configuration table.", ex);
		}
	}
	
	/**
	 * Open a dialog to display the list of configuration files, which have been downloaded
	 * @param utr The update result
	 * @param parent The parent UI component
	 */
	private void showUpdatedFiles(UpdateTestResult utr, Composite parent) {
		// An empty list shows an info dialog only on a remote run; a local-only run with nothing
		// new shows nothing.
		if(!utr.getTestConfigs().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			for(String str: utr.getTestConfigs()) {
				sb.append(str);
				sb.append("\n");
			}
			MessageDialog.openInformation(parent.getShell(), "Success", 
					"Successfully installed the following test configurations: " + sb.toString());
		} else if(!onlyLocalUpdate) {
			MessageDialog.openInformation(parent.getShell(), "Info", "No new test configurations found.");
		}
	}
}
