<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> legal-entity (JAXB LEGAL_ENTITY) of the sender. A file without a sender
  gives the placeholder name "<Not set>", as the importer does for a missing version title.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <legal-entity>
      <xsl:copy-of select="sender/*[not(self::name or self::shortName)]"/>
      <name><xsl:value-of select="sender/name"/><xsl:if test="not(string(sender/name))">&lt;Not set&gt;</xsl:if></name>
      <shortName><xsl:value-of select="sender/shortName"/><xsl:if test="not(string(sender/shortName))">&lt;Not set&gt;</xsl:if></shortName>
    </legal-entity>
  </xsl:template>
</xsl:stylesheet>
