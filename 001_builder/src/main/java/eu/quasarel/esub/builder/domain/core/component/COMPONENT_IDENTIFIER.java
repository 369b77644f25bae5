/*
 * Stores one typed identifier of a component in its own row. The row holds a picklist code and
 * decode pair, flattened into typeCode and typeDecode columns, and a free value string. The
 * componentId link is required, while type and value may each be null.
 */
package eu.quasarel.esub.builder.domain.core.component;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;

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
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Identifier of a component (e.g. a CAS number): the identifier type from the
 * COMPONENT_IDENTIFIER_TYPE picklist and its value, owned by the component.
 */
@Entity
@Table(name="COMPONENT_IDENTIFIER")
@XmlAccessorType(XmlAccessType.FIELD)
public class COMPONENT_IDENTIFIER implements IdEntity {
	@Id
	@GeneratedValue(generator="UUID")
	@Column(updatable=false,nullable=false)
	private UUID id;

	/**
	 * Hidden from XML and marked as the Jackson back side of the component's list, so serializing
	 * a component together with its identifiers does not recurse.
	 */
	@ManyToOne
	@JoinColumn(name = "componentId", nullable = false)
	@XmlTransient
	@JsonBackReference
	private COMPONENT component;

	@Embedded
	@AttributeOverrides({
		// Renames the embedded code and decode fields so the columns read typeCode and typeDecode.
		// Without these overrides they would map to columns named code and decode.
		@AttributeOverride(name="code",column=@Column(nullable=true,name="typeCode", columnDefinition = LONG_VARCHAR)),
		@AttributeOverride(name="decode",column=@Column(nullable=true,name="typeDecode", columnDefinition = LONG_VARCHAR))
	})
	private PicklistEntityValue type;

	/**
	 * The LONG limit applies both in the column type and in bean validation, so a longer value is
	 * rejected before it reaches the database.
	 */
	@Column(nullable = true, columnDefinition = LONG_VARCHAR)
	@Size(max = LONG)
	private String value;

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public void setId(UUID id) {
		this.id = id;
	}

	public COMPONENT getComponent() {
		return component;
	}

	public void setComponent(COMPONENT component) {
		this.component = component;
	}

	public PicklistEntityValue getType() {
		return type;
	}

	public void setType(PicklistEntityValue type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
