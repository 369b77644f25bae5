/*
 * Exposes the caddy importer over REST: picking a submission file, reading its summary info,
 * importing a whole dossier and downloading a stored submission file. An import first parses the
 * file into entities, then reconciles them with the database. Existing document families and
 * versions are reused, and legal entities, products and components are found by name or created.
 * Picklist values are swapped for stored ones, and table-of-contents document assignments are
 * pointed at managed document versions. The dossier is then persisted, each version's source file
 * is stored as a blob, and its metamodel is serialized.
 */
package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.domain.core.component.COMPONENT;
import eu.quasarel.esub.builder.domain.core.component.COMPONENT_IDENTIFIER;
import eu.quasarel.esub.builder.domain.core.component.ComponentResource;
import eu.quasarel.esub.builder.domain.core.legal.LEGAL_ENTITY;
import eu.quasarel.esub.builder.domain.core.legal.LegalEntityResource;
import eu.quasarel.esub.builder.domain.core.product.COMPOSITION;
import eu.quasarel.esub.builder.domain.core.product.PRODUCT;
import eu.quasarel.esub.builder.domain.core.product.ProductResource;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.document.DocumentFamilyResource;
import eu.quasarel.esub.builder.domain.document.DocumentVersionResource;
import eu.quasarel.esub.builder.domain.document.dto.DocumentFamilyDto;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.domain.dossier.DossierProjectResource;
import eu.quasarel.esub.builder.domain.dossier.PublicationFormat;
import eu.quasarel.esub.builder.domain.dossier.dto.DossierProjectDto;
import eu.quasarel.esub.builder.domain.picklist.PicklistController;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.domain.picklist.PicklistValue;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Dependent
public class CaddyImportResource {

    @Inject
    private DossierProjectResource dosProjCtrl;

    @Inject
    private DocumentFamilyResource docFamCtrl;

    @Inject
    private DocumentVersionResource docVerCtrl;

    @Inject
    private LegalEntityResource leCtrl;

    @Inject
    private ProductResource productCtrl;

    @Inject
    private ComponentResource componentCtrl;

    @Inject
    private PicklistController plCtrl;

    @Inject
    private CaddyImporter cdyImporter;

    @Inject
    private CaddyImportController cdyImportCtrl;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public CaddyImportInfo select() {
        // Opens an AWT load dialog on the machine running this service and waits until it closes.
        // The filter shows only files whose names end with one of the two caddy filenames.
        FileDialog dialog = new FileDialog((Frame) null, "Select " + PublicationFormat.CADDY_XML + " submission file");
        dialog.setFilenameFilter((dir, name) -> name.endsWith(CaddyImporter.CADDY_FILENAME_MAIN) || name.endsWith(CaddyImporter.CADDY_FILENAME_XML));
        dialog.setMode(FileDialog.LOAD);
        dialog.setAlwaysOnTop(true);
        dialog.toFront();
        dialog.setVisible(true);
        dialog.dispose();
        // A cancelled dialog leaves no file selected, so null is returned.
        if (dialog.getFile() == null) return null;
        java.nio.file.Path filePath = Paths.get(dialog.getFiles()[0].getAbsolutePath());
        String fileName = filePath.getFileName().toString();

        // The filter accepted any name ending with either constant, but this case-insensitive
        // check needs the whole name to equal one of them. A name with any prefix before the
        // constant therefore passes the filter and fails here.
        if (!fileName.equalsIgnoreCase(CaddyImporter.CADDY_FILENAME_MAIN) && !fileName.equalsIgnoreCase(CaddyImporter.CADDY_FILENAME_XML)) {
            throw new BuilderException(BuilderError.BE_5000_IMPORTER_CADDY, "Filename must indicate a caddy submission: main.caddy or caddy.xml");
        }
        return new CaddyImportInfo(filePath.toString());
    }

    @POST
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public CaddyImportInfo requestInfo(String dossierPath) {
        // A null or empty body yields null. The path is trimmed before the importer reads it.
        if (StringUtils.isEmpty(dossierPath)) return null;
        return cdyImporter.getInfo(Paths.get(dossierPath.trim()));
    }

    /**
     * Runs as one transaction, so an unchecked BuilderException thrown part way through rolls back
     * everything persisted up to that point.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Transactional
    public DossierProjectDto requestImport(String dossierPath) {

        // importing data from specified CADDY-xml file
        CaddyImportResult importResult = cdyImporter.importDossier(Paths.get(dossierPath));

        // ensuring unicity
        if (dosProjCtrl.exists(importResult.getDossierProject().getCompanyId()))
            throw new BuilderException(BuilderError.BE_5010_IMPORT_UNIQUE_DOSSIER, importResult.getDossierProject().getCompanyId());

        // matching document families & their document versions
        Map<UUID, DOCUMENT_VERSION> documentVersionIdentity = new HashMap<>();
        // For each imported family, the stored family with the same company id is reused, or one
        // is created from a DTO copy. Its versions are walked oldest first by last-modified date,
        // so new versions are appended in chronological order.
        for (String companyId : importResult.getDocumentFamilies().keySet()) {

            DOCUMENT_FAMILY importDocFam = importResult.getDocumentFamilies().get(companyId);
            Optional<DOCUMENT_FAMILY> existingDocFam = docFamCtrl.getByCompanyId(importDocFam.getCompanyId());
            DOCUMENT_FAMILY persistentDocFam = existingDocFam.isPresent() ? existingDocFam.get() : docFamCtrl.create(new DOCUMENT_FAMILY(new DocumentFamilyDto(importDocFam)));

            boolean updateDocFam = false;
            for (DOCUMENT_VERSION docV : importDocFam.getVersions()
                    .stream()
                    .sorted((dv1, dv2) -> dv1.getAudit().getLastModified().compareTo(dv2.getAudit().getLastModified()))
                    .collect(Collectors.toList())) {
                // Clearing the id lets create insert a fresh row. The persistent id is written
                // back onto the imported object afterwards, so that later lookups by id in
                // documentVersionIdentity find the managed version.
                docV.setId(null);

                // Only an existing family can hold a matching version, so every version of a newly
                // created family is created too.
                Optional<DOCUMENT_VERSION> existingDocVer = existingDocFam.isPresent() ? existingDocFam.get().findMatchingVersion(docV) : Optional.empty();
                DOCUMENT_VERSION persistentDocV = existingDocVer.isPresent() ? existingDocVer.get() : docVerCtrl.create(docV);

                docV.setId(persistentDocV.getId());
                documentVersionIdentity.put(persistentDocV.getId(), persistentDocV);

                // Only newly created versions are attached to the family and counted, because
                // matched ones already belong to it. A single addition is enough to make the
                // family be updated after the loop.
                if (!existingDocVer.isPresent()) {
                    updateDocFam = true;
                    persistentDocV.setFamily(persistentDocFam);
                    persistentDocFam.getVersions().add(persistentDocV);
                    persistentDocFam.refreshVersionCount();
                }
            }
            // The map entry is replaced with the managed family, which goes through update only
            // when versions were added.
            importResult.getDocumentFamilies().put(companyId, updateDocFam ? docFamCtrl.update(persistentDocFam) : persistentDocFam);
        }

        // matching legal-entities from DB
        // replacing duplicate picklist-values
        matchRapporteur(importResult.getDossierProject().getRapporteur());
        // Sender, recipient and product are replaced by stored or newly created entities before
        // the dossier is persisted.
        for (DOSSIER_VERSION dosVersion : importResult.getDossierProject().getVersions()) {
            dosVersion.setSender(matchLegalEntity(dosVersion.getSender()));
            dosVersion.setRecipient(matchLegalEntity(dosVersion.getRecipient()));
            dosVersion.setProduct(matchProduct(dosVersion.getProduct()));

            // linking document-assignments to managed instances of document-versions
            List<TOC_NODE> tocNodesWithDocs = dosVersion.getToc().getFlatTocNodes(true);
            for (TOC_NODE tocNode : tocNodesWithDocs) {

                if (tocNode.getDocumentAssignments() != null) {

                    // Each assignment is relinked through documentVersionIdentity by its version
                    // id, and an id missing from the map leaves the assignment with a null
                    // version. The node's set is then rebuilt from the list and its document count
                    // refreshed.
                    List<DOCUMENT_TOC_ASSIGNMENT> nodeDocAssigns = new ArrayList<>(tocNode.getDocumentAssignments());
                    for (int i = 0; i < nodeDocAssigns.size(); i++) {

                        DOCUMENT_TOC_ASSIGNMENT nodeDocAssign = nodeDocAssigns.get(i);
                        nodeDocAssign.setDocumentVersion(documentVersionIdentity.get(nodeDocAssign.getDocumentVersion().getId()));
                    }

                    tocNode.setDocumentAssignments(new HashSet<>(nodeDocAssigns));
                    tocNode.refreshDocumentCount();
                }
            }
        }


        // persisting dossier
        DOSSIER_PROJECT dosProj = dosProjCtrl.create(importResult.getDossierProject());

        // persisting versions' submission-files
        for (DOSSIER_VERSION dosVersion : dosProj.getVersions()) {
            // Every persisted version gets an import row holding its source file, found by the
            // header version number. Any failure to read it, including there being no path for
            // that number, aborts with a general error naming the path.
            CADDY_IMPORT cdyImport = new CADDY_IMPORT();
            cdyImport.setVersion(dosVersion);
            String subFilePath = importResult.getSubmissionFiles().get(dosVersion.getHeader().getVersionNumber());
            try {
                cdyImport.setSubmission(new javax.sql.rowset.serial.SerialBlob(Files.readAllBytes(Paths.get(subFilePath))));
            } catch (Exception ex) {
                throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, "Could not save CADDY-xml submission file in dossier version <" + subFilePath + ">");
            }
            cdyImportCtrl.create(cdyImport);
        }

        // persisting eSubmission metamodel
        for (DOSSIER_VERSION dosVersion : dosProj.getVersions()) {
            // Metamodels are serialized only after all versions and their import rows exist. The
            // dossier is then updated and returned as a DTO.
            dosVersion.serializeMetamodel();
        }

        return new DossierProjectDto(dosProjCtrl.update(dosProj));
    }

    /**
     * Only the rapporteur's decode text is filled in from the COUNTRY picklist by code. The value
     * object itself is kept, and an unknown code leaves it unchanged.
     */
    private void matchRapporteur(PicklistEntityValue rapporteurPL) {
        Optional<PicklistValue> plVal = plCtrl.getByCode("COUNTRY", rapporteurPL.getCode());
        if (plVal.isPresent()) {
            rapporteurPL.setDecode(plVal.get().getDecode());
        }
    }

    /**
     * Matches by exact name through the controller and creates the imported entity when nothing is
     * found.
     */
    private LEGAL_ENTITY matchLegalEntity(LEGAL_ENTITY legalEntity) {
        LEGAL_ENTITY foundEntity = leCtrl.findByName(legalEntity.getName());
        return (foundEntity != null) ? foundEntity : leCtrl.create(legalEntity);
    }

    /**
     * A blank product name yields null, so the version ends up with no product. The formulation
     * type is normalized before the name lookup. A product found by name is returned as it is, and
     * its compositions are not processed.
     */
    private PRODUCT matchProduct(PRODUCT product) {
        if (StringUtils.isBlank(product.getName())) return null; // no product

        // replacing picklist value for formulation type
        Optional<PicklistValue> plVal = plCtrl.getByCode("FORMULATION_TYPE", product.getFormulationType().getCode());
        if (plVal.isPresent()) {
            product.setFormulationType(plVal.get().toEntityValue());
        }

        // match product by name
        PRODUCT foundProduct = productCtrl.findByName(product.getName());
        if (foundProduct != null) return foundProduct;

        // separating numerical part from unit (as present in caddy-xml)
        for (COMPOSITION composition : product.getCompositions()) {

            // setting quantity to 100% of the product-composition, in case of technical-grade
            if ("TC".equals(product.getFormulationType().getCode())) {
                // Technical-grade products count as pure: the quantity becomes 100 with the stored
                // %(v/v) unit. When the UNIT picklist lacks that decode, a new value with an empty
                // code is used instead.
                composition.setQuantity(100d);
                String fullConcentration = "%(v/v)";
                Optional<PicklistValue> tcVal = plCtrl.getByDecode("UNIT", fullConcentration);
                if (tcVal.isPresent()) {
                    composition.setUnit(tcVal.get().toEntityValue());
                } else {
                    composition.setUnit(new PicklistEntityValue("", fullConcentration));
                }

            } else {
                // The first number in the decode becomes the quantity and everything after it
                // becomes the unit, while any text before the number is dropped. For example,
                // "25.5 g/L" gives 25.5 and "g/L" after trimming, and "5" gives the unit
                // "unknown". Units not found in the UNIT picklist get the code "other", and a
                // decode without any digit is left unchanged.
                Pattern p = Pattern.compile("(\\d+(?:\\.\\d+)?)(.*)");
                Matcher m = p.matcher(composition.getUnit().getDecode());
                if (m.find()) {
                    composition.setQuantity(Double.valueOf(m.group(1)));
                    String unit = m.group(2);
                    if (StringUtils.isEmpty(unit)) unit = "unknown";
                    unit = unit.trim();
                    Optional<PicklistValue> unitVal = plCtrl.getByDecode("UNIT", unit);
                    if (unitVal.isPresent()) {
                        composition.setUnit(unitVal.get().toEntityValue());
                    } else {
                        composition.setUnit(new PicklistEntityValue("other", unit));
                    }
                }
            }

            // A component with a blank name becomes null on the composition.
            composition.setComponent(matchComponent(composition.getComponent()));
        }

        return productCtrl.create(product);
    }

    /**
     * Class and identifier types are replaced by stored picklist values matched on their decode
     * text, and unmatched ones stay as imported. Only after that is the component found by name or
     * created.
     */
    private COMPONENT matchComponent(COMPONENT component) {
        if (StringUtils.isBlank(component.getName())) return null; // no component

        // replacing picklist values for component class and identifier types
        Optional<PicklistValue> plVal = plCtrl.getByDecode("COMPONENT_CLASS", component.getClazz().getDecode());
        if (plVal.isPresent()) {
            component.setClazz(plVal.get().toEntityValue());
        }
        for (COMPONENT_IDENTIFIER cpId : component.getIdentifiers()) {
            Optional<PicklistValue> cpIdVal = plCtrl.getByDecode("COMPONENT_IDENTIFIER_TYPE", cpId.getType().getDecode());
            if (cpIdVal.isPresent()) {
                cpId.setType(cpIdVal.get().toEntityValue());
            }
        }

        COMPONENT foundComponent = componentCtrl.findByName(component.getName());
        return (foundComponent != null) ? foundComponent : componentCtrl.create(component);
    }

    @GET
    @Path("version/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Transactional
    public Response downloadSubmissionFile(@PathParam("id") UUID dosVersionId) throws SQLException {

        // A version without an import row fails with a general error, not a not-found status.
        CADDY_IMPORT cdyImport = cdyImportCtrl.getByVersionId(dosVersionId);
        if (cdyImport == null)
            throw new BuilderException(BuilderError.BE_1000_GENERAL_ERROR, "Could not find a CADDY-xml import for dossier version <" + dosVersionId + ">");

        // The blob stream is obtained here, but its bytes are copied only later, when JAX-RS
        // writes the response body through the streaming output.
        return Response
                .ok("application/octet-stream")
                .header("content-disposition", "attachment; filename=\"caddy.xml\"")
                .entity(getStreamingOutput(cdyImport.getSubmission().getBinaryStream()))
                .build();
    }

    private StreamingOutput getStreamingOutput(InputStream is) {
        return os -> {
            // Try-with-resources closes the blob stream after copying, even when the copy fails,
            // and leaves the output stream to the container.
            try (is) {
                IOUtils.copy(is, os);
            }
        };
    }
}
