/*
 * Holds the state of one IUCLID literature-reference job for a document version: its status
 * (starting at NEW), the IUCLID reference id it produced, and any error. The document version
 * itself is marked to be left out of XML and JSON. The id, study number and title getters read it
 * on every call, so a version must be set before any of them is used.
 */
package eu.quasarel.esub.builder.iuclid;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.exceptions.BuilderErrorResponse;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Job {
    private JobStatus status = JobStatus.NEW;
    private DOCUMENT_VERSION documentVersion;
    private UUID literatureReferenceId;
    private BuilderErrorResponse error;

    public Job() {
    }

    public Job(final DOCUMENT_VERSION documentVersion) {
        setDocumentVersion(documentVersion);
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(final JobStatus status) {
        this.status = status;
    }

    @XmlTransient
    @JsonIgnore
    public DOCUMENT_VERSION getDocumentVersion() {
        return documentVersion;
    }

    public void setDocumentVersion(final DOCUMENT_VERSION documentVersion) {
        this.documentVersion = documentVersion;
    }

    public UUID getDocumentVersionId() {
        return documentVersion.getId();
    }

    /**
     * Joins company id and version tag with an underscore; for example, company id C1 and tag v2
     * give C1_v2. JobCreatedMDB searches IUCLID by this value, so changing the format breaks
     * matching of references created earlier.
     */
    public String getStudyNo() {
        return documentVersion.getFamily().getCompanyId() + "_" + documentVersion.getVersionTag();
    }

    public String getTitle() {
        return documentVersion.getTitle();
    }

    public UUID getLiteratureReferenceId() {
        return literatureReferenceId;
    }

    public void setLiteratureReferenceId(final UUID literatureReferenceId) {
        this.literatureReferenceId = literatureReferenceId;
    }

    public void setError(final BuilderErrorResponse error) {
        this.error = error;
    }

    public BuilderErrorResponse getError() {
        return error;
    }
}
