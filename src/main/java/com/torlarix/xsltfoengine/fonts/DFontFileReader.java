/*
 * Reads a resource-fork style font container and hands out its embedded TrueType fonts as
 * standalone FontFileReader objects. The constructors pass the bytes to the FOP base reader, then
 * readFile walks the header and resource map, builds a ResourceTypeReference for each entry and
 * groups them by four-character type in _resources. Each sfnt reference goes through isValidSFNT,
 * which counts TrueType fonts and maps a whitespace-free family/subfamily name to the reference.
 * The getTTFFileReader overloads seek to a reference and copy its length-prefixed data out. All
 * parsing shares the base reader's single read position, so helpers that jump elsewhere save and
 * restore it.
 */
package com.torlarix.xsltfoengine.fonts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.apache.fop.fonts.FontFileReader;
import org.apache.fop.fonts.TTFFile;

public class DFontFileReader extends FontFileReader
{
	/**
	 * One entry of a type's reference list, read from the current position; the constructor leaves
	 * the position just past the 12-byte entry (2 id, 2 name offset, 1 attributes, 3 data offset,
	 * 4 skipped).
	 */
	private class ResourceTypeReference
	{
	    public String resourceType;
	    public int	  resourceId;
	    public int    resourceAttributes;
	    public int	  resourceDataOffset; 
	    public String resourceName;
	    
	    public ResourceTypeReference( String typeName, DFontFileReader reader ) throws IOException
	    {
	        resourceType = typeName;
	        resourceId = reader.readTTFUShort();
	        int resourceNameOffset = reader.readTTFShort();
	        resourceAttributes = reader.readTTFUByte();
	        byte[] buffer = reader.getBytes( reader.getCurrentPos(), 3 );
	        // The data offset is a 3-byte big-endian value read by getBytes; masking each byte
	        // with 0xFF keeps it unsigned, so bytes 01 02 03 give 0x010203 = 66051, counted from
	        // _resourceDataPos.
	        resourceDataOffset = ( ( buffer[0] & 0xFF ) << 16 ) | 
	        					 ( ( buffer[1] & 0xFF ) << 8 ) | 
	        					 ( buffer[2] & 0xFF );
	        // Steps past the three offset bytes that getBytes read plus four more unused bytes,
	        // landing on the next entry.
	        reader.seek_add(3+4);
	        // A name offset of -1 marks an unnamed resource, which gets an empty name instead of a
	        // looked-up one.
	        if( resourceNameOffset != -1 )
	        {
	            resourceName = reader.getName(resourceNameOffset);
	        }
	        else
	        {
	            resourceName = "";
	        }
	    }
	    
		public String toString()
		{
		    StringBuffer buf = new StringBuffer();
		    
		    buf.append("[" + resourceType + " " + resourceId + " " + 
                resourceDataOffset + " \"" + resourceName + "\"]" );
			
		    return buf.toString();
		}
		
		/**
		 * Combines type and id into a key such as "sfnt-128".
		 */
		public String getId()
		{
		    return resourceType + "-" + resourceId;
		}
	}
	
	private int 			_resourceMapOffset;
	/**
	 * Start of the resource data section; each resourceDataOffset is added to it.
	 */
	private int 			_resourceDataPos;
	/**
	 * Maps each four-character type name to a Vector of its references in file order.
	 */
	private HashMap			_resources;
	/**
	 * Stays -1 until readFile has located the name list; getName returns null while it is -1.
	 */
	private int				_resourceNamesListPos = -1;
	/**
	 * Number of sfnt resources that isValidSFNT accepted; hasTrueTypeFont and hasMultipleFonts
	 * read it.
	 */
	private short			_fontCount = 0;
	/**
	 * Created by the first name table found; keys are whitespace-stripped font names, values the
	 * reference holding that font.
	 */
	private HashMap			_fontNamesToReferences = null;
	
    /**
     * sfnt version values that isValidSFNT accepts as TrueType; any other value makes the resource
     * invalid.
     */
    public static final long SCALAR_TYPE_TRUE = 0x74727565;
    public static final long SCALAR_TYPE_TRUE_WIN = 0x00010000;
    public static final long SCALAR_TYPE_TYP1 = 0x74797031;    
    /**
     * Size of the name table's leading format field, which isValidSFNT skips.
     */
    public static final short TTF_USHORT_SIZE = 2;

    
    /**
     * Parsing happens during construction; readFile catches its own IOExceptions, so callers
     * should check hasTrueTypeFont() afterwards instead of relying on an exception.
     */
    public DFontFileReader( String fileName ) throws IOException
	{
	    super( fileName );
		readFile();
	}

    public DFontFileReader( InputStream in ) throws IOException
    {
        super( in );
        readFile();
    }
    
	/**
	 * Reads a length-prefixed name at the given offset into the name list and restores the read
	 * position, which the reference parser needs because it calls this in the middle of an entry.
	 * Returns null before the name list is known or when reading fails.
	 */
	public String getName( int nameOffset )
	{
	    if( _resourceNamesListPos != -1 )
	    {
	        try {
	            int savedPos = getCurrentPos();
	            seek_set(_resourceNamesListPos+nameOffset);
	            // A name is stored as a length byte followed by that many bytes.
	            int len = readTTFUByte();
	            byte[] nameBytes = getBytes(_resourceNamesListPos+nameOffset+1,len);
	            seek_set(savedPos);
                return new String( nameBytes, 0, len, "UTF-8" );
            } catch (IOException e) 
            {
                e.printStackTrace();
            }
	    }
	    return null;
	}
	
	/**
	 * Checks that a resource holds a TrueType font and, if it has a name table, registers the font
	 * under its derived name. The caller's position is restored because readFile is stepping
	 * through reference entries. A TrueType resource without a name table still counts as valid
	 * but is not registered.
	 */
	protected boolean isValidSFNT( ResourceTypeReference ref )
	{
	    boolean retValue = true;
	    try {
	        int savedPos = getCurrentPos();
            
	        try {
	            seekResourceRef( ref );
	            // Every resource's data starts with a 4-byte length; the sfnt data follows, and
	            // its table offsets are relative to fontStart.
	            long length = readTTFULong();
	            int fontStart = getCurrentPos();
                long type = readTTFULong();
                if ( type == SCALAR_TYPE_TRUE || type == SCALAR_TYPE_TRUE_WIN ) 
                {                 
                    int numTables = readTTFUShort();
                    // Skips the three 2-byte offset-table fields after numTables.
                    skip(6);
                    for (int i = 0; i < numTables; i++) {
                    	// Each table directory entry is 16 bytes (tag, checksum, offset, length);
                    	// the tag is peeked with getBytes and then skipped.
                    	String tagName = new String( getBytes( getCurrentPos(), 4 ), 0, 4, "ISO-8859-1" );
                        skip(4); //tagname
                        long checksum = readTTFULong();
                        long offset = readTTFULong();
                        length = readTTFULong();
                        if( "name".equals(tagName) ) {
                            String familyName = null;
                            String subFamilyName = null;
                            String postscriptName = null;
                            // Jumps into the name table; the break after registration ends the
                            // directory loop, so no later table is read.
                            seek_set( fontStart+offset );
                            skip(TTF_USHORT_SIZE);
                            int count = readTTFUShort();
                            int namesOffset = readTTFUShort();
                            for( int nameIndex=0; nameIndex<count; nameIndex++ )
                            {
                                int platformID = readTTFUShort();
                                int encodingID = readTTFUShort();
                            	int languageID = readTTFUShort();
                            	int nameID = readTTFUShort();
                            	int nameLen = readTTFUShort();
                            	int nameOffset = readTTFUShort();
                            	// Name strings sit at nameOffset within the string storage area,
                            	// which itself starts namesOffset bytes into the name table.
                            	byte[] name = getBytes((int)(fontStart+offset+namesOffset+nameOffset),nameLen);
                            	// Unicode and Windows platform names are UTF-16.
                            	String txt = new String( name, 0, nameLen, platformID == 0 || platformID == 3 ? "UTF-16BE" : "ISO-8859-1" );
                                // Name ID 1 is the family and 2 the subfamily; the loop stops once
                                // both are found.
                                if( nameID == 1 )
                                {
                                   familyName = txt;
                                }
                                else if( nameID == 2 )
                                {
                                	subFamilyName = txt;
                                }
	                        
                                if( familyName != null && subFamilyName != null )
                                {
                                    break;
                                }
                            }
                            
                            if( _fontNamesToReferences == null )
                            {
                                _fontNamesToReferences = new HashMap(); 
                            }
                            
                            // "Regular" and "Roman" use the family name alone, otherwise
                            // the postscript name is in the form "Font Family,Subfamily",
                            // i.e. "Verdana,Italic" (whitespace stripped).
                            
                            if( "Regular".equals(subFamilyName) ||
                                "Roman".equals(subFamilyName) )
                            {
                                postscriptName = stripWhiteSpace(familyName);
                            }
                            else
                            {
                                postscriptName = stripWhiteSpace(familyName + "," + subFamilyName);
                            }
                            
                            // A later font with the same derived name replaces the earlier
                            // mapping.
                            _fontNamesToReferences.put(postscriptName,ref);
                            break;
                        }                            
                    }
                }
	            else
	            {
	                retValue = false;
	            }
            } catch (IOException e) 
            {
                retValue = false;
            }
            
	        seek_set(savedPos);
        } catch (IOException e) 
        {
            retValue = false;
        }
        
        return retValue;
	}
	
	/**
	 * Parses the 16-byte big-endian header (data offset, map offset, data length, map length) and
	 * requires the data section to end exactly where the map begins, e.g. data at 256 with length
	 * 1000 needs the map at 1256. It then walks the type list and each reference list.
	 */
	public void readFile()
	{
		int offset = 0;
		try {
			byte[] byteBuffer = getBytes( offset, 16 );
			// Bytes are widened to unsigned ints first so the shifts do not sign-extend.
			int[] buffer = intArray(byteBuffer);
			int rdata_pos = offset + ((buffer[0] <<24 | buffer[1] <<16 | buffer[2] << 8 | buffer[3]));
			int map_pos = offset + ((buffer[4] << 24 | buffer[5] << 16 | buffer[6] << 8 | buffer[7]));
			int rdata_len = (buffer[8] << 24 | buffer[9] << 16 | buffer[10] << 8 | buffer [11]);
			int map_len = (buffer[12] << 24 | buffer[13] << 16 | buffer[14] << 8 | buffer [15]);

			if( rdata_pos+rdata_len != map_pos || rdata_len == 0 )
			{
			    throw new IOException("not a valid resource data-fork file.");
			}
			
			// Some resource files seem to be stored with a duplicate of the
			// header; compare it with the first block and report differences.
			
			_resourceDataPos = rdata_pos;
			// The header copy check only prints messages; parsing carries on either way.
			byte[] headerCopy = getBytes(map_pos,16);
			
            boolean allZero = true;
            for( int i=0; i<byteBuffer.length; i++ )
            {
                if( headerCopy[i] != 0 )
                {
                      allZero = false;
                      break;
                }
            }
            
            if( !allZero )
            {
                for( int i=0; i<byteBuffer.length; i++ )
                {
                    if( byteBuffer[i] != headerCopy[i] )
                    {
                        System.err.println("buffers not same");
                    }

                }
                
            }
            else
            {
                System.err.println("byteBuffer2 all zeros");
            }
			
			// Skips the 16-byte header copy and 8 further map bytes this reader does not use, then
			// reads the type-list and name-list offsets, both relative to map_pos.
			seek_set(map_pos+16);
			readTTFLong();
			readTTFUShort();
			readTTFUShort();
			int typeOffset = readTTFUShort(); 
			int typeList = map_pos + typeOffset;
			int nameListOffset = readTTFUShort();
			_resourceNamesListPos = map_pos + nameListOffset;
			seek_set(typeList);
			// Counts are stored minus one, so a stored 0 means one type and count ranges from 1 to
			// 65536.
			int count = readTTFUShort()+1;
			if( count > 0 )
			{
			    _resources = new HashMap(count);
			}
			
			for( int i=0; i<count; i++ )
			{
			    // Each type entry is 8 bytes: 4-byte code, count minus one, and a reference-list
			    // offset relative to typeList; savedPos brings the loop back to the next type
			    // entry.
			    byteBuffer = getBytes(getCurrentPos(),4);
			    seek_add(4);
			    int subCount = readTTFUShort()+1;
			    int rpos = readTTFUShort();
			    String typeName = new String(byteBuffer,0,4,"UTF-8");
			    int savedPos = getCurrentPos();
				seek_set(typeList+rpos);
			    Vector resourceList = new Vector(subCount);
			    _resources.put( typeName, resourceList );
			    for( int j=0; j<subCount; j++ )
			    {
			    	// References are read back to back, so isValidSFNT must leave the position
			    	// where it found it for the next entry to parse.
			    	ResourceTypeReference ref = new ResourceTypeReference(typeName,this);
			    	if( "sfnt".equals(ref.resourceType) )
			    	{
			    	    if( isValidSFNT(ref) )
			    	    {
				    	    _fontCount += 1;
			    	    }
			    	}		    	
                    resourceList.add(ref);
			    }
			    seek_set(savedPos);
			}
			
			if( _fontCount == 0 )
			{
			    throw new IOException("could not find a valid TrueType font.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Widens bytes to 0..255, so byte 0xFF becomes 255 instead of -1.
	 */
	private int[] intArray( byte[] bytes )
	{
		int[] buffer = new int[bytes.length];
		for( int i=0; i<bytes.length; i++ )
			buffer[i] = bytes[i]&0xFF;
		return buffer;
	}

	/**
	 * Positions on the 4-byte length that comes before a resource's data.
	 */
	private void seekResourceRef( ResourceTypeReference ref ) throws IOException
	{
		seek_set( _resourceDataPos+ref.resourceDataOffset );
	}
	
	public boolean hasMultipleFonts()
	{
	    return _fontCount > 1;
	}
	
	public boolean hasTrueTypeFont()
	{
		return _fontCount > 0;
	}

	/**
	 * With a null name, delegates when there is at most one valid font and returns null when there
	 * are several. A non-null name must match the stripped key built by isValidSFNT, such as
	 * "MyFont,BoldItalic". The font bytes are copied into a new FontFileReader, and this reader's
	 * position is left after the length field.
	 */
	public FontFileReader getTTFFileReader( String fontName ) throws IOException
	{
	    if( fontName == null )
	    {
	        if ( !hasMultipleFonts() )
	        {
	            return getTTFFileReader();
	        }
	    }
	    else
	    {
	        ResourceTypeReference ref = _fontNamesToReferences == null ? null : (ResourceTypeReference) _fontNamesToReferences.get(fontName);
	        if( ref != null )
	        {
				seekResourceRef( ref );
	            long length = readTTFULong();
	            ByteArrayInputStream stream = new ByteArrayInputStream( getBytes( getCurrentPos(), (int) length ) );
				return new FontFileReader(stream);	            
	        }
	        else
	        {
	            throw new IOException("Font with name '"+fontName+"' not found.");
	        }
	    }
	    return null;
	}
	
	/**
	 * Needs a counted TrueType font and exactly one sfnt reference; the list size includes
	 * references isValidSFNT rejected, so one valid plus one invalid sfnt still gives the
	 * multiple-fonts error.
	 */
	public FontFileReader getTTFFileReader() throws IOException
	{
		if( hasTrueTypeFont() )
		{
			Vector refs = (Vector) _resources.get("sfnt");
			if( refs.size() == 1 )
			{
				
				ResourceTypeReference ref = (ResourceTypeReference) refs.elementAt(0);
				seekResourceRef( ref );
				long length = readTTFULong();
				ByteArrayInputStream stream = new ByteArrayInputStream( getBytes( getCurrentPos(), (int) length ) );
				return new FontFileReader(stream) ;
			}
			else
			{
			    throw new IOException("File contains multiple fonts. Must specify desired font.");
			}
		}
		else
		{
			throw new IOException("Cannot find 'sfnt' resource.");		    
		}
	}
	
	/**
	 * Removes only space, CR, LF and tab, so "My Font,Bold Italic" becomes "MyFont,BoldItalic".
	 */
	private String stripWhiteSpace(String s)
	{
		char[] ch = new char[s.length()];
		s.getChars( 0, s.length(), ch, 0 );
		StringBuffer stb = new StringBuffer();
		for( int i=0; i<ch.length; i++ )
		{
			if( ch[i] != ' ' && ch[i] != '\r' && ch[i] != '\n' && ch[i] != '\t' )
				stb.append(ch[i]);
		}
		return stb.toString();
	}

	/**
	 * Loads a font container from a fixed path and parses its single font with FOP's TTFFile; any
	 * error is printed.
	 */
	public static void main( String[] args )
	{
	    try {
			DFontFileReader reader = new DFontFileReader("/System/Library/Fonts/LucidaGrande.dfont");
			TTFFile aFile = new TTFFile();
			aFile.readFont( reader.getTTFFileReader() );
		} catch ( Throwable e )
		{
            e.printStackTrace();
		}
	}
	
}
