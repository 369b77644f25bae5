/*
 * JPA entity for a named component with a picklist class, identifier and description children, and
 * an embedded Audit under AuditListener. JAXB and Jackson serialize it. Each child holds a back
 * reference to its component, which owns the foreign key through mappedBy "component".
 * afterUnmarshal restores that link after XML reading. Children are cascaded and orphan-removed,
 * so changes to the two sets are persisted with the component.
 */
package eu.quasarel.esub.builder.domain.core.component;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE_VARCHAR;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.AuditListener;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.HashSet;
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

@Entity
@Table(name="COMPONENT")
@XmlAccessorType(XmlAccessType.FIELD)
@EntityListeners(AuditListener.class)
public class COMPONENT implements IdEntity, Auditable {
	/**
	 * Generated by the generator named "UUID"; not updatable, so it stays fixed once assigned.
	 */
	@Id
	@GeneratedValue(generator="UUID")
	@Column(updatable=false,nullable=false)
	private UUID id;

	/**
	 * Required, non-blank, unique across all components and at most OVERSIZE characters long.
	 */
	@Column(nullable = false, unique = true, columnDefinition = OVERSIZE_VARCHAR)
	@NotBlank
	@Size(max = OVERSIZE)
	private String name;
	
	/**
	 * The picklist's code and decode attributes go to classCode and classDecode columns. The field
	 * is named clazz because class is a reserved word, while XML and JSON use "class". It is set
	 * to an empty value so getClazz is not null on a new instance.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name="code",column=@Column(nullable=true,name="classCode", columnDefinition = LONG_VARCHAR)),
		@AttributeOverride(name="decode",column=@Column(nullable=true,name="classDecode", columnDefinition = LONG_VARCHAR))
	})
	@XmlElement(name="class")
	@JsonProperty("class")
	private PicklistEntityValue clazz = new PicklistEntityValue();
	
	/**
	 * Loaded eagerly and ordered by id. With orphan removal, dropping an identifier from the set
	 * deletes its row. The managed reference is the forward side of a Jackson reference pair, so
	 * JSON output does not loop back from child to parent.
	 */
	@OneToMany(mappedBy="component", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@OrderBy("id ASC")
	@XmlElement(name = "identifier")
	@JsonManagedReference
	private Set<COMPONENT_IDENTIFIER> identifiers = new HashSet<>();
	
	/**
	 * Unlike identifiers this starts as null, so getDescriptions can return null until it is set
	 * or loaded.
	 */
	@OneToMany(mappedBy="component", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@OrderBy("id ASC")
	@XmlElement(name = "description")
	@JsonManagedReference
	private Set<COMPONENT_DESCRIPTION> descriptions;
	
	@Embedded
	private Audit audit;
	
	/**
	 * JAXB calls this after reading XML. Unmarshalling fills the sets but not each child's
	 * component link, and that owning side must be set or the children are saved without a foreign
	 * key. The null checks cover documents with no such elements.
	 */
	public void afterUnmarshal(Unmarshaller um, Object parent)   {
		if (identifiers != null) {
			for (COMPONENT_IDENTIFIER ci : identifiers) {
				ci.setComponent(this);
			}
		}
		if (descriptions != null) {
			for (COMPONENT_DESCRIPTION cd : descriptions) {
				cd.setComponent(this);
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
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PicklistEntityValue getClazz() {
		return clazz;
	}

	public void setClazz(PicklistEntityValue clazz) {
		this.clazz = clazz;
	}

	public Set<COMPONENT_IDENTIFIER> getIdentifiers() {
		return identifiers;
	}

	public void setIdentifiers(Set<COMPONENT_IDENTIFIER> identifiers) {
		this.identifiers = identifiers;
	}
	
	public Set<COMPONENT_DESCRIPTION> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Set<COMPONENT_DESCRIPTION> descriptions) {
		this.descriptions = descriptions;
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
