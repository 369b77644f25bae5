package eu.quasarel.esub.validator.utils.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates the installed test configurations. Each test configuration is a folder (holding its rule
 * files) in the user's test configuration directory.
 * This version refreshes the installed test configurations only: downloading new ones from the
 * remote repository is not part of it yet.
 */
public class UpdateTests {

	private static final Logger log = LogManager.getLogger(UpdateTests.class);

	/** Where the test configurations are installed */
	public static final Path TEST_CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".esubvalidator", "testconfigurations");

	private String proxyServer;
	private String proxyPort;

	/**
	 * The proxy for the download from the remote repository.
	 */
	public void setHttpProxy(boolean useProxy, String server, String port) {
		proxyServer = useProxy ? server : null;
		proxyPort = useProxy ? port : null;
	}

	public void clearHttpProxy() {
		proxyServer = null;
		proxyPort = null;
	}

	/**
	 * Re-reads the installed test configurations. A remote update (onlyLocal false) fails with a
	 * reason, as there is no download from the repository yet.
	 */
	public UpdateTestResult runTestUpdate(boolean onlyLocal) throws IOException {
		List<Path> installed = getInstalledTestConfigurations();
		log.debug("{} test configurations installed in {}", installed.size(), TEST_CONFIG_DIR);
		if (onlyLocal) {
			return new UpdateTestResult(true, null, Collections.emptyList());
		}
		log.debug("Remote update requested (proxy {}:{})", proxyServer, proxyPort);
		return new UpdateTestResult(false, "Downloading test configurations from the repository is not available in this version;"
				+ " the installed test configurations have been reloaded.", Collections.emptyList());
	}

	/**
	 * The folders of the installed test configurations, sorted by name.
	 */
	public static List<Path> getInstalledTestConfigurations() throws IOException {
		Files.createDirectories(TEST_CONFIG_DIR);
		try (Stream<Path> folders = Files.list(TEST_CONFIG_DIR)) {
			return folders.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
	}
}
