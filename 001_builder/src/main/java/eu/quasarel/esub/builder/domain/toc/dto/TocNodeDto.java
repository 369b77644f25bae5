/*
 * Flattens one TOC_NODE into its ids, name, heading, position, origin flag and document count,
 * keeping the parent only as its id. The children list is the one mutable part, so a tree is
 * assembled by adding nodes to a parent's list or by replacing the list.
 */
package eu.quasarel.esub.builder.domain.toc.dto;

import eu.quasarel.esub.builder.domain.toc.TOC_NODE;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A ToC node without its documents; children are filled in when the tree is built.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TocNodeDto {

    private UUID id;
    private UUID parentId;
    private String name;
    private String heading;
    private int position;
    private boolean origin;
    private int documentCount;
    /**
     * Starts as an empty list, so a leaf never returns null. However, setChildren stores whatever
     * list it is given, null included.
     */
    private List<TocNodeDto> children = new ArrayList<>();

    public TocNodeDto() {}

    /**
     * Requires a non-null node; a root node, which has no parent, gets a null parentId.
     */
    public TocNodeDto(TOC_NODE node) {
        this(node.getId(), node.getParent() == null ? null : node.getParent().getId(), node.getName(),
                node.getHeading(), node.getPosition(), node.isOrigin(), node.getDocumentCount());
    }

    public TocNodeDto(UUID id, UUID parentId, String name, String heading, int position, boolean origin, int documentCount) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.heading = heading;
        this.position = position;
        this.origin = origin;
        this.documentCount = documentCount;
    }

    public UUID getId() {
        return id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getHeading() {
        return heading;
    }

    public int getPosition() {
        return position;
    }

    public boolean isOrigin() {
        return origin;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    /**
     * Returns the live list, so adding to it changes this node's children.
     */
    public List<TocNodeDto> getChildren() {
        return children;
    }

    public void setChildren(List<TocNodeDto> children) {
        this.children = children;
    }
}
