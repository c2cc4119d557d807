package com.syletix.apm.android.common.multidex;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a decoded (text XML) AndroidManifest.xml.
 */
public class ManifestParser {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Document doc;

	/**
	 * Parses the manifest; throws when it cannot be read or is not XML.
	 */
	public ManifestParser(File manifestFile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the manifest
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(manifestFile);
	}

	/**
	 * The fully qualified class name of the application element's android:name, or null when the
	 * manifest names no application class. A name starting with '.' or holding no '.' is relative
	 * to the manifest's package: ".App" in package "com.example" gives "com.example.App".
	 */
	public String getApplicationClassName() {
		NodeList apps = doc.getElementsByTagName("application");
		if (apps.getLength() == 0) {
			return null;
		}
		String name = ((Element) apps.item(0)).getAttributeNS(ANDROID_NS, "name");
		if (name.isEmpty()) {
			return null;
		}
		String pkg = doc.getDocumentElement().getAttribute("package");
		if (name.startsWith(".")) {
			return pkg + name;
		}
		return name.contains(".") ? name : pkg + "." + name;
	}
}
