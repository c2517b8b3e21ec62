package app.net;

/**
 * One piece of a buffer split by MulticastGroupManager.splitBy.
 */
public final class Segment
{
    public char[] chars;
    public int length;
    public char[] source;
    public int offset;
    public Segment next;
}
