<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> document-families (JAXB DocumentFamiliesDto): the documents grouped by
  their family's company id, each FROZEN, with the file references of the submission as sources
  (relative to the version folder; the importer resolves them).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:key name="family" match="documents/document" use="family/companyId"/>

  <xsl:template match="/caddy">
    <document-families>
      <xsl:for-each select="documents/document[generate-id() = generate-id(key('family', family/companyId)[1])]">
        <document-family>
          <xsl:copy-of select="family/companyId | family/title"/>
          <xsl:apply-templates select="key('family', family/companyId)"/>
        </document-family>
      </xsl:for-each>
    </document-families>
  </xsl:template>

  <xsl:template match="document">
    <document-version>
      <id><xsl:value-of select="@id"/></id>
      <xsl:copy-of select="*[not(self::family or self::mainFile or self::attachment)]"/>
      <status>
        <value>FROZEN</value>
        <lockDate><xsl:value-of select="/caddy/dossier/version/lockDate"/></lockDate>
      </status>
      <xsl:for-each select="mainFile">
        <mainFile>
          <xsl:copy-of select="md5"/>
          <source><xsl:value-of select="@href"/></source>
        </mainFile>
      </xsl:for-each>
      <xsl:for-each select="attachment">
        <attachment>
          <xsl:copy-of select="*"/>
          <source><xsl:value-of select="@href"/></source>
        </attachment>
      </xsl:for-each>
    </document-version>
  </xsl:template>
</xsl:stylesheet>
