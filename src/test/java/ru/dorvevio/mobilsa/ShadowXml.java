package ru.dorvevio.mobilsa;

import android.util.Xml;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

/**
 * Host gap: Xml.parse (LoadOfServer's .zz import) reads through the native Expat parser, which
 * Robolectric lacks. Under the host it gets the JDK's SAX parser instead, as android-all's own
 * host variant (newXMLReader$ravenwood) does. Registered for every test in
 * robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static XMLReader newXMLReader() throws Exception {
		final SAXParserFactory f = SAXParserFactory.newDefaultInstance();
		f.setNamespaceAware(true);
		return f.newSAXParser().getXMLReader();
	}
}
