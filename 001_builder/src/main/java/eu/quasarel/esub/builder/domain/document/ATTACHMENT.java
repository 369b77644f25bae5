/*
 * Describes one file attached to a document version: its title, picklist type, comments, media
 * type, MD5 checksum and the source path it was read from. Each attachment belongs to one
 * DOCUMENT_VERSION through a required foreign key. That key is left out of XML and is the Jackson
 * back reference. matches compares two attachments by metadata and checksum. createCopy produces
 * an unsaved duplicate that the caller must attach to a version.
 */
package eu.quasarel.esub.builder.domain.document;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.FILESOURCE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.FILESOURCE_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MD5_PATTERN;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MD5_VARCHAR;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.quasarel.esub.builder.domain.picklist.PicklistEntityValue;
import eu.quasarel.esub.builder.persistence.FileEntity;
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
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "ATTACHMENT")
@XmlRootElement(name = "attachment")
@XmlAccessorType(XmlAccessType.FIELD)
public class ATTACHMENT implements IdEntity, FileEntity {

  @Id
  @GeneratedValue(generator = "UUID")
  @Column(updatable = false, nullable = false)
  private UUID id;

  /**
   * Required owner; because of nullable=false, an attachment cannot be saved until
   * setDocumentVersion has been called.
   */
  @ManyToOne
  @JoinColumn(name = "docVId", nullable = false)
  @XmlTransient
  @JsonBackReference
  private DOCUMENT_VERSION documentVersion;

  @Column(columnDefinition = LONG_VARCHAR)
  @Size(max = LONG)
  private String title;

  /**
   * The type is optional and is stored in typeCode and typeDecode. It appears under the name type
   * in both XML and JSON.
   */
  @AttributeOverrides({
      @AttributeOverride(name = "code", column = @Column(nullable = true, name = "typeCode", columnDefinition = LONG_VARCHAR)),
      @AttributeOverride(name = "decode", column = @Column(nullable = true, name = "typeDecode", columnDefinition = LONG_VARCHAR)) })
  @Embedded
  @XmlElement(name = "type")
  @JsonProperty("type")
  private PicklistEntityValue type;

  @Column(columnDefinition = LONG_VARCHAR)
  @Size(max = LONG)
  private String comment;

  @Column(columnDefinition = LONG_VARCHAR)
  @Size(max = LONG)
  private String mediaType;

  @Column(columnDefinition = LONG_VARCHAR)
  @Size(max = LONG)
  private String formatComment;

  /**
   * Must fit MD5_PATTERN when validated. It is also exposed through the FileEntity interface
   * together with source.
   */
  @Column(columnDefinition = MD5_VARCHAR)
  @Pattern(regexp = MD5_PATTERN)
  private String md5;

  /**
   * Path of the file the attachment was created from, limited to FILESOURCE characters.
   */
  @Column(columnDefinition = FILESOURCE_VARCHAR)
  @Size(max = FILESOURCE)
  private String source;

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public void setId(UUID id) {
    this.id = id;
  }

  public DOCUMENT_VERSION getDocumentVersion() {
    return documentVersion;
  }

  public void setDocumentVersion(DOCUMENT_VERSION documentVersion) {
    this.documentVersion = documentVersion;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public PicklistEntityValue getType() {
    return type;
  }

  public void setType(PicklistEntityValue type) {
    this.type = type;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }

  public String getFormatComment() {
    return formatComment;
  }

  public void setFormatComment(String formatComment) {
    this.formatComment = formatComment;
  }

  @Override
  public String getMd5() {
    return md5;
  }

  @Override
  public void setMd5(String md5) {
    this.md5 = md5;
  }

  @Override
  public String getSource() {
    return source;
  }

  @Override
  public void setSource(String source) {
    this.source = source;
  }

  /**
   * Two attachments match when title, type, comment, media type, format comment and MD5 are all
   * equal. Id, owning version and source are ignored, so the same file imported from two different
   * paths still matches. StringUtils.equals treats two nulls as equal. A null argument is not
   * accepted, since its fields are read directly.
   */
  public boolean matches(ATTACHMENT attachment) {
    boolean metadataMatches =
        StringUtils.equals(this.title, attachment.title)
        && PicklistEntityValue.matches(this.type, attachment.type)
        && StringUtils.equals(this.comment, attachment.comment)
        && StringUtils.equals(this.mediaType, attachment.mediaType)
        && StringUtils.equals(this.formatComment, attachment.formatComment)
        && StringUtils.equals(this.md5, attachment.md5);
    return metadataMatches;
  }

  /**
   * Copies every descriptive field, including source, but leaves id and documentVersion null. The
   * copy is therefore saved as a new row once it is assigned to a version. The type value is the
   * same object as in the original, not a new one.
   */
  public ATTACHMENT createCopy() {
    ATTACHMENT copy = new ATTACHMENT();
    copy.setTitle(this.getTitle());
    copy.setType(this.getType());
    copy.setComment(this.getComment());
    copy.setMediaType(this.getMediaType());
    copy.setFormatComment(this.getFormatComment());
    copy.setMd5(this.getMd5());
    copy.setSource(this.getSource());
    return copy;
  }

}
