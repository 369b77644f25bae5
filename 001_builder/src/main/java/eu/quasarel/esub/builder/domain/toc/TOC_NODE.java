/*
 * Represents one TOC entry as a JPA entity with parent, children and TOC back-references, plus the
 * document assignments filed under it. The setters for toc, dossier version and origin walk down
 * the children, and setChildren and setDocumentAssignments fill in the back-reference on each
 * element. copy builds a full deep copy including assignments, while copyAsTemplate copies only
 * the structure. documentCount is a stored value that stays current only when refreshDocumentCount
 * is called.
 */
package eu.quasarel.esub.builder.domain.toc;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MEDIUM;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MEDIUM_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import eu.quasarel.esub.builder.domain.document.DOCUMENT_TOC_ASSIGNMENT;
import eu.quasarel.esub.builder.domain.dossier.DOSSIER_VERSION;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents a node of the Table of Content for the eSubmission builder.
 *
 */
@Entity
@Table(name = "TOC_NODE")
@XmlRootElement(name = "toc-node")
@XmlAccessorType(XmlAccessType.FIELD)
public class TOC_NODE implements IdEntity {

    @Id
    @GeneratedValue(generator = "UUID")
    @Column(updatable = false, nullable = false)
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tocId", nullable = true)
    @XmlTransient
    @JsonBackReference(value = "nodes")
    private TOC toc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dosVId", nullable = true)
    @XmlTransient
    @JsonIgnore
    private DOSSIER_VERSION dossierVersion;

    /**
     * Null for a top-level node; TOC.rebuild and TOC.removeNode treat a null parent as top level.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentId")
    @XmlTransient
    @JsonBackReference(value = "children")
    private TOC_NODE parent;

    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderColumn
    @XmlElement(name = "toc-node")
    @JsonManagedReference(value = "children")
    private List<TOC_NODE> children;

    @OneToMany(mappedBy = "tocNode", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("position ASC")
    @XmlElement(name = "document-assignment")
    @JsonIgnore
    private Set<DOCUMENT_TOC_ASSIGNMENT> documentAssignments;

    @Column
    private int position;

    @Column(columnDefinition = MEDIUM_VARCHAR)
    @NotBlank
    @Size(max = MEDIUM)
    private String name;

    @Column(columnDefinition = LONG_VARCHAR)
    @NotBlank
    @Size(max = LONG)
    private String heading;

    /**
     * Defaults to true for new nodes; copy keeps the source value, while copyAsTemplate leaves the
     * default.
     */
    @Column
    private boolean origin = true;

    /**
     * Stored count that is not updated when assignments change; it is refreshed by
     * refreshDocumentCount, which copy and TOC.rebuild call.
     */
    @Column
    private int documentCount;

    /**
     * JAXB callback that restores the parent and tocNode back-references, which XML does not
     * carry, and sorts the unmarshalled assignments by position.
     */
    public void afterUnmarshal(Unmarshaller um, Object parent) {
        setChildren(children);
        setDocumentAssignments(documentAssignments);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    public TOC getToc() {
        return this.toc;
    }

    /**
     * Descendants are updated before this node, so a single call re-links or detaches an entire
     * subtree.
     */
    public void setToc(TOC toc) {

        if (this.children != null) {
            for (TOC_NODE child : this.children) {
                child.setToc(toc);
            }
        }
        this.toc = toc;
    }

    public DOSSIER_VERSION getDossierVersion() {
        return dossierVersion;
    }

    /**
     * Recursive like setToc, so the whole subtree ends up on one dossier version.
     */
    public void setDossierVersion(DOSSIER_VERSION dossierVersion) {
        this.dossierVersion = dossierVersion;
        if (this.children != null) {
            for (TOC_NODE child : this.children) {
                child.setDossierVersion(dossierVersion);
            }
        }
    }

    public TOC_NODE getParent() {
        return this.parent;
    }

    public void setParent(TOC_NODE parent) {
        this.parent = parent;
    }

    /**
     * Lazily creates an empty list, so callers may add children without a null check.
     */
    public List<TOC_NODE> getChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        return this.children;
    }

    /**
     * Only parent links are set here; the TOC and dossier version of the children are not touched.
     */
    public void setChildren(List<TOC_NODE> children) {
        if (children != null) {
            for (TOC_NODE child : children) {
                child.setParent(this);
            }
        }
        this.children = children;
    }

    public Set<DOCUMENT_TOC_ASSIGNMENT> getDocumentAssignments() {
        if (this.documentAssignments == null) {
            this.documentAssignments = new HashSet<>();
        }
        return this.documentAssignments;
    }

    /**
     * Pre-order: this node's assignments come first, then each child's whole subtree in list
     * order.
     */
    @JsonIgnore
    public List<DOCUMENT_TOC_ASSIGNMENT> getDocumentAssignmentsTree() {
        List<DOCUMENT_TOC_ASSIGNMENT> docTree = new ArrayList<>();
        docTree.addAll(getDocumentAssignments());
        if (this.getChildren() != null) {
            for (TOC_NODE child : this.getChildren()) {
                if (child == null) {
                    System.out.println(this.getHeading() + " - " + this.getName());
                }
                docTree.addAll(child.getDocumentAssignmentsTree());
            }
        }
        return docTree;
    }

    /**
     * Sets each assignment's tocNode, then stores a new LinkedHashSet sorted by position. For
     * positions 2, 0, 1 the set iterates 0, 1, 2, and later changes to the caller's set do not
     * reach this node.
     */
    public void setDocumentAssignments(Set<DOCUMENT_TOC_ASSIGNMENT> documentAssignments) {
        if (documentAssignments != null) {
            for (DOCUMENT_TOC_ASSIGNMENT docAssignment : documentAssignments) {
                docAssignment.setTocNode(this);
            }
            // resort documents by position to get correct tree sequence
            documentAssignments = new LinkedHashSet<>(documentAssignments.stream().sorted((d1, d2) -> Integer.compare(d1.getPosition(), d2.getPosition())).collect(Collectors.toList()));
        }
        this.documentAssignments = documentAssignments;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public boolean isOrigin() {
        return origin;
    }

    /**
     * Cascades to all descendants, so a subtree shares one origin value.
     */
    public void setOrigin(boolean origin) {
        this.origin = origin;

        for (TOC_NODE childNode : this.getChildren()) {
            childNode.setOrigin(origin);
        }
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    /**
     * The count covers only this node's own assignments, not its children's.
     */
    public void refreshDocumentCount() {
        setDocumentCount(getDocumentAssignments().size());
    }

    /**
     * Deep copy into newTOC: each copied node gets the TOC and dossier version directly,
     * assignments are copied through DOCUMENT_TOC_ASSIGNMENT.copy, and children are copied
     * recursively. The copy has no id or parent until its caller's setChildren links it.
     */
    public TOC_NODE copy(TOC newTOC, DOSSIER_VERSION dossierVersion) {
        TOC_NODE newNode = new TOC_NODE();
        newNode.setDossierVersion(dossierVersion);
        newNode.setToc(newTOC);

        newNode.setHeading(getHeading());
        newNode.setName(getName());
        newNode.setPosition(getPosition());
        // The new node has no children yet, so the cascade in setOrigin affects only the new node
        // itself.
        newNode.setOrigin(isOrigin());
        for (DOCUMENT_TOC_ASSIGNMENT toc2Doc : getDocumentAssignments()) {
            newNode.getDocumentAssignments().add(toc2Doc.copy(newNode));
        }
        // Without this refresh the copy would keep the default count of 0 even though it holds
        // assignments.
        newNode.refreshDocumentCount();

        List<TOC_NODE> newChildNodes = new ArrayList<>();
        if (this.children != null) {
            for (TOC_NODE node : this.getChildren()) {
                TOC_NODE newChildNode = node.copy(newTOC, dossierVersion);
                newChildNodes.add(newChildNode);
            }
        }
        // Sets the parent link on each copied child; each child already got the TOC and dossier
        // version in its own copy call.
        newNode.setChildren(newChildNodes);

        return newNode;
    }

    /**
     * Builds the path recursively from the root; root "1" with heading "Intro" and child "1.1"
     * with heading "Scope" gives "/1 - Intro/1.1 - Scope".
     */
    @JsonIgnore
    public String getPathName() {
        return (getParent() != null ? getParent().getPathName() : "") + "/" + this.name + " - " + this.heading;
    }

    /**
     * Copies only name, heading, position and the child structure; the copy has no id, TOC,
     * dossier version or assignments.
     */
    public TOC_NODE copyAsTemplate() {
        TOC_NODE newNode = new TOC_NODE();

        newNode.setHeading(this.getHeading());
        newNode.setName(this.getName());
        newNode.setPosition(this.getPosition());

        // Each copied child's parent is set by hand here, because children are added through
        // getChildren rather than setChildren.
        this.getChildren().stream()
                .map(node -> node.copyAsTemplate())
                .forEach(node -> {
                    node.setParent(newNode);
                    newNode.getChildren().add(node);
                });

        return newNode;
    }

    /**
     * Position is part of the hash, so swapping two siblings changes the template hash of their
     * parent and of the whole TOC.
     */
    public int templateHashCode() {
        return Objects.hash(
                this.name,
                this.heading,
                this.position,
                this.getChildren().stream().map(node -> node.templateHashCode()).collect(Collectors.toList()).hashCode()
                        );
    }

}
