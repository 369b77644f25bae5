<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the CADDY submission file (caddy.xml / main.caddy) of one dossier version from the
  publication metamodel (dossier-version.xml, root caddy-publication): submission and dossier
  metadata, sender, recipient, product, the ToC with its document references and the documents
  with the paths of their copied files (fileSources). The import/caddy.*.xslt read this layout.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:strip-space elements="*"/>

  <!-- every document version of the ToC once, even when it is assigned to several nodes -->
  <xsl:key name="document" match="document-assignment/document-version" use="id"/>
  <xsl:key name="file" match="fileSources/entry" use="key"/>
  <xsl:key name="tocId" match="tocIds/entry" use="key"/>
  <xsl:key name="tocEntry" match="documentTocEntries/entry" use="key"/>

  <xsl:variable name="project" select="/caddy-publication/project"/>
  <xsl:variable name="version" select="$project/dossier-version"/>
  <xsl:variable name="publication" select="$version/publication"/>

  <xsl:template match="/">
    <caddy formatVersion="{$publication/formatVersion}">
      <submission>
        <id><xsl:value-of select="$publication/id"/></id>
        <formatVersion><xsl:value-of select="$publication/formatVersion"/></formatVersion>
        <type><xsl:value-of select="$publication/type"/></type>
        <versionNumber><xsl:value-of select="$publication/versionNumber"/></versionNumber>
        <status><xsl:value-of select="$publication/status"/></status>
        <publicationDate><xsl:value-of select="substring($publication/publicationDate, 1, 10)"/></publicationDate>
      </submission>
      <dossier>
        <xsl:apply-templates select="$project/companyId | $project/title | $project/tocSource
            | $project/regulatoryType | $project/applicationType | $project/rapporteur" mode="copy"/>
        <version>
          <number><xsl:value-of select="$version/header/versionNumber"/></number>
          <title><xsl:value-of select="$version/header/versionTitle"/></title>
          <lockDate><xsl:value-of select="substring($version/status/lockDate, 1, 10)"/></lockDate>
        </version>
      </dossier>
      <xsl:apply-templates select="$version/sender | $version/recipient | $version/product" mode="copy"/>
      <toc>
        <xsl:apply-templates select="$version/toc/name | $version/toc/shortName | $version/toc/version
            | $version/toc/versionTitle | $version/toc/owner" mode="copy"/>
        <xsl:apply-templates select="$version/toc/toc-node">
          <xsl:sort select="position" data-type="number"/>
        </xsl:apply-templates>
      </toc>
      <documents>
        <xsl:apply-templates select="$version/toc//document-version[generate-id() = generate-id(key('document', id)[1])]"/>
      </documents>
    </caddy>
  </xsl:template>

  <xsl:template match="toc-node">
    <node id="{key('tocId', id)/value}">
      <name><xsl:value-of select="name"/></name>
      <heading><xsl:value-of select="heading"/></heading>
      <xsl:for-each select="document-assignment">
        <xsl:sort select="position" data-type="number"/>
        <xsl:variable name="entry" select="key('tocEntry', id)/value"/>
        <document ref="{document-version/id}" id="{$entry/docId}">
          <nodeNumber><xsl:value-of select="$entry/nodeNumber"/></nodeNumber>
          <status><xsl:value-of select="status"/></status>
          <addedVersion><xsl:value-of select="$entry/addedVersion"/></addedVersion>
          <changedVersion><xsl:value-of select="$entry/changedVersion"/></changedVersion>
        </document>
      </xsl:for-each>
      <xsl:apply-templates select="toc-node">
        <xsl:sort select="position" data-type="number"/>
      </xsl:apply-templates>
    </node>
  </xsl:template>

  <xsl:template match="document-version">
    <document id="{id}">
      <family>
        <companyId><xsl:value-of select="family/companyId"/></companyId>
        <title><xsl:value-of select="family/title"/></title>
      </family>
      <xsl:apply-templates select="title | comment | author | issueDate | owner | publishedIndicator
          | completeDocumentSource | testLab | glpIndicator | testedOnVertebrate | confidential | versionTag" mode="copy"/>
      <xsl:for-each select="mainFile">
        <mainFile href="{key('file', id)/value}">
          <md5><xsl:value-of select="md5"/></md5>
        </mainFile>
      </xsl:for-each>
      <xsl:for-each select="attachment">
        <attachment href="{key('file', id)/value}">
          <xsl:apply-templates select="title | type | comment | formatComment | md5" mode="copy"/>
        </attachment>
      </xsl:for-each>
    </document>
  </xsl:template>

  <!-- a product component's concentration is written as one value with its unit, e.g. "250 g/L" -->
  <xsl:template match="composition" mode="copy">
    <composition>
      <xsl:apply-templates select="component" mode="copy"/>
      <concentration>
        <xsl:if test="string(quantity)"><xsl:value-of select="concat(format-number(quantity, '0.###'), ' ')"/></xsl:if>
        <xsl:value-of select="unit/decode"/>
      </concentration>
    </composition>
  </xsl:template>

  <!-- plain copy of the metamodel's elements, without database ids and audit data -->
  <xsl:template match="*" mode="copy">
    <xsl:copy>
      <xsl:apply-templates select="*[not(self::id or self::audit)] | text()" mode="copy"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
