/*
 * Checks UpdateTests' download of test configurations against a local HTTP repository that
 * RepositoryStandIn starts once for the class, serving target/test-repository. Before each test
 * the installed folder DIR is deleted, the repository index is emptied and the repository URL
 * setting is pointed at the server. Tests then write configuration folders into the repository,
 * listing them in the index, or into DIR as already installed. They run runTestUpdate and compare
 * the returned names, the installed rule.sch texts and the failure reasons.
 */
package eu.quasarel.esub.validator.utils.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.quasarel.esub.validator.gui.SettingsIdentifiers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the test configuration update, against the repository stand-in serving a folder
 * that each test fills.
 */
class UpdateTestsTest {

	private static final Path DIR = UpdateTests.TEST_CONFIG_DIR;
	private static Path repository;
	private static String url;

	@BeforeAll
	static void startRepository() throws Exception {
		// Created once for the class, so folders written by earlier tests stay on disk; only the
		// index is emptied before each test, which leaves them unlisted.
		repository = Files.createDirectories(Paths.get("target/test-repository").toAbsolutePath());
		// The returned URL ends in a slash, so url + "c.zip" and url + "elsewhere" below name
		// paths under the served folder.
		url = RepositoryStandIn.start(repository);
	}

	@BeforeEach
	void empty() throws Exception {
		RepositoryStandIn.delete(DIR);
		Files.write(repository.resolve(UpdateTests.INDEX), new byte[0]);
		// Reset each time because noRepositoryAtTheUrl points the setting elsewhere.
		SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue(url);
	}

	/** Puts the test configuration with one rule file into the folder (of the repository, if indexed) */
	private static void config(Path parent, String name, String version, String rule, boolean indexed) throws Exception {
		// For name "a" and version "1.9" this writes a descriptor "name=a\nversion=1.9\n" and
		// appends the index line "a 1.9 a.zip". No a.zip file exists, so the server builds the zip
		// from folder a when it is asked for.
		Path folder = Files.createDirectories(parent.resolve(name));
		Files.writeString(folder.resolve(UpdateTests.DESCRIPTOR), "name=" + name + "\nversion=" + version + "\n");
		Files.writeString(folder.resolve("rule.sch"), rule);
		if (indexed) {
			Files.writeString(repository.resolve(UpdateTests.INDEX), name + " " + version + " " + name + ".zip\n", StandardOpenOption.APPEND);
		}
	}

	private static List<String> update() throws Exception {
		// Passes the result's reason as the failure message, so a failed update shows why.
		UpdateTestResult result = new UpdateTests().runTestUpdate(false);
		assertTrue(result.isSuccess(), result.getReason());
		return result.getTestConfigs();
	}

	@Test
	void installsWhatIsNotInstalledOrHasAHigherVersion() throws Exception {
		// b is offered at 1.0 while 2.0 is installed, so only a should be installed; b's installed
		// rule must stay untouched.
		config(repository, "a", "1.9", "<old/>", true);
		config(repository, "b", "1.0", "<b/>", true);
		config(DIR, "b", "2.0", "<installed/>", false);
		// With true nothing is installed: no names come back and no folder a appears.
		assertEquals(List.of(), new UpdateTests().runTestUpdate(true).getTestConfigs());
		assertFalse(Files.exists(DIR.resolve("a")), "a local update downloaded");

		assertEquals(List.of("a"), update());
		assertEquals("<old/>", Files.readString(DIR.resolve("a/rule.sch")));
		assertEquals("<installed/>", Files.readString(DIR.resolve("b/rule.sch")));
		assertEquals(List.of(), update());

		// The index is replaced, not appended to, so a is listed only at 1.10. The test expects
		// 1.10 to rank above 1.9, that is, the version parts are compared as numbers (10 > 9)
		// rather than as text, where "1.10" sorts before "1.9".
		Files.write(repository.resolve(UpdateTests.INDEX), new byte[0]);
		config(repository, "a", "1.10", "<new/>", true);
		assertEquals(List.of("a"), update());
		assertEquals("<new/>", Files.readString(DIR.resolve("a/rule.sch")));
	}

	@Test
	void brokenArchiveKeepsTheInstalledVersion() throws Exception {
		config(DIR, "c", "1.0", "<installed/>", false);
		// A real c.zip file holding plain text; the server sends an existing file as it is rather
		// than zipping the folder.
		Files.writeString(repository.resolve("c.zip"), "no zip");
		Files.writeString(repository.resolve(UpdateTests.INDEX), "c 2.0 c.zip\n");
		config(repository, "d", "1.0", "<d/>", true);

		UpdateTestResult result = new UpdateTests().runTestUpdate(false);
		// The broken c makes the run fail, yet d is still installed and reported. The installed c
		// keeps its 1.0 rule, and both folders are listed in name order.
		assertFalse(result.isSuccess());
		assertTrue(result.getReason().contains("c: the archive " + url + "c.zip is no test configuration"), result.getReason());
		assertEquals(List.of("d"), result.getTestConfigs());
		assertEquals("<installed/>", Files.readString(DIR.resolve("c/rule.sch")));
		assertEquals(List.of(DIR.resolve("c"), DIR.resolve("d")), UpdateTests.getInstalledTestConfigurations());
	}

	@Test
	void noRepositoryAtTheUrl() throws Exception {
		// The server finds neither a file nor a folder for /elsewhere/index.txt and answers 404,
		// which the reason must quote together with the full index URL.
		SettingsIdentifiers.TESTCONFIG_REPO_URL.setValue(url + "elsewhere");
		UpdateTestResult result = new UpdateTests().runTestUpdate(false);
		assertFalse(result.isSuccess());
		assertTrue(result.getReason().contains("<" + url + "elsewhere/index.txt> answered 404"), result.getReason());
	}
}
