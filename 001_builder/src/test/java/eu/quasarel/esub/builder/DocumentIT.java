/*
 * Integration tests for document families and their versions, run through the deployed WAR. They
 * cover create, copy, update and delete, and the refusals that follow once a version is assigned
 * to a dossier and then locked with it. They also pick a main file and an attachment through the
 * file dialog, stream a stored file back, and hand paths to the file opener. The family and
 * version helpers create fresh records, each family under a unique companyId. The md5 helper
 * produces the lowercase hex digest that the server's checksums are compared against.
 */
package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Document families, versions, their files and the file jobs. The file dialogs open on the server's display and are
 * answered as a user does, with xdotool; the desktop's file opener is the stand-in of stubs/opener.
 */
class DocumentIT extends RestIT {

    /**
     * Each path handed to the file opener shows up as one line in this file.
     */
    private static final Path OPENED = Path.of("target/opened.log");

    private String family() throws Exception {
        return call("POST", "document/family", "{\"companyId\":\"" + unique("DOC") + "\",\"title\":\"Acute toxicity\"}").get("id").asText();
    }

    private JsonNode version(String familyId, String tag) throws Exception {
        return call("POST", "document/family/" + familyId + "/version", "{\"title\":\"Acute toxicity, rat\",\"versionTag\":\"" + tag + "\"}");
    }

    @Test
    void familyJobs() throws Exception {
        String companyId = unique("DOC");
        String id = call("POST", "document/family", "{\"companyId\":\"" + companyId + "\",\"title\":\"Acute toxicity\"}").get("id").asText();
        assertEquals(companyId, call("GET", "document/family/" + id, null).get("companyId").asText());
        assertTrue(call("GET", "document/family", null).findValuesAsText("companyId").contains(companyId));
        // A version is added before the family is renamed, so the versions list afterwards shows
        // that the rename kept exactly that version.
        String versionId = version(id, "v1").get("id").asText();
        assertEquals("Oral toxicity", call("PUT", "document/family/" + id, "{\"companyId\":\"" + companyId + "\",\"title\":\"Oral toxicity\"}").get("title").asText());
        assertEquals(List.of(versionId), call("GET", "document/family/" + id + "/versions", null).findValuesAsText("id"));
        // A family whose only version is unassigned deletes without objection.
        call("DELETE", "document/family/" + id, null);
        assertEquals(204, status);
        assertError(404, 2000, call("GET", "document/family/" + id, null));
    }

    @Test
    void versionJobs() throws Exception {
        String familyId = family();
        String base = "document/family/" + familyId + "/version/";
        JsonNode created = call("POST", "document/family/" + familyId + "/version", "{\"title\":\"Acute toxicity, rat\",\"versionTag\":\"v1\",\"confidential\":true}");
        String id = created.get("id").asText();
        assertEquals("EDITABLE", created.at("/status/value").asText());
        assertEquals("v1", call("GET", base + id, null).get("versionTag").asText());
        // The entry view reports the same status as the version.
        assertEquals("EDITABLE", call("GET", base + id + "/entry", null).get("status").asText());

        // POSTing an empty body to an existing version copies it: the copy is tagged "Copy of v1"
        // and keeps confidential true.
        String copyId = call("POST", base + id, "{}").get("id").asText();
        JsonNode copy = call("GET", base + copyId, null);
        assertEquals("Copy of v1 true", copy.get("versionTag").asText() + " " + copy.get("confidential").asText());
        ((ObjectNode) copy).put("id", id).put("versionTag", "v2");
        assertEquals(copyId, call("PUT", base + copyId, copy).get("id").asText());
        assertEquals("v1 v2", call("GET", base + id, null).get("versionTag").asText() + " " + call("GET", base + copyId, null).get("versionTag").asText());
        call("DELETE", base + copyId, null);
        assertEquals(204, status);
        // Reading the deleted copy afterwards is refused with a 400.
        assertError(400, 2200, call("GET", base + copyId, null));

        ((ObjectNode) created).put("title", "Acute toxicity, rat (final)");
        assertEquals("Acute toxicity, rat (final)", call("PUT", base + id, created).get("title").asText());
        // The most-recently-used list, cut to one entry, shows the version that was just updated.
        assertEquals(id, call("GET", "document/mru?amount=1", null).at("/0/versionId").asText());
    }

    @Test
    void guardsOfUsedAndLockedVersions() throws Exception {
        String familyId = family();
        String base = "document/family/" + familyId + "/version/";
        JsonNode version = version(familyId, "v1");
        String id = version.get("id").asText();
        String project = "dossier/project/" + call("POST", "dossier/project", "{\"companyId\":\"" + unique("D") + "\",\"title\":\"Dossier\",\"tocSource\":\"PPP_02.00.00\"}").get("id").asText();
        String dossierVersion = call("POST", project + "/version", "{\"header\":{\"versionTitle\":\"First\"},\"status\":{\"value\":\"EDITABLE\"}}").get("id").asText();
        String node = call("GET", project + "/versions/" + dossierVersion + "/toc/nodes", null).at("/0/id").asText();
        // Assigning the version to the first ToC node of an editable dossier version is what
        // brings the guards below into force.
        call("POST", "toc/node/" + node + "/document/" + familyId + "/version/" + id, null);
        assertEquals(200, status);

        // While the version is assigned, neither it nor its family can be deleted.
        assertError(400, 6720, call("DELETE", base + id, null));
        assertError(400, 6220, call("DELETE", "document/family/" + familyId, null));
        // Locking the dossier version also locks the assigned document version, so the update and
        // delete after this fail with other codes than before.
        call("PUT", project + "/version/" + dossierVersion + "/status", "\"LOCKED\"");
        assertEquals("LOCKED", call("GET", base + id + "/entry", null).get("status").asText());
        assertError(400, 6700, call("PUT", base + id, version));
        assertError(400, 6710, call("DELETE", base + id, null));
        // The family can no longer be renamed or deleted either.
        assertError(400, 6200, call("PUT", "document/family/" + familyId, "{\"companyId\":\"X\",\"title\":\"X\"}"));
        assertError(400, 6210, call("DELETE", "document/family/" + familyId, null));
    }

    @Test
    void mainFileIsPickedInTheDialogAndStreamed() throws Exception {
        String familyId = family();
        String base = "document/family/" + familyId + "/version/";
        String id = version(familyId, "v1").get("id").asText();
        // The PDF is copied into a fresh temporary folder under target, so the dialog sees only
        // the files created here.
        Path pdf = Files.copy(Path.of("data/dummy.pdf"), Files.createTempDirectory(Path.of("target").toAbsolutePath(), "pdf").resolve("report.pdf"));
        Path txt = Files.writeString(pdf.resolveSibling("notes.txt"), "lab notes");

        // Opened on that folder, the dialog yields report.pdf as the main file.
        JsonNode picked = withDialog(base + id + "/main", "Select Main File", pdf.getParent() + "/", 1, "Delete", "Return");
        assertEquals(pdf.toString(), picked.at("/mainFile/source").asText());
        // The server's MD5 is lowercased before it is compared with the lowercase hex that md5
        // builds.
        assertEquals(md5(pdf), picked.at("/mainFile/md5").asText().toLowerCase());
        Path typed = Files.copy(pdf, pdf.resolveSibling("typed.pdf"));
        // Typing a full path picks that file; escaping the dialog afterwards keeps the current
        // main file, typed.pdf.
        assertEquals(typed.toString(), withDialog(base + id + "/main", "Select Main File", typed.toString(), 0, "Return").at("/mainFile/source").asText());
        assertEquals(typed.toString(), withDialog(base + id + "/main", "Select Main File", "", 0, "Escape").at("/mainFile/source").asText());
        // A text file as the main file is refused with a 500.
        assertError(500, 4000, withDialog(base + id + "/main", "Select Main File", txt.toString(), 0, "Return"));

        String fileId = picked.at("/mainFile/id").asText();
        // The file is fetched with HttpClient directly because its body is raw PDF bytes, not
        // JSON.
        HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(URL + "file/" + fileId)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", file.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(Files.readAllBytes(pdf), file.body());

        // Removing the main file sets it to null, after which the stored file id answers 404.
        assertTrue(call("DELETE", base + id + "/main", null).get("mainFile").isNull());
        assertError(404, 2000, call("GET", "file/" + fileId, null));
    }

    @Test
    void attachmentIsPickedInTheDialog() throws Exception {
        String familyId = family();
        String base = "document/family/" + familyId + "/version/";
        String id = version(familyId, "v1").get("id").asText();
        Path txt = Files.writeString(Files.createTempDirectory(Path.of("target").toAbsolutePath(), "att").resolve("notes.txt"), "lab notes");

        // The attachment takes the file name as its title and keeps the full path as its source.
        JsonNode attachment = withDialog(base + id + "/attachment", "Select Attachment", txt.getParent() + "/", 1, "Delete", "Return").at("/attachments/0");
        assertEquals("notes.txt", attachment.get("title").asText());
        assertEquals(txt.toString(), attachment.get("source").asText());
        assertEquals(md5(txt), attachment.get("md5").asText().toLowerCase());
        assertEquals("notes.txt", call("GET", base + id, null).at("/attachments/0/title").asText());
    }

    @Test
    void fileAndFolderGoToTheFileOpener() throws Exception {
        Files.deleteIfExists(OPENED);
        Path pdf = Path.of("data/dummy.pdf").toAbsolutePath();
        call("POST", "file/util/open", pdf.toString());
        assertEquals(204, status);
        // missing.pdf is sent too but leaves no line: only two lines are expected, the PDF's path
        // and, from openFolder, its parent folder.
        call("POST", "file/util/open", pdf.resolveSibling("missing.pdf").toString());
        call("POST", "file/util/openFolder", pdf.toString());
        assertEquals(List.of(pdf.toString(), pdf.getParent().toString()), awaitLines(OPENED, 2));
    }

    /**
     * BigInteger with signum 1 keeps the digest non-negative, and %032x pads it to 32 hex digits,
     * so a digest with a leading zero byte still prints at full length.
     */
    private static String md5(Path file) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
    }
}
