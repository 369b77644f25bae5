package eu.quasarel.esub.validator.utils.update;

import eu.quasarel.esub.validator.gui.SettingsIdentifiers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates the installed test configurations. Each test configuration is a folder in the user's test
 * configuration directory, named after it, holding its Schematron rule files (*.sch) and its
 * descriptor (testconfig.properties: name, version, description).
 * The repository at TESTCONFIG_REPO_URL lists its test configurations in its index (index.txt, one
 * a line: name, version and the zip archive of the folder, relative to the repository URL).
 */
public class UpdateTests {

	private static final Logger log = LogManager.getLogger(UpdateTests.class);

	/** Where the test configurations are installed */
	public static final Path TEST_CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".esubvalidator", "testconfigurations");

	/** The descriptor in the folder of each test configuration */
	public static final String DESCRIPTOR = "testconfig.properties";

	/** The index of the repository, relative to its URL */
	public static final String INDEX = "index.txt";

	/**
	 * Applies both to connecting and to each read, so 30 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private String proxyServer;
	private String proxyPort;

	/**
	 * The proxy for the download from the remote repository.
	 */
	public void setHttpProxy(boolean useProxy, String server, String port) {
		// Without useProxy both stay null, so open() connects directly.
		proxyServer = useProxy ? server : null;
		proxyPort = useProxy ? port : null;
	}

	public void clearHttpProxy() {
		proxyServer = null;
		proxyPort = null;
	}

	/**
	 * A local update (onlyLocal) re-reads the installed test configurations only. A remote update
	 * reads the index of the repository and installs each test configuration that is not installed
	 * or has a higher version there; the result names the ones installed. An archive that cannot be
	 * downloaded or is no test configuration leaves the installed version as it was and makes the
	 * result a failure naming it.
	 * @throws ConnectException if the repository (or the proxy) cannot be reached
	 * @throws UnknownHostException if the host of the repository (or of the proxy) is unknown
	 */
	public UpdateTestResult runTestUpdate(boolean onlyLocal) throws IOException {
		// This also creates the test configuration directory, which install() needs as the place
		// of its downloads.
		List<Path> installed = getInstalledTestConfigurations();
		log.debug("{} test configurations installed in {}", installed.size(), TEST_CONFIG_DIR);
		if (onlyLocal) {
			return new UpdateTestResult(true, null, Collections.emptyList());
		}
		String url = SettingsIdentifiers.TESTCONFIG_REPO_URL.getValue().trim();
		URI repository = URI.create(url.endsWith("/") ? url : url + "/");
		log.debug("Updating test configurations from <{}> (proxy {}:{})", repository, proxyServer, proxyPort);
		List<String[]> index = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(open(repository.resolve(INDEX)), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Fields are split on any whitespace. Lines with fewer than three fields or
				// starting with # are skipped, and extra fields are ignored.
				String[] entry = line.trim().split("\\s+");
				if (entry.length >= 3 && !entry[0].startsWith("#")) {
					index.add(entry);
				}
			}
		} catch (ConnectException | UnknownHostException e) {
			// Rethrown so the caller can tell an unreachable repository from an unreadable index.
			throw e;
		} catch (IOException e) {
			return new UpdateTestResult(false, "Could not read the index of the repository: " + e.getMessage(), Collections.emptyList());
		}

		List<String> updated = new ArrayList<>();
		StringBuilder failures = new StringBuilder();
		for (String[] entry : index) {
			Path folder = TEST_CONFIG_DIR.resolve(entry[0]).normalize();
			// Only a direct child of the directory is accepted. Names like "../x", "a/b" or "."
			// fail here.
			if (!TEST_CONFIG_DIR.equals(folder.getParent())) {
				failures.append("\n").append(entry[0]).append(": not a test configuration name");
			} else if (!Files.isDirectory(folder) || compareVersions(entry[1], getVersion(folder)) > 0) {
				try {
					install(repository.resolve(entry[2]), folder);
					updated.add(entry[0]);
					log.info("Installed test configuration {} {}", entry[0], entry[1]);
				} catch (ConnectException | UnknownHostException e) {
					// An unreachable network ends the whole update. Test configurations installed
					// before this point stay installed.
					throw e;
				} catch (IOException e) {
					log.warn("Could not install test configuration " + entry[0], e);
					failures.append("\n").append(entry[0]).append(": ").append(e.getMessage());
				}
			}
		}
		// Any failure makes the result a failure, but it still lists what was installed.
		if (failures.length() > 0) {
			return new UpdateTestResult(false, "Could not install these test configurations:" + failures
					+ (updated.isEmpty() ? "" : "\n\nInstalled: " + String.join(", ", updated)), updated);
		}
		return new UpdateTestResult(true, null, updated);
	}

	/**
	 * Unpacks the archive into a new folder beside the installed ones and, if it holds a descriptor,
	 * puts it in the place of the installed folder.
	 */
	private void install(URI archive, Path folder) throws IOException {
		// Made in the parent of TEST_CONFIG_DIR, so a half-unpacked download is never listed as
		// installed. The move below then stays within one folder tree.
		Path download = Files.createTempDirectory(TEST_CONFIG_DIR.getParent(), "download");
		try {
			try (ZipInputStream zip = new ZipInputStream(open(archive))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					Path target = download.resolve(entry.getName()).normalize();
					// An entry whose path leaves the download folder, e.g. "../x", rejects the
					// whole archive.
					if (!target.startsWith(download)) {
						throw new IOException("the archive " + archive + " holds the path " + entry.getName());
					}
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else {
						Files.createDirectories(target.getParent());
						// Copies the current entry only, because the zip stream ends at each
						// entry's end. A duplicate entry fails, since the target already exists.
						Files.copy(zip, target);
					}
				}
			}
			// The descriptor must be at the archive's root, not in a subfolder.
			if (!Files.isRegularFile(download.resolve(DESCRIPTOR))) {
				throw new IOException("the archive " + archive + " is no test configuration (no " + DESCRIPTOR + ")");
			}
			// The old folder is removed only after the archive has passed the checks. Between
			// delete and move, the test configuration is missing.
			delete(folder);
			Files.move(download, folder);
		} finally {
			// After a successful move the download path no longer exists, so this only removes
			// what a failure left behind.
			delete(download);
		}
	}

	/**
	 * The answer of the repository, through the proxy if one is set.
	 */
	private InputStream open(URI uri) throws IOException {
		Proxy proxy = proxyServer == null ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, Integer.parseInt(proxyPort.trim())));
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(proxy);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// Any final status but 200 becomes an IOException naming that status.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("<" + uri + "> answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
		}
		return connection.getInputStream();
	}

	/**
	 * The version in the descriptor of the installed test configuration, empty if it has none.
	 */
	private static String getVersion(Path folder) throws IOException {
		Properties descriptor = new Properties();
		Path file = folder.resolve(DESCRIPTOR);
		if (Files.isRegularFile(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				descriptor.load(in);
			}
		}
		// A missing descriptor or version gives "". Any version in the index compares higher than
		// that, so the folder is reinstalled.
		return descriptor.getProperty("version", "").trim();
	}

	/**
	 * Compares dotted versions part by part, numbers as numbers (1.10 is higher than 1.9), a missing
	 * part as 0.
	 */
	private static int compareVersions(String version, String other) {
		// Examples: 1.10 against 1.9 gives positive, 1.2 against 1.2.0 gives 0, and "1.0-beta"
		// against "1.0" compares its non-numeric part as text.
		String[] parts = version.split("\\.");
		String[] otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			String part = i < parts.length ? parts[i] : "0";
			String otherPart = i < otherParts.length ? otherParts[i] : "0";
			// BigInteger compares digit runs of any length without overflow.
			int result = part.matches("\\d+") && otherPart.matches("\\d+")
					? new BigInteger(part).compareTo(new BigInteger(otherPart)) : part.compareTo(otherPart);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	static void delete(Path folder) throws IOException {
		if (Files.exists(folder)) {
			try (Stream<Path> paths = Files.walk(folder)) {
				// Reverse order puts each file before its folder, so every folder is empty when it
				// is deleted.
				for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(path);
				}
			}
		}
	}

	/**
	 * The folders of the installed test configurations, sorted by name.
	 */
	public static List<Path> getInstalledTestConfigurations() throws IOException {
		// Creating the directory first means a fresh install lists no test configurations instead
		// of failing.
		Files.createDirectories(TEST_CONFIG_DIR);
		try (Stream<Path> folders = Files.list(TEST_CONFIG_DIR)) {
			// Only folders count, so stray files in the directory are ignored.
			return folders.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
	}
}
