/*
 * Drives the running workbench through its widgets: each public static method is one job that
 * GuiJobsIT calls by reflection, and private helpers find menu items, dialogs, labelled fields and
 * buttons in the SWT tree and fire their listeners. awaitWorkbench has to run first, since it sets
 * workbench, app, display and window, which the other methods read. Every widget access goes
 * through ui, which runs the call on the display thread and rethrows any failure as
 * AssertionError; await repeats such a call until it gives a result. Menu items are clicked
 * asynchronously because the dialogs they open block the display thread in their own event loop,
 * while the job thread finds each dialog with await and answers it.
 */
package eu.quasarel.esub.validator.gui;

import eu.quasarel.esub.validator.gui.parts.SettingsDialog;
import eu.quasarel.esub.validator.gui.util.ConfigHandler;
import eu.quasarel.esub.validator.gui.util.ValidatorMap;
import eu.quasarel.esub.validator.utils.update.RepositoryStandIn;
import eu.quasarel.esub.validator.utils.update.UpdateTests;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * The jobs of the desktop validator, done as a user does them in the running workbench: menu items
 * are chosen, dialog fields filled and buttons pressed. Loaded by the validator bundle (this is a
 * fragment of it, see GuiJobsIT); a job that does not work throws an AssertionError.
 */
public class WorkbenchJobs {

	/**
	 * Set once by awaitWorkbench and shared by every later job.
	 */
	private static IWorkbench workbench;
	private static MApplication app;
	private static Display display;
	private static Shell window;

	/** The test configurations of the repository stand-in */
	private static final List<String> SAMPLES = Arrays.asList("submission-core", "document-references");

	/**
	 * Like Callable; the body runs on the display thread through ui or await.
	 */
	interface UiCall<T> {
		T call() throws Exception;
	}

	/**
	 * Polls up to 600 × 100 ms = 60 s for the IWorkbench service; the bundle context is null until
	 * the bundle has started, and if no service appears, getApplication throws
	 * NullPointerException.
	 */
	public static void awaitWorkbench() throws Exception {
		for (int i = 0; i < 600 && workbench == null; i++) {
			BundleContext context = FrameworkUtil.getBundle(WorkbenchJobs.class).getBundleContext();
			ServiceReference<IWorkbench> ref = context == null ? null : context.getServiceReference(IWorkbench.class);
			workbench = ref == null ? null : context.getService(ref);
			Thread.sleep(100);
		}
		app = workbench.getApplication();
		display = Display.getDefault();
		// The window counts as ready only once the first window of the model has a Shell
		// containing a Table, i.e. once the test configuration list exists.
		window = await(() -> app.getChildren().get(0).getWidget() instanceof Shell
				&& !all((Shell) app.getChildren().get(0).getWidget(), Table.class).isEmpty() ? (Shell) app.getChildren().get(0).getWidget() : null);
	}

	public static void closeWorkbench() {
		ui(() -> workbench.close());
	}

	public static void mainWindow() {
		ui(() -> {
			check(window.isVisible(), "the main window is not shown");
			equal("eSubmission Validator", window.getText());
			return null;
		});
		// the samples are installed at start
		equal(Arrays.asList("document-references", "ectd-eu-3.1", "nees-2.0", "submission-core"), tableItems());
	}

	public static void updatedOnStart() {
		String message = message("Success");
		check(message.endsWith("\nsubmission-core\ndocument-references"), message);
		await(() -> tableItems().containsAll(SAMPLES));
	}

	public static void updateTestConfigurations() throws Exception {
		// Deleting the installed samples makes the update see them as new again.
		removeSamples();
		choose("Update test configurations");
		String message = message("Success");
		check(message.endsWith("\nsubmission-core\ndocument-references"), message);
		await(() -> tableItems().containsAll(SAMPLES));
		// A second update right after finds nothing new and answers with an Info dialog instead.
		choose("Update test configurations");
		equal("No new test configurations found.", message("Info"));
	}

	public static void updateUnreachable() {
		// The repository is set to an address the check expects to fail with ConnectException;
		// finally puts the original back for the later jobs.
		String repository = SettingsIdentifiers.TESTCONFIG_REPO_URL.getValue();
		SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue("http://localhost:1/");
		try {
			choose("Update test configurations");
			String message = message("Error Updating test configuration");
			check(message.contains("<http://localhost:1/>") && message.contains("ConnectException"), message);
		} finally {
			SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue(repository);
		}
	}

	public static void updateThroughProxy() throws Exception {
		SettingsIdentifiers[] settings = { SettingsIdentifiers.TESTCONFIG_REPO_URL, SettingsIdentifiers.USE_PROXY,
				SettingsIdentifiers.PROXY_SERVER, SettingsIdentifiers.PROXY_PORT };
		// Values are kept in the order of settings so that finally restores each one by its index.
		String[] values = Arrays.stream(settings).map(SettingsIdentifiers::getValue).toArray(String[]::new);
		// The host and port of the local server become the proxy, while the repository URL names a
		// host only the proxy can answer for.
		URI standIn = URI.create(values[0]);
		removeSamples();
		// the host of the repository is known only to the proxy: the stand-in, which serves a request by its path
		SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue("http://repo.invalid/");
		SettingsIdentifiers.USE_PROXY.setValueBool(true);
		SettingsIdentifiers.PROXY_SERVER.setValue(standIn.getHost());
		SettingsIdentifiers.PROXY_PORT.setValue(String.valueOf(standIn.getPort()));
		try {
			choose("Update test configurations");
			String message = message("Success");
			check(message.endsWith("\nsubmission-core\ndocument-references"), message);
		} finally {
			for (int i = 0; i < settings.length; i++) {
				settings[i].setValue(values[i]);
			}
		}
	}

	/**
	 * A job scheduled 60 s ahead stays pending for the length of the checks; while the map holds
	 * it under a submission name, both update items are expected disabled.
	 */
	public static void menuCanExecute() {
		ValidatorMap validators = validators();
		Job validation = Job.create("validation", monitor -> Status.OK_STATUS);
		validation.schedule(60000);
		validators.put("submission.xml", validation);
		try {
			check(!ui(() -> menuItem("Update application").isEnabled()), "application update enabled during a validation");
			check(!ui(() -> menuItem("Update test configurations").isEnabled()), "test configuration update enabled during a validation");
		} finally {
			// Cancelling and clearing in finally leaves no validation behind for later jobs, which
			// the checks after this block then confirm.
			validation.cancel();
			validators.clear();
		}
		check(ui(() -> menuItem("Update application").isEnabled()), "application update disabled");
		check(ui(() -> menuItem("Update test configurations").isEnabled()), "test configuration update disabled");
	}

	public static void validateValid() throws Exception {
		equal(Collections.emptyList(), validate("submission-core", "<submission><applicant pid=\"P1\"/><title>T</title></submission>"));
	}

	public static void validateInvalid() throws Exception {
		// One line per failed assert, as "severity location text", in the order the issue table
		// lists them.
		equal(Arrays.asList("ERROR /submission/applicant The applicant has no PID", "ERROR /submission The submission has no title"),
				validate("submission-core", "<submission><applicant/></submission>"));
	}

	public static void validateDebugOutput() throws Exception {
		// The debug flags are on only for this validation and are switched off in finally, even if
		// it fails.
		SettingsIdentifiers.DEBUG_XSLT_OUTPUT.setValueBool(true);
		SettingsIdentifiers.DEBUG_SVRL_OUTPUT.setValueBool(true);
		try {
			equal(Arrays.asList("ERROR /submission no title"), validate("ectd-eu-3.1", "<submission/>"));
		} finally {
			SettingsIdentifiers.DEBUG_XSLT_OUTPUT.setValueBool(false);
			SettingsIdentifiers.DEBUG_SVRL_OUTPUT.setValueBool(false);
		}
		// next to the submission
		Path svrl = submissions().resolve("ectd-eu-3.1.keys.sch.svrl.xml");
		check(new String(Files.readAllBytes(svrl)).contains("<text>no title</text>"), "no SVRL file " + svrl);
		check(Files.exists(submissions().resolve("ectd-eu-3.1.keys.sch.xslt")), "no XSLT file");
	}

	public static void validateMissingRuleFile() throws Exception {
		// Removes the rule file from the installed configuration, so validation must report it;
		// the expected message carries the error code and the file name.
		Files.delete(UpdateTests.TEST_CONFIG_DIR.resolve("nees-2.0/gone.sch"));
		startValidation("nees-2.0", "<submission/>");
		String message = message("Error");
		check(message.contains("ESVE-5000") && message.contains("gone.sch"), message);
	}

	public static void validateDisablesUpdates() throws Exception {
		// the validation job waits when it starts running until the menu is checked
		CountDownLatch checked = new CountDownLatch(1);
		JobChangeAdapter hold = new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				try {
					if (event.getJob().getName().startsWith("Validating")) {
						checked.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(hold);
		try {
			startValidation("submission-core", "<submission/>");
			check(validators().isAnyRunning(), "no validation running");
			check(!ui(() -> menuItem("Update application").isEnabled()), "application update enabled during a validation");
			check(!ui(() -> menuItem("Update test configurations").isEnabled()), "test configuration update enabled during a validation");
		} finally {
			// Released in finally, so the validation goes on even when a check fails, and the
			// listener is removed so later jobs are not held.
			checked.countDown();
			Job.getJobManager().removeJobChangeListener(hold);
		}
		// Once the validation has ended, the update item must be enabled again.
		await(() -> !validators().isAnyRunning());
		check(ui(() -> menuItem("Update application").isEnabled()), "application update disabled after the validation");
	}

	public static void settingsOpenFilled() {
		Shell dialog = openSettings();
		try {
			// written to the settings file before the start
			equal("Preset Org", ui(() -> field(dialog, "User Organization:").getText()));
			equal(SettingsIdentifiers.HELP_URL.getValue(), ui(() -> field(dialog, "Custom help URL:").getText()));
		} finally {
			press(dialog, "Cancel");
		}
	}

	public static void settingsOk() throws Exception {
		Shell dialog = openSettings();
		// All fields are filled in one display-thread call; select also fires Selection so the
		// dialog reacts as to a user click.
		ui(() -> {
			field(dialog, "User Name:").setText("Jane Doe");
			field(dialog, "Proxy Port:").setText("3128");
			select(button(dialog, "Write Schematron SVRL result files?"), true);
			return null;
		});
		press(dialog, "OK");
		// Reads the settings file itself, so the check covers what is written and not only the
		// values in memory.
		Properties saved = new Properties();
		try (Reader in = Files.newBufferedReader(ConfigHandler.SETTINGS_FILE)) {
			saved.load(in);
		}
		equal("Jane Doe", saved.getProperty(SettingsIdentifiers.USER_NAME.getKey()));
		equal("3128", saved.getProperty(SettingsIdentifiers.PROXY_PORT.getKey()));
		equal("true", saved.getProperty(SettingsIdentifiers.DEBUG_SVRL_OUTPUT.getKey()));
		// what the next start loads
		SettingsIdentifiers.USER_NAME.setValue("");
		SettingsIdentifiers.PROXY_PORT.setValue("");
		SettingsIdentifiers.DEBUG_SVRL_OUTPUT.setValueBool(false);
		ConfigHandler.loadSettings();
		equal("Jane Doe", SettingsIdentifiers.USER_NAME.getValue());
		equal("3128", SettingsIdentifiers.PROXY_PORT.getValue());
		check(SettingsIdentifiers.DEBUG_SVRL_OUTPUT.getValueBool(), "SVRL output not loaded");
	}

	public static void settingsCancel() throws Exception {
		String userName = SettingsIdentifiers.USER_NAME.getValue();
		// The file bytes before and after must match exactly, so Cancel may not rewrite the file
		// at all.
		byte[] file = Files.readAllBytes(ConfigHandler.SETTINGS_FILE);
		Shell dialog = openSettings();
		ui(() -> {
			field(dialog, "User Name:").setText("Cancelled Name");
			return null;
		});
		press(dialog, "Cancel");
		equal(userName, SettingsIdentifiers.USER_NAME.getValue());
		check(Arrays.equals(file, Files.readAllBytes(ConfigHandler.SETTINGS_FILE)), "Cancel changed the settings file");
	}

	public static void settingsRestoreDefaults() {
		Shell dialog = openSettings();
		try {
			ui(() -> {
				field(dialog, "Custom help URL:").setText("http://other.example/help");
				field(dialog, "Custom Test Configuration Repository:").setText("http://other.example/repo");
				// Both restore buttons must put the default values back into their fields while
				// the dialog is still open.
				click(button(dialog, "Restore default URL"));
				click(button(dialog, "Restore default Repository"));
				equal(SettingsIdentifiers.HELP_URL.getDefaultValue(), field(dialog, "Custom help URL:").getText());
				equal(SettingsIdentifiers.TESTCONFIG_REPO_URL.getDefaultValue(), field(dialog, "Custom Test Configuration Repository:").getText());
				return null;
			});
		} finally {
			press(dialog, "Cancel");
		}
	}

	public static void settingsPort() {
		Shell dialog = openSettings();
		try {
			ui(() -> {
				// A letter inserted into the port, or typed text containing one, must be refused,
				// leaving "3128" both times.
				Text port = field(dialog, "Proxy Port:");
				port.setText("3128");
				port.insert("a");
				equal("3128", port.getText());
				port.setText("31a");
				equal("3128", port.getText());
				return null;
			});
		} finally {
			press(dialog, "Cancel");
		}
	}

	public static void settingsAutoDetect() {
		String port = SettingsIdentifiers.PROXY_PORT.getValue();
		// The port setting is emptied first, so the refill expected when auto-detect is switched
		// on gives an empty field rather than the typed 8080.
		SettingsIdentifiers.PROXY_PORT.setValue("");
		Shell dialog = openSettings();
		try {
			ui(() -> {
				Button autoDetect = button(dialog, "Automatically detect proxy settings?");
				Control[] manual = { button(dialog, "Use Proxy?"), field(dialog, "Proxy Server:"), field(dialog, "Proxy Port:") };
				field(dialog, "Proxy Port:").setText("8080");
				select(autoDetect, true);
				check(Arrays.stream(manual).noneMatch(Control::isEnabled), "manual proxy fields enabled with auto-detect on");
				// filled from the settings again
				equal("", field(dialog, "Proxy Port:").getText());
				select(autoDetect, false);
				check(Arrays.stream(manual).allMatch(Control::isEnabled), "manual proxy fields disabled with auto-detect off");
				return null;
			});
		} finally {
			press(dialog, "Cancel");
			// Restores the port after the dialog is closed, whether or not the checks passed.
			SettingsIdentifiers.PROXY_PORT.setValue(port);
		}
	}

	public static void settingsLogLevel() {
		// Starts from INFO, so the DEBUG check afterwards can only pass through the dialog.
		ConfigHandler.setLogLevel("INFO");
		check(!LogManager.getLogger("GUI").isDebugEnabled(), "DEBUG enabled before");
		Shell dialog = openSettings();
		ui(() -> {
			((Combo) after(dialog, "Log level:")).setText("DEBUG");
			return null;
		});
		press(dialog, "OK");
		try {
			check(LogManager.getLogger("GUI").isDebugEnabled(), "the log level DEBUG did not take effect");
		} finally {
			// Resets the level so later jobs log as before.
			ConfigHandler.setLogLevel("INFO");
		}
	}

	public static void help() {
		String helpUrl = SettingsIdentifiers.HELP_URL.getValue();
		SettingsIdentifiers.HELP_URL.setValue("http://help.example/validator?from=settings");
		try {
			choose("Help");
			// The browser log must hold the opened URL as a whole line; browserLog gives an empty
			// string until the log exists, so await keeps polling.
			await(() -> browserLog().contains("http://help.example/validator?from=settings\n"));
		} finally {
			SettingsIdentifiers.HELP_URL.setValue(helpUrl);
		}
	}

	public static void about() {
		choose("About");
		Shell dialog = dialog(TitleAreaDialog.class);
		try {
			Version version = BundleIdentifier.getBundle().getVersion();
			String texts = ui(() -> all(dialog, Text.class).stream().map(Text::getText).collect(Collectors.joining("\n"))
					+ all(dialog, Label.class).stream().map(Label::getText).collect(Collectors.joining("\n")));
			check(texts.contains("eSubmission Validator " + version.getMajor() + "." + version.getMinor() + "." + version.getMicro() + " \u00A9"), texts);
			check(!texts.contains("qualifier"), texts);
			List<Link> links = ui(() -> all(dialog, Link.class));
			equal(9, links.size());
			ui(() -> {
				// Clicking a link must open its URL, which then shows up in the browser log.
				click(links.stream().filter(link -> link.getText().equals("<a>Eclipse Foundation</a>")).findFirst().get());
				return null;
			});
			await(() -> browserLog().contains("http://www.eclipse.org\n"));
		} finally {
			press(dialog, "OK");
		}
	}

	public static void updateNothingNewer() {
		// the application's own repository holds the installed versions only
		String text = update(Paths.get("target/repository"), "No update", "OK");
		check(text.contains("No updates for the current installation have been found"), text);
	}

	public static void updateMalformedUrl() {
		String repository = SettingsIdentifiers.APP_REPO_URL.getValue();
		// A repository URL containing a space must be reported as invalid in an Error dialog.
		SettingsIdentifiers.APP_REPO_URL.setValue("http://portal example/repository/");
		try {
			choose("Update application");
			Shell error = dialog("Error");
			String text = texts(error);
			press(error, "OK");
			check(text.contains("<http://portal example/repository/> is invalid"), text);
		} finally {
			SettingsIdentifiers.APP_REPO_URL.setValue(repository);
		}
	}

	/** Installs the validator of the stand-in update site and restarts the workbench. */
	public static void updateInstall() {
		// The answer includes the ampersand because button compares the label text exactly; after
		// the final Yes the application ends, and GuiJobsIT checks its exit code.
		String text = update(Paths.get("../stubs/update-site/target/repository"), "Really install updates?", "&Yes");
		check(text.contains("eu.quasarel.esub.validator.gui 1.0.0.qualifier ==> eu.quasarel.esub.validator.gui 1.1.0"), text);
		press(dialog("Updates installed, restart?"), "&Yes");
	}

	public static void aboutUpdated() {
		// the settings kept ask for the test configuration update at start: all are installed already
		equal("No new test configurations found.", message("Info"));
		choose("About");
		Shell dialog = dialog(TitleAreaDialog.class);
		String text = texts(dialog);
		press(dialog, "OK");
		check(text.contains("eSubmission Validator 1.1.0 \u00A9"), text);
	}

	/** Updates the application from the repository and answers the dialog that follows. */
	private static String update(Path repository, String title, String answer) {
		// Points the application repository at a local directory as a file URI; normalize removes
		// the ".." parts, and finally restores the setting.
		String url = SettingsIdentifiers.APP_REPO_URL.getValue();
		SettingsIdentifiers.APP_REPO_URL.setValue(repository.toAbsolutePath().normalize().toUri().toString());
		try {
			choose("Update application");
			Shell dialog = dialog(title);
			// The dialog text is read before the answer closes it.
			String text = texts(dialog);
			press(dialog, answer);
			return text;
		} finally {
			SettingsIdentifiers.APP_REPO_URL.setValue(url);
		}
	}

	private static Shell dialog(String title) {
		// The first visible shell with exactly this title; await retries until it appears.
		return await(() -> Arrays.stream(display.getShells()).filter(shell -> shell.isVisible() && title.equals(shell.getText())).findFirst().orElse(null));
	}

	private static String texts(Shell dialog) {
		// Labels first, then text fields, joined with newlines.
		return ui(() -> Stream.concat(all(dialog, Label.class).stream().map(Label::getText), all(dialog, Text.class).stream().map(Text::getText))
				.collect(Collectors.joining("\n")));
	}

	private static List<String> tableItems() {
		// First column of the first Table in the window, which is the test configuration list.
		return ui(() -> Arrays.stream(all(window, Table.class).get(0).getItems()).map(item -> item.getText(0)).collect(Collectors.toList()));
	}

	private static ValidatorMap validators() {
		// The ValidatorMap is found in the context of the validator perspective, looked up by its
		// id in the application model.
		return ui(() -> ((MPerspective) app.getContext().get(EModelService.class)
				.find(GUIIdentifiers.ValidatorPerspectiveID.toString(), app)).getContext().get(ValidatorMap.class));
	}

	private static Path submissions() throws Exception {
		// Creates the directory under the home directory when missing and returns it either way.
		return Files.createDirectories(Paths.get(System.getProperty("user.home"), "submissions"));
	}

	/** Validates the submission with the test configuration as the user does, on the submission part. */
	private static void startValidation(String testConfig, String xml) throws Exception {
		// Overwrites submission.xml each time, so every validation reads only its own XML.
		Path submission = Files.write(submissions().resolve("submission.xml"), xml.getBytes());
		ui(() -> {
			Table testConfigs = all(window, Table.class).get(0);
			testConfigs.setSelection(tableItems().indexOf(testConfig));
			field(window, "Submission XML file:").setText(submission.toString());
			click(button(window, "Validate"));
			return null;
		});
	}

	/** The issues listed once the validation is done: severity, location and text */
	private static List<String> validate(String testConfig, String xml) throws Exception {
		startValidation(testConfig, xml);
		await(() -> !validators().isAnyRunning());
		// The second Table in the window lists the issues; its first three columns are joined with
		// spaces.
		return ui(() -> Arrays.stream(all(window, Table.class).get(1).getItems())
				.map(item -> item.getText(0) + " " + item.getText(1) + " " + item.getText(2)).collect(Collectors.toList()));
	}

	private static void removeSamples() throws Exception {
		for (String sample : SAMPLES) {
			RepositoryStandIn.delete(UpdateTests.TEST_CONFIG_DIR.resolve(sample));
		}
	}

	/** The texts of the message dialog with the title, which is then closed with OK */
	private static String message(String title) {
		// Only visible MessageDialog shells with this exact title count; the text is trimmed
		// before OK closes the dialog.
		Shell dialog = await(() -> Arrays.stream(display.getShells())
				.filter(shell -> shell.isVisible() && shell.getData() instanceof MessageDialog && title.equals(shell.getText())).findFirst().orElse(null));
		String texts = ui(() -> all(dialog, Label.class).stream().map(Label::getText).collect(Collectors.joining("\n")).trim());
		press(dialog, "OK");
		return texts;
	}

	private static Shell openSettings() {
		choose("Settings");
		return dialog(SettingsDialog.class);
	}

	/** Chooses the menu item as the user does; the dialog it may open runs its own event loop. */
	private static void choose(String label) {
		// notifyListeners fires even on a disabled item, so the item is checked to be enabled
		// first.
		check(ui(() -> menuItem(label).isEnabled()), label + " is disabled");
		// asyncExec returns at once; a syncExec would block until the dialog the item opens is
		// closed.
		display.asyncExec(() -> click(menuItem(label)));
	}

	/** The item of the main menu, updated as when its menu is opened. */
	private static MenuItem menuItem(String label) {
		for (MenuItem top : window.getMenuBar().getItems()) {
			// A Show event runs the menu's listeners, which update enablement as when the user
			// opens the menu.
			top.getMenu().notifyListeners(SWT.Show, new Event());
			for (MenuItem item : top.getMenu().getItems()) {
				// Mnemonic ampersands are dropped, and startsWith lets a label match an item text
				// that goes on past it.
				if (item.getText().replace("&", "").startsWith(label)) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static Shell dialog(Class<?> type) {
		// JFace sets a window as the data of its shell, so the dialog class identifies the shell.
		return await(() -> Arrays.stream(display.getShells()).filter(shell -> shell.isVisible() && type.isInstance(shell.getData())).findFirst().orElse(null));
	}

	private static void press(Shell dialog, String button) {
		ui(() -> {
			click(button(dialog, button));
			return null;
		});
	}

	private static void click(Widget widget) {
		// Fires the Selection listeners with an empty event; the widget's own state, such as a
		// checkbox's selection, is not changed.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	private static void select(Button checkbox, boolean selected) {
		// Sets the state first because click alone leaves it unchanged.
		checkbox.setSelection(selected);
		click(checkbox);
	}

	private static Button button(Composite parent, String text) {
		// Exact text match; the first match in the depth-first order of all wins.
		return all(parent, Button.class).stream().filter(button -> text.equals(button.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	private static Text field(Composite parent, String label) {
		return (Text) after(parent, label);
	}

	/** The control right after the label */
	private static Control after(Composite parent, String label) {
		// The control after the label among its parent's children; a label that is the last child
		// makes get throw IndexOutOfBoundsException.
		for (Label candidate : all(parent, Label.class)) {
			if (label.equals(candidate.getText())) {
				List<Control> siblings = Arrays.asList(candidate.getParent().getChildren());
				return siblings.get(siblings.indexOf(candidate) + 1);
			}
		}
		throw new AssertionError("no field " + label);
	}

	/**
	 * Depth-first, each parent before its descendants; a Composite that is itself of the type is
	 * both kept and searched.
	 */
	private static <T extends Widget> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}

	private static String browserLog() throws Exception {
		// The environment variable names the file where each opened URL is expected as a line.
		Path log = Paths.get(System.getenv("STUB_BROWSER_LOG"));
		return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
	}

	/** Runs the call on the display thread and hands back its result or failure. */
	@SuppressWarnings("unchecked")
	private static <T> T ui(UiCall<T> call) {
		// One-element arrays carry the result and failure out of the lambda run on the display
		// thread.
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null) {
			// An AssertionError keeps its own message; any other failure gives its toString, so
			// the exception class shows, with the original kept as cause.
			throw new AssertionError(failure[0] instanceof AssertionError ? failure[0].getMessage() : failure[0].toString(), failure[0]);
		}
		return (T) result[0];
	}

	/** Repeats the call for up to 10 s until it gives something other than null or false. */
	private static <T> T await(UiCall<T> call) {
		// 100 tries × 100 ms = 10 s; comparing with Boolean.FALSE lets Boolean-returning calls be
		// awaited the same way as object ones.
		for (int i = 0; i < 100; i++) {
			T result = ui(call);
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	private static void check(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	private static void equal(Object expected, Object actual) {
		// Fails with both values in the message, e.g. "expected <3128> but was <>".
		check(Objects.equals(expected, actual), "expected <" + expected + "> but was <" + actual + ">");
	}
}
