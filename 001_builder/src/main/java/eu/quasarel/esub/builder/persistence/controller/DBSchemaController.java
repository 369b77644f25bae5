/*
 * Seeds and resets the database. importDefaultData loads test legal-entity records from a bundled
 * JSON file only when the configuration flag is true. reset first runs a bundled SQL script over
 * the entity manager's own JDBC connection, then imports again. Failures on either path are
 * logged, not thrown.
 */
package eu.quasarel.esub.builder.persistence.controller;

import static eu.quasarel.esub.builder.BuilderConstants.CFG_TEST_IMPORTDATA;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.quasarel.esub.builder.domain.core.legal.LEGAL_ENTITY;
import eu.quasarel.esub.builder.domain.core.legal.LegalEntityResource;
import eu.quasarel.esub.builder.persistence.IdEntity;
import eu.quasarel.esub.builder.rs.BuilderApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.io.IOUtils;
import org.hibernate.internal.SessionImpl;
import org.jboss.logging.Logger;

@Dependent
public class DBSchemaController {

    private static final Logger logger = Logger.getLogger(DBSchemaController.class);

    @PersistenceContext(unitName = BuilderApplication.PERSISTENCE_UNIT)
    protected EntityManager em;

    @Inject
    private Configuration cfg;

    @Inject
    private LegalEntityResource legalEntityRes;

    /**
     * A missing configuration key counts as false, so nothing is imported by default.
     */
    @Transactional
    public void importDefaultData() {
        // If 'test.importdata' is set to true, insert the test data.
        if (cfg.getBoolean(CFG_TEST_IMPORTDATA, false)) {
            importTestData();
        }
    }

    @Transactional
    private void importTestData() {
        // The anonymous TypeReference subclass keeps the generic element type at runtime, so
        // Jackson builds LEGAL_ENTITY objects rather than maps.
        importJSON(new TypeReference<List<LEGAL_ENTITY>>() {
        }, legalEntityRes, "persistence/testdata/LEGAL_ENTITY.json");
    }

    @Transactional
    public void reset() {
        // The SQL script runs before the default data is imported again.
        importSQL("persistence/delete-all.sql");
        importDefaultData();
    }

    private Connection getConnection() {
        // Unwraps Hibernate's session to reach the JDBC connection the entity manager itself uses.
        return em.unwrap(SessionImpl.class).connection();
    }

    private void importSQL(String sqlResourcePath) {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(sqlResourcePath);
             Scanner s = new Scanner(inputStream, StandardCharsets.UTF_8.toString())) {
            String line = null;
            s.useDelimiter("(;(\r)?\n)|(--\n)"); // Split on ';' followed by an optional '\r' and '\n', or on '--\n'
            try (Statement st = getConnection().createStatement()) {
                while (s.hasNext()) {
                    line = s.next();
                    if (line.startsWith("/*!") && line.endsWith("*/")) {
                        int i = line.indexOf(' ');
                        line = line.substring(i + 1, line.length() - " */".length());
                    }
                    if (line.trim().length() > 0) {
                        // A trailing ';' stays on a token that is not followed by a newline, as in
                        // "X;--\n", which splits on "--\n" and yields "X;".
                        if (line.endsWith(";")) {
                            line = line.substring(0, line.length() - 1);
                        }
                        st.execute(line);
                    }
                }
            } catch (Exception sqlException) {
                // line holds the last token read, so the log shows the failing statement. The
                // first failure stops all remaining statements.
                logger.error("Could not execute SQL=" + line, sqlException);
            }
        } catch (IOException e) {
            logger.error("Could not load SQL resource file: " + sqlResourcePath, e);
        }
    }

    /**
     * The whole list is parsed before any create call. An exception on one element stops the rest,
     * and earlier creates are not undone here.
     */
    private <T extends IdEntity, D extends IdEntity> void importJSON(TypeReference<List<D>> typeRef, IdEntityController<T, D> idEntityCtrl, String jsonResourcePath) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(jsonResourcePath)) {
            String json = IOUtils.toString(in, StandardCharsets.UTF_8.name());
            ObjectMapper objMapper = new ObjectMapper();
            List<D> entities = objMapper.readValue(json, typeRef);
            for (D entity : entities) {
                // IdEntityController.create nulls each DTO's id before persisting, so ids in the
                // JSON are not kept unless the controller overrides create.
                idEntityCtrl.create(entity);
            }
        } catch (Exception e) {
            logger.error("Could not load JSON resource file: " + jsonResourcePath, e);
        }
    }

}
