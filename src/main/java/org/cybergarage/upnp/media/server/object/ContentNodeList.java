/*
 * Holds ContentNode objects in a raw Vector and looks them up by position or by exact name.
 */
package org.cybergarage.upnp.media.server.object;

import java.util.Vector;

/**
 * <p>Title: ContentNodeList</p>
 * <p>Description: Uses a Vector, used to provide explicit methods for the
 * ContentNode object class.</p>
 */	
public class ContentNodeList extends Vector {
	
	/**
	 * Get the ContentNode at the specified index.
	 * 
	 * @param n Integer index to retrieve, a zero based index.
	 * @return ContentNode reference, based on the index requested.
	 */
	public ContentNode getContentNode(int n) {
		// Casts whatever is stored at n, so the list must hold only ContentNode entries; an n out
		// of range throws from Vector.get.
		return (ContentNode)get(n);
	}

	/**
	 * Get the ContentNode object for the associated input name.
	 * 
	 * @param name String name of the node to be retrieved.
	 * @return ContentNode object reference, which is the matching reference
	 * based on the input name to look for. Null value is returned if there
	 * are no matches or the name is null.
	 */
	public ContentNode getContentNode(String name) {
		if (name != null) {
			int nLists = size();
			for (int n=0; n<nLists; n++) {
				ContentNode contentNode = getContentNode(n);
				// Case-sensitive linear scan. The first node with a matching name is returned, so
				// later duplicates are never reached.
				if (name.compareTo(contentNode.getName()) == 0)
					return contentNode;
			}
			return null;	
		}
		else
			return null;
	}

}
