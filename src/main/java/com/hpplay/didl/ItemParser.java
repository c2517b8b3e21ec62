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
	public final void characters(char[] ch, int start, int length)
	{
		this.text += new String(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName)
	{
		// Matching uses the local name, which holds the bare tag only because MediaItem.parse
		// turns namespace awareness on, so a tag written dc:title matches "title". A matching
		// element that closes before any item or container has started would dereference a null
		// currentItem.
		if ("title".equals(localName))
			this.currentItem.title = this.text;
		else if ("class".equals(localName))
			this.currentItem.upnpClass = this.text;
		else if ("album".equals(localName))
			this.currentItem.album = this.text;
		else if ("albumArtist".equals(localName))
			;
		else if ("artist".equals(localName))
			this.currentItem.artist = this.text;
		else if ("res".equals(localName))
			;
		else if ("creator".equals(localName))
			this.currentItem.creator = this.text;
		else if ("albumArtURI".equals(localName))
			this.currentItem.albumArtUri = this.text;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.text = "";
		if (("item".equals(localName)) || ("container".equals(localName)))
		{
			this.currentItem = new MediaItem();
			attributes.getValue("id");
			attributes.getValue("parentID");
			// Items keep document order, so the first item or container opened is at index 0.
			this.items.add(this.currentItem);
		}
	}
}
