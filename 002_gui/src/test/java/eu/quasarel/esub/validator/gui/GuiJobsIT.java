package eu.quasarel.esub.validator.gui;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import eu.quasarel.esub.validator.utils.update.RepositoryStandIn;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the built application (target/gui) in this JVM on Equinox, with the test classes as a
 * fragment of the validator bundle, and runs each job of WorkbenchJobs inside the running workbench.
 * The application starts with the repository stand-in serving the sample test configurations and
 * the setting to update them at start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiJobsIT {

	private static Class<?> jobs;

	@BeforeAll
	static void startApplication() throws Throwable {
		Path gui = Paths.get("target/gui").toAbsolutePath();
		Path home = Paths.get(System.getProperty("user.home"), ".esubvalidator");
		RepositoryStandIn.delete(home);
		// a rule file that runs through the XSLT implementation, and one the missing rule file job deletes
		Files.createDirectories(home.resolve("testconfigurations/ectd-eu-3.1"));
		Files.write(home.resolve("testconfigurations/ectd-eu-3.1/keys.sch"), ("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" "
				+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><sch:pattern><sch:rule context=\"submission\">"
				+ "<sch:assert test=\"title\">no title</sch:assert></sch:rule></sch:pattern></sch:schema>").getBytes());
		Files.createDirectories(home.resolve("testconfigurations/nees-2.0"));
		Files.write(home.resolve("testconfigurations/nees-2.0/gone.sch"), new byte[0]);
		String repository = RepositoryStandIn.start(Paths.get("../stubs/testconfig-repo/repository").toAbsolutePath());
		Files.write(home.resolve("settings.properties"), ("user.organization=Preset Org\ntestconfig.update.on.start=true\n"
				+ "testconfig.repository.url=" + repository + "\n").getBytes());

		Properties config = new Properties();
		try (Reader in = Files.newBufferedReader(gui.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		Map<String, String> props = new HashMap<>();
		config.forEach((key, value) -> props.put((String) key, (String) value));
		props.put("osgi.framework", gui.resolve("plugins/org.eclipse.osgi.jar").toUri().toString());
		props.put("osgi.syspath", gui.resolve("plugins").toString());
		props.put("osgi.bundles", props.get("osgi.bundles") + ",reference:" + Paths.get("target/test-classes").toAbsolutePath().toUri());
		props.put("osgi.configuration.area", Paths.get("target/it-configuration").toAbsolutePath().toUri().toString());
		props.put("osgi.instance.area", Paths.get("target/it-workspace").toAbsolutePath().toUri().toString());
		props.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[] { "-clearPersistedState" }, null);
		new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "application").start();
		for (Bundle bundle : context.getBundles()) {
			if ("eu.quasarel.esub.validator.gui".equals(bundle.getSymbolicName())) {
				jobs = bundle.loadClass("eu.quasarel.esub.validator.gui.WorkbenchJobs");
			}
		}
		job("awaitWorkbench");
	}

	@AfterAll
	static void stopApplication() throws Throwable {
		job("closeWorkbench");
		EclipseStarter.shutdown();
	}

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
}
