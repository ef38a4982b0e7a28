// Stands in for ksoap2-android's SoapEnvelope (not served by Maven Central): a SOAP 1.1 envelope
// around one request object, written as XML, and the answer's body read back into a SoapObject.
package org.ksoap2;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
	public static final int VER11 = 110;
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;
	public String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
	protected boolean addAdornments = true;

	/**
	 * The version is ignored and SOAP 1.1 is always written, whereas ksoap2 picks the envelope
	 * namespaces by version.
	 */
	public SoapEnvelope(int version) {
	}

	/** The request document: Envelope, Body, then bodyOut's element with one child per property. */
	public String toXml() throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		XmlSerializer out = Xml.newSerializer();
		StringWriter text = new StringWriter();
		out.setOutput(text);
		out.startDocument("UTF-8", null);
		out.setPrefix("soap", ENV);
		out.setPrefix("xsi", XSI);
		out.setPrefix("n", request.getNamespace());
		out.startTag(ENV, "Envelope");
		out.startTag(ENV, "Body");
		if (encodingStyle != null) {
			out.attribute(ENV, "encodingStyle", encodingStyle);
		}
		out.startTag(request.getNamespace(), request.getName());
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			out.startTag("", request.getPropertyName(i));
			if (value == null) {
				out.attribute(XSI, "nil", "true");
			} else {
				if (addAdornments) {
					out.attribute(XSI, "type", "xsd:string");
				}
				out.text(value.toString());
			}
			out.endTag("", request.getPropertyName(i));
		}
		out.endTag(request.getNamespace(), request.getName());
		out.endTag(ENV, "Body");
		out.endTag(ENV, "Envelope");
		out.endDocument();
		return text.toString();
	}

	/** Reads the answer: the Body's first element becomes bodyIn, its child elements its properties. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")) {
				parser.nextTag();
				SoapObject answer = new SoapObject(parser.getNamespace(), parser.getName());
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					answer.addProperty(name, parser.nextText());
				}
				// Here parse throws on a Fault, whereas ksoap2 keeps a SoapFault in bodyIn and
				// throws it from getResponse().
				if (answer.getName().equals("Fault")) {
					throw new IOException("SOAP fault: " + answer);
				}
				bodyIn = answer;
				return;
			}
		}
		throw new XmlPullParserException("no SOAP Body in the answer");
	}
}
