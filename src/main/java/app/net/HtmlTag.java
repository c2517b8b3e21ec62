package app.net;

/**
 * One tag found by MulticastGroupManager.parseTags. The tags of a document are chained by next
 * in the order they appear; checkTagBalance links each open tag to its closing tag, its first and
 * last child and its next sibling.
 */
public final class HtmlTag
{
    public String name;
    public int nameLength;
    /**
     * Non-zero for an open tag, 0 for a closing tag.
     */
    public int openFlag;
    /**
     * Position in source: after the '>' of an open tag, at the '/' of a closing tag.
     */
    public int offset;
    public char[] source;
    public HtmlTag next;
    public HtmlTag nextSibling;
    public HtmlTag closeTag;
    public HtmlTag firstChild;
    public HtmlTag lastChild;
}
