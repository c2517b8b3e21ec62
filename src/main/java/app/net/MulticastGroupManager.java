/*
 * Holds one MulticastReceiver for each non-loopback IPv4 address on every network interface, and
 * runs their receive loops on a pool that exists only when a listener was given. Outgoing packets
 * go out through the receiver whose address matches, and TTL and group joins are applied to every
 * receiver. Static helpers also live here. parseTags splits a char buffer at '<' into a singly
 * linked list of HtmlTag records. checkTagBalance then uses a stack to link parents, children,
 * siblings and closing tags, and findClosingTagText extracts the text between a tag and its close.
 * splitBy, regionEquals and matchesPrefix are the low-level pieces these helpers use, and
 * applyToRequest copies an HttpMessage into an HttpCore request for AsyncHttpClient.
 */
package app.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;

public class MulticastGroupManager
{

    /**
     * Each MulticastReceiver reads this factory and associates itself with its thread while its
     * loop runs.
     */
    protected NamedThreadFactory threadFactory;

    /**
     * Untyped list of MulticastReceiver, filled once in the constructor and cast back on each use.
     */
    private List sockets;
    private ThreadPoolExecutor executor;

    /**
     * Links open tags to their closing tags. Returns 0 when balanced, -1 for a tag
     * without name or a missing open tag, -2 for a mismatched closing tag and -3
     * when tags are left open.
     */
    public static int checkTagBalance(final HtmlTag tag)
    {
        // ret is 0 when the list ends, but the check after the loop can replace it.
        int ret;
        // The top of the stack is the innermost open tag, which becomes the parent of the next
        // opening tag.
        final Stack<HtmlTag> opentags = new Stack<HtmlTag>();
        HtmlTag tag1 = tag;
        for (;;)
        {
            if (tag1 == null)
            {
                ret = 0;
                break;
            }
            if (tag1.name == null)
            {
                return -1;
            }

            // Declarations ("<!...") are unlinked from the innermost open tag's chain
            if (matchesPrefix(tag1.name, "!", 1) == 0)
            {
                // With an open tag, that tag's next is rewired past the declaration, which removes
                // it from the list. With no open tag, prev becomes the declaration itself, so the
                // walk simply moves past it.
                HtmlTag prev = opentags.empty() ? null : opentags.peek();
                if (prev != null)
                {
                    prev.next = tag1.next;
                }
                else
                {
                    prev = tag1;
                }
                tag1 = prev.next;
                continue;
            }

            // parseTags sets openFlag to -1 for opening tags and 0 for closing tags.
            if (tag1.openFlag != 0)
            {
                if (!opentags.empty())
                {
                    // The new tag becomes the parent's last child, and also its first child if it
                    // has none yet.
                    final HtmlTag parent = opentags.peek();
                    if (parent.firstChild == null)
                    {
                        parent.firstChild = tag1;
                    }
                    parent.lastChild = tag1;
                }

                final HtmlTag ftag = tag1;

                opentags.push(ftag);

                tag1 = tag1.next;
            }
            else
            {
                // A closing tag pops its opener; an empty stack means there is no opener, which
                // gives -1.
                final HtmlTag left = opentags.empty() ? null : opentags.pop();
                if (left == null)
                {
                    ret = -1;
                    break;
                }
                final int mlen = tag1.nameLength;
                // With equal lengths, the prefix test compares the whole name, so "<a></b>" gives
                // -2.
                if (left.nameLength != mlen || matchesPrefix(left.name, tag1.name, mlen) != 0)
                {
                    ret = -2;
                    break;
                }
                // Only an opening tag that directly follows the close becomes the opener's next
                // sibling.
                if (tag1.next != null)
                {
                    if (tag1.next.openFlag != 0)
                    {
                        left.nextSibling = tag1.next;
                    }
                }
                left.closeTag = tag1;

                tag1 = tag1.next;
                continue;
            }
        }

        // This also overrides a -2 from the loop when outer tags stay open. For "<a><b></c>", </c>
        // pops b and mismatches, but a is still open, so the result is -3.
        if (!opentags.empty())
        {
            ret = -3;
            opentags.clear();
        }
        return ret;
    }

    /**
     * Walks forward from tag and stores in tagtext[0] the source text between tag and its matching
     * close, returning that text's length. When no close is found, it returns 0 and leaves
     * tagtext[0] null. For "<p>hi</p>", the opener's offset is 3 and the closer's is 6, so the
     * length is 6 - 3 - 1 = 2 and the text is "hi".
     */
    public static int findClosingTagText(final HtmlTag tag, final String tagtext[])
    {
        final Stack<HtmlTag> opentags = new Stack<HtmlTag>();

        tagtext[0] = null;
        int ret = 0;
        HtmlTag ttag = tag;
        while (ttag != null)
        {
            if (ttag.openFlag != 0)
            {
                opentags.push(ttag);
            }
            ttag = ttag.next;
            if (ttag == null)
            {
                break;
            }

            // Every closing tag pops one entry, so a nested tag with the same name is consumed
            // before the outer close can match tag.
            if (ttag.openFlag == 0 && (opentags.empty() ? null : opentags.pop()) == tag && ttag.nameLength == tag.nameLength
                    && matchesPrefix(ttag.name, tag.name, tag.nameLength) == 0)
            {
                break;
            }
        }

        if (ttag == null)
        {
            ret = 0;
        }
        else
        {
            // A negative distance means the close starts at or before the opener's content; the
            // length is then 0 and the text is empty.
            final int toret = ttag.offset - tag.offset - 1;
            if (toret < 0)
            {
                ret = 0;
            }
			else
            {
                ret = toret;
            }

            tagtext[0] = new String(tag.source, tag.offset, ret);
        }
        opentags.clear();
        return ret;
    }

    /**
     * Returns 0 when the first prefixlen chars of the two strings are equal and 1 otherwise,
     * including when either string is shorter than prefixlen.
     */
    public static int matchesPrefix(final String str1, final String str2, final int prefixlen)
    {
        return str1.regionMatches(0, str2, 0, prefixlen) ? 0 : 1;
    }

    /**
     * Compares the whole char array, turned into a String; parseTags passes exact-size segment
     * arrays.
     */
    public static int matchesCharPrefix(final char[] str1, final String str2,
            final int prefixlen)
    {
        return matchesPrefix(String.copyValueOf(str1), str2, prefixlen);
    }

    /**
     * Tokenises bodylen chars of body from pos into a singly linked list of HtmlTag, one record
     * per opening or closing tag in source order. Text, "<?" instructions, comments and nameless
     * tags are skipped. With no '<' at all it returns an empty HtmlTag; when every segment is
     * skipped it returns null.
     */
    public static HtmlTag parseTags(final char[] body, int pos, int bodylen)
    {
        HtmlTag mytag = null;
        HtmlTag last = null;
        int lastendpos = 0;

        {
            // bodylen shrinks as pos grows, so pos + bodylen still marks the end of the range.
            while (bodylen > 0 && body[pos] != '<')
            {
                ++pos;
                --bodylen;
            }

            if (bodylen == 0)
            {
                return new HtmlTag();
            }
        }

        final char[] sep = "<".toCharArray();
        final int seplen = 1;
        // The first segment is empty because body[pos] is '<'. Every later segment starts just
        // after a '<', and its offset is its index in body.
        final SplitResult sres = splitBy(body, pos, bodylen, sep, seplen);
        Segment current = sres.first;

        while (current != null)
        {
            if (current.length == 0)
            {
                current = current.next;
                continue;
            }

            if (matchesCharPrefix(current.chars, "?", 1) == 0)
            {
                current = current.next;
                continue;
            }

            if (current.offset <= lastendpos)
            {
                current = current.next;
                continue;
            }

            int slen = current.length;

            // Comments are skipped up to the end of their "-->"
            if (slen > 3 && matchesCharPrefix(current.chars, "!--", 3) == 0)
            {
                // lastendpos is set just past "-->" when that marker lies in this segment, and 3
                // past the segment's start otherwise.
                final String strcomm = String.copyValueOf(current.chars, 0, current.length);
                final int ind = strcomm.indexOf("-->");
                int strem = 3;
                if (ind > 0)
                {
                    strem = ind + 3;
                }
                lastendpos = current.offset + strem;

                current = current.next;
                continue;
            }

            int group;
            // group becomes openFlag, 0 for a closing tag and -1 for an opening one; selfClosing
            // becomes -1 for a tag written as "<x/>".
            int selfClosing = 0;
            int left = 0;
            String name = null;
            String header = null;
            SplitResult headsres;
            SplitResult innerTagRes;
            if (matchesCharPrefix(current.chars, "/", 1) == 0)
            {
                // Closing tag: drop the leading '/'
                group = 0;

                // After the '/' is dropped, offset moves one to the right, so it still gives the
                // index in body of chars[0].
                current.chars = String.copyValueOf(current.chars, 1, current.chars.length - 1).toCharArray();
                --current.length;
                ++current.offset;

                // Only the part before the first '>' is tag text; whatever follows it is content
                // and is not stored.
                innerTagRes = splitBy(current.chars, 0, current.length, ">".toCharArray(), 1);
            }
            else
            {
                group = -1;

                innerTagRes = splitBy(current.chars, 0, current.length, ">".toCharArray(), 1);

                if (innerTagRes.first.length > 0
                        && innerTagRes.first.chars[innerTagRes.first.length - 1] == '/')
                {
                    selfClosing = -1;
                }
            }

            {
                // left is the index of the first whitespace in the tag text, or -1 when there is
                // none, so attributes are cut off before the name is parsed. For "a href=x", left
                // is 1.
                final int lineStartPos = innerTagRes.first.length;
                for (left = 0; left < lineStartPos; ++left)
                {
                    if (innerTagRes.first.chars[left] == '\r'
                            || innerTagRes.first.chars[left] == '\n'
                            || innerTagRes.first.chars[left] == '\t'
                            || innerTagRes.first.chars[left] == ' ')
                    {
                        break;
                    }
                }

                if (left == lineStartPos)
                {
                    left = -1;
                }
            }

            // An optional "prefix:" before the tag name
            headsres = splitBy(innerTagRes.first.chars, 0, (left == -1 ? innerTagRes.first.length : left),
                    ":".toCharArray(), 1);

            final char[] nameseg;
            final int nameseglen;
            // Splitting only the part before whitespace keeps a ':' in an attribute from being
            // taken as a prefix. For "ns:item", header is "ns" and the name segment is "item".
            if (headsres.count == 1)
            {
                header = null;
                nameseg = headsres.first.chars;
                nameseglen = headsres.first.length;
            }
            else
            {
                header = String.copyValueOf(headsres.first.chars, 0, headsres.first.length);
                nameseg = headsres.first.next.chars;
                nameseglen = headsres.first.next.length;
            }

            // The name runs up to the first space, '/', '>', tab, CR or LF after index 0, and a
            // '/' there also marks the tag self-closing. For "br/", the name is "br".
            int len = 0;
            {
                final int inneBegPos = 0;
                final int tagEndPos = nameseglen;
                for (len = inneBegPos; len < tagEndPos; len++)
                {
                    if (((nameseg[len] == ' ')
                            || (nameseg[len] == '/')
                            || (nameseg[len] == '>')
                            || (nameseg[len] == '\t')
                            || (nameseg[len] == '\r')
                            || (nameseg[len] == '\n'))
                            && len != 0)
                    {
                        if (nameseg[len] == '/')
                        {
                            selfClosing = -1;
                        }
                        break;
                    }
                }
            }

            // An empty name, as in "<>" or "< x>", adds no tag.
            if (len == 0)
            {
                current = current.next;
                continue;
            }

            name = String.copyValueOf(nameseg, 0, len);

            {
                final HtmlTag ftag = new HtmlTag();

                ftag.name = name;
                ftag.nameLength = len;
                ftag.openFlag = group;

                if (group == 0)
                {
                    // Closing tags step back past the preceding '<' characters
                    ftag.offset = current.offset;
                    // For "<p>hi</p>" starting at 0, the segment "/p>" has offset 6 and is shifted
                    // to 7 with the '/' removed; one step back lands on 6, which is '/' rather
                    // than '<', so the closer's offset is 6.
                    do
                    {
                        --ftag.offset;
                    }
                    while (current.source[ftag.offset] == '<');

                    ftag.source = current.source;
                }
                else
                {
                    ftag.source = current.source;
                    // An opener's offset is the first index after its '>', where its content
                    // starts; for "<p>hi" at offset 1, that is 1 + 1 + 1 = 3.
                    ftag.offset = innerTagRes.first.length + 1 + current.offset;
                }

                if (mytag == null)
                {
                    mytag = ftag;
                    last = mytag;
                }
                else
                {
                    last.next = ftag;
                    last = ftag;
                }

                // A self-closing tag is followed by a matching closing tag
                if (selfClosing != 0)
                {
                    // The added closer takes the opener's name and offset and is linked right
                    // after it. last moves to the closer, so the next tag is appended after the
                    // pair.
                    final HtmlTag mtag = new HtmlTag();
                    mtag.name = name;
                    mtag.nameLength = len;

                    mtag.offset = ftag.offset;

                    ftag.next = mtag;

                    last = mtag;
                }
            }

            current = current.next;
        }
        return mytag;
    }

    /**
     * Copies every header of msg onto httpReq. It then sets a StringEntity from getBody() only
     * when the body is non-null and the request can carry an entity; an encoding failure is
     * printed and leaves no body.
     */
    public static void applyToRequest(final HttpMessage msg, final HttpRequest httpReq)
    {
        final Enumeration<String> headers = msg.headers.keys();
        while (headers.hasMoreElements())
        {
            final String name = headers.nextElement();
            final String value = msg.getHeader(name);
            httpReq.addHeader(name, value);
        }

        if (msg.body != null)
        {
            if (httpReq instanceof HttpEntityEnclosingRequest)
            {
                try
                {
                    final StringEntity httpBody = new StringEntity(msg.getBody());
                    ((HttpEntityEnclosingRequest) httpReq).setEntity(httpBody);
                }
                catch (final UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the first destlen chars of dest with src starting at srcoff. The length guard
     * checks srclen, not the room left after srcoff, so callers must keep srcoff + destlen within
     * src; splitBy passes destlen 1 at an index inside its range.
     */
    public static boolean regionEquals(final char[] src, final int srcoff,
            final int srclen, final char[] dest, final int destlen)
    {
        if (destlen > srclen)
        {
            return false;
        }

        for (int i = 0; i < destlen; ++i)
        {
            if (src[srcoff + i] != dest[i])
            {
                return false;
            }
        }
        return true;
    }

    public static SplitResult splitBy(final char[] buf, int off, final int len,
            final char sep[], final int seplen)
    {
        final SplitResult sres = new SplitResult();
        sres.first = null;
        sres.count = 0;

        // strbs holds only the examined range, so bspos counts from 0 while off tracks the same
        // place as an index in buf.
        final String strbs = new String(buf, off, len);

        int bspos = 0;
        int segbaspos = 0;

        Segment tmpbufseg = null;

        int i = off;
        final int end = off + len;
        while (i < end)
        {
            if (regionEquals(buf, i, len, sep, 1))
            {
                tmpbufseg = new Segment();

                tmpbufseg.chars = new String(strbs.substring(bspos, bspos
                        + segbaspos)).toCharArray();
                tmpbufseg.length = segbaspos;
                tmpbufseg.next = null;
                tmpbufseg.source = buf;
                tmpbufseg.offset = off;

                if (sres.first != null)
                {
                    sres.last.next = tmpbufseg;
                    sres.last = tmpbufseg;
                }
				else
                {
                    sres.first = tmpbufseg;
                    sres.last = tmpbufseg;
                }
                ++sres.count;

                ++i;

                bspos += (segbaspos + 1);

                off += (segbaspos + 1);

                segbaspos = 0;
            }
            else
            {
                ++i;
                ++segbaspos;

            }
        }

        tmpbufseg = new Segment();
        tmpbufseg.chars = new String(strbs.substring(bspos, bspos + segbaspos)).toCharArray();
        tmpbufseg.length = segbaspos;
        tmpbufseg.next = null;
        tmpbufseg.source = buf;
        tmpbufseg.offset = off;

        if (sres.first != null)
        {
            sres.last.next = tmpbufseg;
            sres.last = tmpbufseg;
        }
		else
        {
            sres.first = tmpbufseg;
            sres.last = tmpbufseg;
        }
        ++sres.count;

        return sres;
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String unescapeXml(final String escapexml)
    {
        final String unscapedxml = escapexml.replace("&lt;", "<");
        return unscapedxml.replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "\'").replace("&amp;", "&");
    }

    /**
     * Group port 0 binds each socket to a free port chosen by the system.
     */
    public MulticastGroupManager(final PacketListener dataListener)
    {
        this(0, dataListener);
    }

    /**
     * A socket that fails to open is printed and skipped. A failure while listing interfaces
     * leaves the socket list empty and creates no pool. The pool allows one thread per socket plus
     * ten.
     */
    public MulticastGroupManager(final int groupPort, final PacketListener dataListener)
    {
        threadFactory = new NamedThreadFactory("FakeAsyncMulticastSocket");
        sockets = new ArrayList();

        try
        {
            final Enumeration<NetworkInterface> ifenum = NetworkInterface.getNetworkInterfaces();
            while (ifenum.hasMoreElements())
            {
                final NetworkInterface netIf = ifenum.nextElement();
                final Enumeration<InetAddress> ifad = netIf.getInetAddresses();
                while (ifad.hasMoreElements())
                {
                    final InetAddress addr = ifad.nextElement();
                    if (addr.isLoopbackAddress())
                    {
                        continue;
                    }
					// IPv6 addresses get no receiver.
					if (InetAddressUtils.isIPv4Address(addr.getHostAddress()))
                    {
                        try
                        {
                            sockets.add(new MulticastReceiver(this, addr, groupPort, netIf, dataListener));
                        }
                        catch (final IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }

			if (dataListener != null)
            {
                executor = new ThreadPoolExecutor(1, sockets.size() + 10, 30L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>());
                executor.setThreadFactory(threadFactory);
            }
        }
        catch (final SocketException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The iterator walks the live list, so removing through it also removes the receiver from this
     * manager.
     */
    public final Iterator socketIterator()
    {
        return this.sockets.iterator();

    }

    /**
     * Each receiver ignores its own I/O errors, so a failure on one socket does not stop the
     * others.
     */
    public final void setTimeToLive(final int ttl)
    {
        for (final Object received : sockets)
        {
            final MulticastReceiver socket = (MulticastReceiver) received;
            socket.setTimeToLive(ttl);
        }
    }

    public final void setThreadNamePrefix(final String prefix)
    {
        threadFactory.prefix = prefix;
    }

    /**
     * Only the first receiver whose address equals fromIp sends the packet; if none matches, the
     * packet is dropped without notice.
     */
    public final void dispatchPacket(final DatagramPacket packet, final InetAddress fromIp)
    {
        for (final Object obj : sockets)
        {
            final MulticastReceiver mcr = (MulticastReceiver) obj;
            if (mcr.getAddress().equals(fromIp))
            {
                mcr.send(packet);
                break;
            }
        }
    }

    /**
     * Each receiver joins on its own interface, and a failed join is swallowed per socket.
     */
    public final void joinGroup(final SocketAddress groupaddr)
    {
        for (final Object sock : sockets)
        {
            final MulticastReceiver socket = (MulticastReceiver) sock;
            socket.joinGroup(groupaddr);
        }
    }

    /**
     * Without a listener there is no pool, so start does nothing. Otherwise each receiver occupies
     * one pool thread for as long as its loop runs.
     */
    public final void start()
    {
        if (executor != null)
        {
            for (final Object socket : sockets)
            {
                executor.execute((MulticastReceiver) socket);
            }
        }
    }

    /**
     * Interrupts the pool threads, and each receive loop checks that flag between packets.
     */
    public final void stop()
    {
        if (executor != null)
        {
            executor.shutdownNow();
        }
    }
}
