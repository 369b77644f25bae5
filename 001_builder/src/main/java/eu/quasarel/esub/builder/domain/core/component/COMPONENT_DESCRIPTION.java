/*
 * Stores one optional text for a component in its own row, linked back to the component through
 * the required componentId column. The back link is left out of XML and is Jackson's back side, so
 * serializing a component with its descriptions does not loop back into the component.
 */
package eu.quasarel.esub.builder.domain.core.component;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;

import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.UUID;

import javax.persistence.Column;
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
 * Free text description of a component, owned by the component.
 */
@Entity
@Table(name="COMPONENT_DESCRIPTION")
@XmlAccessorType(XmlAccessType.FIELD)
public class COMPONENT_DESCRIPTION implements IdEntity {
	/**
	 * Key made by the generator named UUID; it cannot change after insert because the column is
	 * not updatable.
	 */
	@Id
	@GeneratedValue(generator="UUID")
	@Column(updatable=false,nullable=false)
	private UUID id;

	@ManyToOne
	@JoinColumn(name = "componentId", nullable = false)
	@XmlTransient
	@JsonBackReference
	private COMPONENT component;

	/**
	 * Nullable text whose column type and validated maximum length both come from the OVERSIZE
	 * constants, so the database and bean validation use the same bound.
	 */
	@Column(nullable = true, columnDefinition = OVERSIZE_VARCHAR)
	@Size(max = OVERSIZE)
	private String description;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
