/*
 * Parses response text into a DOM and returns its document element, or null after a configuration,
 * I/O or SAX error, which is only logged.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    public static Element parseXml(String s) {
        Element resultElement = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            Document doc;
            db = dbf.newDocumentBuilder();
            // The first character decides the format: anything but '<' is taken as Base64 and
            // decoded with the platform charset before parsing. HttpsConnection substitutes its
            // fallback document for an empty body before calling here.
            if (s.charAt(0) != '<') {
                // kein XML -> base64-kodierte Antwort erst dekodieren
                byte[] _s = Base64Util.decode(s);
                String dStr = new String(_s);
                doc = db.parse(new InputSource(new StringReader(dStr)));
            } else {
                doc = db.parse(new InputSource(new StringReader(s)));
            }

            resultElement = doc.getDocumentElement();
        } catch (ParserConfigurationException e) {
            Log.e("HttpsResultHandler", "ParserConfigurationException");
        } catch (IOException e) {
            Log.e("HttpsResultHandler", "IOException");
        } catch (SAXException e) {
            Log.e("HttpsResultHandler", "SAXException");
        }

        return resultElement;
    }
}
