/*
 * Turns light markup into JavaFX nodes in one recursive pass that walks the string with a shared
 * index. Plain characters gather in a buffer. A tag flushes the buffer as a styled Text. A link
 * tag becomes a Hyperlink, and any other tag recurses with bold or italic added until its closing
 * bracket. Styles pass down to nested tags, so they add up; a tag that is neither bold nor italic
 * still nests but adds no style.
 */
package bratenia.ccma.core.ui.layout;

import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Text with light markup: "[bold|…]" and "[i|…]" (which may nest), and links "[url| label]". A
 * bracket that opens no tag stays as it is.
 */
public final class FormattedText
{
    private FormattedText()
    {
    }

    public static TextFlow parse(String markup)
    {
        return new TextFlow(createNodes(markup).toArray(new Node[0]));
    }

    /** The text's pieces: Text nodes in their styles and Hyperlinks. */
    public static List<Node> createNodes(String markup)
    {
        List<Node> nodes = new ArrayList<>();
        // A one-element array lets every recursive level advance the same position; nested false
        // keeps a ']' with no open tag as plain text.
        parse(markup, new int[1], false, false, nodes, false);
        return nodes;
    }

    /** Reads from at[0] to the end or, when nested, past the bracket that closes the tag. */
    private static void parse(String s, int[] at, boolean bold, boolean italic, List<Node> out, boolean nested)
    {
        StringBuilder text = new StringBuilder();
        while (at[0] < s.length())
        {
            char c = s.charAt(at[0]);
            if (c == ']' && nested)
            {
                at[0]++;
                break;
            }
            // Only a '[' can start a tag; a bracket with no '|' before the next bracket or the end
            // is kept as text.
            int bar = c == '[' ? tagEnd(s, at[0]) : -1;
            if (bar < 0)
            {
                text.append(c);
                at[0]++;
                continue;
            }
            flush(text, bold, italic, out);
            String tag = s.substring(at[0] + 1, bar).trim();
            at[0] = bar + 1;
            // A link's label runs to the next ']', or to the end when none follows; markup inside
            // it is not read, so a '[' there is kept literally.
            if (tag.contains("://"))
            {
                int close = s.indexOf(']', at[0]);
                int end = close < 0 ? s.length() : close;
                out.add(link(tag, s.substring(at[0], end).trim()));
                at[0] = close < 0 ? end : close + 1;
            }
            else
            {
                // Example: "a [b|x [i|y]] z" gives "a " plain, "x " bold, "y" bold italic and " z"
                // plain.
                parse(s, at, bold || tag.equals("bold") || tag.equals("b"), italic || tag.equals("i"), out, true);
            }
        }
        flush(text, bold, italic, out);
    }

    /** Where the '|' ending a tag opened at start is, or -1 when the bracket opens no tag. */
    private static int tagEnd(String s, int start)
    {
        for (int i = start + 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '|')
                return i;
            if (c == '[' || c == ']')
                return -1;
        }
        return -1;
    }

    private static void flush(StringBuilder text, boolean bold, boolean italic, List<Node> out)
    {
        if (text.length() == 0)
            return;
        Text node = new Text(text.toString());
        Font font = Font.getDefault();
        node.setFont(Font.font(font.getFamily(), bold ? FontWeight.BOLD : FontWeight.NORMAL,
                italic ? FontPosture.ITALIC : FontPosture.REGULAR, font.getSize()));
        out.add(node);
        text.setLength(0);
    }

    private static Hyperlink link(String url, String label)
    {
        // An empty label shows the URL itself.
        Hyperlink link = new Hyperlink(label.isEmpty() ? url : label);
        link.setTooltip(new Tooltip(url));
        // Opening the browser runs off the FX thread; any failure, including a missing desktop or
        // a malformed URI, is logged rather than thrown.
        link.setOnAction(e -> BackgroundRunner.runInBackground(() -> {
            try
            {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    throw new UnsupportedOperationException("no browser here");
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (Exception | LinkageError x)
            {
                Logger.log("cannot open " + url, x);
            }
        }));
        return link;
    }
}
