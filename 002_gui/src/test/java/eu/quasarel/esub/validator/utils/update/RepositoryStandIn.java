package eu.quasarel.esub.validator.utils.update;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the test configuration repository stand-in (stubs/testconfig-repo) for the tests, as the
 * README starts it, on a free port; it is stopped when the JVM ends.
 */
public final class RepositoryStandIn {

	private RepositoryStandIn() {
	}

	/**
	 * @return the URL of the repository serving the folder
	 */
	public static String start(Path folder) throws Exception {
		int port;
		// Port 0 makes the system pick a free port. The socket is closed at once so that the
		// server process can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs RepoServer.java as a source file with the JVM running the tests. The relative paths
		// (../stubs, target) assume the working directory is the module folder.
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/testconfig-repo/RepoServer.java", String.valueOf(port), folder.toString())
				.redirectErrorStream(true).redirectOutput(Paths.get("target", "repository-" + port + ".log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 300 times, 100 ms apart (about 30 s), until the port accepts a connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return "http://localhost:" + port + "/";
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the repository stand-in did not start on port " + port);
	}

	public static void delete(Path folder) throws IOException {
		UpdateTests.delete(folder);
	}
}
