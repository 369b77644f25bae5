/*
 * Integration tests for dossier projects and their versions as these move through EDITABLE, LOCKED
 * and FROZEN. They also cover building and reordering ToC nodes, saving and deleting ToC
 * templates, and assigning document versions to nodes across several dossier versions. The helpers
 * project, version, status, nodes and documents wrap the REST paths so that tests pass only ids,
 * and project gives every project a unique companyId. Assertions often join several JSON values
 * into one string or list so that a single comparison checks them together.
 */
package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Dossier projects, their versions and status changes, the ToC, its nodes and document assignments, and
 * ToC templates, through the deployed WAR.
 */
class DossierIT extends RestIT {

    /**
     * Picklist codes that a project update sends along with companyId and title.
     */
    private static final String PICKLISTS = "\"regulatoryType\":{\"code\":\"PPP\"},\"applicationType\":{\"code\":\"NEW\"},\"rapporteur\":{\"code\":\"AT\"}";

    private String project(String tocSource) throws Exception {
        return call("POST", "dossier/project", "{\"companyId\":\"" + unique("D") + "\",\"title\":\"Dossier\",\"tocSource\":\"" + tocSource + "\"}")
                .get("id").asText();
    }

    private String version(String projectId, String title) throws Exception {
        return call("POST", "dossier/project/" + projectId + "/version", "{\"header\":{\"versionTitle\":\"" + title + "\"}}").get("id").asText();
    }

    /**
     * The new status is sent as a JSON string, so it is wrapped in quotes.
     */
    private JsonNode status(String projectId, String versionId, String status) throws Exception {
        return call("PUT", "dossier/project/" + projectId + "/version/" + versionId + "/status", "\"" + status + "\"");
    }

    private JsonNode nodes(String projectId, String versionId) throws Exception {
        return call("GET", "dossier/project/" + projectId + "/versions/" + versionId + "/toc/nodes", null);
    }

    private JsonNode documents(String projectId, String versionId, String nodeId) throws Exception {
        return call("GET", "dossier/project/" + projectId + "/versions/" + versionId + "/toc/node/" + nodeId + "/documents", null);
    }

    @Test
    void projectAndVersionLifecycle() throws Exception {
        String p = project("PPP_02.00.00");
        assertEquals("PPP_02.00.00", call("GET", "dossier/project/" + p, null).get("tocSource").asText());
        assertTrue(call("GET", "dossier/project", null).findValuesAsText("id").contains(p));
        JsonNode updated = call("PUT", "dossier/project/" + p, "{\"companyId\":\"" + unique("D") + "\",\"title\":\"Renamed\"," + PICKLISTS + "}");
        assertEquals("Renamed", updated.get("title").asText());

        JsonNode v1 = call("POST", "dossier/project/" + p + "/version", "{\"header\":{\"versionTitle\":\"First\"}}");
        String v = v1.get("id").asText();
        assertEquals("EDITABLE", v1.at("/status/value").asText());
        JsonNode tree = nodes(p, v);
        // A version of a PPP_02.00.00 project starts with that template's ToC: the third root is
        // Document M, its first child is MCA 1, and the root count equals the template's.
        assertEquals("Document M", tree.get(2).get("name").asText());
        assertEquals("MCA 1", tree.get(2).at("/children/0/name").asText());
        assertEquals(tree.size(), call("GET", "toc/template/PPP_02.00.00", null).get("nodes").size());

        String other = project("PPP_02.00.00");
        String otherVersion = version(other, "Other");
        // A version id paired with a project it does not belong to is refused.
        assertError(400, 2200, call("PUT", "dossier/project/" + other + "/version/" + v, v1));
        List<CompletableFuture<HttpResponse<String>>> answers = new ArrayList<>();
        // 100 publish requests go out at once, alternating between the two versions by i % 2; each
        // must answer 200, with its body as the failure message.
        for (int i = 0; i < 100; i++) {
            String path = i % 2 == 0 ? p + "/version/" + v : other + "/version/" + otherVersion;
            answers.add(HTTP.sendAsync(HttpRequest.newBuilder(URI.create(URL + "dossier/project/" + path + "/publish")).build(), BodyHandlers.ofString()));
        }
        for (CompletableFuture<HttpResponse<String>> answer : answers) {
            assertEquals(200, answer.join().statusCode(), answer.join().body());
        }

        ((ObjectNode) v1.get("header")).put("versionTitle", "First edited");
        assertEquals("First edited", call("PUT", "dossier/project/" + p + "/version/" + v, v1).at("/header/versionTitle").asText());
        // A second version cannot be created while the first is still editable.
        assertError(400, 6530, call("POST", "dossier/project/" + p + "/version", "{\"header\":{\"versionTitle\":\"Second\"}}"));
        // EDITABLE cannot go straight to FROZEN.
        assertError(500, 6510, status(p, v, "FROZEN"));

        assertEquals("LOCKED", status(p, v, "LOCKED").at("/status/value").asText());
        JsonNode pubs = call("GET", "dossier/project/" + p + "/publish", null);
        // Once locked, the project lists both publication formats, each still EMPTY.
        assertEquals("[CADDY_XML, GHSTS]", pubs.findValuesAsText("format").toString());
        assertEquals("[EMPTY, EMPTY]", pubs.findValuesAsText("status").toString());
        // A locked version blocks editing and deleting both the project and the version.
        assertError(400, 6400, call("PUT", "dossier/project/" + p, "{\"companyId\":\"X\",\"title\":\"X\"," + PICKLISTS + "}"));
        assertError(400, 6410, call("DELETE", "dossier/project/" + p, null));
        assertError(400, 6540, call("PUT", "dossier/project/" + p + "/version/" + v, v1));
        assertError(400, 6550, call("DELETE", "dossier/project/" + p + "/version/" + v, null));
        assertEquals("FROZEN", status(p, v, "FROZEN").at("/status/value").asText());

        // A new version titled like the existing one, First edited, is refused.
        assertError(400, 2311, call("POST", "dossier/project/" + p + "/version", "{\"header\":{\"versionTitle\":\"First edited\"}}"));
        String v2 = version(p, "Second");
        // The new version copies the frozen version's ToC: the two trees match once every id and
        // parentId is stripped, since those are freshly assigned.
        assertEquals(tree.toString().replaceAll("\"(id|parentId)\":\"[^\"]+\"", ""),
                nodes(p, v2).toString().replaceAll("\"(id|parentId)\":\"[^\"]+\"", ""));
        // Version numbers run 1, 2 in creation order.
        assertEquals("[1, 2]", call("GET", "dossier/project/" + p + "/versions", null).findValuesAsText("versionNumber").toString());
        assertTrue(call("GET", "dossier/mru?amount=100", null).findValuesAsText("versionId").contains(v2));
        call("DELETE", "dossier/project/" + p + "/version/" + v2, null);
        assertEquals(204, status);
        // After v2 is deleted, the project counts one version again.
        assertEquals(1, call("GET", "dossier/project/" + p, null).get("versions").asInt());

        // A project whose only version is editable can be deleted whole.
        String empty = project("PPP_02.00.00");
        version(empty, "Only");
        call("DELETE", "dossier/project/" + empty, null);
        assertEquals(204, status);
        assertTrue(!call("GET", "dossier/project", null).findValuesAsText("id").contains(empty));
    }

    @Test
    void tocNodeJobs() throws Exception {
        // A Custom project starts with no ToC nodes, so every node here is added from scratch.
        String p = project("Custom");
        String v = version(p, "First");
        assertEquals("Custom", call("GET", "toc/dossier/" + v, null).get("name").asText());
        String a = call("POST", "dossier/project/" + p + "/versions/" + v + "/toc/node", "{\"name\":\"A\",\"heading\":\"Root A\"}").get("id").asText();
        String b = call("POST", "dossier/project/" + p + "/versions/" + v + "/toc/node", "{\"name\":\"B\",\"heading\":\"Root B\"}").get("id").asText();
        JsonNode child = call("POST", "toc/create/node/" + a + "/child", "{\"name\":\"A1\",\"heading\":\"Child 1\"}");
        // Creating a child or sibling answers with the parent node, so the new id is read from its
        // children: A1 at index 0 and A2 at index 1.
        String a1 = child.at("/children/0/id").asText();
        String a2 = call("POST", "toc/create/node/" + a1 + "/sibling", "{\"name\":\"A2\",\"heading\":\"Child 2\"}").at("/children/1/id").asText();
        // C becomes a root sibling that follows A.
        call("POST", "toc/create/node/" + a + "/sibling", "{\"name\":\"C\",\"heading\":\"Root C\"}");
        assertEquals("Renamed", call("PUT", "toc/node/" + b, "{\"name\":\"B\",\"heading\":\"Renamed\"}").get("heading").asText());

        // Moving A2 up puts it before A1, and moving A down swaps it with B, so the depth-first
        // names read B, A, A2, A1, C.
        call("PUT", "toc/move/node/" + a2 + "/up", "{}");
        call("PUT", "toc/move/node/" + a + "/down", "{}");
        assertEquals(204, status);
        JsonNode tree = nodes(p, v);
        assertEquals("[B, A, A2, A1, C]", tree.findValuesAsText("name").toString());
        // A2, now A's first child, carries the origin flag.
        assertTrue(tree.get(1).get("children").get(0).get("origin").asBoolean());

        // Deleting A removes its children too, and the remaining roots are renumbered to positions
        // 0 and 1.
        call("DELETE", "toc/delete/node/" + a, null);
        assertEquals(204, status);
        tree = nodes(p, v);
        assertEquals("[B, C]", tree.findValuesAsText("name").toString());
        assertEquals("[0, 1]", tree.findValuesAsText("position").toString());
    }

    @Test
    void templateJobs() throws Exception {
        String p = project("PPP_02.00.00");
        String v = version(p, "First");
        // The first root is deleted before saving so the template differs from PPP_02.00.00; the
        // saved template then starts with Document K.
        call("DELETE", "toc/delete/node/" + nodes(p, v).get(0).get("id").asText(), null);
        // A random eight-character short name makes the template id, and so the file name
        // shortName_01.00.00.xml, new on every run.
        String shortName = "T" + UUID.randomUUID().toString().substring(0, 8);
        String info = "{\"name\":\"Layout " + shortName + "\",\"shortName\":\"" + shortName
                + "\",\"version\":\"01.00.00\",\"versionTitle\":\"Mine\",\"owner\":\"Tester\"}";
        String templateId = shortName + "_01.00.00";
        assertEquals(shortName, call("POST", "toc/dossier/" + v + "/template", info).get("shortName").asText());
        // The test reads the saved file at this path relative to its own working directory.
        Path file = Path.of("data/toc-templates/custom", templateId + ".xml");
        assertTrue(Files.readString(file).contains("<shortName>" + shortName + "</shortName>"));
        // Saving the same template a second time fails.
        assertError(500, 1105, call("POST", "toc/dossier/" + v + "/template", info));

        JsonNode ids = call("GET", "toc/template", null);
        assertTrue(ids.get("standardIds").toString().contains("PPP_02.00.00"));
        assertTrue(ids.get("customIds").toString().contains(templateId));
        assertEquals("Document K", call("GET", "toc/template/" + templateId, null).at("/nodes/0/name").asText());
        // A project created from the saved template gets the same node names as the edited
        // version.
        String p2 = project(templateId);
        String v2 = version(p2, "First");
        assertEquals(nodes(p, v).findValuesAsText("name"), nodes(p2, v2).findValuesAsText("name"));

        // Deleting a template answers with the removed template and deletes its file; the standard
        // PPP_02.00.00 cannot be deleted and answers 404.
        assertEquals(shortName, call("DELETE", "toc/template/" + templateId, null).get("shortName").asText());
        assertFalse(Files.exists(file));
        assertFalse(call("GET", "toc/template", null).get("customIds").toString().contains(templateId));
        assertError(404, 2000, call("DELETE", "toc/template/PPP_02.00.00", null));
    }

    @Test
    void documentAssignmentsThroughVersions() throws Exception {
        String p = project("Custom");
        String v = version(p, "First");
        String n = call("POST", "dossier/project/" + p + "/versions/" + v + "/toc/node", "{\"name\":\"A\",\"heading\":\"Root A\"}").get("id").asText();
        String f = call("POST", "document/family", "{\"companyId\":\"" + unique("DOC") + "\",\"title\":\"Study\"}").get("id").asText();
        String[] d = new String[3];
        for (int i = 0; i < 3; i++) {
            d[i] = call("POST", "document/family/" + f + "/version", "{\"title\":\"Study\",\"versionTag\":\"v" + i
                    + "\",\"status\":{\"value\":\"EDITABLE\"}}").get("id").asText();
        }
        String doc = "toc/node/" + n + "/document/" + f + "/version/";

        // Each assignment answers with the node, whose documentCount grows by one, and assigning
        // the same version twice is refused.
        assertEquals(1, call("POST", doc + d[0], null).get("documentCount").asInt());
        assertError(400, 7000, call("POST", doc + d[0], null));
        assertEquals(2, call("POST", doc + d[1], null).get("documentCount").asInt());
        // Moving v1 up and then down again shows that the node keeps an explicit order of its
        // documents.
        call("PUT", doc + d[1] + "/move/up", null);
        assertEquals("[v1, v0]", documents(p, v, n).findValuesAsText("versionTag").toString());
        call("PUT", doc + d[1] + "/move/down", null);
        assertEquals("[v0, v1]", documents(p, v, n).findValuesAsText("versionTag").toString());
        assertEquals(1, call("DELETE", doc + d[1], null).get("documentCount").asInt());

        // Locking the dossier version locks the assigned v0 as well.
        status(p, v, "LOCKED");
        assertEquals("LOCKED", call("GET", "document/family/" + f + "/version/" + d[0], null).at("/status/value").asText());
        // Freezing fails while v2, added after the lock, is assigned; once it is removed the
        // freeze goes through and v0 becomes FROZEN.
        call("POST", doc + d[2], null);
        assertError(500, 6500, status(p, v, "FROZEN"));
        call("DELETE", doc + d[2], null);
        status(p, v, "FROZEN");
        assertEquals("FROZEN", call("GET", "document/family/" + f + "/version/" + d[0], null).at("/status/value").asText());

        // The second version inherits the node and its document, which is NO_CHANGE now and was
        // NEW in the previous version.
        String v2 = version(p, "Second");
        String n2 = nodes(p, v2).get(0).get("id").asText();
        JsonNode kept = documents(p, v2, n2).get(0);
        assertEquals("NO_CHANGE", kept.get("status").asText());
        assertEquals("NEW", kept.get("previousStatus").asText());
        // A PUT with v1 replaces v0 in the inherited assignment and marks it REPLACE.
        call("PUT", "toc/node/" + n2 + "/document/" + f + "/version/" + d[1], null);
        assertEquals("REPLACE v1", documents(p, v2, n2).get(0).get("status").asText() + " " + documents(p, v2, n2).at("/0/version/versionTag").asText());

        // Copying v into a new project gives one EDITABLE version titled Copy of First, whose
        // documents start again as NEW.
        JsonNode copy = call("POST", "dossier/project/" + p + "/versions/" + v + "/copy", "{\"companyId\":\"" + unique("C") + "\",\"title\":\"Copy\",\"tocSource\":\"Custom\"}");
        assertEquals(1, copy.get("versions").asInt());
        String cp = copy.get("id").asText();
        JsonNode cv = call("GET", "dossier/project/" + cp + "/versions", null).get(0);
        assertEquals("Copy of First EDITABLE", cv.get("versionTitle").asText() + " " + cv.get("status").asText());
        String cn = nodes(cp, cv.get("id").asText()).get(0).get("id").asText();
        assertEquals("NEW", documents(cp, cv.get("id").asText(), cn).at("/0/status").asText());
        String copied = "toc/node/" + cn + "/document/" + f + "/version/";
        // On the copy, adding v1, removing v0 and adding v2 leaves v1 and v2 at positions 0 and 1,
        // so a removal closes the gap.
        call("POST", copied + d[1], null);
        call("DELETE", copied + d[0], null);
        call("POST", copied + d[2], null);
        JsonNode left = documents(cp, cv.get("id").asText(), cn);
        assertEquals("[v1, v2] [0, 1]", left.findValuesAsText("versionTag") + " " + left.findValuesAsText("position"));
    }
}
