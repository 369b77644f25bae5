/*
 * JPA entity for one version of a dossier project, audited through AuditListener. It holds status,
 * header, TOC, product, sender and recipient legal entities, publications and a serialized
 * metamodel blob. serializeMetamodel marshals this version, wrapped in a version-less copy of its
 * project, to XML bytes stored in metamodel, and deserializeMetamodel reads those bytes back into
 * a new DOSSIER_PROJECT. afterUnmarshal and setToc keep the back-pointers of the TOC and
 * publications aimed at this version, because those links are owned by the child side.
 * getAllDocuments and containsFile walk the TOC's nodes to find the referenced document versions
 * and their files.
 */
package eu.quasarel.esub.builder.domain.dossier;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.AuditListener;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.VERSION_STATUS;
import eu.quasarel.esub.builder.domain.core.legal.LEGAL_ENTITY;
import eu.quasarel.esub.builder.domain.core.product.PRODUCT;
import eu.quasarel.esub.builder.domain.document.ATTACHMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.document.DOCUMENT_VERSION;
import eu.quasarel.esub.builder.domain.dossier.dto.DossierProjectDto;
import eu.quasarel.esub.builder.domain.dossier.header.DOSSIER_HEADER;
import eu.quasarel.esub.builder.domain.toc.TOC;
import eu.quasarel.esub.builder.domain.toc.TOC_NODE;
import eu.quasarel.esub.builder.exceptions.BuilderError;
import eu.quasarel.esub.builder.exceptions.BuilderException;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.sql.rowset.serial.SerialBlob;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "DOSSIER_VERSION")
@XmlRootElement(name = "dossier-version")
@XmlAccessorType(XmlAccessType.FIELD)
@EntityListeners(AuditListener.class)
public class DOSSIER_VERSION implements IdEntity, Auditable {
    @Id
    @GeneratedValue(generator="UUID")
    @GenericGenerator(
            name="UUID",
            strategy="org.hibernate.id.UUIDGenerator"
    )
    @Column(updatable = false, nullable = false)
    private UUID id;

    /**
     * Required owning project, loaded lazily. It is left out of XML
     * (DOSSIER_PROJECT.afterUnmarshal restores it) and skipped in JSON as the back side of the
     * managed reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dosPId", nullable = false)
    @XmlTransient
    @JsonBackReference
    private DOSSIER_PROJECT project;

    /**
     * Initialised here so a newly created version has a status object before anything is set.
     */
    @Embedded
    private VERSION_STATUS status = new VERSION_STATUS();

    @Embedded
    @XmlElement(name = "header")
    private DOSSIER_HEADER header;

    /**
     * TOC owns this link through its dossierVersion field, which is why setToc and afterUnmarshal
     * also set that back-pointer. With orphanRemoval, replacing or clearing the TOC deletes the
     * old one.
     */
    @OneToOne(mappedBy = "dossierVersion", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @XmlElement(name = "toc")
    @JsonIgnore
    private TOC toc;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "productId", nullable = true)
    private PRODUCT product;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "senderId", nullable = true)
    private LEGAL_ENTITY sender;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "recipientId", nullable = true)
    private LEGAL_ENTITY recipient;

    /**
     * Also owned by the child side (PUBLICATION.dossierVersion) and ordered by format when loaded.
     * Publications are included in XML but not in JSON.
     */
    @OneToMany(mappedBy = "dossierVersion", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("format ASC")
    @XmlElement(name = "publication")
    @JsonIgnore
    private Set<PUBLICATION> publications;

    /**
     * Left out of both XML and JSON, so a serialized snapshot never nests an earlier metamodel
     * inside itself.
     */
    @Lob
    @Column
    @XmlTransient
    @JsonIgnore
    private Blob metamodel;

    @Embedded
    private Audit audit;

    /**
     * JAXB callback run after unmarshalling. It repoints the child-owned links at this instance,
     * since those fields are not restored from XML on their own.
     */
    public void afterUnmarshal(Unmarshaller um, Object parent) {
        if (publications != null) {
            for (PUBLICATION publication : publications) {
                publication.setDossierVersion(this);
            }
        }
        if (toc != null) {
            toc.setDossierVersion(this);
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

    public DOSSIER_PROJECT getProject() {
        return project;
    }

    public void setProject(DOSSIER_PROJECT project) {
        this.project = project;
    }

    public VERSION_STATUS getStatus() {
        return status;
    }

    public void setStatus(VERSION_STATUS status) {
        this.status = status;
    }

    public DOSSIER_HEADER getHeader() {
        return header;
    }

    public void setHeader(DOSSIER_HEADER header) {
        this.header = header;
    }

    /**
     * Created on first access so callers can add publications without a null check.
     */
    public Set<PUBLICATION> getPublications() {
        if (publications == null) {
            publications = new HashSet<>();
        }
        return publications;
    }

    public void setPublications(Set<PUBLICATION> publications) {
        this.publications = publications;
    }

    public TOC getToc() {
        return toc;
    }

    /**
     * Setting null only clears this field; the back-pointer of a previously set TOC is left
     * pointing here.
     */
    public void setToc(TOC toc) {
        this.toc = toc;
        if (toc != null) {
            toc.setDossierVersion(this);
        }
    }

    public PRODUCT getProduct() {
        return product;
    }

    public void setProduct(PRODUCT product) {
        this.product = product;
    }

    public LEGAL_ENTITY getSender() {
        return sender;
    }

    public void setSender(LEGAL_ENTITY sender) {
        this.sender = sender;
    }

    public LEGAL_ENTITY getRecipient() {
        return recipient;
    }

    public void setRecipient(LEGAL_ENTITY recipient) {
        this.recipient = recipient;
    }

    @Override
    public Audit getAudit() {
        return audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    public Blob getMetamodel() {
        return metamodel;
    }

    public void setMetamodel(Blob metamodel) {
        this.metamodel = metamodel;
    }

    @JsonIgnore
    public void serializeMetamodel() {
        // Retrieve Dossier structure and wrap this version in it
        DOSSIER_PROJECT project = new DOSSIER_PROJECT(new DossierProjectDto(getProject()));
        // Because the copy starts with no versions, the snapshot holds only this version, and the
        // refreshed count is 1. Only the copy's list changes; this version's project field still
        // refers to the original project.
        project.getVersions().add(this);
        project.refreshVersionCount();

        try {
            // A new JAXB context is built on every call, covering DOSSIER_PROJECT and the types it
            // refers to.
            JAXBContext jaxbContext = JAXBContext.newInstance(DOSSIER_PROJECT.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

            try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                jaxbMarshaller.marshal(project, bout);

                // Replaces any earlier snapshot with the new bytes.
                setMetamodel(new SerialBlob(bout.toByteArray()));
            }
        } catch (Exception ex) {
            // Any failure while building, marshalling or wrapping the XML is rethrown as BE_6520,
            // with this version's id (or "null") and the cause's message.
            throw new BuilderException(BuilderError.BE_6520_DOSSIER_VERSION_METAMODEL_SERIALIZE, ex, String.valueOf(getId()), ex.getMessage());
        }
    }

    @JsonIgnore
    public DOSSIER_PROJECT deserializeMetamodel() {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(DOSSIER_PROJECT.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // Requires a metamodel to be set. If it is null, the NullPointerException is caught
            // and reported as BE_6521. The result is a new object graph separate from this entity.
            // JAXB's afterUnmarshal hooks relink the versions to the project and their TOC and
            // publications to each version.
            return (DOSSIER_PROJECT) jaxbUnmarshaller.unmarshal(this.getMetamodel().getBinaryStream());
        } catch (Exception ex) {
            throw new BuilderException(BuilderError.BE_6521_DOSSIER_VERSION_METAMODEL_DESERIALIZE, ex, getId().toString(), ex.getMessage());
        }
    }

    @JsonIgnore
    public Set<DOCUMENT_VERSION> getAllDocuments() {
        // The HashSet holds a document version assigned to several nodes only once. toc must be
        // non-null, or the loop throws NullPointerException.
        Set<DOCUMENT_VERSION> docs = new HashSet<>();
        for(TOC_NODE tocNode : toc.getNodes()) {
            // Uses each node's getDocumentAssignmentsTree, so what is collected depends on what
            // that method returns for each node.
            for (DOCUMENT_TOC_ASSIGNMENT docAssign : tocNode.getDocumentAssignmentsTree()) {
                docs.add(docAssign.getDocumentVersion());
            }
        }

        return docs;
    }

    @JsonIgnore
    public boolean containsFile(UUID fileId) {
        // Matches the id against each document's main file first, then its attachments, and
        // returns at the first hit. Example: a fileId equal to the second attachment of the first
        // document returns true without checking later documents. With no documents, the result is
        // false.
        for (DOCUMENT_VERSION doc : getAllDocuments()) {
            if ( doc.getMainFile().getId().equals(fileId) ) {
                return true;
            }
            for (ATTACHMENT att : doc.getAttachments()) {
                if ( att.getId().equals(fileId) ) {
                    return true;
                }
            }
        }

        return false;
    }

}
