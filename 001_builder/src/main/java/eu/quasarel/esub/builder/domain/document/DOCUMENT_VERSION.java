/*
 * JPA entity, also mapped to XML through JAXB and to JSON through Jackson, holding one version of
 * a document: its descriptive metadata, a status, an optional main file and a set of attachments,
 * linked to a family and to table-of-contents assignments. The main file and attachments are owned
 * through cascading, orphan-removing relations whose foreign key sits on the child, so each child
 * must point back at this version; afterUnmarshal and createCopy both set that backlink. matches
 * compares two versions by content rather than identity, and createCopy builds an unsaved
 * duplicate with copied files.
 */
package eu.quasarel.esub.builder.domain.document;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.DATE_PATTERN;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.DATE_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.OVERSIZE_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.Audit;
import eu.quasarel.esub.builder.domain.AuditListener;
import eu.quasarel.esub.builder.domain.Auditable;
import eu.quasarel.esub.builder.domain.VERSION_STATUS;
import eu.quasarel.esub.builder.domain.document.dto.DocumentFamilyDto;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "DOCUMENT_VERSION")
@XmlRootElement(name = "document-version")
@XmlAccessorType(XmlAccessType.FIELD)
@EntityListeners(AuditListener.class)
public class DOCUMENT_VERSION implements IdEntity, Auditable {

    /**
     * Generated through the "UUID" generator and never updated after insert; createCopy leaves it
     * null, so a saved copy becomes a new row.
     */
    @Id
    @GeneratedValue(generator = "UUID")
    @Column(updatable = false, nullable = false)
    private UUID id;

    /**
     * Optional side of the family relation (the docFId column may be null); XML carries the family
     * through getFamilyIdentity instead, and JSON leaves it out as the back half of a managed/back
     * reference pair.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docFId", nullable = true)
    @XmlTransient
    @JsonBackReference
    private DOCUMENT_FAMILY family;
    /**
     * Inverse side with no cascade, hidden from both XML and JSON, so serialising or saving a
     * version never touches its TOC assignments.
     */
    @OneToMany(mappedBy = "documentVersion", fetch = FetchType.LAZY)
    @XmlTransient
    @JsonIgnore
    private List<DOCUMENT_TOC_ASSIGNMENT> tocAssignments = new ArrayList<>();

    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String comment;
    @Column(nullable = false, columnDefinition = OVERSIZE_VARCHAR)
    @NotBlank
    @Size(max = OVERSIZE)
    private String title;
    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String author;

    @Column(columnDefinition = DATE_VARCHAR)
    @Pattern(regexp = DATE_PATTERN)
    private String issueDate;

    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String owner;
    @Column
    private boolean publishedIndicator;
    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String completeDocumentSource;

    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String testLab;
    @Column
    private boolean glpIndicator;
    @Column
    private boolean testedOnVertebrate;
    @Column
    private boolean confidential;
    /**
     * Required label; matches does not compare it, so two versions that differ only in tag still
     * match.
     */
    @Column(nullable = false, columnDefinition = SHORT_VARCHAR)
    @NotBlank
    @Size(max = SHORT)
    private String versionTag;

    /**
     * Initialised so a new version always has a status object to read; createCopy installs a fresh
     * one rather than sharing this one.
     */
    @Embedded
    private VERSION_STATUS status = new VERSION_STATUS();

    /**
     * Cascade plus orphan removal mean that replacing or clearing the main file through
     * setMainFile deletes the old file row when the version is saved.
     */
    @OneToOne(mappedBy = "documentVersion", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @XmlElement(name = "mainFile")
    private MAIN_FILE mainFile;
    /**
     * Loaded eagerly in id order but held as a Set; on a new instance it can still be null, which
     * getAttachments covers.
     */
    @OneToMany(mappedBy = "documentVersion", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy("id ASC")
    @XmlElement(name = "attachment")
    @JsonManagedReference
    private Set<ATTACHMENT> attachments;

    @Embedded
    private Audit audit;

    // Listener method for ATTACHMENT and MAIN_FILE documentVersion backlink
    public void afterUnmarshal(Unmarshaller um, Object parent) {
        // JAXB calls this after filling the fields; since each child holds the foreign key
        // (mappedBy), a child not linked here would be saved without its version.
        if (this.mainFile != null) {
            this.mainFile.setDocumentVersion(this);
        }

        if (this.attachments != null) {
            for (ATTACHMENT file : this.attachments) {
                file.setDocumentVersion(this);
            }
        }
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    public DOCUMENT_FAMILY getFamily() {
        return family;
    }

    public void setFamily(DOCUMENT_FAMILY family) {
        this.family = family;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isPublishedIndicator() {
        return publishedIndicator;
    }

    public void setPublishedIndicator(boolean publishedIndicator) {
        this.publishedIndicator = publishedIndicator;
    }

    public String getCompleteDocumentSource() {
        return completeDocumentSource;
    }

    public void setCompleteDocumentSource(String completeDocumentSource) {
        this.completeDocumentSource = completeDocumentSource;
    }

    public String getTestLab() {
        return testLab;
    }

    public void setTestLab(String testLab) {
        this.testLab = testLab;
    }

    public boolean isGlpIndicator() {
        return glpIndicator;
    }

    public void setGlpIndicator(boolean glpIndicator) {
        this.glpIndicator = glpIndicator;
    }

    public boolean isTestedOnVertebrate() {
        return testedOnVertebrate;
    }

    public void setTestedOnVertebrate(boolean testedOnVertebrate) {
        this.testedOnVertebrate = testedOnVertebrate;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public void setVersionTag(String versionTag) {
        this.versionTag = versionTag;
    }

    public VERSION_STATUS getStatus() {
        return this.status;
    }

    public void setStatus(VERSION_STATUS status) {
        this.status = status;
    }

    public MAIN_FILE getMainFile() {
        return this.mainFile;
    }

    public void setMainFile(MAIN_FILE mainFile) {
        this.mainFile = mainFile;
    }

    public Set<ATTACHMENT> getAttachments() {
        // Creates an empty set on first access so callers such as createCopy can add to it
        // directly.
        if (this.attachments == null) {
            this.attachments = new HashSet<>();
        }
        return this.attachments;
    }

    public void setAttachments(Set<ATTACHMENT> attachments) {
        this.attachments = attachments;
    }

    public List<DOCUMENT_TOC_ASSIGNMENT> getTocAssignments() {
        return tocAssignments;
    }

    public void setTocAssignments(List<DOCUMENT_TOC_ASSIGNMENT> tocAssignments) {
        this.tocAssignments = tocAssignments;
    }

    @Override
    public Audit getAudit() {
        return this.audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    /**
     * Counterpart used when the family element is read from XML: it builds a new DOCUMENT_FAMILY
     * from the DTO rather than looking up a stored one.
     */
    public void setFamilyIdentity(DocumentFamilyDto family) {
        this.family = new DOCUMENT_FAMILY(family);
    }

    /**
     * Exposed only to XML, as a DTO snapshot of the family, so the export does not pull in the
     * family's entity graph.
     */
    @JsonIgnore
    @XmlElement(name = "family")
    public DocumentFamilyDto getFamilyIdentity() {
        return new DocumentFamilyDto(this.family);
    }

    public boolean matches(DOCUMENT_VERSION doc) {
        // Compares metadata with null-safe equality, where two nulls count as equal; versionTag,
        // confidential, status, family, id and audit are not compared.
        boolean metadataMatches = StringUtils.equals(this.comment, doc.comment) &&
                StringUtils.equals(this.title, doc.title) &&
                StringUtils.equals(this.author, doc.author) &&
                (this.issueDate == null ? doc.issueDate == null : this.issueDate.equals(doc.issueDate)) &&
                        StringUtils.equals(this.owner, doc.owner) &&
                        this.publishedIndicator == doc.publishedIndicator &&
                        StringUtils.equals(this.completeDocumentSource, doc.completeDocumentSource) &&
                        StringUtils.equals(this.testLab, doc.testLab) &&
                        this.glpIndicator == doc.glpIndicator &&
                        this.testedOnVertebrate == doc.testedOnVertebrate;

        // The main file only counts when both sides have one; if either lacks it, this part is
        // treated as matching.
        boolean mainFileMatches = true;
        if (this.mainFile != null && doc.getMainFile() != null) {
            mainFileMatches = this.mainFile.matches(doc.getMainFile());
        }

        // Different counts fail at once; otherwise both sides are sorted by title and paired, so
        // {B, A} against {A, B} compares A with A and B with B, and equal titles keep each set's
        // iteration order.
        boolean attachmentMatches = this.attachments.size() == doc.getAttachments().size();
        if (attachmentMatches) {
            List<ATTACHMENT> atts = this.attachments.stream().sorted(Comparator.comparing(ATTACHMENT::getTitle)).collect(Collectors.toList());
            List<ATTACHMENT> docAtts = doc.getAttachments().stream().sorted(Comparator.comparing(ATTACHMENT::getTitle)).collect(Collectors.toList());
            for (int i = 0; i < atts.size(); i++) {
                if (!atts.get(i).matches(docAtts.get(i))) {
                    attachmentMatches = false;
                    break;
                }
            }
        }

        return metadataMatches && mainFileMatches && attachmentMatches;
    }

    public DOCUMENT_VERSION createCopy() {

        DOCUMENT_VERSION copy = new DOCUMENT_VERSION();
        // A tag "1.0" becomes "Copy of 1.0"; id and audit stay unset, so saving the copy inserts a
        // new version.
        copy.setVersionTag("Copy of " + this.getVersionTag());
        copy.setStatus(new VERSION_STATUS());
        copy.setAuthor(this.getAuthor());
        copy.setComment(this.getComment());
        copy.setConfidential(this.isConfidential());
        copy.setCompleteDocumentSource(this.getCompleteDocumentSource());
        // The family is shared, not copied, so the copy joins the same family as the original.
        copy.setFamily(this.getFamily());
        MAIN_FILE mainFile = this.getMainFile();
        if(mainFile != null) {
            // Each file is duplicated through its own createCopy and pointed back at the copy, so
            // cascading saves it with the new version while the originals stay with this one.
            MAIN_FILE mainFileCopy = mainFile.createCopy();
            mainFileCopy.setDocumentVersion(copy);
            copy.setMainFile(mainFileCopy);
        }
        for (ATTACHMENT att : this.getAttachments()) {
            ATTACHMENT attCopy = att.createCopy();
            attCopy.setDocumentVersion(copy);
            copy.getAttachments().add(attCopy);
        }
        copy.setGlpIndicator(this.isGlpIndicator());
        copy.setIssueDate(this.getIssueDate());
        copy.setOwner(this.getOwner());
        copy.setPublishedIndicator(this.isPublishedIndicator());
        copy.setTestedOnVertebrate(this.isTestedOnVertebrate());
        copy.setTestLab(this.getTestLab());
        copy.setTitle(this.getTitle());
        // An empty list keeps the copy out of every TOC the original is assigned to.
        copy.setTocAssignments(new ArrayList<>());

        return copy;
    }
}
