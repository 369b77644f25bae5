/*
 * Boots the built application with Equinox inside the test JVM and runs each test as a public
 * static method of WorkbenchJobs, reached by reflection through the validator bundle.
 * startApplication copies the installation and prepares a fresh user area with two rule files and
 * a settings file that points at a local repository; configure then fills the shared props map,
 * and start launches the framework, runs the application on its own thread and waits for the
 * workbench. jobs must be set by start before job can be called. exitCode stays null until the
 * application's run returns. JUnit orders the tests by @Order: the update-at-start check runs
 * first and the restart test last, with the unannotated tests between them.
 */
package eu.quasarel.esub.validator.gui;

import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import eu.quasarel.esub.validator.utils.update.RepositoryStandIn;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the built application (a copy of the p2 installation in target/gui) in this JVM on Equinox,
 * with the test classes as a fragment of the validator bundle, and runs each job of WorkbenchJobs
 * inside the running workbench.
 * The application starts with the repository stand-in serving the sample test configurations and
 * the setting to update them at start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiJobsIT {

	/**
	 * Framework properties: configure fills them from config.ini plus absolute install paths, and
	 * start hands them to EclipseStarter.
	 */
	private static final Map<String, String> props = new HashMap<>();
	/**
	 * WorkbenchJobs as loaded by the validator bundle, so its static fields and the application
	 * classes it uses are those of the running workbench.
	 */
	private static Class<?> jobs;
	/**
	 * Result of EclipseStarter.run, written by the application thread; non-null only once the
	 * application has ended.
	 */
	private static Object exitCode;

	/**
	 * Runs once before all tests; the user area under the home directory is rebuilt on every run.
	 */
	@BeforeAll
	static void startApplication() throws Throwable {
		// the update job changes the installation: the tests run a copy of it
		Path built = Paths.get("target/gui").toAbsolutePath();
		Path gui = Paths.get("target/it-gui").toAbsolutePath();
		// Files.copy without replace options fails on an existing target, so the earlier copy must
		// go first.
		RepositoryStandIn.delete(gui);
		// Files.walk gives a directory before its contents, so copying a directory creates it
		// empty before its files arrive; the first entry is built itself, whose empty relative
		// path creates gui.
		try (Stream<Path> files = Files.walk(built)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, gui.resolve(built.relativize(file).toString()));
			}
		}
		// Deleting the user area means no settings or installed test configurations carry over
		// from an earlier run.
		Path home = Paths.get(System.getProperty("user.home"), ".esubvalidator");
		RepositoryStandIn.delete(home);
		// a rule file that runs through the XSLT implementation, and one the missing rule file job deletes
		Files.createDirectories(home.resolve("testconfigurations/ectd-eu-3.1"));
		Files.write(home.resolve("testconfigurations/ectd-eu-3.1/keys.sch"), ("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" "
				+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><sch:pattern><sch:rule context=\"submission\">"
				+ "<sch:assert test=\"title\">no title</sch:assert></sch:rule></sch:pattern></sch:schema>").getBytes());
		Files.createDirectories(home.resolve("testconfigurations/nees-2.0"));
		// An empty rule file that validateMissingRuleFile deletes before it validates.
		Files.write(home.resolve("testconfigurations/nees-2.0/gone.sch"), new byte[0]);
		// The URL the local server answers on goes into the settings file; with update on start
		// enabled, the application installs the samples as it starts.
		String repository = RepositoryStandIn.start(Paths.get("../stubs/testconfig-repo/repository").toAbsolutePath());
		Files.write(home.resolve("settings.properties"), ("user.organization=Preset Org\ntestconfig.update.on.start=true\n"
				+ "testconfig.repository.url=" + repository + "\n").getBytes());
		configure(gui);
		start();
	}

	/**
	 * The restart after an update: SWT starts only once in a JVM, so the application starts again in
	 * a new one, as its launcher does, on the user's area the tests left, and does the job given.
	 */
	public static void main(String[] args) {
		// The status stays 1 unless both jobs finish; the parent test asserts that the child exits
		// with 0.
		int status = 1;
		try {
			configure(Paths.get("target/it-gui").toAbsolutePath());
			start();
			job(args[0]);
			job("closeWorkbench");
			status = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.exit(status);
	}

	/**
	 * Loads the installation's config.ini and rewrites its location properties to absolute URIs
	 * under gui, so the copy runs from any working directory.
	 */
	private static void configure(Path gui) throws IOException {
		Properties config = new Properties();
		try (Reader in = Files.newBufferedReader(gui.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		config.forEach((key, value) -> props.put((String) key, (String) value));
		props.put("osgi.install.area", gui.toUri().toString());
		// Strips the "file:" prefix and resolves the rest against gui, e.g. "file:plugins/x.jar"
		// becomes the URI of gui/plugins/x.jar.
		props.put("osgi.framework", gui.resolve(props.get("osgi.framework").substring("file:".length())).toUri().toString());
		props.put("osgi.syspath", gui.resolve("plugins").toString());
		// Adds the compiled test classes as a reference bundle, so the fragment holding
		// WorkbenchJobs is installed in place.
		props.put("osgi.bundles", props.get("osgi.bundles") + ",reference:" + Paths.get("target/test-classes").toAbsolutePath().toUri());
		// With exclusive installation off, the simple configurator leaves installed the bundles
		// that its bundle list does not name, such as the test fragment.
		props.put("org.eclipse.equinox.simpleconfigurator.exclusiveInstallation", "false");
		props.put("osgi.configuration.area", gui.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", Paths.get("target/it-workspace").toAbsolutePath().toUri().toString());
		// Clears the framework's cached state so the bundles are read afresh at each start.
		props.put("osgi.clean", "true");
	}

	/** Starts the installed application as its launcher does, and waits for the main window. */
	private static void start() throws Throwable {
		EclipseStarter.setInitialProperties(props);
		// -clearPersistedState discards any saved workbench model, so the window opens as on a
		// first start.
		BundleContext context = EclipseStarter.startup(new String[] { "-clearPersistedState" }, null);
		// EclipseStarter.run blocks until the application ends, so it runs on its own thread while
		// this one finds the bundle and waits.
		new Thread(() -> {
			try {
				exitCode = EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "application").start();
		// If no bundle has this symbolic name, jobs stays null and the first job call throws
		// NullPointerException.
		for (Bundle bundle : context.getBundles()) {
			if ("eu.quasarel.esub.validator.gui".equals(bundle.getSymbolicName())) {
				jobs = bundle.loadClass("eu.quasarel.esub.validator.gui.WorkbenchJobs");
			}
		}
		// Must come before any other job: it fills the static fields of WorkbenchJobs.
		job("awaitWorkbench");
	}

	@AfterAll
	static void stopApplication() throws Throwable {
		// A non-null exit code means the restart test already ended the application, so only the
		// framework is shut down.
		if (exitCode == null) {
			job("closeWorkbench");
		}
		EclipseStarter.shutdown();
	}

	/**
	 * Unwraps the reflection wrapper, so a test fails with the job's own AssertionError and
	 * message.
	 */
	private static void job(String name) throws Throwable {
		try {
			jobs.getMethod(name).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	@Order(1)
	void updateOnStartInstallsFromTheRepository() throws Throwable {
		// Runs first, so the dialog opened by the update at start is the first one the jobs read
		// and close.
		job("updatedOnStart");
	}

	@Test
	void updateTestConfigurationsInstallsWhatIsNew() throws Throwable {
		job("updateTestConfigurations");
	}

	@Test
	void updateWarnsWhenTheRepositoryIsUnreachable() throws Throwable {
		job("updateUnreachable");
	}

	@Test
	void updateDownloadsThroughTheProxyOfTheSettings() throws Throwable {
		job("updateThroughProxy");
	}

	@Test
	void mainWindowShowsInstalledTestConfigurations() throws Throwable {
		job("mainWindow");
	}

	@Test
	void menuShowsCanExecute() throws Throwable {
		job("menuCanExecute");
	}

	@Test
	void validSubmissionGivesNoIssues() throws Throwable {
		job("validateValid");
	}

	@Test
	void invalidSubmissionListsFailedAsserts() throws Throwable {
		job("validateInvalid");
	}

	@Test
	void debugSettingsWriteSvrlAndXsltFiles() throws Throwable {
		job("validateDebugOutput");
	}

	@Test
	void missingRuleFileShowsTheError() throws Throwable {
		job("validateMissingRuleFile");
	}

	@Test
	void validationDisablesUpdates() throws Throwable {
		job("validateDisablesUpdates");
	}

	@Test
	void settingsOpenFilledFromSettingsLoadedAtStart() throws Throwable {
		job("settingsOpenFilled");
	}

	@Test
	void settingsOkSavesForTheNextStart() throws Throwable {
		job("settingsOk");
	}

	@Test
	void settingsCancelKeepsSettings() throws Throwable {
		job("settingsCancel");
	}

	@Test
	void settingsRestoreDefaults() throws Throwable {
		job("settingsRestoreDefaults");
	}

	@Test
	void settingsPortRefusesLetters() throws Throwable {
		job("settingsPort");
	}

	@Test
	void settingsAutoDetectDisablesManualProxy() throws Throwable {
		job("settingsAutoDetect");
	}

	@Test
	void settingsLogLevelTakesEffect() throws Throwable {
		job("settingsLogLevel");
	}

	@Test
	void helpOpensHelpUrlFromSettings() throws Throwable {
		job("help");
	}

	@Test
	void aboutShowsVersionAndLinks() throws Throwable {
		job("about");
	}

	@Test
	void updateFindsNothingNewer() throws Throwable {
		job("updateNothingNewer");
	}

	@Test
	void updateReportsMalformedRepositoryUrl() throws Throwable {
		job("updateMalformedUrl");
	}

	/** Last: the update restarts the application. */
	@Test
	@Order(Integer.MAX_VALUE)
	void updateInstallsNewerVersionAndRestarts() throws Throwable {
		job("updateInstall");
		// Polls up to 300 × 100 ms = 30 s for the application thread to return.
		for (int i = 0; i < 300 && exitCode == null; i++) {
			Thread.sleep(100);
		}
		Assertions.assertEquals(23, exitCode, "no restart");
		// SWT starts only once per JVM, so the framework is stopped and the restart check runs in
		// a child process.
		EclipseStarter.shutdown();
		List<String> command = new ArrayList<>();
		// Same java binary, JVM arguments and class path as this JVM, with main running the job
		// aboutUpdated.
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), GuiJobsIT.class.getName(), "aboutUpdated"));
		// inheritIO shows the child's output in this build; waitFor returns its exit status, which
		// main sets to 0 only when both jobs pass.
		Assertions.assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), "the restarted application failed");
	}
}
