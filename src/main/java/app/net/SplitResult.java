package app.net;

/**
 * The chained segments of MulticastGroupManager.splitBy.
 */
public final class SplitResult
{
    public Segment first;
    public Segment last;
    public int count;
}
