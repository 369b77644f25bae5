package eu.quasarel.esub.validator.gui.parts;

import eu.quasarel.esub.validator.api.ValidationIssue;
import eu.quasarel.esub.validator.api.exception.ValidatorException;
import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.util.DialogHelper;
import eu.quasarel.esub.validator.gui.util.GuiHelper;
import eu.quasarel.esub.validator.gui.util.ValidatorMap;
import eu.quasarel.esub.validator.schematron.SchematronHandler;
import eu.quasarel.esub.validator.utils.update.UpdateTests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.annotation.PostConstruct;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The submission part of the validator perspective: it lists the installed test configurations a
 * submission can be validated against, and owns the map of running validations. The user picks a
 * submission XML file and a test configuration; each rule file of the test configuration is applied
 * to the submission off the UI thread and the issues found are listed.
 */
public class SubmissionPart {

	/**
	 * Keyed by submission path. A new validation of the same submission replaces the earlier job
	 * in the map.
	 */
	private final ValidatorMap validatorMap = new ValidatorMap();

	private Table testConfigTable;

	private Table issueTable;

	private Label issueLabel;

	@PostConstruct
	public void createControls(Composite parent, MPart part, EModelService modelService, UISynchronize sync) {
		// the menu handlers look up the running validations in the perspective's context
		modelService.getPerspectiveFor(part).getContext().set(ValidatorMap.class, validatorMap);

		parent.setLayout(new GridLayout(1, false));
		GuiHelper.label("Installed test configurations:", parent);

		testConfigTable = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		testConfigTable.setHeaderVisible(true);
		testConfigTable.setLinesVisible(true);
		testConfigTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String title : new String[] { "Test configuration", "Location" }) {
			TableColumn column = new TableColumn(testConfigTable, SWT.NONE);
			column.setText(title);
			column.setWidth(300);
		}

		// Needs testConfigTable already built, so it comes after the table is created.
		fillTableWithTestConfigurations(parent);

		Composite submissionRow = new Composite(parent, SWT.NONE);
		submissionRow.setLayout(new GridLayout(4, false));
		submissionRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GuiHelper.label("Submission XML file:", submissionRow);
		Text submissionText = new Text(submissionRow, SWT.BORDER);
		submissionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = new Button(submissionRow, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, event -> {
			FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
			fileDialog.setFilterPath(SettingsIdentifiers.PREF_DIR.getValue());
			fileDialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
			String file = fileDialog.open();
			if (file != null) {
				submissionText.setText(file);
			}
		});
		Button validateButton = new Button(submissionRow, SWT.PUSH);
		validateButton.setText("Validate");
		validateButton.addListener(SWT.Selection, event -> {
			// Needs a selected test configuration and a path that is an existing regular file.
			// Anything else gets an error dialog.
			if (testConfigTable.getSelectionCount() == 0 || !Files.isRegularFile(Paths.get(submissionText.getText()))) {
				DialogHelper.showError(parent, "Choose a submission XML file and a test configuration");
			} else {
				validate(Paths.get(submissionText.getText()), testConfigTable.getSelection()[0], parent, sync);
			}
		});

		issueLabel = GuiHelper.label("Validation issues:", parent);
		issueLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		issueTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		issueTable.setHeaderVisible(true);
		issueTable.setLinesVisible(true);
		issueTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String title : new String[] { "Severity", "Location", "Text" }) {
			TableColumn column = new TableColumn(issueTable, SWT.NONE);
			column.setText(title);
			// Severity is short, so it gets 100 pixels. Location and Text get 300.
			column.setWidth(title.equals("Severity") ? 100 : 300);
		}
	}

	/**
	 * Runs the rule files of the test configuration in the table item on the submission as a job,
	 * kept in the map of running validations, with the debug output of the settings written next to
	 * the submission; the issues or the error are shown when it is done.
	 */
	private void validate(Path submission, TableItem testConfigItem, Composite parent, UISynchronize sync) {
		// Read here on the UI thread, because table items may only be touched there and not from
		// the job.
		String testId = testConfigItem.getText(0);
		@SuppressWarnings("unchecked")
		List<Path> ruleFiles = (List<Path>) testConfigItem.getData();
		// Cleared at once, so issues of an earlier run never mix with this one's.
		issueTable.removeAll();
		issueLabel.setText("Validation issues:");
		Job job = new Job("Validating " + submission.getFileName() + " with " + testId) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<ValidationIssue> issues = new ArrayList<>();
				try {
					for (Path ruleFile : ruleFiles) {
						// Rule files run one after another in sorted order, and their issues are
						// appended in that order. The debug settings are read at the time each
						// file runs.
						issues.addAll(SchematronHandler.evaluateRules(testId, submission, ruleFile,
								SettingsIdentifiers.DEBUG_XSLT_OUTPUT.getValueBool(), SettingsIdentifiers.DEBUG_SVRL_OUTPUT.getValueBool(),
								submission.getParent(), testId));
					}
				} catch (ValidatorException e) {
					// The first failing rule file ends the run, and none of the issues found so
					// far are shown. OK_STATUS is returned because the error is already shown in
					// this dialog.
					sync.asyncExec(() -> DialogHelper.showError(parent, "Could not validate " + submission + " with " + testId, e));
					return Status.OK_STATUS;
				}
				// Widgets may only change on the UI thread, so the results are handed over through
				// asyncExec.
				sync.asyncExec(() -> {
					issueLabel.setText("Validation issues of " + submission.getFileName() + " with " + testId + ": " + issues.size());
					for (ValidationIssue issue : issues) {
						TableItem item = new TableItem(issueTable, SWT.NONE);
						item.setText(new String[] { String.valueOf(issue.getSeverity()), issue.getLocation(), issue.getText() });
					}
				});
				return Status.OK_STATUS;
			}
		};
		// Put in the map before scheduling, so isAnyRunning sees the job from the moment it
		// starts.
		validatorMap.put(submission.toString(), job);
		job.schedule();
	}

	/**
	 * Refills the table from the test configurations installed now; each item keeps the rule files
	 * its test configuration holds now.
	 */
	public void fillTableWithTestConfigurations(Composite parent) {
		// This is called again after updates. Removing the rows first keeps them from doubling.
		testConfigTable.removeAll();
		try {
			for (Path testConfig : UpdateTests.getInstalledTestConfigurations()) {
				TableItem item = new TableItem(testConfigTable, SWT.NONE);
				item.setText(new String[] { testConfig.getFileName().toString(), testConfig.toString() });
				try (Stream<Path> files = Files.list(testConfig)) {
					// Only *.sch files count, sorted by path so the rule files run in a fixed
					// order.
					item.setData(files.filter(file -> file.toString().endsWith(".sch")).sorted().collect(Collectors.toList()));
				}
			}
		} catch (IOException e) {
			// An error stops the filling, but rows added before it stay in the table.
			DialogHelper.showError(parent, "Could not read the installed test configurations", e);
		}
	}
}
