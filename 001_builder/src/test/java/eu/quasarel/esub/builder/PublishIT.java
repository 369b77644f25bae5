package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Publishing dossier versions of the demo data as CADDY-xml and GHSTS, and the jobs on a publication,
 * through the deployed WAR; the produced files are read from publication.path.
 */
class PublishIT extends RestIT {

    private static final Path PUBLICATIONS = Path.of("target/publications");

    private JsonNode publish(String version, String format) throws Exception {
        return call("POST", project + "/version/" + version + "/publish/" + format, null);
    }

    private JsonNode lock(String version, String status) throws Exception {
        return call("PUT", project + "/version/" + version + "/status", "\"" + status + "\"");
    }

    /** The simple demo dossier, locked and published as CADDY-xml; returns its version and publication id. */
    private String[] simplePublished() throws Exception {
        String v = demo("simple", "SimpleDossierProject").get(0);
        lock(v, "LOCKED");
        return new String[] {v, publish(v, "CADDY_XML").at("/publication/id").asText()};
    }

    @Test
    void lockedVersionPublishesDraftsWithTheirDocuments() throws Exception {
        String v = demo("simple", "SimpleDossierProject").get(0);
        assertError(500, 6000, publish(v, "CADDY_XML"));
        lock(v, "LOCKED");

        assertEquals("DRAFT FULL 01.00", publish(v, "CADDY_XML").at("/publication/status").asText() + " "
                + call("GET", project + "/version/" + v + "/publish", null).at("/0/type").asText() + " "
                + call("GET", project + "/version/" + v + "/publish", null).at("/0/versionNumber").asText());
        Path caddy = PUBLICATIONS.resolve("CADDY-xml/SimpleDossierProject/01.00");
        String xml = Files.readString(caddy.resolve("main.caddy"));
        assertEquals(xml, Files.readString(caddy.resolve("caddy.xml")));
        assertTrue(xml.contains("<title>SimpleDossierVersion - DRAFT - DO NOT SUBMIT</title>"), xml);
        assertFalse(Files.exists(caddy.resolve("dossier-version.xml")));
        for (String href : hrefs(xml)) {
            assertTrue(Files.isRegularFile(caddy.resolve(href)), href);
        }
        assertEquals(4, hrefs(xml).size());
        assertTrue(xml.contains("href=\"../01.00/confidential/documents/"), xml);
        assertTrue(Files.readString(caddy.resolve("caddy.html")).contains("SimpleDossierTitle"));
        assertError(500, 6000, publish(v, "CADDY_XML"));

        assertEquals("DRAFT", publish(v, "GHSTS").at("/publication/status").asText());
        Path ghsts = PUBLICATIONS.resolve("GHSTS/SimpleDossierProject/01");
        String ghstsXml = Files.readString(ghsts.resolve("main.ghsts"));
        assertTrue(ghstsXml.contains("href=\"../01/content/main/"), ghstsXml);
        assertEquals(4, hrefs(ghstsXml).size());
        for (String href : hrefs(ghstsXml)) {
            assertTrue(Files.isRegularFile(ghsts.resolve(href)), href);
        }
        assertTrue(Files.readString(ghsts.resolve("ghsts.html")).contains("SimpleDossierTitle"));
        assertEquals("[DRAFT, DRAFT]", call("GET", project + "/version/" + v + "/publish", null).findValuesAsText("status").toString());
    }

    @Test
    void frozenVersionPublishesAuthoritativeAndTheNextOneIncrementally() throws Exception {
        List<String> v = demo("incremental", "IncrementalDossierProject");
        lock(v.get(1), "LOCKED");
        assertError(500, 6000, publish(v.get(1), "CADDY_XML"));

        assertEquals("AUTHORITATIVE", publish(v.get(0), "CADDY_XML").at("/publication/status").asText());
        Path first = PUBLICATIONS.resolve("CADDY-xml/IncrementalDossierProject/01.00");
        String xml = Files.readString(first.resolve("main.caddy"));
        assertTrue(xml.contains("<status>AUTHORITATIVE</status>") && !xml.contains("DRAFT"), xml);
        assertEquals(3, Files.list(first.resolve("standard/documents")).count());

        JsonNode second = publish(v.get(1), "CADDY_XML").get("publication");
        assertEquals("DRAFT INCREMENTAL 01.01", second.get("status").asText() + " " + second.get("type").asText() + " "
                + second.get("versionNumber").asText());
        Path next = PUBLICATIONS.resolve("CADDY-xml/IncrementalDossierProject/01.01");
        xml = Files.readString(next.resolve("main.caddy"));
        assertTrue(xml.contains("<status>REPLACE</status>") && xml.contains("<changedVersion>01.01</changedVersion>"), xml);
        assertEquals(4, hrefs(xml).stream().filter(h -> h.startsWith("../01.00/standard/")).count(), xml);
        assertEquals(1, Files.list(next.resolve("standard/documents")).count());
        for (String href : hrefs(xml)) {
            assertTrue(Files.isRegularFile(next.resolve(href)), href);
        }

        lock(v.get(1), "FROZEN");
        assertEquals("[AUTHORITATIVE, EMPTY]", call("GET", project + "/version/" + v.get(1) + "/publish", null)
                .findValuesAsText("status").toString());
        assertTrue(Files.readString(next.resolve("main.caddy")).contains("<status>AUTHORITATIVE</status>"));

        publish(v.get(0), "GHSTS");
        publish(v.get(1), "GHSTS");
        String third = call("POST", project + "/version", "{\"header\":{\"versionTitle\":\"Third\"}}").get("id").asText();
        lock(third, "LOCKED");
        assertEquals("DRAFT", publish(third, "GHSTS").at("/publication/status").asText());
        String ghsts = Files.readString(PUBLICATIONS.resolve("GHSTS/IncrementalDossierProject/03/main.ghsts"));
        assertEquals(4, hrefs(ghsts).stream().filter(h -> h.startsWith("../01/")).count(), ghsts);
    }

    @Test
    void viewHtmlShowsTheRendition() throws Exception {
        String[] pub = simplePublished();
        String html;
        try (InputStream in = open(project + "/version/" + pub[0] + "/publish/" + pub[1] + "/view/html")) {
            html = new String(in.readAllBytes());
        }
        assertTrue(html.contains("<h1>SimpleDossierTitle</h1>") && html.contains("TestHeading1"), html);
        assertTrue(html.contains("href=\"../01.00/standard/documents/"), html);
    }

    @Test
    void downloadZipsThePublication() throws Exception {
        String[] pub = simplePublished();
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(open(project + "/version/" + pub[0] + "/publish/" + pub[1] + "/download"))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertEquals("SimpleDossierProject/", names.get(0));
        assertTrue(names.contains("SimpleDossierProject/01.00/main.caddy"), names.toString());
        assertTrue(names.contains("SimpleDossierProject/01.00/caddy.html"), names.toString());
        assertEquals(4, names.stream().filter(n -> n.endsWith("_dummy.pdf")).count(), names.toString());
    }

    @Test
    void viewStartsTheViewerOnThePublication() throws Exception {
        Path log = Path.of("../stubs/viewer/opened.log");
        Files.deleteIfExists(log);
        String[] pub = simplePublished();
        call("POST", project + "/version/" + pub[0] + "/publish/" + pub[1] + "/view",
                "{\"viewerPath\":\"" + log.getParent().toAbsolutePath().normalize() + "\"}");
        assertEquals(204, status);
        assertEquals(List.of(PUBLICATIONS.resolve("CADDY-xml/SimpleDossierProject/01.00/caddy.xml").toAbsolutePath().toString()),
                awaitLines(log, 1));
    }

    @Test
    void openFolderHandsTheFolderToTheFileOpener() throws Exception {
        Path log = Path.of("target/opened.log");
        Files.deleteIfExists(log);
        String[] pub = simplePublished();
        call("GET", project + "/version/" + pub[0] + "/publish/" + pub[1] + "/openFolder", null);
        assertEquals(204, status);
        assertEquals(List.of(PUBLICATIONS.resolve("CADDY-xml/SimpleDossierProject/01.00").toAbsolutePath().toString()),
                awaitLines(log, 1));
    }

    private static InputStream open(String path) throws Exception {
        return URI.create(URL + path).toURL().openStream();
    }

    private static List<String> hrefs(String xml) {
        List<String> hrefs = new ArrayList<>();
        for (String part : xml.split("href=\"")) {
            if (part.startsWith("../")) {
                hrefs.add(part.substring(0, part.indexOf('"')));
            }
        }
        return hrefs;
    }
}
