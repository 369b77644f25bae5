<?xml version="1.0" encoding="UTF-8"?>
<!--
  Standalone HTML view of a CADDY submission file (main.caddy, as publish/caddy.xslt writes it):
  the submission and dossier data, the ToC with its documents and the documents with links to
  their files. The links are relative to the version folder, where caddy.html is written.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:key name="document" match="documents/document" use="@id"/>

  <xsl:template match="/caddy">
    <html>
      <head><title><xsl:value-of select="dossier/title"/> - <xsl:value-of select="submission/versionNumber"/></title></head>
      <body>
        <h1><xsl:value-of select="dossier/title"/></h1>
        <table>
          <tr><th>Company id</th><td><xsl:value-of select="dossier/companyId"/></td></tr>
          <tr><th>Version</th><td><xsl:value-of select="submission/versionNumber"/> - <xsl:value-of select="dossier/version/title"/></td></tr>
          <tr><th>Status</th><td><xsl:value-of select="submission/status"/> (<xsl:value-of select="submission/type"/>)</td></tr>
          <tr><th>Published</th><td><xsl:value-of select="submission/publicationDate"/></td></tr>
          <tr><th>Format</th><td>CADDY-xml <xsl:value-of select="submission/formatVersion"/></td></tr>
          <tr><th>Regulatory type</th><td><xsl:value-of select="dossier/regulatoryType/decode"/></td></tr>
          <tr><th>Application type</th><td><xsl:value-of select="dossier/applicationType/decode"/></td></tr>
          <tr><th>Rapporteur</th><td><xsl:value-of select="dossier/rapporteur/decode"/></td></tr>
          <tr><th>Sender</th><td><xsl:value-of select="sender/name"/></td></tr>
          <tr><th>Recipient</th><td><xsl:value-of select="recipient/name"/></td></tr>
          <tr><th>Product</th><td><xsl:value-of select="product/name"/></td></tr>
        </table>
        <h2>Table of contents: <xsl:value-of select="toc/name"/></h2>
        <ul><xsl:apply-templates select="toc/node"/></ul>
        <h2>Documents</h2>
        <table>
          <tr><th>Family</th><th>Title</th><th>Version</th><th>Confidential</th><th>Files</th></tr>
          <xsl:for-each select="documents/document">
            <tr>
              <td><xsl:value-of select="family/companyId"/></td>
              <td><xsl:value-of select="title"/></td>
              <td><xsl:value-of select="versionTag"/></td>
              <td><xsl:value-of select="confidential"/></td>
              <td>
                <xsl:for-each select="mainFile | attachment">
                  <a href="{@href}"><xsl:value-of select="@href"/></a><br/>
                </xsl:for-each>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="node">
    <li>
      <xsl:value-of select="name"/>&#160;<xsl:value-of select="heading"/>
      <xsl:if test="document | node">
        <ul>
          <xsl:for-each select="document">
            <li>
              <a href="{key('document', @ref)/mainFile/@href}"><xsl:value-of select="key('document', @ref)/title"/></a>
              (<xsl:value-of select="status"/>)
            </li>
          </xsl:for-each>
          <xsl:apply-templates select="node"/>
        </ul>
      </xsl:if>
    </li>
  </xsl:template>

</xsl:stylesheet>
