<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> dossier-version (JAXB DOSSIER_VERSION): an imported version is FROZEN;
  its lockDate stays yyyy-MM-dd (the importer makes it a date-time).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <dossier-version>
      <status>
        <value>FROZEN</value>
        <lockDate><xsl:value-of select="dossier/version/lockDate"/></lockDate>
      </status>
      <header>
        <versionNumber><xsl:value-of select="dossier/version/number"/></versionNumber>
        <versionTitle><xsl:value-of select="dossier/version/title"/></versionTitle>
      </header>
    </dossier-version>
  </xsl:template>
</xsl:stylesheet>
