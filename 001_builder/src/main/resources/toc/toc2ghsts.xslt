<?xml version="1.0" encoding="UTF-8"?>
<!-- The builder's TOC (JAXB root "toc") to a ToC template file; nodes sorted by position, ids and flags dropped -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:toc="http://esubmission.quasarel.eu/schema/toc/02-00-00">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/toc">
        <toc:toc-template>
            <header>
                <name><xsl:value-of select="name"/></name>
                <shortName><xsl:value-of select="shortName"/></shortName>
                <version><xsl:value-of select="version"/></version>
                <versionTitle><xsl:value-of select="versionTitle"/></versionTitle>
                <owner><xsl:value-of select="owner"/></owner>
            </header>
            <xsl:apply-templates select="toc-node">
                <xsl:sort select="position" data-type="number"/>
            </xsl:apply-templates>
        </toc:toc-template>
    </xsl:template>

    <xsl:template match="toc-node">
        <node>
            <name><xsl:value-of select="name"/></name>
            <heading><xsl:value-of select="heading"/></heading>
            <xsl:apply-templates select="toc-node">
                <xsl:sort select="position" data-type="number"/>
            </xsl:apply-templates>
        </node>
    </xsl:template>
</xsl:stylesheet>
