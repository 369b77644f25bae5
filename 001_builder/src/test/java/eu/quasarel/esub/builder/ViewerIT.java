/*
 * Tests the viewer endpoints through RestIT's call helper. GET viewer must report the stubs/viewer
 * folder read from target/registry.txt, and an empty path once the registry holds no viewer entry.
 * POST viewer/open must start the viewer on the given submission, which the viewer records in
 * opened.log.
 */
package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Finding and starting the eSubmission Viewer, through the stand-ins of stubs/ that start.sh puts in place.
 */
class ViewerIT extends RestIT {

    private static final Path REGISTRY = Path.of("target/registry.txt");
    /**
     * Absolute and normalized so its string equals the reported path and can be put into the JSON
     * body.
     */
    private static final Path VIEWER = Path.of("../stubs/viewer").toAbsolutePath().normalize();

    @Test
    void viewerPathComesFromTheRegistry() throws Exception {
        assertEquals(VIEWER.toString(), call("GET", "viewer", null).get("path").asText());
        List<String> entries = Files.readAllLines(REGISTRY);
        // Leaves a single entry under another key; the finally block writes the saved lines back
        // so the other test still finds the viewer.
        Files.writeString(REGISTRY, "HKEY_CURRENT_USER\\Software\\Other\\1.0\tInstallPath\tREG_SZ\t/opt/other\n");
        try {
            assertEquals("", call("GET", "viewer", null).get("path").asText());
        } finally {
            Files.write(REGISTRY, entries);
        }
    }

    @Test
    void openViewerStartsItOnTheSubmission() throws Exception {
        Path log = VIEWER.resolve("opened.log");
        // Deleted first so awaitLines sees only the line this call writes.
        Files.deleteIfExists(log);
        call("POST", "viewer/open", "{\"viewerPath\":\"" + VIEWER + "\",\"submissionPath\":\"/tmp/dossier/main.caddy\"}");
        assertEquals(204, status);
        assertEquals(List.of("/tmp/dossier/main.caddy"), awaitLines(log, 1));
        // /tmp holds no eSubmissionViewer.exe and must be refused.
        assertError(500, 1000, call("POST", "viewer/open", "{\"viewerPath\":\"/tmp\",\"submissionPath\":\"x\"}"));
        Path other = Files.createDirectories(Path.of("target/other-viewer").toAbsolutePath());
        // REPLACE_EXISTING lets reruns overwrite an earlier copy; the same executable outside the
        // reported folder must still be refused.
        Files.copy(VIEWER.resolve("eSubmissionViewer.exe"), other.resolve("eSubmissionViewer.exe"), StandardCopyOption.REPLACE_EXISTING);
        assertError(500, 1000, call("POST", "viewer/open", "{\"viewerPath\":\"" + other + "\",\"submissionPath\":\"x\"}"));
    }
}
