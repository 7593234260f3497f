package bratenia.utils.io;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that hands each element, each of its attributes and each piece of text to
 * simple hooks.
 */
public abstract class XmlHandler extends DefaultHandler
{
    /**
     * Called at the start of each element.
     *
     * @param uri the element's namespace URI, empty when it has none
     * @param localName the element's name
     */
    public abstract void onElement(String uri, String localName);

    /**
     * Called once for each attribute of an element, after {@link #onElement}; the parameters hold
     * the element's name, the attribute's name and the attribute's value.
     */
    public abstract void onAttribute(String uri, String localName, String qName);

    /** Called with each piece of an element's text that is not only white space. */
    public abstract void onText(String text);

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // localName is empty when the parser does not process namespaces, and the qualified name
        // stands in then.
        String element = localName.isEmpty() ? qName : localName;
        onElement(uri, element);
        for (int i = 0; i < attributes.getLength(); i++)
        {
            // The same fallback applies to each attribute's name.
            String name = attributes.getLocalName(i).isEmpty() ? attributes.getQName(i) : attributes.getLocalName(i);
            onAttribute(element, name, attributes.getValue(i));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may split one run of text over several calls, so a hook can get it in pieces. Blank
        // pieces are dropped, but a kept piece keeps its white space.
        String text = new String(ch, start, length);
        if (!text.isBlank())
            onText(text);
    }
}
