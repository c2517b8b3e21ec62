/*
 * Handles SAX events to turn item and container elements into MediaItem objects. startElement
 * opens a new item and appends it to items, and characters collects the element's text, which the
 * parser may hand over in several pieces (around an entity such as &amp;). endElement copies that
 * text into the current item's field chosen by local name.
 */
package com.hpplay.didl;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class ItemParser extends DefaultHandler
{
	private MediaItem currentItem;
	private String text;
	List<MediaItem> items = new ArrayList<MediaItem>();

	@Override
	public final void characters(char[] paramArrayOfChar, int paramInt1, int paramInt2)
	{
		this.text += new String(paramArrayOfChar, paramInt1, paramInt2);
	}

	@Override
	public final void endElement(String paramString1, String paramString2, String paramString3)
	{
		// Matching uses the local name, which holds the bare tag only because MediaItem.parse
		// turns namespace awareness on, so a tag written dc:title matches "title". A matching
		// element that closes before any item or container has started would dereference a null
		// currentItem.
		if ("title".equals(paramString2))
			this.currentItem.title = this.text;
		else if ("class".equals(paramString2))
			this.currentItem.upnpClass = this.text;
		else if ("album".equals(paramString2))
			this.currentItem.album = this.text;
		else if ("albumArtist".equals(paramString2))
			;
		else if ("artist".equals(paramString2))
			this.currentItem.artist = this.text;
		else if ("res".equals(paramString2))
			;
		else if ("creator".equals(paramString2))
			this.currentItem.creator = this.text;
		else if ("albumArtURI".equals(paramString2))
			this.currentItem.albumArtUri = this.text;
	}

	@Override
	public final void startElement(String paramString1, String paramString2, String paramString3, Attributes paramAttributes)
	{
		this.text = "";
		if (("item".equals(paramString2)) || ("container".equals(paramString2)))
		{
			this.currentItem = new MediaItem();
			paramAttributes.getValue("id");
			paramAttributes.getValue("parentID");
			// Items keep document order, so the first item or container opened is at index 0.
			this.items.add(this.currentItem);
		}
	}
}
