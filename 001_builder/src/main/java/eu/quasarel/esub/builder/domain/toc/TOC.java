/*
 * Persists a table of contents as a JPA entity, also mapped to XML and JSON, holding its nodes in
 * a set that is either a tree of top-level nodes with children or a flat set where hierarchy lives
 * only in each node's parent link and position. rebuild turns the flat form into the tree, and
 * copy calls it first by default so the hierarchy is copied correctly. setNodes and
 * setDossierVersion push back-references down to the nodes so both sides of each relation agree.
 * copy and copyAsTemplate build new detached TOCs, and refreshPositions renumbers node and
 * document positions depth-first.
 */
package eu.quasarel.esub.builder.domain.toc;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.SHORT_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.VERSION_PATTERN;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.VERSION_VARCHAR;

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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapsId;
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

/**
 * This class represents the Table of Content for the eSubmission builder.
 *
 */
@Entity
@Table(name = "TOC")
@XmlRootElement(name = "toc")
@XmlAccessorType(XmlAccessType.FIELD)
public class TOC implements IdEntity {

    public static final String TOC_CUSTOM_SOURCE = "None";
    /**
     * Placeholder values used only by getCustom to fill the required descriptive fields of a
     * custom TOC.
     */
    private static final String TOC_CUSTOM_NAME = "Custom";
    private static final String TOC_CUSTOM_VALUE = "Unknown";
    private static final String TOC_CUSTOM_VERSION = "00.00.00";

    @Id
    @GeneratedValue(generator = "UUID")
    private UUID id;

    /**
     * Eager, fully cascaded set whose iteration order is insertion order; the database load is
     * ordered by id, not by position, so position-based order comes only from rebuild.
     */
    @OneToMany(mappedBy = "toc", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("id ASC")
    @XmlElement(name = "toc-node")
    @JsonManagedReference(value = "nodes")
    private Set<TOC_NODE> nodes = new LinkedHashSet<>(0);

    @OneToOne(fetch = FetchType.LAZY)
    @MapsId
    @XmlTransient
    @JsonIgnore
    private DOSSIER_VERSION dossierVersion;

    @Column(columnDefinition = LONG_VARCHAR)
    @NotBlank
    @Size(max = LONG)
    private String name;

    @Column(columnDefinition = SHORT_VARCHAR)
    @NotBlank
    @Size(max = SHORT)
    private String shortName;

    @Column(columnDefinition = VERSION_VARCHAR)
    @NotBlank
    @Pattern(regexp = VERSION_PATTERN)
    private String version;

    @Column(columnDefinition = LONG_VARCHAR)
    @NotBlank
    @Size(max = LONG)
    private String versionTitle;

    @Column(columnDefinition = LONG_VARCHAR)
    @NotBlank
    @Size(max = LONG)
    private String owner;

    /**
     * Nullable flag that is set to true only by copyAsTemplate in this class; other TOCs leave it
     * null unless a caller sets it.
     */
    @Column
    private Boolean isTemplate;

    /**
     * JAXB callback run after unmarshalling; the nodes' toc field is XmlTransient and arrives
     * empty, so the back-reference is restored here.
     */
    public void afterUnmarshal(Unmarshaller um, Object parent) {

        setNodes(nodes);

    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * Replaces a null set with an empty HashSet, which has no iteration order, unlike the
     * LinkedHashSet the field starts with.
     */
    public Set<TOC_NODE> getNodes() {
        if (this.nodes == null) {
            this.nodes = new HashSet<>();
        }
        return this.nodes;
    }

    /**
     * Sets each node's toc before storing the set; the node's setToc also reaches its children, so
     * a whole tree gets linked.
     */
    public void setNodes(Set<TOC_NODE> nodes) {
        if (nodes != null) {
            for (TOC_NODE node : nodes) {
                node.setToc(this);
            }
        }
        this.nodes = nodes;
    }

    @JsonIgnore
    public List<TOC_NODE> getFlatTocNodes() {
        return getFlatTocNodes(false);
    }

    /**
     * Pre-order walk over the tree form: each node comes before its descendants, top-level nodes
     * in set order.
     */
    @JsonIgnore
    public List<TOC_NODE> getFlatTocNodes(boolean onlyWithDocs) {
        List<TOC_NODE> tocNodes = new ArrayList<>();
        if (this.nodes != null) {
            for (TOC_NODE tocNode : this.nodes) {
                tocNodes.addAll(flattenTocNode(tocNode, onlyWithDocs));
            }
        }
        return tocNodes;
    }

    /**
     * With onlyWithDocs, a node whose stored documentCount is 0 is skipped but its children are
     * still visited; for a root A with count 0 and child B with count 2, the result is [B].
     */
    private List<TOC_NODE> flattenTocNode(TOC_NODE tocNode, boolean onlyWithDocs) {
        List<TOC_NODE> flatNodes = new ArrayList<>();
        if (!onlyWithDocs || tocNode.getDocumentCount() > 0) {
            flatNodes.add(tocNode);
        }
        if (tocNode.getChildren() != null) {
            for (TOC_NODE childNode : tocNode.getChildren()) {
                flatNodes.addAll(flattenTocNode(childNode, onlyWithDocs));
            }
        }
        return flatNodes;
    }

    public DOSSIER_VERSION getDossierVersion() {
        return dossierVersion;
    }

    /**
     * Pushes the dossier version to every top-level node, which passes it on to its own children.
     */
    public void setDossierVersion(DOSSIER_VERSION dossierVersion) {
        this.dossierVersion = dossierVersion;
        if (this.nodes != null) {
            for (TOC_NODE node : this.nodes) {
                node.setDossierVersion(dossierVersion);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(Boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    /**
     * Collects each top-level node's assignments followed by those of its descendants, in
     * pre-order.
     */
    @JsonIgnore
    public List<DOCUMENT_TOC_ASSIGNMENT> getDocumentAssignmentsTree() {
        List<DOCUMENT_TOC_ASSIGNMENT> docTree = new ArrayList<>();
        if (this.getNodes() != null) {
            for (TOC_NODE child : this.getNodes()) {
                docTree.addAll(child.getDocumentAssignmentsTree());
            }
        }
        return docTree;
    }

    /**
     * Assumes the nodes may be flat, so the source TOC is rebuilt before copying.
     */
    public TOC copy(DOSSIER_VERSION dossierVersion) {
        return copy(dossierVersion, true);
    }

    /**
     * Mutates this TOC when hasFlatNodes is true, because rebuild restructures its node set in
     * place; the copy gets no id and no isTemplate value.
     */
    public TOC copy(DOSSIER_VERSION dossierVersion, boolean hasFlatNodes) {
        TOC newToc = new TOC();
        newToc.setDossierVersion(dossierVersion);
        newToc.setName(getName());
        newToc.setOwner(getOwner());
        newToc.setShortName(getShortName());
        newToc.setVersion(getVersion());
        newToc.setVersionTitle(getVersionTitle());

        // rebuild original nodes if necessary to copy hierarchy correctly
        if (hasFlatNodes) {
            this.rebuild();
        }

        // Each top-level node copies its own subtree, including document assignments, with the new
        // TOC and dossier version set on every copied node.
        for (TOC_NODE node : this.getNodes()) {
            newToc.getNodes().add(node.copy(newToc, dossierVersion));
        }
        return newToc;
    }

    /**
     * Returns an unsaved TOC with no nodes and no id, whose descriptive fields hold the fixed
     * custom values so that the NotBlank checks pass.
     */
    public static TOC getCustom() {
        TOC customToc = new TOC();
        customToc.setName(TOC_CUSTOM_NAME);
        customToc.setOwner(TOC_CUSTOM_VALUE);
        customToc.setShortName(TOC_CUSTOM_VALUE);
        customToc.setVersion(TOC_CUSTOM_VERSION);
        customToc.setVersionTitle(TOC_CUSTOM_VALUE);
        return customToc;
    }

    /**
     * Unlike copy, the template keeps this TOC's id and has no dossier version. Its nodes carry
     * only structure, name, heading and position, and get no toc back-reference because they are
     * added straight to the set.
     */
    public TOC copyAsTemplate() {

        TOC template = new TOC();

        template.setIsTemplate(true);
        template.setId(this.getId());
        template.setName(this.getName());
        template.setOwner(this.getOwner());
        template.setShortName(this.getShortName());
        template.setVersion(this.getVersion());
        template.setVersionTitle(this.getVersionTitle());

        // Iterates this.nodes directly rather than through getNodes, so a null set is not replaced
        // here.
        this.nodes.stream()
                .map(node -> node.copyAsTemplate())
                .forEach(node -> template.getNodes().add(node));

        return template;
    }

    /**
     * Copies only the descriptive fields; id, nodes, dossier version and the template flag stay
     * unchanged.
     */
    public void setInfo(TOC info) {
        this.setName(info.getName());
        this.setOwner(info.getOwner());
        this.setShortName(info.getShortName());
        this.setVersion(info.getVersion());
        this.setVersionTitle(info.getVersionTitle());
    }

    /**
     * Numbers siblings from 0 in their current order. With top-level nodes A, B and A's children C
     * and D, the result is A=0, C=0, D=1, B=1. Meant for the tree form, because in the flat form
     * every node is treated as top-level.
     */
    public void refreshPositions() {
        calculatePositions(new ArrayList<>(this.nodes));
    }

    /**
     * Each node's document assignments are numbered from 0 in the set's iteration order,
     * separately from the node numbering.
     */
    private void calculatePositions(List<TOC_NODE> nodes) {

        if (nodes == null) {
            return;
        }

        int pos = 0;
        for (TOC_NODE node : nodes) {
            node.setPosition(pos++);

            int docPos = 0;
            if (node.getDocumentAssignments() != null) {
                for (DOCUMENT_TOC_ASSIGNMENT doc2toc : node.getDocumentAssignments()) {
                    doc2toc.setPosition(docPos++);
                }
            }
            calculatePositions(node.getChildren());
        }

    }

    /**
     * Expects the flat form: top-level nodes, those with no parent, are sorted by position and
     * pulled out of the set, then each one collects its descendants from what remains, and finally
     * the sorted roots become the new node set.
     */
    public void rebuild() {

        Set<TOC_NODE> parentNodes = nodes.stream()
                .filter(node -> node.getParent() == null)
                .sorted((n1, n2) -> Integer.compare(n1.getPosition(), n2.getPosition()))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Once roots are removed, every remaining node has a parent, which insertFlatChildNodes
        // relies on when it calls getParent().getId().
        nodes.removeIf(node -> node.getParent() == null);

        for (TOC_NODE parentNode : parentNodes) {
            insertFlatChildNodes(parentNode);
        }

        // Going through setNodes re-links the toc back-reference on the whole rebuilt tree.
        setNodes(parentNodes);
    }

    /**
     * Also refreshes the node's stored document count from its assignments, so
     * getFlatTocNodes(true) sees current counts after a rebuild.
     */
    private void insertFlatChildNodes(TOC_NODE parentNode) {
        parentNode.refreshDocumentCount();

        // Children are matched by parent id rather than by reference, so a parent instance loaded
        // separately still matches.
        List<TOC_NODE> childNodes = nodes.stream()
                .filter(node -> parentNode.getId().equals(node.getParent().getId()))
                .sorted((n1, n2) -> Integer.compare(n1.getPosition(), n2.getPosition()))
                .collect(Collectors.toList());

        // Removing matched children from the flat set before recursing shrinks the set that deeper
        // levels search through.
        nodes.removeIf(node -> parentNode.getId().equals(node.getParent().getId()));

        for (TOC_NODE childNode : childNodes) {
            insertFlatChildNodes(childNode);
        }
        parentNode.setChildren(childNodes);
    }

    /**
     * Works on nodes held directly in the set, which is the flat form, and returns ids
     * deepest-first. For X with child Y, which has child Z, the result is [Z, Y, X].
     */
    public List<UUID> removeNode(UUID nodeId) {

        List<UUID> removedNodeIds = new ArrayList<>();

        // get all children and start removing them first
        List<TOC_NODE> childNodes = nodes.stream()
                .filter(node -> node.getParent() != null && node.getParent().getId().equals(nodeId))
                .collect(Collectors.toList());
        for (TOC_NODE childNode : childNodes) {
            removedNodeIds.addAll(removeNode(childNode.getId()));
        }

        Optional<TOC_NODE> nodeOpt = nodes.stream()
                .filter(node -> node.getId().equals(nodeId))
                .findFirst();

        if (nodeOpt.isPresent()) {
            TOC_NODE deleteNode = nodeOpt.get();
            // The node is detached by clearing its toc link; it is not removed from the set here.
            deleteNode.setToc(null);
            removedNodeIds.add(deleteNode.getId());

            // Closes the gap among siblings, meaning nodes whose parent is the same instance. With
            // positions 0, 1, 2, removing the node at 1 moves the node at 2 to 1.
            int pos = deleteNode.getPosition();

            // now reduce all positions above the node
            nodes.stream()
                    .filter(node -> node.getParent() == deleteNode.getParent() && node.getPosition() > pos)
                    .forEach(node -> node.setPosition(node.getPosition() - 1));

        }

        return removedNodeIds;
    }

    /**
     * Structural hash built from the name and each node's template hash in set order; id, owner,
     * short name and versions are left out, so copies with the same tree hash alike.
     */
    public int templateHashCode() {
        return Objects.hash(
                this.name,
                this.nodes.stream().map(node -> node.templateHashCode()).collect(Collectors.toList()).hashCode()
                        );
    }

    /**
     * Joins the short name and version with an underscore, for example "ABC" and "1.2" give
     * "ABC_1.2".
     */
    @JsonIgnore
    @XmlTransient
    public String getTemplateId() {
        return shortName + "_" + version;
    }

}
