<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> toc (JAXB TOC): the nodes in their order, each with its position among
  its siblings, its document references (the documents' ids in the file) and their number.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <toc>
      <xsl:copy-of select="toc/name | toc/shortName | toc/version | toc/versionTitle | toc/owner"/>
      <xsl:apply-templates select="toc/node"/>
    </toc>
  </xsl:template>

  <xsl:template match="node">
    <toc-node>
      <xsl:for-each select="document">
        <document-assignment>
          <document-version><id><xsl:value-of select="@ref"/></id></document-version>
          <xsl:copy-of select="status"/>
          <position><xsl:value-of select="position() - 1"/></position>
        </document-assignment>
      </xsl:for-each>
      <xsl:apply-templates select="node"/>
      <position><xsl:value-of select="count(preceding-sibling::node)"/></position>
      <xsl:copy-of select="name | heading"/>
      <documentCount><xsl:value-of select="count(document)"/></documentCount>
    </toc-node>
  </xsl:template>
</xsl:stylesheet>
