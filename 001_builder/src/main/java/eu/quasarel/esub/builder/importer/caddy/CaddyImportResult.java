/*
 * Holds one parse of a caddy submission: the dossier project, its document families, and the
 * source file path of each dossier version. The fields are final, but the maps are handed out as
 * they are, and the import resource overwrites family entries in place.
 */
package eu.quasarel.esub.builder.importer.caddy;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_FAMILY;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;

import java.util.Map;

public class CaddyImportResult {

    private final DOSSIER_PROJECT dossierProject;

    /**
     * Keyed by family company id. During import each value is replaced with the managed family
     * returned by the database controllers.
     */
    private final Map<String, DOCUMENT_FAMILY> documentFamilies;

    /**
     * dossier version number (integer-value of versionNumber) and its path to the originating submission file
     */
    private final Map<Integer, String> submissionFiles;

    public CaddyImportResult(DOSSIER_PROJECT dossierProject, Map<String, DOCUMENT_FAMILY> documentFamilies, Map<Integer, String> submissionFiles) {
        this.dossierProject = dossierProject;
        this.documentFamilies = documentFamilies;
        this.submissionFiles = submissionFiles;
    }

    public DOSSIER_PROJECT getDossierProject() {
        return dossierProject;
    }

    public Map<String, DOCUMENT_FAMILY> getDocumentFamilies() {
        return documentFamilies;
    }

    public Map<Integer, String> getSubmissionFiles() {
        return submissionFiles;
    }
}
