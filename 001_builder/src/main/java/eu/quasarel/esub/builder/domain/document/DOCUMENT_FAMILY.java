/*
 * Groups the versions of one document under a company id that is unique across families, together
 * with a title and a stored count of versions. The family owns its versions: changes cascade, and
 * versions removed from the set are deleted. Each DOCUMENT_VERSION holds the foreign key, so
 * afterUnmarshal sets that back link after XML import. The versions collection is loaded lazily
 * and created on first access. versionCount changes only when refreshVersionCount or its setter is
 * called.
 */
package eu.quasarel.esub.builder.domain.document;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MEDIUM;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MEDIUM_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE_VARCHAR;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.document.dto.DocumentFamilyDto;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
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

@Entity
@Table(name = "DOCUMENT_FAMILY", uniqueConstraints = @UniqueConstraint(columnNames = "companyId"))
@XmlRootElement(name = "document-family")
@XmlAccessorType(XmlAccessType.FIELD)
public class DOCUMENT_FAMILY implements IdEntity {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  @Column(columnDefinition = MEDIUM_VARCHAR)
  @NotBlank
  @Size(max = MEDIUM)
  private String companyId;

  @Column(columnDefinition = OVERSIZE_VARCHAR)
  @NotBlank
  @Size(max = OVERSIZE)
  private String title;

  /**
   * Stored separately from the versions set, so it can be stale after versions are added or
   * removed until refreshVersionCount runs.
   */
  @Column
  private int versionCount;

  /**
   * Lazy and ordered by lastModified ascending, so the oldest version comes first.
   */
  @OneToMany(mappedBy = "family", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
  @OrderBy("lastModified ASC")
  @XmlElement(name = "document-version")
  @JsonManagedReference
  private Set<DOCUMENT_VERSION> versions;
  
  public DOCUMENT_FAMILY() {
    
  }
  
  /**
   * Takes only id, company id and title from the DTO. Versions stay null until first accessed, and
   * versionCount stays 0.
   */
  public DOCUMENT_FAMILY(DocumentFamilyDto dto) {
    this.id = dto.getId();
    this.companyId = dto.getCompanyId();
    this.title = dto.getTitle();
  }

  // links the versions back to this family after XML import
  public void afterUnmarshal(Unmarshaller um, Object parent) {
    if (this.versions != null) {
      for (DOCUMENT_VERSION version : versions) {
        version.setFamily(this);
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

  public int getVersionCount() {
    return versionCount;
  }

  public void setVersionCount(int versionCount) {
    this.versionCount = versionCount;
  }

  public Set<DOCUMENT_VERSION> getVersions() {
    // Created on demand so callers can add to the set without a null check; LinkedHashSet keeps
    // insertion order.
    if (versions == null) {
      versions = new LinkedHashSet<>();
    }
    return versions;
  }

  public void setVersions(Set<DOCUMENT_VERSION> versions) {
    this.versions = versions;
  }

  public void refreshVersionCount() {
    // For example, a family with three versions gets a versionCount of 3. With no versions, the
    // empty set created by getVersions gives 0.
    setVersionCount(getVersions().size());
  }

  public Optional<DOCUMENT_VERSION> findMatchingVersion(DOCUMENT_VERSION docV) {
    // Returns the first version, in set order, whose matches(docV) is true, or empty when none is.
    for (DOCUMENT_VERSION version : getVersions()) {
      if (version.matches(docV)) {
        return Optional.of(version);
      }
    }
    return Optional.empty();
  }
}
