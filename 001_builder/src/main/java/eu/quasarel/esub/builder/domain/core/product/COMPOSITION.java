/*
 * Stores one ingredient line of a product as a row of the COMPOSITION table: which component it
 * uses, in what quantity and in which unit. The owning product is kept out of XML and is the
 * Jackson back reference, so a product serializes its compositions without them pointing back to
 * it. PRODUCT restores that link in setCompositions and again after XML import.
 */
package eu.quasarel.esub.builder.domain.core.product;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;

import eu.quasarel.esub.builder.domain.core.component.COMPONENT;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "COMPOSITION")
@XmlAccessorType(XmlAccessType.FIELD)
public class COMPOSITION implements IdEntity {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  /**
   * Required link to the owning product; the pId column is not nullable, so this must be set
   * before the row is persisted.
   */
  @ManyToOne
  @JoinColumn(name = "pId", nullable = false)
  @XmlTransient
  @JsonBackReference
  private PRODUCT product;

  @ManyToOne
  @JoinColumn(name = "cId", nullable = false)
  private COMPONENT component;

  /**
   * The field is a boxed Double, but the column forbids null, so a quantity must be set before
   * saving.
   */
  @Column(nullable = false)
  private Double quantity;

  /**
   * The embedded code and decode are renamed to unitCode and unitDecode, and both are required,
   * unlike the optional formulation type on PRODUCT.
   */
  @AttributeOverrides({
      @AttributeOverride(name = "code", column = @Column(nullable = false, name = "unitCode", columnDefinition = LONG_VARCHAR)),
      @AttributeOverride(name = "decode", column = @Column(nullable = false, name = "unitDecode", columnDefinition = LONG_VARCHAR)) })
  @Embedded
  private PicklistEntityValue unit;

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public void setId(UUID id) {
    this.id = id;
  }

  public PRODUCT getProduct() {
    return product;
  }

  public void setProduct(PRODUCT product) {
    this.product = product;
  }

  public COMPONENT getComponent() {
    return component;
  }

  public void setComponent(COMPONENT component) {
    this.component = component;
  }

  public Double getQuantity() {
    return quantity;
  }

  public void setQuantity(Double quantity) {
    this.quantity = quantity;
  }

  public PicklistEntityValue getUnit() {
    return unit;
  }

  public void setUnit(PicklistEntityValue unit) {
    this.unit = unit;
  }
}
