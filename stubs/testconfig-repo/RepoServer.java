/*
 * Stand-in for the test configuration repository of the desktop validator (002_gui), which is a
 * remote server this machine lacks: a plain HTTP file server (JDK com.sun.net.httpserver) for one
 * folder on localhost. A request for NAME.zip, where the folder holds a folder NAME but no such
 * file, is answered with a zip of that folder built at the time of the request, so the sample test
 * configurations ship as plain folders. A request in absolute form (http://host/path, as sent to a
 * proxy) is served by its path, so the stand-in can also be named as the proxy of the repository.
 *
 *     java stubs/testconfig-repo/RepoServer.java [port] [folder]
 *
 * Defaults: port 8380, folder stubs/testconfig-repo/repository (from the repository root).
 * Each request is printed to standard output.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RepoServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
		Path root = Paths.get(args.length > 1 ? args[1] : "stubs/testconfig-repo/repository").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			Path folder = Paths.get(file.toString().replaceFirst("\\.zip$", ""));
			byte[] body = null;
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else if (file.startsWith(root) && file.toString().endsWith(".zip") && Files.isDirectory(folder)) {
				body = zip(folder);
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Test configuration repository stand-in at http://localhost:" + port + "/ serving " + root);
	}

	/** The files of the folder, by their path inside it */
	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> walk = Files.walk(folder)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
