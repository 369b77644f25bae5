/*
 * Integration tests that drive the REST resources for legal entities, components, products,
 * picklists and the debug jobs over HTTP and check the JSON that comes back. Records are created
 * under names from unique(...), so a lookup by name in a listing finds only what this run made,
 * even on a database shared with other tests. Each test walks a round trip of create, read, update
 * and delete, then checks the error status and code for bad input, for records still referenced
 * elsewhere and for debug jobs that are switched off. The status field is read right after a call
 * to check that call's HTTP status.
 */
package eu.quasarel.esub.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * The REST jobs of the deployed WAR, against the server that start.sh runs for the integration tests.
 */
class BuilderIT extends RestIT {

    @Test
    void legalEntityJobs() throws Exception {
        String name = unique("Applicant");
        JsonNode created = createLegal(name);
        assertEquals(200, status);
        String id = created.get("id").asText();
        assertNotNull(created.at("/audit/created").textValue());
        // The create answer already carries a server-set creation stamp and the contact persons
        // that createLegal sent.
        assertEquals("Doe", created.at("/contactPersons/0/lastName").asText());

        // The listing is searched by name, which only works because the name is unique to this
        // run.
        assertTrue(call("GET", "core/legal", null).findValuesAsText("name").contains(name));
        assertEquals(name, call("GET", "core/legal/" + id, null).get("name").asText());

        ((ObjectNode) created).put("name", name + " renamed");
        JsonNode updated = call("PUT", "core/legal/" + id, created);
        assertEquals(name + " renamed", updated.get("name").asText());
        // The update must move the last-modified stamp past the creation stamp; both are parsed as
        // Instant before they are compared.
        assertTrue(Instant.parse(updated.at("/audit/lastModified").asText()).isAfter(Instant.parse(created.at("/audit/created").asText())));

        call("DELETE", "core/legal/" + id, null);
        assertEquals(204, status);
        // Once deleted, the same id reads as not found.
        assertError(404, 2000, call("GET", "core/legal/" + id, null));
        // A name made of a single blank counts as empty and is rejected as a validation error.
        assertError(400, 2310, call("POST", "core/legal", "{\"name\":\" \",\"shortName\":\"X\",\"contactPersons\":[]}"));
        // Truncated JSON surfaces as Jackson's end-of-input exception: its class name comes back
        // in the type field, with status 500 rather than 400.
        assertEquals("com.fasterxml.jackson.core.io.JsonEOFException", call("POST", "core/legal", "{").get("type").asText());
        assertEquals(500, status);
    }

    @Test
    void componentAndProductJobsWithDeleteGuards() throws Exception {
        String cName = unique("Glyphosate");
        // The component's class and its CAS identifier are both sent as code/decode picklist
        // pairs.
        JsonNode component = call("POST", "core/component", "{\"name\":\"" + cName + "\",\"class\":{\"code\":\"AS\",\"decode\":\"Active substance\"},"
                + "\"identifiers\":[{\"type\":{\"code\":\"CAS\",\"decode\":\"CAS number\"},\"value\":\"1071-83-6\"}]}");
        String cId = component.get("id").asText();
        assertEquals("1071-83-6", call("GET", "core/component/" + cId, null).at("/identifiers/0/value").asText());
        assertTrue(call("GET", "core/component", null).findValuesAsText("name").contains(cName));

        String pName = unique("Weedex");
        // The composition points at the component by id only; the GET below shows that the server
        // resolves it to the full component, name included.
        JsonNode product = call("POST", "core/product", "{\"name\":\"" + pName + "\",\"compositions\":[{\"component\":{\"id\":\"" + cId
                + "\"},\"quantity\":360,\"unit\":{\"code\":\"g/L\",\"decode\":\"g/L\"}}]}");
        String pId = product.get("id").asText();
        assertEquals(cName, call("GET", "core/product/" + pId, null).at("/compositions/0/component/name").asText());
        ((ObjectNode) product).put("name", pName + " EC");
        assertEquals(pName + " EC", call("PUT", "core/product/" + pId, product).get("name").asText());
        assertTrue(call("GET", "core/product", null).findValuesAsText("name").contains(pName + " EC"));

        // Deleting the component is refused while the product's composition still references it.
        assertError(400, 6850, call("DELETE", "core/component/" + cId, null));

        String lId = createLegal(unique("Sender")).get("id").asText();
        // A dossier version whose sender and product point at the new legal entity and the product
        // makes both of them undeletable as well.
        String projectId = call("POST", "dossier/project", "{\"companyId\":\"" + unique("D") + "\",\"title\":\"Dossier\",\"tocSource\":\"PPP_02.00.00\"}").get("id").asText();
        call("POST", "dossier/project/" + projectId + "/version", "{\"header\":{\"versionTitle\":\"First\"},\"sender\":{\"id\":\"" + lId
                + "\"},\"product\":{\"id\":\"" + pId + "\"}}");
        assertEquals(200, status);
        assertError(400, 6800, call("DELETE", "core/product/" + pId, null));
        assertError(400, 6900, call("DELETE", "core/legal/" + lId, null));

        // A component that nothing references deletes normally, which shows that the refusal above
        // comes from the reference.
        String unused = call("POST", "core/component", "{\"name\":\"" + unique("Unused") + "\"}").get("id").asText();
        call("DELETE", "core/component/" + unused, null);
        assertEquals(204, status);
        assertError(404, 2000, call("GET", "core/component/" + unused, null));
    }

    @Test
    void picklists() throws Exception {
        JsonNode all = call("GET", "picklist", null);
        // The counts of eight picklists and five UNIT values, plus the UNIT open flag, tie this
        // test to the picklist data the server has loaded.
        assertEquals(8, all.size());
        for (JsonNode header : all) {
            if ("UNIT".equals(header.get("name").asText())) {
                assertEquals(5, header.get("amount").asInt());
                assertTrue(header.get("open").asBoolean());
            }
        }
        JsonNode country = call("GET", "picklist/COUNTRY", null);
        assertTrue(country.findValuesAsText("decode").contains("Germany"));
        // The first COUNTRY value reports its lastChange as year-month text.
        assertEquals("2019-01", country.at("/values/0/lastChange").asText());
        // An unknown picklist name answers 404 with the same code as a missing entity.
        assertError(404, 2000, call("GET", "picklist/NO_SUCH_LIST", null));
    }

    @Test
    void debugJobsOnlyWhenEnabled() throws Exception {
        String name = unique("Temporary");
        createLegal(name);
        call("POST", "debug/cleardb", null);
        assertEquals(204, status);
        JsonNode names = call("GET", "core/legal", null);
        // cleardb removes the entity created in this run but keeps the one named here, so a reset
        // leaves some base data in place.
        assertTrue(!names.findValuesAsText("name").contains(name) && names.findValuesAsText("name").contains("Quasarel Crop Science GmbH"));

        // With the system property test.resetdb set to false through the server CLI, both debug
        // jobs are refused, and the simple demo project does not appear.
        cli("/system-property=test.resetdb:add(value=false)");
        try {
            assertError(400, 3000, call("POST", "debug/cleardb", null));
            assertError(400, 3000, call("POST", "debug/data/simple", null));
            assertFalse(call("GET", "dossier/project", null).findValuesAsText("companyId").contains("SimpleDossierProject"));
        } finally {
            cli("/system-property=test.resetdb:remove");
        }
    }
}
