/*
 * Persists the main file of a document version: a comment, an MD5 hash and the filesystem path of
 * its source. It shares its primary key with its DOCUMENT_VERSION through @MapsId, and it leaves
 * that back-reference out of XML and JSON output. matches compares only metadata, and createCopy
 * produces a detached copy that has no id and no version.
 */
package eu.quasarel.esub.builder.domain.document;

import static eu.quasarel.esub.builder.BuilderColumnDefinitions.FILESOURCE;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.FILESOURCE_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.LONG_VARCHAR;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MD5_PATTERN;
import static eu.quasarel.esub.builder.BuilderColumnDefinitions.MD5_VARCHAR;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eu.quasarel.esub.builder.persistence.FileEntity;
import eu.quasarel.esub.builder.persistence.IdEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "MAIN_FILE")
@XmlRootElement(name = "mainFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class MAIN_FILE
    implements
    IdEntity,
    FileEntity
{

    @Id
    @GeneratedValue(generator = "UUID")
    private UUID id;

    @OneToOne(fetch = FetchType.LAZY)
    @MapsId
    @XmlTransient
    @JsonIgnore
    private DOCUMENT_VERSION documentVersion;

    @Column(columnDefinition = LONG_VARCHAR)
    @Size(max = LONG)
    private String comment;

    /**
     * Pattern validation applies only to non-null values, so a main file with no hash still
     * validates.
     */
    @Column(columnDefinition = MD5_VARCHAR)
    @Pattern(regexp = MD5_PATTERN)
    private String md5;

    /**
     * The path that FileResource opens when it serves this file.
     */
    @Column(columnDefinition = FILESOURCE_VARCHAR)
    @Size(max = FILESOURCE)
    private String source;

    @Override
    public UUID getId()
    {
	return id;
    }

    @Override
    public void setId(final UUID id)
    {
	this.id = id;
    }

    public DOCUMENT_VERSION getDocumentVersion()
    {
	return documentVersion;
    }

    public void setDocumentVersion(final DOCUMENT_VERSION documentVersion)
    {
	this.documentVersion = documentVersion;
    }

    public String getComment()
    {
	return comment;
    }

    public void setComment(final String comment)
    {
	this.comment = comment;
    }

    @Override
    public String getMd5()
    {
	return md5;
    }

    @Override
    public void setMd5(final String md5)
    {
	this.md5 = md5;
    }

    @Override
    public String getSource()
    {
	return source;
    }

    @Override
    public void setSource(final String source)
    {
	this.source = source;
    }

    /**
     * Only the comment and md5 are compared; source and id are ignored, so the same content at
     * another path matches, and StringUtils.equals treats two nulls as equal.
     */
    public boolean matches(final MAIN_FILE mainFile)
    {
	final boolean metadataMatches = StringUtils.equals(this.comment, mainFile.comment)
		&& StringUtils.equals(this.md5, mainFile.md5);
	return metadataMatches;
    }

    /**
     * The copy has comment, md5 and source, but no id and no version, so the caller has to attach
     * it to a version before it can be stored.
     */
    public MAIN_FILE createCopy()
    {
	final MAIN_FILE mainFile = new MAIN_FILE();
	mainFile.setComment(getComment());
	mainFile.setMd5(getMd5());
	mainFile.setSource(getSource());

	return mainFile;
    }

}
