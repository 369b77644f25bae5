/*
 * Builds a resizable JFace dialog that loads each stored SettingsIdentifiers value into a widget,
 * lets the user edit them, and writes them back when OK is pressed. createDialogArea builds the
 * user, application, proxy and debug groups in that order and fills every widget from the current
 * settings. The proxy auto-detect checkbox switches the manual proxy controls on or off and
 * reloads their stored values. On OK, saveSettings copies every widget into SettingsIdentifiers
 * and applies the log level, ConfigHandler persists the settings, and only then does the dialog
 * close. The two static helpers open native directory and file choosers for the browse buttons.
 */
package eu.quasarel.esub.validator.gui.parts;

import eu.quasarel.esub.validator.gui.ColorStyles;
import eu.quasarel.esub.validator.gui.SettingsIdentifiers;
import eu.quasarel.esub.validator.gui.util.ConfigHandler;
import eu.quasarel.esub.validator.gui.util.GuiHelper;
import eu.quasarel.esub.validator.gui.util.proxy.ProxyHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * All widget fields are assigned in createDialogArea and its helpers, so they stay null until
 * JFace builds the dialog area, and saveSettings needs every one of them to exist.
 */
@SuppressWarnings("restriction")
public class SettingsDialog extends TitleAreaDialog {

	/**
	 * Static, so the static dialog helpers below can also log through it.
	 */
	private static final Logger log = LogManager.getLogger("GUI");

	private Text userNameText;
	private Text userOrganizationText;
	private Text userContactInfoText;
	/**
	 * Also used as the starting folder for both the directory chooser and the executable chooser.
	 */
	private Text prefDirectoryText;
	private Text proxyServerText;
	private Text proxyPortText;

	private Text customHelpURLText;
	private Text customTestConfRepoText;
	private Text eSubViewerText;

	private Button btnChooseDirectory;

	private Button btnAutoDetectProxy;
	/**
	 * Hidden unless the last proxy evaluation returned an exception; see evalProxySettingsResult.
	 */
	private Label lblAutoDetectProxyErr;
	private Button btnProxyNeeded;
	private Button btnUpdateTestConfigurationsOnStart;
	private Button btnChooseViewerExe;
	private Button btnDebugSchXSLT;
	private Button btnDebugSchSVRL;
	private Combo comboLogLevel;

	public SettingsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		// The title area's widgets exist only after super.create() has built the shell, so the
		// title and message must be set after this call.
		super.create();
		setTitle("Settings");
		setMessage("Adjust the settings for validation processing, reporting and debugging here", IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		// One column, so the four groups stack vertically and each fills the width.
		GridLayout layout = new GridLayout(1, false);

		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(layout);

		// Report Settings group
		Group reportSettingsGroup = GuiHelper.initGroup(container, "User information in validation reports", 3, true);

		// The report group has three columns, so each row is a label in column one and a text
		// spanning the other two.
		GuiHelper.label("User Name:", reportSettingsGroup);

		// Each text gets its own GridData instance; a span of 2 plus the label makes a full
		// three-column row.
		GridData dataUserName = new GridData();
		dataUserName.grabExcessHorizontalSpace = true;
		dataUserName.horizontalAlignment = GridData.FILL;
		dataUserName.horizontalSpan = 2;

		userNameText = new Text(reportSettingsGroup, SWT.BORDER);
		userNameText.setLayoutData(dataUserName);
		userNameText.setText(SettingsIdentifiers.USER_NAME.getValue());

		GuiHelper.label("User Organization:", reportSettingsGroup);

		GridData dataUserOrganization = new GridData();
		dataUserOrganization.grabExcessHorizontalSpace = true;
		dataUserOrganization.horizontalAlignment = GridData.FILL;
		dataUserOrganization.horizontalSpan = 2;

		userOrganizationText = new Text(reportSettingsGroup, SWT.BORDER);
		userOrganizationText.setLayoutData(dataUserOrganization);
		userOrganizationText.setText(SettingsIdentifiers.USER_ORG.getValue());

		GuiHelper.label("Additional Contact Information:", reportSettingsGroup);

		GridData dataContactInfo = new GridData();
		dataContactInfo.grabExcessHorizontalSpace = true;
		dataContactInfo.horizontalAlignment = GridData.FILL;
		dataContactInfo.horizontalSpan = 2;
		// A 50-pixel height hint gives the multi-line contact field room for a few lines, and
		// V_SCROLL lets longer text scroll.
		dataContactInfo.heightHint = 50;

		userContactInfoText = new Text(reportSettingsGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		userContactInfoText.setLayoutData(dataContactInfo);
		userContactInfoText.setText(SettingsIdentifiers.USER_CONTACT.getValue());

		// Application Settings group
		Group applicationSettingsGroup = GuiHelper.initGroup(container, "Application Settings", 3, true);

		// Default submission directory
		GuiHelper.label("Default submission directory:", applicationSettingsGroup);

		prefDirectoryText = new Text(applicationSettingsGroup, SWT.BORDER);
		// Fills the middle column and leaves the third column for the browse button, so each
		// application row is label, text, button.
		prefDirectoryText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		prefDirectoryText.setText(SettingsIdentifiers.PREF_DIR.getValue());

		btnChooseDirectory = new Button(applicationSettingsGroup, SWT.NONE);
		// Its selection listener is attached near the end of createDialogArea, after all groups
		// are built.
		btnChooseDirectory.setText("Choose Directory");

		// Custom Viewer location
		GuiHelper.label("Path to eSubmissionViewer executable:", applicationSettingsGroup);

		eSubViewerText = new Text(applicationSettingsGroup, SWT.BORDER);
		eSubViewerText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		eSubViewerText.setText(SettingsIdentifiers.ESUB_VIEWER_EXE.getValue());

		btnChooseViewerExe = new Button(applicationSettingsGroup, SWT.NONE);
		btnChooseViewerExe.setText("Choose Executable");

		// Custom help URL
		GuiHelper.label("Custom help URL:", applicationSettingsGroup);

		customHelpURLText = new Text(applicationSettingsGroup, SWT.BORDER);
		customHelpURLText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		customHelpURLText.setText(SettingsIdentifiers.HELP_URL.getValue());

		Button restoreDefaultHelpURL = new Button(applicationSettingsGroup, SWT.NONE);
		restoreDefaultHelpURL.setText("Restore default URL");
		restoreDefaultHelpURL.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the text field changes here; the stored HELP_URL is overwritten only if OK
				// is pressed afterwards.
				customHelpURLText.setText(SettingsIdentifiers.HELP_URL.getDefaultValue());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		// Custom test configuration repository
		GuiHelper.label("Custom Test Configuration Repository:", applicationSettingsGroup);

		customTestConfRepoText = new Text(applicationSettingsGroup, SWT.BORDER);
		customTestConfRepoText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		customTestConfRepoText.setText(SettingsIdentifiers.TESTCONFIG_REPO_URL.getValue());

		Button restoreDefaultTestConfRepo = new Button(applicationSettingsGroup, SWT.NONE);
		restoreDefaultTestConfRepo.setText("Restore default Repository");
		restoreDefaultTestConfRepo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Like the help URL button, this resets only the field; the setting changes only
				// on OK.
				customTestConfRepoText.setText(SettingsIdentifiers.TESTCONFIG_REPO_URL.getDefaultValue());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		// Update test configurations on start
		btnUpdateTestConfigurationsOnStart = new Button(applicationSettingsGroup, SWT.CHECK);
		btnUpdateTestConfigurationsOnStart.setText("Update test configurations on start?");
		btnUpdateTestConfigurationsOnStart.setSelection(SettingsIdentifiers.UPDATE_TESTCONFIG_ON_START.getValueBool());
		// A span of 3 puts the checkbox on its own full row below the label, text and button rows.
		btnUpdateTestConfigurationsOnStart.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true, 3, 1));

		// Proxy Settings group
		createProxySettings(container);

		// Debug settings
		createDebug(container);

		// Add listeners
		btnChooseDirectory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// showDirDialog returns null when the user cancels, so the field keeps its
				// previous text in that case.
				String dlgRes = SettingsDialog.showDirDialog(parent, prefDirectoryText.getText(),
						"Choose your default submission directory");
				if (dlgRes != null) {
					prefDirectoryText.setText(dlgRes);
				}
			}
		});

		btnChooseViewerExe.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The file chooser opens in the default submission directory, not the viewer's
				// current folder, and lists only "*.exe" files.
				String dlgRes = SettingsDialog.showFileDialog(parent, prefDirectoryText.getText(), new String[] { "*.exe" },
						"Choose the eSubmissionViewer executable");
				if (dlgRes != null) {
					eSubViewerText.setText(dlgRes);
				}
			}
		});

		return area;
	}

	private void createProxySettings(Composite container) {
		// Like the other groups, three columns; the checkboxes and error label span all three, and
		// the label and text rows use one plus two.
		Group proxySettingsGroup = GuiHelper.initGroup(container, "Proxy Settings", 3, true);
		// Its span of 3 is replaced by 2 before any control uses it, so the server text spans the
		// two columns after its label.
		GridData dataProxySettings = new GridData();
		dataProxySettings.grabExcessHorizontalSpace = true;
		dataProxySettings.horizontalAlignment = GridData.FILL;
		dataProxySettings.horizontalSpan = 3;

		// Automatically detect proxy
		btnAutoDetectProxy = new Button(proxySettingsGroup, SWT.CHECK);
		btnAutoDetectProxy.setText("Automatically detect proxy settings?");
		GridData autoDetectProxyGrid = new GridData();
		autoDetectProxyGrid.horizontalSpan = 3;
		btnAutoDetectProxy.setLayoutData(autoDetectProxyGrid);
		btnAutoDetectProxy.setSelection(SettingsIdentifiers.AUTO_DETECT_PROXY.getValueBool());

		// react to changes
		btnAutoDetectProxy.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each manual control is enabled exactly when auto-detect is off. Example:
				// checking the box disables all three, reruns the proxy evaluation, and overwrites
				// the fields with the stored USE_PROXY, PROXY_SERVER and PROXY_PORT values, which
				// are read after the evaluation call. Unchecking only re-enables them and keeps
				// whatever text they show.
				btnProxyNeeded.setEnabled(!btnAutoDetectProxy.getSelection());
				proxyServerText.setEnabled(!btnAutoDetectProxy.getSelection());
				proxyPortText.setEnabled(!btnAutoDetectProxy.getSelection());
				if (btnAutoDetectProxy.getSelection()) {
					evalProxySettingsResult(ProxyHelper.validateSettingsState());
					btnProxyNeeded.setSelection(SettingsIdentifiers.USE_PROXY.getValueBool());
					proxyServerText.setText(SettingsIdentifiers.PROXY_SERVER.getValue());
					proxyPortText.setText(SettingsIdentifiers.PROXY_PORT.getValue());
				}
			}
		});

		lblAutoDetectProxyErr = GuiHelper.valueLabel(proxySettingsGroup);
		GridData lblProxyAutoDetectGrid = new GridData();
		lblProxyAutoDetectGrid.horizontalSpan = 3;
		lblAutoDetectProxyErr.setLayoutData(lblProxyAutoDetectGrid);
		lblAutoDetectProxyErr.setForeground(ColorStyles.DANGER);
		lblAutoDetectProxyErr.setVisible(false);
		// This call runs before btnProxyNeeded and the proxy text fields exist. It only touches
		// lblAutoDetectProxyErr, which must already be created above. It shows the result of the
		// current settings state when the dialog opens.
		evalProxySettingsResult(ProxyHelper.validateSettingsState());

		// Use proxy
		btnProxyNeeded = new Button(proxySettingsGroup, SWT.CHECK);
		btnProxyNeeded.setText("Use Proxy?");
		GridData proxyNeededGrid = new GridData();
		proxyNeededGrid.horizontalSpan = 3;
		btnProxyNeeded.setLayoutData(proxyNeededGrid);
		btnProxyNeeded.setSelection(SettingsIdentifiers.USE_PROXY.getValueBool());
		// The initial enabled state mirrors the saved AUTO_DETECT_PROXY flag, matching what the
		// checkbox listener sets on a toggle.
		btnProxyNeeded.setEnabled(!SettingsIdentifiers.AUTO_DETECT_PROXY.getValueBool());

		// Proxy server and port
		dataProxySettings.horizontalSpan = 2;
		GuiHelper.label("Proxy Server:", proxySettingsGroup);
		proxyServerText = new Text(proxySettingsGroup, SWT.BORDER);
		proxyServerText.setLayoutData(dataProxySettings);
		proxyServerText.setText(SettingsIdentifiers.PROXY_SERVER.getValue());
		proxyServerText.setEnabled(!SettingsIdentifiers.AUTO_DETECT_PROXY.getValueBool());

		GuiHelper.label("Proxy Port:", proxySettingsGroup);
		proxyPortText = new Text(proxySettingsGroup, SWT.BORDER);
		// The port field gets a copy of the server field's GridData, so the two texts do not share
		// one layout-data object.
		proxyPortText.setLayoutData(GridDataFactory.copyData(dataProxySettings));
		proxyPortText.setText(SettingsIdentifiers.PROXY_PORT.getValue());
		proxyPortText.setEnabled(!SettingsIdentifiers.AUTO_DETECT_PROXY.getValueBool());

		proxyPortText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Deletions arrive with an empty e.text, and Integer.parseInt("") throws. Without
				// this early return the user could never erase digits from the port field, nor
				// could setText("") clear it.
				if (e.character == '\b' || e.character == SWT.DEL || e.text.isEmpty()) {
					// backspace and delete allowed
					e.doit = true;
					return;
				}
				// e.text is the text about to be inserted, such as one typed digit or a pasted
				// string. Typing "8" parses and is accepted, while typing "a" or pasting "80 80"
				// throws, and the whole insertion is cancelled.
				try {
					// proxy port must be number
					Integer.parseInt(e.text);
				} catch (NumberFormatException ex) {
					e.doit = false;
				}
			}
		});
	}

	/**
	 * A null argument means the evaluation succeeded and hides the label. Otherwise the label
	 * shows the exception's toString, which is its class name and message, in the danger color.
	 */
	private void evalProxySettingsResult(Exception ex) {
		if(ex != null) {
			lblAutoDetectProxyErr.setText("Error evaluating proxy settings: " + ex.toString());
			lblAutoDetectProxyErr.setVisible(true);
		} else {
			// everything fine
			lblAutoDetectProxyErr.setVisible(false);
		}
	}

	private void createDebug(Composite container) {
		Group debugSettingsGroup = GuiHelper.initGroup(container, "Debug Settings", 3, true);

		// checkbox for schematron output to files
		GridData btnDebugSchGD = new GridData();
		// Both debug checkboxes get this GridData, the second one a copy. With a span of 3, each
		// checkbox takes a full row of the 3-column group.
		btnDebugSchGD.horizontalSpan = 3;
		btnDebugSchXSLT = new Button(debugSettingsGroup, SWT.CHECK);
		btnDebugSchXSLT.setText("Write Schematron XSLT result files?");
		btnDebugSchXSLT.setLayoutData(btnDebugSchGD);
		btnDebugSchXSLT.setSelection(SettingsIdentifiers.DEBUG_XSLT_OUTPUT.getValueBool());

		btnDebugSchSVRL = new Button(debugSettingsGroup, SWT.CHECK);
		btnDebugSchSVRL.setText("Write Schematron SVRL result files?");
		btnDebugSchSVRL.setLayoutData(GridDataFactory.copyData(btnDebugSchGD));
		btnDebugSchSVRL.setSelection(SettingsIdentifiers.DEBUG_SVRL_OUTPUT.getValueBool());

		GuiHelper.label("Log level:", debugSettingsGroup);

		GridData dataLogLevel = new GridData();
		dataLogLevel.grabExcessHorizontalSpace = true;
		dataLogLevel.horizontalAlignment = GridData.FILL;
		dataLogLevel.horizontalSpan = 2;

		// DROP_DOWN without READ_ONLY lets the user type any text as well as pick an item, and
		// saveSettings stores that text unchanged.
		comboLogLevel = new Combo(debugSettingsGroup, SWT.BORDER | SWT.DROP_DOWN);
		comboLogLevel.setLayoutData(dataLogLevel);
		comboLogLevel.add("ALL");
		comboLogLevel.add("TRACE");
		comboLogLevel.add("DEBUG");
		comboLogLevel.add("INFO");
		comboLogLevel.add("WARN");
		comboLogLevel.add("ERROR");
		comboLogLevel.add("FATAL");
		comboLogLevel.add("OFF");
		// The stored level must match an item exactly, case included. If it matches none, for
		// example "info", no item is selected and the combo shows no text.
		for (int i = 0; i < comboLogLevel.getItemCount(); i++) {
			if (comboLogLevel.getItem(i).equals(SettingsIdentifiers.LOG_LEVEL.getValue())) {
				comboLogLevel.select(i);
				break;
			}
		}
	}

	/**
	 * Opens a modal native chooser on the parent's shell, starting in path, and returns the chosen
	 * directory or null if the user cancels.
	 */
	public static String showDirDialog(final Composite parent, final String path, final String text) {
		log.debug("Showing directory dialog");
		DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
		dialog.setFilterPath(path);
		dialog.setText(text);
		return dialog.open();
	}

	/**
	 * Same as showDirDialog but for a single file. Each extensions entry is a filter pattern such
	 * as "*.exe", and the result is the chosen file's path or null on cancel.
	 */
	public static String showFileDialog(final Composite parent, final String path, final String[] extensions,
			final String text) {
		log.debug("Showing file dialog");
		FileDialog dialog = new FileDialog(parent.getShell());
		dialog.setFilterPath(path);
		dialog.setFilterExtensions(extensions);
		dialog.setText(text);
		return dialog.open();
	}

	@Override
	protected boolean isResizable() {
		// Lets the user enlarge the dialog; the groups' fill and grab layout data then stretch the
		// text fields.
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	@Override
	protected void okPressed() {
		// saveSettings must read the widgets before super.okPressed closes and disposes them.
		// ConfigHandler.saveSettings is given the shell while the dialog is still open, so it runs
		// before closing as well.
		saveSettings();
		ConfigHandler.saveSettings(this.getShell());
		super.okPressed();
	}

	// if settings were applied
	public void saveSettings() {
		// Public, but every widget field must exist, so it can run only after createDialogArea and
		// before the dialog is disposed. The proxy fields are saved even while they are disabled
		// by auto-detect.
		SettingsIdentifiers.USER_NAME.setValue(userNameText.getText());
		SettingsIdentifiers.USER_ORG.setValue(userOrganizationText.getText());
		SettingsIdentifiers.USER_CONTACT.setValue(userContactInfoText.getText());
		SettingsIdentifiers.PREF_DIR.setValue(prefDirectoryText.getText());
		SettingsIdentifiers.AUTO_DETECT_PROXY.setValueBool(btnAutoDetectProxy.getSelection());
		SettingsIdentifiers.USE_PROXY.setValueBool(btnProxyNeeded.getSelection());
		SettingsIdentifiers.PROXY_SERVER.setValue(proxyServerText.getText());
		SettingsIdentifiers.PROXY_PORT.setValue(proxyPortText.getText());
		SettingsIdentifiers.UPDATE_TESTCONFIG_ON_START.setValueBool(btnUpdateTestConfigurationsOnStart.getSelection());
		SettingsIdentifiers.HELP_URL.setValue(customHelpURLText.getText());
		SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue(customTestConfRepoText.getText());
		SettingsIdentifiers.ESUB_VIEWER_EXE.setValue(eSubViewerText.getText());
		SettingsIdentifiers.DEBUG_SVRL_OUTPUT.setValueBool(btnDebugSchSVRL.getSelection());
		SettingsIdentifiers.DEBUG_XSLT_OUTPUT.setValueBool(btnDebugSchXSLT.getSelection());
		SettingsIdentifiers.LOG_LEVEL.setValue(comboLogLevel.getText());
		// Load new log level
		ConfigHandler.setLogLevel(comboLogLevel.getText());
	}
}
