<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> legal-entity (JAXB LEGAL_ENTITY) of the recipient. A file without a recipient
  gives the placeholder name "<Not set>", as the importer does for a missing version title.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <legal-entity>
      <xsl:copy-of select="recipient/*[not(self::name or self::shortName)]"/>
      <name><xsl:value-of select="recipient/name"/><xsl:if test="not(string(recipient/name))">&lt;Not set&gt;</xsl:if></name>
      <shortName><xsl:value-of select="recipient/shortName"/><xsl:if test="not(string(recipient/shortName))">&lt;Not set&gt;</xsl:if></shortName>
    </legal-entity>
  </xsl:template>
</xsl:stylesheet>
