package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The IUCLID jobs against the stand-in of stubs/iuclid, which the build starts where the default settings point. Job
 * changes are read as a client of the WebSocket endpoint gets them.
 */
class IuclidIT extends RestIT {

    private static final String WS = System.getProperty("builder.url", "http://localhost:8080/esub-builder/rest/")
            .replaceFirst("^http", "ws").replaceFirst("rest/$", "ws");

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    @Test
    void settingsAboutAndHealth() throws Exception {
        JsonNode settings = call("GET", "iuclid/settings", null);
        assertEquals("http://localhost:8280", settings.get("url").asText());
        String auth = settings.get("authorization").asText();
        assertError(500, -1, call("POST", "iuclid/settings", "{\"url\":\"http://localhost:8281\",\"authorization\":\"" + auth + "\"}"));
        JsonNode wrongUser = call("POST", "iuclid/settings", "{\"url\":\"http://localhost:8280\",\"authorization\":\"Basic eDp5\"}");
        assertError(500, -1, wrongUser);
        assertTrue(wrongUser.get("message").asText().contains("401"), wrongUser.get("message").asText());
        assertEquals(settings, call("GET", "iuclid/settings", null));
        assertEquals(settings, call("POST", "iuclid/settings", settings));

        assertEquals("IUCLID 6 stand-in", call("GET", "iuclid/about", null).get("name").asText());
        assertEquals("UP", call("GET", "iuclid/health", null).get("status").asText());
    }

    @Test
    void jobsCreateAndUpdateTheLiteratureReference() throws Exception {
        String familyId = call("POST", "document/family", "{\"companyId\":\"" + unique("LIT") + "\",\"title\":\"Acute toxicity\"}").get("id").asText();
        String versionId = call("POST", "document/family/" + familyId + "/version", "{\"title\":\"Acute toxicity, rat\",\"versionTag\":\"v1\"}").get("id").asText();
        Path pdf = Files.copy(Path.of("data/dummy.pdf"), Files.createTempDirectory(Path.of("target").toAbsolutePath(), "lit").resolve("Pr\u00fcfbericht 1.pdf"));
        String main = "document/family/" + familyId + "/version/" + versionId + "/main";
        withDialog(main, "Select Main File", pdf.getParent() + "/", 1, "Delete", "Return");
        String project = call("POST", "dossier/project", "{\"companyId\":\"" + unique("D") + "\",\"title\":\"Dossier\",\"tocSource\":\"PPP_02.00.00\"}").get("id").asText();
        String dossierVersion = call("POST", "dossier/project/" + project + "/version", "{\"header\":{\"versionTitle\":\"First\"},\"status\":{\"value\":\"EDITABLE\"}}").get("id").asText();
        String node = call("GET", "dossier/project/" + project + "/versions/" + dossierVersion + "/toc/nodes", null).at("/0/id").asText();
        call("POST", "toc/node/" + node + "/document/" + familyId + "/version/" + versionId, null);
        String jobs = "iuclid/job/project/" + project + "/version/" + dossierVersion + "/toc/node/" + node;
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(WS), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                messages.add(data.toString());
                socket.request(1);
                return null;
            }
        }).join();

        JsonNode job = call("POST", jobs, null).get(0);
        assertEquals(versionId, job.get("documentVersionId").asText());
        assertEquals("NEW", job.get("status").asText());
        assertEquals(job, call("GET", "iuclid/job/" + versionId, null));
        JsonNode created = run("CREATED");
        assertEquals(1, call("GET", "iuclid/health", null).get("attachments").asInt());
        call("POST", jobs, null);
        run("NOCHANGE");

        Files.write(pdf, "% revised\n".getBytes(), StandardOpenOption.APPEND);
        withDialog(main, "Select Main File", pdf.getParent() + "/", 1, "Delete", "Return");
        Path moved = Files.move(pdf, pdf.resolveSibling("moved"));
        call("POST", jobs, null);
        assertEquals(8100, run("ERROR").at("/error/errorId").asInt());
        Files.move(moved, pdf);
        JsonNode updated = run("UPDATED");
        assertEquals(created.get("literatureReferenceId"), updated.get("literatureReferenceId"));
        assertEquals(2, call("GET", "iuclid/health", null).get("attachments").asInt());
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();

        call("DELETE", "iuclid/job/" + versionId, null);
        assertNull(call("GET", "iuclid/job/" + versionId, null));
        call("POST", jobs, null);
        call("DELETE", "iuclid/job", null);
        assertEquals(0, call("GET", "iuclid/job", null).size());
        call("DELETE", "iuclid/literature", null);
        assertEquals(0, call("GET", "iuclid/health", null).get("documents").asInt());
    }

    /**
     * Runs the new and failed jobs and returns the job of the next WebSocket message, which must report the given
     * status.
     */
    private JsonNode run(String status) throws Exception {
        assertEquals("EXECUTE", call("POST", "iuclid/job/run", null).at("/0/status").asText());
        String message = messages.poll(30, TimeUnit.SECONDS);
        JsonNode job = JSON.readTree(message).get("job");
        assertEquals(status, job.get("status").asText(), message);
        assertEquals(job, call("GET", "iuclid/job/" + job.get("documentVersionId").asText(), null));
        return job;
    }
}
