/*
 * JPA entity and JAXB root for a dossier project, unique per companyId, that owns a list of
 * DOSSIER_VERSION rows. Versions cascade for every operation, load eagerly and are deleted when
 * removed from the list. Each version's link back to its project is left out of XML, so
 * afterUnmarshal restores it after JAXB reads a project. versionCount is a stored column that
 * changes only through setVersionCount or refreshVersionCount, so it can differ from the list size
 * until refreshed.
 */
package eu.quasarel.esub.builder.domain.dossier;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE_VARCHAR;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.dossier.dto.DossierProjectDto;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The unique constraint makes the database reject a second project with the same companyId on
 * insert or update.
 */
@Entity
@Table(name = "DOSSIER_PROJECT", uniqueConstraints = @UniqueConstraint(columnNames = {"companyId"}))
@XmlRootElement(name = "dossier-project")
@XmlAccessorType(XmlAccessType.FIELD)
public class DOSSIER_PROJECT implements IdEntity {
    // Generated through the generator named UUID when first persisted; updatable=false keeps it
    // out of later UPDATE statements.
    @Id
    @GeneratedValue(generator="UUID")
    @Column(updatable = false, nullable = false)
    private UUID id;

    @Column(columnDefinition = LONG_VARCHAR)
    @NotBlank
    @Size(max = LONG)
    private String companyId;

    @Column(columnDefinition = OVERSIZE_VARCHAR)
    @NotBlank
    @Size(max = OVERSIZE)
    private String title;

    // The 29-character limit is set both in the column type and in validation, so longer values
    // are rejected by bean validation rather than truncated.
    @Column(columnDefinition = "varchar(29)")
    @NotBlank
    @Size(max = 29)
    private String tocSource;

    // Each of the three picklist values embeds a code and a decode. The overrides give each
    // embedding its own column pair so the three do not map to the same column names. All are
    // nullable, so a project may have none of them.
    @AttributeOverrides({
            @AttributeOverride(name = "code", column = @Column(nullable = true, name = "regulatoryTypeCode", columnDefinition = LONG_VARCHAR)),
            @AttributeOverride(name = "decode", column = @Column(nullable = true, name = "regulatoryTypeDecode", columnDefinition = LONG_VARCHAR))
    })
    @Embedded
    private PicklistEntityValue regulatoryType;

    @AttributeOverrides({
            @AttributeOverride(name = "code", column = @Column(nullable = true, name = "applicationTypeCode", columnDefinition = LONG_VARCHAR)),
            @AttributeOverride(name = "decode", column = @Column(nullable = true, name = "applicationTypeDecode", columnDefinition = LONG_VARCHAR))
    })
    @Embedded
    private PicklistEntityValue applicationType;

    @AttributeOverrides({
            @AttributeOverride(name = "code", column = @Column(nullable = true, name = "rapporteurCode", columnDefinition = LONG_VARCHAR)),
            @AttributeOverride(name = "decode", column = @Column(nullable = true, name = "rapporteurDecode", columnDefinition = LONG_VARCHAR))
    })
    @Embedded
    private PicklistEntityValue rapporteur;


    // Stored copy of the number of versions; it is not recomputed on load or on changes to the
    // list.
    @Column
    private int versionCount;

    // mappedBy makes DOSSIER_VERSION.project the owning side, so a version added here without
    // setProject gets no dosPId, which the non-null join column rejects. JsonManagedReference
    // pairs with the JsonBackReference on that field so JSON output does not recurse between
    // project and version.
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy("versionNumber ASC")
    @XmlElement(name = "dossier-version")
    @JsonManagedReference
    private List<DOSSIER_VERSION> versions;

    public DOSSIER_PROJECT() {
    }

    // Copies only the identity, text and picklist fields. versions stays null and versionCount
    // stays 0, so the result is a shell with no versions; serializeMetamodel relies on this to
    // wrap a single version.
    public DOSSIER_PROJECT(DossierProjectDto dto) {
        this.id = dto.getId();
        this.companyId = dto.getCompanyId();
        this.title = dto.getTitle();
        this.tocSource = dto.getTocSource();
        this.regulatoryType = dto.getRegulatoryType();
        this.applicationType = dto.getApplicationType();
        this.rapporteur = dto.getRapporteur();
    }

    // JAXB calls this after the project and its children are unmarshalled. Because
    // DOSSIER_VERSION.project is XmlTransient, it arrives null, and without this loop each version
    // would lack its owning project when persisted.
    public void afterUnmarshal(Unmarshaller um, Object parent) {
        if (versions != null) {
            for (DOSSIER_VERSION version : versions) {
                version.setProject(this);
            }
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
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

    // Creates the list on first access, so callers can add versions without a null check.
    public List<DOSSIER_VERSION> getVersions() {
        if (versions == null) {
            versions = new ArrayList<>();
        }
        return versions;
    }

    public void setVersions(List<DOSSIER_VERSION> versions) {
        this.versions = versions;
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

    public void setRapporteur(PicklistEntityValue rapporteur) {
        this.rapporteur = rapporteur;
    }

    public int getVersionCount() {
        return versionCount;
    }

    public void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    // Example: a project built from a DTO has a null list and count 0; after one version is added
    // through getVersions, this sets the count to 1.
    public void refreshVersionCount() {
        setVersionCount(getVersions().size());
    }

}
