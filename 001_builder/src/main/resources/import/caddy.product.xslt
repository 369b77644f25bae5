<?xml version="1.0" encoding="UTF-8"?>
<!--
  CADDY submission file -> product (JAXB PRODUCT), an empty product when the file has none. A
  composition's concentration ("250 g/L") goes to the unit's decode, where the importer splits it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/caddy">
    <product>
      <xsl:for-each select="product">
        <xsl:copy-of select="name"/>
        <formulationType>
          <code><xsl:value-of select="formulationType/code"/></code>
          <decode><xsl:value-of select="formulationType/decode"/></decode>
        </formulationType>
        <xsl:for-each select="composition">
          <composition>
            <xsl:copy-of select="component"/>
            <unit><decode><xsl:value-of select="concentration"/></decode></unit>
          </composition>
        </xsl:for-each>
      </xsl:for-each>
    </product>
  </xsl:template>
</xsl:stylesheet>
