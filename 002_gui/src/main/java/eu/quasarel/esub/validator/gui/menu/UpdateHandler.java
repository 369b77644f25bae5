/*
 * Runs a p2 self-update in the background. A Job resolves an UpdateOperation against the one
 * repository URL in the settings, and it returns to the UI thread through syncExec to report
 * results or to ask for confirmation. If the user agrees, the operation's ProvisioningJob is
 * scheduled with a listener that, when the job is done, either offers a workbench restart or shows
 * the error. The command is enabled only while no validator in the perspective's ValidatorMap is
 * running.
 */
package eu.quasarel.esub.validator.gui.menu;

import eu.quasarel.esub.validator.gui.GUIIdentifiers;
import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.util.DialogHelper;
import eu.quasarel.esub.validator.gui.util.ValidatorMap;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * This class handles a simple self update mechanism, i.e. no other tooling is needed.
 */
public class UpdateHandler {

	private static final Logger log = LogManager.getLogger(UpdateHandler.class);
	
	/**
	 * Finds the validator perspective, gets its ValidatorMap from the perspective context, and
	 * returns false while any validator is running.
	 */
	@CanExecute
	public boolean canExecute(EModelService modelService, MWindow window, MApplication app, EPartService partService) {
		MPerspective perspective = (MPerspective) modelService.find(GUIIdentifiers.ValidatorPerspectiveID.toString(), app);
		ValidatorMap valmap = perspective.getContext().get(ValidatorMap.class);
		return !valmap.isAnyRunning();
	}
	
	@Execute
	public void execute(final IProvisioningAgent agent, final Shell shell, final UISynchronize sync, final IWorkbench workbench) {
		// Resolving runs in a Job so the UI thread is not blocked; every dialog inside goes
		// through sync.
		Job updateJob = new Job("Update Application Job") {
			
			// Set on the UI thread inside syncExec and read afterwards on the job thread; syncExec
			// waits for the runnable to finish, so the answer is in place before the check.
			private boolean doInstall = false;
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ProvisioningSession session = new ProvisioningSession(agent);
				final UpdateOperation operation = new UpdateOperation(session);
				
				URI appUpdateURI = null;
				try {
					// The same URI serves as both the artifact repository and the metadata
					// repository.
					appUpdateURI = new URI(SettingsIdentifiers.APP_REPO_URL.getValue());
				} catch (URISyntaxException e) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							DialogHelper.showError(shell, "The application update repository URL <" 
								+ SettingsIdentifiers.APP_REPO_URL.getValue() + "> is invalid", e);
						}
					});
					// After an invalid URL is reported, the job ends with CANCEL_STATUS and
					// nothing is resolved.
					return Status.CANCEL_STATUS;
				}
				
				operation.getProvisioningContext().setArtifactRepositories(new URI[] { appUpdateURI });
				operation.getProvisioningContext().setMetadataRepositories(new URI[] { appUpdateURI });
				// resolveModal computes the possible updates synchronously on this job's thread
				// and reports progress to the job's monitor.
				IStatus status = operation.resolveModal(monitor);
				// The nothing-to-update code is checked before the severity checks; it ends the
				// job with a warning dialog.
				if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openWarning(shell, "No update", "No updates for the current installation have been found");
						}
					});
					return Status.CANCEL_STATUS;
				}
				// Only an OK status leads to the question. A status that is neither OK nor ERROR,
				// such as a warning, falls through with doInstall still false, so the job returns
				// OK_STATUS without installing anything.
				if (status.isOK() && status.getSeverity() != IStatus.ERROR) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							StringBuilder updates = new StringBuilder();
							for (Update update : operation.getPossibleUpdates()) {
								updates.append(update);
								updates.append('\n');
							}
							// The question lists each possible Update's string form on its own
							// line, and a yes answer sets doInstall.
							doInstall = MessageDialog.openQuestion(shell, "Really install updates?", updates.toString());
						}
					});
				} else if (status.getSeverity() == IStatus.ERROR) {
					sync.syncExec(new Runnable() {
						@Override
						public void run() {
							DialogHelper.showError(shell, "Could not find application updates: " + status.getMessage(), status.getException());
						}
					});
					return Status.CANCEL_STATUS;
				}
				
				if (doInstall) {
					// When the provisioning job is null, the exception thrown below ends this job
					// with an exception instead of a returned status.
					ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
					// updates cannot run from within Eclipse IDE!!!
					if (provisioningJob == null) {
						String errorMsg = "Updates cannot be run from within Eclipse IDE";
						log.error(errorMsg);
						throw new IllegalArgumentException(errorMsg);
					}
					// run update job
					configureProvisioningJob(provisioningJob, shell, sync, workbench);
					// The provisioning job runs on its own, so this job returns OK once it is
					// scheduled, not when installation finishes.
					provisioningJob.schedule();
				}
				
				return Status.OK_STATUS;
			}

		};
		
		updateJob.schedule();
	}

	/**
	 * Attaches the completion listener; it must be called before schedule() so the done event
	 * cannot be missed.
	 */
	private void configureProvisioningJob(ProvisioningJob provisioningJob, final Shell shell, 
			final UISynchronize sync, final IWorkbench workbench) {
		/* offer a restart or report the error when the provisioning job is done */
		provisioningJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					// done runs on the job thread, so asyncExec posts the dialog to the UI thread
					// without making the listener wait for the answer.
					sync.asyncExec(new Runnable() {
						@Override
						public void run() {
							boolean restart = MessageDialog.openQuestion(shell, "Updates installed, restart?", 
									"Updates have been installed successfully, do you want to restart?");
							if (restart) {
								// The workbench restarts only if the user confirms; otherwise the
								// installed updates take effect at the next launch.
								workbench.restart();
							}
						}
					});
				} else {
					sync.asyncExec(new Runnable() {
						@Override
						public void run() {
							DialogHelper.showError(shell, "Could not update application", event.getResult().getException());
						}
					});
				}
				// The adapter's done is called on both the success path and the failure path.
				super.done(event);
			}
		});
		
	}
	
}
