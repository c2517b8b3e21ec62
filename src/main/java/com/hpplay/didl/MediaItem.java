/*
 * Holds one item's metadata and builds it from an XML string. parse runs a namespace-aware SAX
 * parser with ItemParser as content handler. The handler creates a MediaItem for each item or
 * container element and fills its package-private fields as child elements close, and parse
 * returns the first one created.
 */
package com.hpplay.didl;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class MediaItem
{
	String title;
	String upnpClass;
	String album;
	String artist;
	String creator;
	String albumArtUri;

	public static MediaItem parse(String metadata)
	{
		MediaItem item;
		// A null or empty string gives a MediaItem whose fields, and so every getter, are null.
		if ((metadata != null) && (!("".equals(metadata))))
		{
			ItemParser parser = new ItemParser();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);

			try
			{
				SAXParser saxParser = factory.newSAXParser();
				XMLReader reader = saxParser.getXMLReader();
				// external entities resolve to empty content
				reader.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				reader.setContentHandler(parser);
				reader.parse(new InputSource(new StringReader(metadata)));
			}
			catch (Exception e)
			{
				// Any setup or parse error is rethrown unchecked, wrapping the original cause, and
				// no partial item is returned.
				throw new RuntimeException(e);
			}
			// If the XML has no item or container element, the list is empty and get(0) throws
			// IndexOutOfBoundsException.
			item = parser.items.get(0);
		}
		else
		{
			item = new MediaItem();
		}
		return item;
	}

	public final String getCreator()
	{
		return this.creator;
	}

	public final String getAlbumArtUri()
	{
		return this.albumArtUri;
	}

	public final String getTitle()
	{
		return this.title;
	}

	public final String getUpnpClass()
	{
		return this.upnpClass;
	}

	public final String getAlbum()
	{
		return this.album;
	}

	public final String getArtist()
	{
		return this.artist;
	}

	@Override
	public final String toString()
	{
		// Missing fields print as "null", so an empty item gives "null by null".
		return this.title + " by " + this.artist;
	}
}
