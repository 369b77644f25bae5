<?xml version="1.0" encoding="UTF-8"?>
<!-- CADDY submission file -> publication (JAXB PUBLICATION); publicationDate stays yyyy-MM-dd -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <publication>
      <format>CADDY_XML</format>
      <formatVersion><xsl:value-of select="submission/formatVersion"/></formatVersion>
      <xsl:copy-of select="submission/type | submission/versionNumber | submission/status"/>
      <publicationDate><xsl:value-of select="submission/publicationDate"/></publicationDate>
    </publication>
  </xsl:template>
</xsl:stylesheet>
