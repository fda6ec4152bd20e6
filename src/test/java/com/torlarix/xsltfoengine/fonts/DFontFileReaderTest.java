/*
 * Tests reading TrueType fonts out of a Macintosh resource fork: dfont packs real font files into
 * a small fork in memory, and the tests pick fonts from it by name, alone, or after editing a
 * font's name table.
 */
package com.torlarix.xsltfoengine.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.fop.fonts.TTFFile;
import org.junit.Test;

public class DFontFileReaderTest
{
    /**
     * The tests need these font files installed in this directory; Files.readAllBytes fails
     * otherwise.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    static byte[] font(String fontFile) throws Exception
    {
        return Files.readAllBytes(Paths.get(DEJAVU + fontFile));
    }

    /** Builds a resource fork file whose 'sfnt' resources are the given TrueType fonts */
    static DFontFileReader dfont(byte[]... fontFiles) throws Exception
    {
        // Each font is stored as a 4-byte big-endian length then its bytes, and offsets keeps
        // where each one starts, counted from the data start; all fonts together must fit in this
        // 4 MiB buffer.
        ByteBuffer data = ByteBuffer.allocate(4 << 20);
        int[] offsets = new int[fontFiles.length];
        for (int i = 0; i < fontFiles.length; i++)
        {
            offsets[i] = data.position();
            data.putInt(fontFiles[i].length).put(fontFiles[i]);
        }
        int dataLength = data.position();
        // 28 bytes up to the type list, 10 for the type count and the single type entry, then 12
        // per reference; two fonts give 28 + 10 + 24 = 62.
        int mapLength = 28 + 10 + 12 * fontFiles.length;
        ByteBuffer file = ByteBuffer.allocate(16 + dataLength + mapLength);
        ByteBuffer header = ByteBuffer.allocate(16).putInt(16).putInt(16 + dataLength).putInt(dataLength).putInt(mapLength);
        file.put(header.array()).put(data.array(), 0, dataLength);
        // The map: header copy, 4+2+2 bytes, type list and name list offsets
        file.put(header.array()).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) 28).putShort((short) mapLength);
        // One type, 'sfnt', whose reference list follows the type list
        file.putShort((short) 0).put("sfnt".getBytes("US-ASCII")).putShort((short) (fontFiles.length - 1)).putShort((short) 10);
        // Each reference holds an id from 128 up, -1 for no name, the data offset under a zero
        // attributes byte, and a zero handle; the name list offset equals mapLength, so the name
        // list is empty.
        for (int i = 0; i < fontFiles.length; i++)
            file.putShort((short) (128 + i)).putShort((short) -1).putInt(offsets[i]).putInt(0);
        return new DFontFileReader(new ByteArrayInputStream(file.array()));
    }

    @Test
    public void fontIsReadByName() throws Exception
    {
        DFontFileReader reader = dfont(font("DejaVuSans.ttf"), font("DejaVuSans-Bold.ttf"));
        assertTrue(reader.hasMultipleFonts());
        TTFFile ttf = new TTFFile();
        // The second font is picked by name, and an unknown name must throw IOException.
        ttf.readFont(reader.getTTFFileReader("DejaVuSans,Bold"));
        assertEquals("DejaVu Sans,Bold", ttf.getPostscriptName());
        try
        {
            reader.getTTFFileReader("Verdana,Italic");
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void singleFontNeedsNoName() throws Exception
    {
        DFontFileReader reader = dfont(font("DejaVuSans-Bold.ttf"));
        assertFalse(reader.hasMultipleFonts());
        TTFFile ttf = new TTFFile();
        ttf.readFont(reader.getTTFFileReader());
        assertEquals("DejaVu Sans,Bold", ttf.getPostscriptName());
    }

    @Test
    public void windowsNameRecordsAreReadAsUtf16() throws Exception
    {
        // Drops the font's leading Macintosh name records, so that its first ones are Windows ones
        ByteBuffer font = ByteBuffer.wrap(font("DejaVuSans-Bold.ttf"));
        int entry = 12;
        while (font.getInt(entry) != 0x6E616D65) // 'name'
            entry += 16;
        int table = font.getInt(entry + 8), count = font.getShort(table + 2), mac = 0;
        // Counts the leading records with platform id 1, the Macintosh ones; records start 6 bytes
        // into the table and take 12 bytes each.
        while (font.getShort(table + 6 + 12 * mac) == 1)
            mac++;
        // Moves the other records down over them and lowers the count; the string storage offset
        // is unchanged, so the kept records still reach their strings.
        System.arraycopy(font.array(), table + 6 + 12 * mac, font.array(), table + 6, 12 * (count - mac));
        font.putShort(table + 2, (short) (count - mac));
        assertNotNull(dfont(font.array()).getTTFFileReader("DejaVuSans,Bold"));
    }
}
