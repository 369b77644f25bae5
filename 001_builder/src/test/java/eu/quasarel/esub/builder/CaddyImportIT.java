/*
 * Integration tests that publish dossiers as CADDY-xml under target/publications and import them
 * back through the import/caddy resources. simplePublished sets up the simple demo version with a
 * product, a sender and a recipient, locks, freezes and publishes it, and returns the project
 * folder. Most tests then run debug/cleardb so that the import has to rebuild projects, versions,
 * ToC nodes, documents, legal entities and components from the files alone. The inherited project
 * field holds the REST path of the current project and is reassigned after each import, so every
 * later call goes to the imported project.
 */
package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Importing CADDY-xml dossiers that the builder published (demo data, frozen and published as CADDY-xml), through
 * the deployed WAR.
 */
class CaddyImportIT extends RestIT {

    /**
     * Made absolute because these paths are sent to the server as text and compared with the paths
     * it returns.
     */
    private static final Path PUBLICATIONS = Path.of("target/publications/CADDY-xml").toAbsolutePath();

    /**
     * A version cannot go from EDITABLE straight to FROZEN, so LOCKED comes first; the publish
     * that follows must yield an AUTHORITATIVE publication.
     */
    private void freezeAndPublish(String version) throws Exception {
        call("PUT", project + "/version/" + version + "/status", "\"LOCKED\"");
        call("PUT", project + "/version/" + version + "/status", "\"FROZEN\"");
        assertEquals("AUTHORITATIVE", call("POST", project + "/version/" + version + "/publish/CADDY_XML", null).at("/publication/status").asText());
    }

    /** The simple demo dossier with a sender, recipient and product, frozen and published; returns its folder. */
    private Path simplePublished() throws Exception {
        // Only the first of the version ids that demo returns is used.
        String v = demo("simple", "SimpleDossierProject").get(0);
        String component = call("POST", "core/component", "{\"name\":\"Glyphosate\",\"class\":{\"code\":\"AS\",\"decode\":\"Active substance\"},"
                + "\"identifiers\":[{\"type\":{\"code\":\"CAS\",\"decode\":\"CAS number\"},\"value\":\"1071-83-6\"}]}").get("id").asText();
        // The version is fetched, given a product, sender and recipient, and PUT back whole, so
        // all its other fields stay as the server sent them.
        ObjectNode version = (ObjectNode) call("GET", project + "/version/" + v, null);
        version.set("product", call("POST", "core/product", "{\"name\":\"Roundup\",\"formulationType\":{\"code\":\"SC\",\"decode\":\"Suspension concentrate\"},"
                + "\"compositions\":[{\"component\":{\"id\":\"" + component + "\"},\"quantity\":12.5,\"unit\":{\"code\":\"g/L\",\"decode\":\"g/L\"}}]}"));
        version.set("sender", createLegal("Sender Ltd"));
        // The recipient is simply the first legal entity the server lists;
        // publishedDossierImportsBack compares the imported recipient with the first entry listed
        // after the import.
        version.set("recipient", call("GET", "core/legal", null).get(0));
        call("PUT", project + "/version/" + v, version);
        freezeAndPublish(v);
        // The publication folder is named after the project's companyId.
        return PUBLICATIONS.resolve("SimpleDossierProject");
    }

    @Test
    void infoTellsWhatWouldBeImported() throws Exception {
        Path dossier = simplePublished();
        // info is given the main.caddy file inside the 01.00 version folder, yet it reports the
        // project folder as its path.
        JsonNode info = call("POST", "import/caddy/info", dossier.resolve("01.00/main.caddy").toString());
        assertEquals(dossier.toString(), info.get("path").asText());
        assertEquals("SimpleDossierProject", info.get("companyId").asText());
        // The single submission's format, format version, type, version number and status are
        // joined into one string, so one comparison checks all five.
        assertEquals("CADDY_XML 03.08.01 FULL 01.00 AUTHORITATIVE", info.at("/submissions/0/format").asText() + " " + info.at("/submissions/0/formatVersion").asText()
                + " " + info.at("/submissions/0/type").asText() + " " + info.at("/submissions/0/versionNumber").asText() + " " + info.at("/submissions/0/status").asText());
        // Pointing info at the standard folder instead of a submission file makes it fail with a
        // 500.
        assertError(500, 5000, call("POST", "import/caddy/info", dossier.resolve("01.00/standard").toString()));
    }

    @Test
    void publishedDossierImportsBack() throws Exception {
        Path dossier = simplePublished();
        // The import is refused while the original project still exists and only goes through
        // after cleardb.
        assertError(400, 5010, call("POST", "import/caddy", dossier.toString()));
        call("POST", "debug/cleardb", null);
        JsonNode imported = call("POST", "import/caddy", dossier.toString());
        // Title, ToC source, rapporteur code and version count are joined so that one assertion
        // covers them.
        assertEquals("SimpleDossierTitle Custom AT 1", imported.get("title").asText() + " " + imported.get("tocSource").asText() + " "
                + imported.at("/rapporteur/code").asText() + " " + imported.get("versions").asInt());
        project = "dossier/project/" + imported.get("id").asText();
        String v = call("GET", project + "/versions", null).at("/0/id").asText();
        JsonNode version = call("GET", project + "/version/" + v, null);
        assertEquals("SimpleDossierVersion FROZEN", version.at("/header/versionTitle").asText() + " " + version.at("/status/value").asText());
        assertEquals("Sender Ltd Doe", version.at("/sender/name").asText() + " " + version.at("/sender/contactPersons/0/lastName").asText());
        // The recipient must equal whichever legal entity is listed first after the import.
        assertEquals(call("GET", "core/legal", null).get(0).get("name"), version.at("/recipient/name"));
        assertEquals("Roundup SC Glyphosate 1071-83-6 12.5 g/L", version.at("/product/name").asText() + " " + version.at("/product/formulationType/code").asText()
                + " " + version.at("/product/compositions/0/component/name").asText() + " " + version.at("/product/compositions/0/component/identifiers/0/value").asText()
                + " " + version.at("/product/compositions/0/quantity").asText() + " " + version.at("/product/compositions/0/unit/code").asText());
        // Both publication formats of the imported version start out EMPTY.
        assertEquals("[EMPTY, EMPTY]", call("GET", project + "/version/" + v + "/publish", null).findValuesAsText("status").toString());

        JsonNode nodes = call("GET", project + "/versions/" + v + "/toc/nodes", null);
        // Two ToC nodes come back: the first holds two documents and the second holds one.
        assertEquals("[TestName0, TestName1] [2, 1]", nodes.findValuesAsText("name") + " " + nodes.findValuesAsText("documentCount"));
        JsonNode docs = call("GET", project + "/versions/" + v + "/toc/node/" + nodes.at("/0/id").asText() + "/documents", null);
        // companyId and confidential are sorted because the order of the documents is not part of
        // the check; both version tags are 01.00, so that list needs no sorting.
        assertEquals("[DocFam0, DocFam1] [01.00, 01.00] [false, true]", sorted(docs.findValuesAsText("companyId")) + " " + docs.findValuesAsText("versionTag")
                + " " + sorted(docs.findValuesAsText("confidential")));
        JsonNode doc = call("GET", "document/family/" + docs.at("/0/version/familyId").asText() + "/version/" + docs.at("/0/version/id").asText(), null);
        assertEquals("FROZEN", doc.at("/status/value").asText());
        // The main file's source must lie under the published 01.00 folder, and the attachment's
        // source must be an existing file; the document JSON serves as the failure message.
        assertTrue(doc.at("/mainFile/source").asText().startsWith(dossier.resolve("01.00").toString()), doc.toString());
        assertTrue(Files.isRegularFile(Path.of(doc.at("/attachments/0/source").asText())), doc.toString());
    }

    @Test
    void dossierWithoutDocumentsAndWithBareComponentsImportsBack() throws Exception {
        // The fixed companyId BareDossierProject is used here, so the database is cleared first.
        call("POST", "debug/cleardb", null);
        project = "dossier/project/" + call("POST", "dossier/project", "{\"companyId\":\"BareDossierProject\",\"title\":\"Bare\",\"tocSource\":\"PPP_02.00.00\"}").get("id").asText();
        String v = call("POST", project + "/version", "{\"header\":{\"versionTitle\":\"First\"},\"status\":{\"value\":\"EDITABLE\"}}").get("id").asText();
        String solvent = call("POST", "core/component", "{\"name\":\"Solvent\"}").get("id").asText();
        String glyphosate = call("POST", "core/component", "{\"name\":\"Glyphosate\",\"class\":{\"code\":\"AS\",\"decode\":\"Active substance\"}}").get("id").asText();
        // A template for one composition entry; %d takes the integer quantities 700 and 250 used
        // below.
        String composition = "{\"component\":{\"id\":\"%s\"},\"quantity\":%d,\"unit\":{\"code\":\"g/L\",\"decode\":\"g/L\"}}";
        ObjectNode version = (ObjectNode) call("GET", project + "/version/" + v, null);
        // Solvent has no class, Glyphosate has class AS, and neither has identifiers: these are
        // the bare components the import has to rebuild.
        version.set("product", call("POST", "core/product", "{\"name\":\"Roundup\",\"compositions\":["
                + String.format(composition, solvent, 700) + "," + String.format(composition, glyphosate, 250) + "]}"));
        call("PUT", project + "/version/" + v, version);
        // The ToC names are captured before publishing so the imported tree can be compared with
        // them.
        List<String> toc = call("GET", project + "/versions/" + v + "/toc/nodes", null).findValuesAsText("name");
        freezeAndPublish(v);
        // Clearing again leaves the published files as the only source for the import.
        call("POST", "debug/cleardb", null);

        project = "dossier/project/" + call("POST", "import/caddy", PUBLICATIONS.resolve("BareDossierProject").toString()).get("id").asText();
        v = call("GET", project + "/versions", null).at("/0/id").asText();
        List<String> components = new ArrayList<>();
        JsonNode product = call("GET", project + "/version/" + v, null).get("product");
        // A component without a class yields an empty code from asText, so Solvent is recorded as
        // "Solvent " with a trailing space.
        product.get("compositions").forEach(c -> components.add(c.at("/component/name").asText() + " " + c.at("/component/class/code").asText()));
        // Sorting places Glyphosate before Solvent whatever their order in the compositions.
        assertEquals("Roundup [Glyphosate AS, Solvent ]", product.get("name").asText() + " " + sorted(components));
        JsonNode nodes = call("GET", project + "/versions/" + v + "/toc/nodes", null);
        assertEquals(toc, nodes.findValuesAsText("name"));
        // No node may hold documents, since none were assigned before publishing.
        assertTrue(nodes.findValuesAsText("documentCount").stream().allMatch("0"::equals), nodes.toString());
    }

    @Test
    void storedSubmissionFilesOfAnIncrementalDossier() throws Exception {
        // The incremental demo data supplies two version ids.
        List<String> v = demo("incremental", "IncrementalDossierProject");
        // The first version is published as the demo data leaves it; the second is locked,
        // published and only then frozen.
        call("POST", project + "/version/" + v.get(0) + "/publish/CADDY_XML", null);
        call("PUT", project + "/version/" + v.get(1) + "/status", "\"LOCKED\"");
        call("POST", project + "/version/" + v.get(1) + "/publish/CADDY_XML", null);
        call("PUT", project + "/version/" + v.get(1) + "/status", "\"FROZEN\"");
        call("POST", "debug/cleardb", null);
        Path dossier = PUBLICATIONS.resolve("IncrementalDossierProject");
        project = "dossier/project/" + call("POST", "import/caddy", dossier.toString()).get("id").asText();
        // The import must rebuild both versions.
        List<String> imported = call("GET", project + "/versions", null).findValuesAsText("id");
        assertEquals(2, imported.size());
        for (int i = 0; i < 2; i++) {
            // Each imported version serves the main.caddy it came from: for i = 0 the expected
            // file is 01.00/main.caddy, and for i = 1 it is 01.01/main.caddy.
            try (InputStream in = URI.create(URL + "import/caddy/version/" + imported.get(i)).toURL().openStream()) {
                assertEquals(Files.readString(dossier.resolve("01.0" + i + "/main.caddy")), new String(in.readAllBytes()));
            }
        }
        String node = call("GET", project + "/versions/" + imported.get(1) + "/toc/nodes", null).at("/0/id").asText();
        List<String> states = new ArrayList<>();
        call("GET", project + "/versions/" + imported.get(1) + "/toc/node/" + node + "/documents", null).forEach(d -> states.add(d.get("status").asText()));
        // The second version holds one new document and three unchanged ones; the states are
        // sorted because the order of the documents is not part of the check.
        assertEquals("[NEW, NO_CHANGE, NO_CHANGE, NO_CHANGE]", sorted(states));
        // Four document families exist after the import, so documents shared by both versions are
        // not created twice.
        assertEquals(4, call("GET", "document/family", null).size());
    }

    @Test
    void selectPicksTheSubmissionFileInTheDialog() throws Exception {
        Path version = simplePublished().resolve("01.00");
        // The dialog opened on the published 01.00 folder makes the select return that folder's
        // caddy.xml.
        assertEquals(version.resolve("caddy.xml").toString(),
                withDialog("GET", "import/caddy", "Select CADDY-xml", version + "/", 3, "Delete", "Return").get("path").asText());
        // This folder holds only a copy named backup.main.caddy, which the select does not accept,
        // so the request fails with a 500.
        Path other = Files.createDirectories(Path.of("target/import-select").toAbsolutePath());
        Files.copy(version.resolve("main.caddy"), other.resolve("backup.main.caddy"), StandardCopyOption.REPLACE_EXISTING);
        assertError(500, 5000, withDialog("GET", "import/caddy", "Select CADDY-xml", other + "/", 1, "Delete", "Return"));
        // Escaping the dialog gives no body and status 204.
        assertNull(withDialog("GET", "import/caddy", "Select CADDY-xml", "", 0, "Escape"));
        assertEquals(204, status);
    }

    /**
     * Sorts the values and prints them in list form, for example [false, true], so that assertions
     * do not depend on the server's order.
     */
    private static String sorted(List<String> values) {
        return values.stream().sorted().collect(Collectors.toList()).toString();
    }
}
