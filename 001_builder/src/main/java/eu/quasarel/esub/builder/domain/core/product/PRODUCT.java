/*
 * Persists a product under a unique name, with an optional formulation type and the set of
 * compositions that make it up. The product owns its compositions: saves, updates and deletes
 * cascade to them, and a composition dropped from the set is deleted as an orphan. Both
 * setCompositions and the JAXB afterUnmarshal hook point every composition back at this product.
 * This is needed because COMPOSITION holds the foreign key and its product field is not read from
 * XML. Audit data is embedded and handled through AuditListener.
 */
package eu.quasarel.esub.builder.domain.core.product;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.AuditListener;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.Set;
import java.util.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "PRODUCT")
@XmlRootElement(name = "product")
@XmlAccessorType(XmlAccessType.FIELD)
@EntityListeners(AuditListener.class)
public class PRODUCT implements IdEntity, Auditable {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  /**
   * Loaded eagerly with the product and ordered by composition id. Each element is written to XML
   * as a composition element.
   */
  @OneToMany(mappedBy = "product", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @OrderBy("id ASC")
  @XmlElement(name = "composition")
  @JsonManagedReference
  private Set<COMPOSITION> compositions;

  /**
   * Unique across all products, so ProductResource.findByName can match at most one row.
   */
  @Column(nullable = false, unique = true, columnDefinition = LONG_VARCHAR)
  @NotBlank
  @Size(max = LONG)
  private String name;

  /**
   * Optional, unlike a composition unit: both renamed columns allow null.
   */
  @AttributeOverrides({
      @AttributeOverride(name = "code", column = @Column(nullable = true, name = "formulationTypeCode", columnDefinition = LONG_VARCHAR)),
      @AttributeOverride(name = "decode", column = @Column(nullable = true, name = "formulationTypeDecode", columnDefinition = LONG_VARCHAR)) })
  @Embedded
  private PicklistEntityValue formulationType;

  @Embedded
  private Audit audit;

  // links the compositions back to this product after XML import
  public void afterUnmarshal(Unmarshaller um, Object parent) {
    // There is nothing to link when the XML had no composition elements and the set stayed null.
    if (this.compositions != null) {
      for (COMPOSITION cp : compositions) {
        cp.setProduct(this);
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

  public Set<COMPOSITION> getCompositions() {
    return compositions;
  }

  public void setCompositions(Set<COMPOSITION> compositions) {
    this.compositions = compositions;
    // The set is iterated directly, so unlike afterUnmarshal this expects a non-null argument.
    for (COMPOSITION composition : compositions) {
      composition.setProduct(this);
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public PicklistEntityValue getFormulationType() {
    return formulationType;
  }

  public void setFormulationType(PicklistEntityValue formulationType) {
    this.formulationType = formulationType;
  }

  @Override
  public Audit getAudit() {
    return audit;
  }

  @Override
  public void setAudit(Audit audit) {
    this.audit = audit;
  }
}
