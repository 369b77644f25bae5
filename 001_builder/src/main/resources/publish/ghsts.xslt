<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the GHSTS submission file (main.ghsts) of one dossier version from the publication
  metamodel (dossier-version.xml, root ghsts-publication): submission and dossier metadata, sender,
  recipient, product, the ToC with its document references and the documents with the paths of
  their copied files (fileSources).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:strip-space elements="*"/>

  <xsl:key name="document" match="document-assignment/document-version" use="id"/>
  <xsl:key name="file" match="fileSources/entry" use="key"/>

  <xsl:variable name="project" select="/ghsts-publication/project"/>
  <xsl:variable name="version" select="$project/dossier-version"/>
  <xsl:variable name="publication" select="$version/publication"/>

  <xsl:template match="/">
    <ghsts formatVersion="{$publication/formatVersion}">
      <submission>
        <id><xsl:value-of select="$publication/id"/></id>
        <type><xsl:value-of select="$publication/type"/></type>
        <versionNumber><xsl:value-of select="$publication/versionNumber"/></versionNumber>
        <status><xsl:value-of select="$publication/status"/></status>
        <publicationDate><xsl:value-of select="substring($publication/publicationDate, 1, 10)"/></publicationDate>
        <title><xsl:value-of select="$version/header/versionTitle"/></title>
      </submission>
      <dossier>
        <xsl:apply-templates select="$project/companyId | $project/title | $project/regulatoryType
            | $project/applicationType | $project/rapporteur" mode="copy"/>
      </dossier>
      <xsl:apply-templates select="$version/sender | $version/recipient | $version/product" mode="copy"/>
      <toc name="{$version/toc/name}" version="{$version/toc/version}">
        <xsl:apply-templates select="$version/toc/toc-node">
          <xsl:sort select="position" data-type="number"/>
        </xsl:apply-templates>
      </toc>
      <documents>
        <xsl:apply-templates select="$version/toc//document-version[generate-id() = generate-id(key('document', id)[1])]"/>
      </documents>
    </ghsts>
  </xsl:template>

  <xsl:template match="toc-node">
    <node name="{name}" heading="{heading}">
      <xsl:for-each select="document-assignment">
        <xsl:sort select="position" data-type="number"/>
        <document ref="{document-version/id}" status="{status}"/>
      </xsl:for-each>
      <xsl:apply-templates select="toc-node">
        <xsl:sort select="position" data-type="number"/>
      </xsl:apply-templates>
    </node>
  </xsl:template>

  <xsl:template match="document-version">
    <document id="{id}" family="{family/companyId}">
      <xsl:apply-templates select="title | author | issueDate | owner | testLab | glpIndicator
          | testedOnVertebrate | confidential | versionTag" mode="copy"/>
      <xsl:for-each select="mainFile | attachment">
        <file role="{local-name()}" href="{key('file', id)/value}" md5="{md5}" title="{title}"/>
      </xsl:for-each>
    </document>
  </xsl:template>

  <xsl:template match="*" mode="copy">
    <xsl:copy>
      <xsl:apply-templates select="*[not(self::id or self::audit)] | text()" mode="copy"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
