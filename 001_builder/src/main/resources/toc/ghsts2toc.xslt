<?xml version="1.0" encoding="UTF-8"?>
<!-- ToC template file to the builder's TOC (JAXB root "toc"); position is the index among siblings -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:toc="http://esubmission.quasarel.eu/schema/toc/02-00-00">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/toc:toc-template">
        <toc>
            <xsl:apply-templates select="node"/>
            <name><xsl:value-of select="header/name"/></name>
            <shortName><xsl:value-of select="header/shortName"/></shortName>
            <version><xsl:value-of select="header/version"/></version>
            <versionTitle><xsl:value-of select="header/versionTitle"/></versionTitle>
            <owner><xsl:value-of select="header/owner"/></owner>
            <isTemplate>true</isTemplate>
        </toc>
    </xsl:template>

    <xsl:template match="node">
        <toc-node>
            <xsl:apply-templates select="node"/>
            <position><xsl:value-of select="count(preceding-sibling::node)"/></position>
            <name><xsl:value-of select="name"/></name>
            <heading><xsl:value-of select="heading"/></heading>
        </toc-node>
    </xsl:template>
</xsl:stylesheet>
