/*
 * Flattens a dossier project into a transport object with its id, company id, title, tocSource,
 * three picklist selections and a version count. The entity-based constructor reads each value
 * through the entity's getters and delegates to the full constructor, which is the only place a
 * null rapporteur is replaced by an empty PicklistEntityValue.
 */
package eu.quasarel.esub.builder.domain.dossier.dto;

import eu.quasarel.esub.builder.domain.dossier.DOSSIER_PROJECT;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DossierProjectDto {

    private UUID id;
    private String companyId;
    private String title;
    private String tocSource;
    /**
     * Each of these holds a single code/decode pair chosen from a picklist, not the whole
     * picklist.
     */
    private PicklistEntityValue regulatoryType;
    private PicklistEntityValue applicationType;
    private PicklistEntityValue rapporteur;

    /**
     * A count taken from the entity's getVersionCount, not a list of versions; it is 0 on the
     * no-arg path.
     */
    private int versions;

    public DossierProjectDto() {}

    public DossierProjectDto(UUID id, String companyId,
            String title, String tocSource, PicklistEntityValue regulatoryType,
            PicklistEntityValue applicationType,
            PicklistEntityValue rapporteur, int versions) {
        this.id = id;
        this.companyId = companyId;
        this.title = title;
        this.tocSource = tocSource;
        this.regulatoryType = regulatoryType;
        this.applicationType = applicationType;
        // Substitutes an empty value with null code and decode, so getRapporteur is non-null after
        // this constructor; regulatoryType and applicationType get no such substitution and may
        // stay null.
        this.rapporteur = rapporteur != null ? rapporteur : new PicklistEntityValue();
        this.versions = versions;
    }

    /**
     * A null dosProject throws NullPointerException, because its getters run before the delegating
     * constructor.
     */
    public DossierProjectDto(DOSSIER_PROJECT dosProject) {
        this(dosProject.getId(), dosProject.getCompanyId(), dosProject.getTitle(), dosProject.getTocSource(),
                dosProject.getRegulatoryType(), dosProject.getApplicationType(), dosProject.getRapporteur(),
                dosProject.getVersionCount());
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTocSource() {
        return tocSource;
    }

    public void setTocSource(String tocSource) {
        this.tocSource = tocSource;
    }

    public PicklistEntityValue getRegulatoryType() {
        return regulatoryType;
    }

    public void setRegulatoryType(PicklistEntityValue regulatoryType) {
        this.regulatoryType = regulatoryType;
    }

    public PicklistEntityValue getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(PicklistEntityValue applicationType) {
        this.applicationType = applicationType;
    }

    public PicklistEntityValue getRapporteur() {
        return rapporteur;
    }

    /**
     * Unlike the constructor, this stores null as given, so getRapporteur can return null
     * afterwards.
     */
    public void setRapporteur(PicklistEntityValue rapporteur) {
        this.rapporteur = rapporteur;
    }

    public int getVersions() {
        return versions;
    }

    public void setVersions(int versions) {
        this.versions = versions;
    }
}
