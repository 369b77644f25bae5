/*
 * Carries one project-version pair as a flat object for XML or JSON binding: both identifiers, the
 * project's company id and title, and the version's number, title and status. Under JAXB field
 * access the field names become the element names, so renaming a field changes the serialized
 * form.
 */
package eu.quasarel.esub.builder.domain.dossier.dto;

import eu.quasarel.esub.builder.domain.VersionStatus;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DossierMRUDto {

    /**
     * Together the two UUIDs identify one version within one project; either stays null when only
     * the no-arg constructor is used.
     */
    private UUID projectId;
    private UUID versionId;
    private String projectCompanyId;
    private String projectTitle;
    /**
     * A primitive, so an instance built with the no-arg constructor reports version 0 until
     * setVersionNumber is called.
     */
    private int versionNumber;
    private String versionTitle;
    private VersionStatus status;

    /**
     * JAXB needs this constructor to create the instance before filling the fields during
     * unmarshalling.
     */
    public DossierMRUDto() {}

    /**
     * Stores each argument as given, with no null checks.
     */
    public DossierMRUDto(UUID projectId, UUID versionId, String projectCompanyId, String projectTitle,
            int versionNumber, String versionTitle,
            VersionStatus status) {
        this.projectId = projectId;
        this.versionId = versionId;
        this.projectCompanyId = projectCompanyId;
        this.projectTitle = projectTitle;
        this.versionNumber = versionNumber;
        this.versionTitle = versionTitle;
        this.status = status;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public void setProjectId(UUID projectId) {
        this.projectId = projectId;
    }

    public UUID getVersionId() {
        return versionId;
    }

    public void setVersionId(UUID versionId) {
        this.versionId = versionId;
    }

    public String getProjectCompanyId() {
        return projectCompanyId;
    }

    public void setProjectCompanyId(String projectCompanyId) {
        this.projectCompanyId = projectCompanyId;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

    public VersionStatus getStatus() {
        return status;
    }

    public void setStatus(VersionStatus status) {
        this.status = status;
    }
}
