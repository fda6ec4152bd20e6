<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:output method="text"/>
  <xsl:param name="greeting" select="'none'"/>
  <xsl:template match="/"><xsl:value-of select="$greeting"/>: <xsl:apply-templates select="doc/title"/></xsl:template>
</xsl:stylesheet>
