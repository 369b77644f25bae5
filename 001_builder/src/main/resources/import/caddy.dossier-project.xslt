<?xml version="1.0" encoding="UTF-8"?>
<!-- CADDY submission file (as publish/caddy.xslt writes it) -> dossier-project (JAXB DOSSIER_PROJECT) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <dossier-project>
      <xsl:copy-of select="dossier/companyId | dossier/title | dossier/tocSource | dossier/regulatoryType | dossier/applicationType"/>
      <rapporteur>
        <code><xsl:value-of select="dossier/rapporteur/code"/></code>
        <decode><xsl:value-of select="dossier/rapporteur/decode"/></decode>
      </rapporteur>
    </dossier-project>
  </xsl:template>
</xsl:stylesheet>
