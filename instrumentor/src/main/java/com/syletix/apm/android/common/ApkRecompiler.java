/*
 * Decodes an APK into a work folder, reads its AndroidManifest.xml and may rewrite it, and leaves
 * the rebuild to subclasses. The constructor extracts the APK, saves -orig copies of the manifest
 * and classes.dex, and runs aapt to collect the SDK versions, label and icon. updateManifest then
 * parses the manifest into a DOM, finds the android namespace prefix, and records the package, the
 * application class and the activity names. It applies the protected hooks for version,
 * application class, permissions and extra content, and saves the manifest only if one of them
 * changed it. The namespace prefix and the qualified attribute names are static, so all instances
 * share them, and they are set only when updateManifest runs.
 */
package com.syletix.apm.android.common;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ApkRecompiler {
	private static final String logTag = ToolConstants.logPrefix + "ApkRecomp";
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();

	protected static final String apkRecompTag = "ApkRecomp";

	private static final String xmlnsPrefix = "xmlns";
	/**
	 * Defaults to android. processManifest replaces it when the manifest root has exactly one
	 * xmlns attribute, and because it is static the new value applies to every instance.
	 */
	private static String namespacePrefix = "android";

	/**
	 * Built from namespacePrefix in processManifest, e.g. android:name; null until a manifest has
	 * been processed.
	 */
	protected static String nameAttribute;
	protected static String enabledAttribute;

	protected static final String manifestPath = "/AndroidManifest.xml";
	protected static final String activityTag = "activity";


	private String workFolder; // folder where unpacked APK items reside
	private String mainDexFileName; // classes.dex
	private String backupMainDexFileName; // backup of the original classes.dex

	protected String sourceApk; // input APK path
	protected File manifestFile; // AndroidManifest.xml file

	/**
	 * Taken from the manifest's package attribute by updateManifest, before the application
	 * element is read, because rewriteApplClass needs it to qualify relative class names.
	 */
	private String packageName;
	/**
	 * Fully qualified application class, or the replacement returned by mapApplClass; null when
	 * the application element has no name.
	 */
	private String applClass;
	/**
	 * Label and icon are taken from aapt output during construction; each stays null if aapt fails
	 * or does not report it.
	 */
	private String applName;
	private String applIcon;
	
	/**
	 * Collects the results of every processManifest step with |= and decides whether the DOM is
	 * written back; it is never cleared.
	 */
	private boolean manifestModified;
	
	/**
	 * -1 means aapt reported nothing; a line that cannot be parsed sets 0.
	 */
	private int sdkVersion = -1;
	private int targetSdkVersion = -1;

	/**
	 * Activity names exactly as written in the manifest, without the package prefix; filled by
	 * processElement during updateManifest.
	 */
	private java.util.Vector<String> activityClasses =
		new java.util.Vector<String>();

	/**
	 * Extraction, backups and the aapt probe all run here. Hooks such as onStepStart that a
	 * subclass overrides therefore run before that subclass's own field initializers.
	 */
	public ApkRecompiler(String apkName) throws Exception {
		
		manifestFile = decodeApk(apkName);
	}

	public String getWorkFolder() {
		return workFolder;
	}

	public String getAssetsFolder() {
		return getWorkFolder() + File.separator + "assets";
	}

	public String getPackageName() {
		return packageName;
	}

	public String getApplClass() {
		return applClass;
	}
	
	public int getSdkVersion() {
		return sdkVersion;
	}
	
	public int getTargetSdkVersion() {
		// Falls back to sdkVersion both for the -1 default and for the 0 left by a failed parse.
		return (targetSdkVersion > 0) ? targetSdkVersion : getSdkVersion();
	}
	
	public String getApplName() {
		// Falls back to the usual app_name string resource when aapt reported no label or an empty
		// one.
		return (applName != null && !applName.isEmpty()) ? applName
				: "@string/app_name";
	}


	public String getApplIcon() {
		return applIcon;
	}

	public java.util.Vector<String> getActivityClasses() {
		// Returns a copy, so callers cannot change the recorded list; the list stays empty until
		// updateManifest has run.
		return new java.util.Vector<String>(activityClasses);
	}

	public String getMainDexFileName() {
		return mainDexFileName;
	}

	public String getBackupMainDexFileName() {
		return backupMainDexFileName;
	}

	/**
	 * Returns the manifest path inside the work folder. sourceApk is set first because
	 * fetchAppInfo reads it, and the backups need the extracted files, so the steps must run in
	 * this order.
	 */
	private File decodeApk(String apkName) throws Exception {

		logger.logInfo(logTag, "Decoding " + apkName);
		sourceApk = apkName;

		onStepStart("fetchAndroidManifest");

		File apkFile = new File(apkName).getAbsoluteFile();
		String apkSimpleName = apkFile.getName();

		// "abc.apk" -> "abc"
		int startIdx = 0;
		// Example: /x/app.apk gives folderName app, so the work folder becomes /x/app.
		int endIdx = apkSimpleName.lastIndexOf('.');
		String folderName = apkSimpleName.substring(startIdx, endIdx);

		// Check that the APK file name does not match its parent folder name
		File parentFolder = apkFile.getParentFile();
		// For example, /x/app/app.apk is rejected here, before anything is extracted.
		if (folderName.equals(parentFolder.getName())) {
			throw new ApkException(
					"APK file name matches parent folder name - please rename either and try again.");
		}
		// otherwise place it under the same parent, as a subfolder with the
		// same simple name
		workFolder = new File(apkFile.getParent() + File.separator + folderName)
				.getAbsolutePath();

		// extract the APK
		int exitValue = BuildToolRunner.decodeApk(apkFile.getAbsolutePath(),
				apkFile.getParent());

		// A non-zero exit from the external decoder stops construction before any backup is made.
		if (exitValue != 0) {
			throw new ApkException("Failed to extract the APK.");
		}

		String origManifestFileName = workFolder + manifestPath;

		// Keep a copy of the original AndroidManifest.xml file
		backupFile(origManifestFileName);

		// Keep a copy of the original classes.dex file
		mainDexFileName = workFolder + "/classes.dex";
		// Only the dex backup path is kept; the manifest backup is named by the same rule.
		backupMainDexFileName = backupFile(mainDexFileName);

		// An aapt failure is only logged, so the SDK, label and icon fields keep their defaults.
		fetchAppInfo();

		onStepEnd("fetchAndroidManifest");

		return new File(origManifestFileName);
	}

	/**
	 * Inserts -orig before the last dot of the path, e.g. classes.dex becomes classes-orig.dex and
	 * AndroidManifest.xml becomes AndroidManifest-orig.xml, then copies the file there so the
	 * original outlives later rewrites.
	 */
	private String backupFile(String origFileName) throws IOException {
		// -orig file is the backup
		int idx = origFileName.lastIndexOf(".");
		String newFileName = origFileName.substring(0, idx) + "-orig"
				+ origFileName.substring(idx);
		Utility.copyFile(origFileName, newFileName);
		return newFileName;
	}

	/**
	 * Process the original file
	 */
	public void updateManifest() {
		// Needs manifestFile, which the constructor sets; parse and save errors are logged, not
		// thrown.
		processManifest(manifestFile);
	}

	private void processManifest(File manifest) {
		// A missing file is only logged, so the package, application class and activities stay
		// unset.
		if (manifest == null || !manifest.exists()) {
			String fileName = null;
			if (manifest != null) {
				fileName = manifest.getAbsolutePath();
			}
			logger.logInfo(logTag, "Invalid manifest file " + fileName);
			return;
		}
		logger.logInfo(logTag, "Updating manifest file "
				+ manifest.getAbsolutePath());

		// Create a DOM Document from the original AndroidManifest.xml file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;

		try {
			// do not resolve external entities from the manifest
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new FileReader(manifest, java.nio.charset.StandardCharsets.UTF_8));

			doc = db.parse(is);
		} catch (Exception ex) {
			// Any failure in setup, reading or parsing ends processing with nothing recorded or
			// saved.
			logger.logError(logTag, "Error working with the manifest file", ex);
			return;
		}

		// <manifest
		// xmlns:android="http://schemas.android.com/apk/res/android"
		// package="..."
		// android:versionCode="10" android:versionName="...">

		Element elemManifest = doc.getDocumentElement();

		NamedNodeMap manifestAttrs = elemManifest.getAttributes();

		// With exactly one xmlns attribute its prefix is used. With none or several, the current
		// prefix (android by default) is kept.
		int namespaceCount = countNamespaces(manifestAttrs);
		if (namespaceCount == 1) {
			namespacePrefix = findAndroidNamespace(manifestAttrs);
		} else {
			logger.logInfo(
					logTag,
					"Multiple namespaces defined in AndroidManifest.xml."
					+ " Using default namespace xmlns:android");
		}

		// These depend on the prefix chosen above, so they must be computed after it and before
		// any lookup by attribute name.
		nameAttribute = qualifyAttribute("name");
		enabledAttribute = qualifyAttribute("enabled");

		Node packageNode = manifestAttrs.getNamedItem("package");
		packageName = getAttributeValue(packageNode, "packageName");

		// Each step reports whether it changed the DOM, and the results are OR-ed, so a single
		// change is enough to trigger a save.
		boolean doc_revised = updateVersionCode(manifestAttrs);
		manifestModified |= doc_revised;

		doc_revised = updateVersionName(manifestAttrs);
		manifestModified |= doc_revised;

		NodeList childNodes = elemManifest.getChildNodes();
		// Only element children are examined. uses-permission elements are reported to
		// onPermission, the application element is rewritten and scanned, and any other element is
		// ignored.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (!(child instanceof Element)) {
				continue;
			}
			Element elem = (Element) child;
			// <application
			// android:icon="@drawable/..."
			// android:label="@string/..."
			// android:theme="...">
			// <activity
			// android:label="@string/..."
			// android:name=".fullClassName">
			// <activity-alias...></activity-alias>
			// </activity>
			// <service/>
			// <provider/>
			// </application>

			// <uses-permission android:name="ANDROID PERMISSION"/>

			if (elem.getNodeName().equals(ToolConstants.usesPermissionTag)) {
				doc_revised = processPermissionNode(child);
				manifestModified |= doc_revised;
			} else if (elem.getNodeName().equals("application")) {
				doc_revised = processApplicationNode(child);
				manifestModified |= doc_revised;
			}
		}
		// subclasses can add permissions
		doc_revised = addPermissions(doc, elemManifest);
		manifestModified |= doc_revised;

		// addition of extra attributes and content
		doc_revised = addExtraContent(doc, elemManifest);
		manifestModified |= doc_revised;

		// Save the updated document if any changes were made
		if (manifestModified) {
			// With no changes the file on disk is left untouched.
			saveManifest(doc, manifest);
		}
	}

	/**
	 * Counts attributes whose name starts with xmlns. item returns null at the final index of the
	 * loop, and the null check skips it.
	 */
	private int countNamespaces(NamedNodeMap map) {
		int nsCount = 0;
		for (int i = 0; i <= map.getLength(); i++) {
			Node node = map.item(i);
			if (node != null && node.getNodeName().startsWith(xmlnsPrefix)) {
				++nsCount;
			}
		}
		return nsCount;
	}

	/**
	 * Takes the prefix from the first xmlns attribute, e.g. xmlns:android gives android and
	 * xmlns:a gives a. Splitting on = leaves the name whole because attribute names contain no =;
	 * an empty prefix keeps the current one.
	 */
	private String findAndroidNamespace(NamedNodeMap manifestAttrs) {
		String androidNS = namespacePrefix;
		for (int i = 0; i <= manifestAttrs.getLength(); i++) {
			Node node = manifestAttrs.item(i);
			if (node == null || !node.getNodeName().startsWith(xmlnsPrefix)) {
				continue;
			}
			// e.g.
			// xmlns:android="http://schemas.android.com/apk/res/android"
			String ns = node.getNodeName().split("=")[0].split(":")[1];
			if (ns != null && ns.length() > 0) {
				if (logger.logDebug()) {
					logger.logDebug(logTag,
							"Android namespace in AndroidManifest.xml set to "
									+ xmlnsPrefix + ":" + ns);
				}
				androidNS = ns;
			}
			break;
		}
		return androidNS;
	}

	/**
	 * e.g. name becomes android:name, or a:name if the manifest declared xmlns:a.
	 */
	protected static String qualifyAttribute(String attrName) {
		return String.format("%s:%s", namespacePrefix, attrName);
	}

	// adds the permissions supplied by getExtraPermissions()
	private boolean addPermissions(Document doc, Element elemManifest) {

		boolean doc_revised = false;

		String[] addPermissions = getExtraPermissions();
		if (addPermissions != null && addPermissions.length > 0) {
			for (int i = 0; i < addPermissions.length; i++) {
				Element newChild = doc
						.createElement(ToolConstants.usesPermissionTag);
				newChild.setAttribute(nameAttribute, addPermissions[i]);
				elemManifest.appendChild(newChild);
			}
			doc_revised = true;
		}
		return doc_revised;
	}

	// intended to be overridden by subclasses, to process the manifest
	// child elements
	// return true if anything has been updated
	protected boolean addExtraContent(Document doc, Element elemManifest) {
		// child classes can put their content in.
		return false;
	}
	
	// intended to be overridden by subclasses, to supply permissions
	// to be added to the manifest
	protected String[] getExtraPermissions() {
		return null;
	}
	
	/**
	 * Only passes the permission name to onPermission and never edits the DOM, so it always
	 * returns false.
	 */
	private boolean processPermissionNode(Node pn) {
		NamedNodeMap nodeMap = pn.getAttributes();
		if (nodeMap == null) {
			return false;
		}
		Node pnameNode = nodeMap.getNamedItem(nameAttribute);
		if (pnameNode != null) {
			String permission = getAttributeValue(pnameNode, "permission");
			onPermission(permission);
		}
		return false;
	}


	/**
	 * Called once for each declared uses-permission that has a name, with that name.
	 */
	protected void onPermission(String permission) {
	}

	/**
	 * The application attributes are rewritten before the children are visited, and every child
	 * node, text nodes included, goes to processElement.
	 */
	private boolean processApplicationNode(Node an) {
		boolean doc_revised = rewriteApplClass(an);

		NodeList appChildren = an.getChildNodes();
		for (int j = 0; j < appChildren.getLength(); j++) {
			Node an_ch = appChildren.item(j);
			processElement(an_ch);
		}

		return doc_revised;
	}

	/**
	 * Records the qualified application class, then lets mapApplClass replace it. A non-null
	 * result is written into the existing name attribute, or added as a new attribute when none
	 * exists; mapApplClass gets null when the element has no name.
	 */
	private boolean rewriteApplClass(Node an) {
		boolean doc_revised = false;

		NamedNodeMap applAttrs = an.getAttributes();
		if (applAttrs == null) {
			return doc_revised;
		}

		Node nameNode = applAttrs.getNamedItem(nameAttribute);
		if (nameNode != null) {
			// e.g. with package com.ex, both .App and App become com.ex.App.
			applClass = qualifyClassName(getAttributeValue(nameNode, "applClass"));
		}
		// subclasses to override
		String newApplClass = mapApplClass(applClass);

		if (newApplClass != null) {
			if (nameNode == null) {
				Element applNode = (Element) an;
				applNode.setAttribute(nameAttribute, newApplClass);
			} else {
				nameNode.setNodeValue(newApplClass);
			}
			applClass = newApplClass;
			doc_revised = true;
			if (logger.logDebug()) {
				logger.logDebug(logTag, "New applClass=" + newApplClass);
			}
		}
		return doc_revised;
	}

	// subclasses to override
	protected String mapApplClass(String oldApplClass) {
		return null;
	}
	
	
	/**
	 * Records the name of activity elements in the raw form written in the manifest. Every node,
	 * matching or not, is then passed to onElement, which therefore sees every child of the
	 * application element.
	 */
	protected void processElement(Node elem) {

		if (activityTag.equals(elem.getNodeName())) {
			// <activity
			// android:label="@string/..."
			// android:name=".fullClassName">
			// <activity-alias...></activity-alias>
			// </activity>
			String actName = null;
			NamedNodeMap actAttrs = elem.getAttributes();
			if (actAttrs != null) {
				Node nameNode = actAttrs.getNamedItem(nameAttribute);
				actName = getAttributeValue(nameNode, "activity");
			}
			if (actName != null) {
				activityClasses.add(actName);
			}
		}
		onElement(elem);
	}

	protected void onElement(Node elem) {
	}

	/**
	 * Writes back the value from transformVersionCode only when it differs from the current one.
	 * The default transform returns its input, so nothing changes unless a subclass overrides it;
	 * a manifest without the attribute is left alone.
	 */
	private boolean updateVersionCode(NamedNodeMap manifestAttrs) {
		if (manifestAttrs == null) {
			return false;
		}

		// android:versionCode="7"
		Node versionCodeNode = manifestAttrs
				.getNamedItem(qualifyAttribute("versionCode"));
		if (versionCodeNode == null) {
			return false;
		}

		String versionCode = getAttributeValue(versionCodeNode, "versionCode");
		String newVersionCode = transformVersionCode(versionCode);
		if (versionCode.equals(newVersionCode)) {
			return false;
		}
		versionCodeNode.setNodeValue(newVersionCode);
		if (logger.logDebug()) {
			logger.logDebug(logTag, "New versionCode=" + newVersionCode);
		}
		return true;
	}

	protected String transformVersionCode(String versionCode) {
		return versionCode;
	}

	/**
	 * Same rule as updateVersionCode, applied to versionName.
	 */
	private boolean updateVersionName(NamedNodeMap manifestAttrs) {
		if (manifestAttrs == null) {
			return false;
		}

		// android:versionName="7.7.7.7"
		Node versionNameNode = manifestAttrs
				.getNamedItem(qualifyAttribute("versionName"));
		if (versionNameNode == null) {
			return false;
		}
		String versionName = getAttributeValue(versionNameNode, "versionName");
		String newVersionName = transformVersionName(versionName);
		if (versionName.equals(newVersionName)) {
			return false;
		}
		versionNameNode.setNodeValue(newVersionName);
		if (logger.logDebug()) {
			logger.logDebug(logTag, "New versionName=" + newVersionName);
		}
		
		return true;
	}

	protected String transformVersionName(String versionName) {
		return versionName;
	}
	
	

	/**
	 * Returns null for a null node, so callers can pass the result of getNamedItem straight in;
	 * the title only labels the debug log line.
	 */
	protected String getAttributeValue(Node attrNode, String title) {
		String attrValue = null;
		if (attrNode != null) {
			attrValue = attrNode.getNodeValue();
			if (logger.logDebug()) {
				logger.logDebug(logTag, title + "=" + attrValue);
			}
		}
		return attrValue;
	}

	/**
	 * Overwrites the original manifest with an indented UTF-8 serialization, while the -orig copy
	 * made during decoding keeps the original content. Failures are logged, not thrown.
	 */
	private void saveManifest(Document doc, File manifest) {
		// Save the updated document into AndroidManifest.xml file

		// Writing the document
		Transformer tr = null;
		try {
			tr = TransformerFactory.newInstance().newTransformer();

			// For pretty print
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Apache transformer property that sets the indentation to four spaces.
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
					"4");

			// send DOM to file
			try (FileOutputStream out = new FileOutputStream(manifest)) {
				tr.transform(new DOMSource(doc), new StreamResult(out));
			}

		} catch (Exception ex) {
			logger.logError(logTag, "Error saving the manifest file", ex);
		}
	}

	/**
	 * Passes null as the output path to doRebuild and returns its exit value.
	 */
	public int rebuildApk() throws Exception {

		if (sourceApk == null) {
			throw new ApkException("Invalid source APK file name");
		}

		logger.logInfo(logTag, "Rebuilding APK ...");
		onStepStart("rebuildAPK");

		int exitValue = doRebuild(workFolder, null);

		onStepEnd("rebuildAPK");
		return exitValue;
	}

	/**
	 * Throws unless a subclass overrides it, so rebuildApk only works through a subclass.
	 */
	protected int doRebuild(String workFolder, String outApkFile)
			throws Exception {
		throw new RuntimeException("rebuildApk is not implemented");
	}

	/**
	 * A leading dot appends the name to the package; a name with no dot gets the package plus a
	 * dot; anything else is treated as already qualified; null stays null.
	 */
	private String qualifyClassName(String className) {
		String fullClassName = null;
		if (className != null) {
			if (className.startsWith(".")) {
				fullClassName = packageName + className;
			} else if (className.indexOf(".") < 0) {
				fullClassName = packageName + "." + className;
			} else {
				fullClassName = className;
			}
		}
		return fullClassName;
	}



	protected void onStepStart(String stepName) {
	}

	protected void onStepEnd(String stepName) {
	}

	/**
	 * Runs aapt d badging on the source APK and feeds its output lines to AaptOutputParser, which
	 * writes the SDK versions, label and icon directly into this object.
	 */
	private void fetchAppInfo() {
		try {
			List<String> args = new ArrayList<String>();
			// aapt d badging <apk file>
			String aapt = System.getProperty("AAPT_PATH");
			if( aapt != null ) {
				args.add(aapt);
			} else if( System.getProperty("os.name").toLowerCase().contains("windows")) {
				args.add("aapt.exe");
			} else {
				args.add("aapt");
			}
			args.add("d");
			args.add("badging");
			args.add(sourceApk);
			
			Utility.syncExecProcess(args,
					null, logger, true, new AaptOutputParser(ApkRecompiler.this));
		} catch (Exception ex) {
			logger.logWarn(logTag, "Failed to fetch application info ... " + ex.toString());
		}
	}


	//output from aapt d badging apk_file:
	//	package: name='...' versionCode='7' versionName='...' platformBuildVersionName='...'
	//	alternate-languages:
	//	  cs  da  de  en-GB  es ...
	//			sdkVersion:'11'
	//			targetSdkVersion:'15'
	//			uses-permission:'android.permission.INTERNET'
	//			uses-permission:'android.permission.ACCESS_NETWORK_STATE'
	//			application: label='...' icon='res/drawable/ic_launcher.png'
	//			launchable-activity: name='...'  label='@string/activity_name' icon=''

	private final static class  AaptOutputParser extends Utility.OutputHandler  {
		/**
		 * Back-reference whose private fields the parser assigns directly; a nested class is
		 * allowed to do this.
		 */
		ApkRecompiler owner;
		private AaptOutputParser(ApkRecompiler owner) { this.owner = owner;}
		@Override
		protected void onOutputLine(String line) {
			if( line != null && !line.isEmpty() ) {
				if( line.startsWith("sdkVersion:")) {
					owner.sdkVersion = parseVersion(line);
				} else if( line.startsWith("targetSdkVersion:")) {
					owner.targetSdkVersion = parseVersion(line);							
				} else if( line.startsWith("application:")) {
					owner.applName = extractAttribute(line, "label");							
					owner.applIcon = extractAttribute(line, "icon");							
				}
			}
			super.onOutputLine(line);
		}

		/**
		 * Reads the number between the first and last single quote. In sdkVersion:'11' the first
		 * quote is at index 11, so the digits lie from 12 up to the closing quote at 14 and give
		 * 11. A start index of 10 or less, or unparsable digits, yields 0, and the parse error
		 * text goes to the base handler.
		 */
		private int parseVersion(String line) {
			// e.g. sdkVersion:'11'
			int version = 0;
			int verStartIdx = line.indexOf('\'') + 1;
			int verEndIdx = line.lastIndexOf('\'');
			if( verStartIdx > 10 && verEndIdx > verStartIdx) {
				try {
					version = Integer.valueOf(line.substring(verStartIdx, verEndIdx));
				} catch(Exception ex) {
					super.onOutputLine(ex.toString());
				}
			}
			return version;
		}

		/**
		 * Finds name=' and reads up to the next quote. In application: label='App' icon='x.png'
		 * the label match starts at 13 and its value spans 20 to 23, giving App; a missing
		 * attribute or closing quote gives null.
		 */
		private String extractAttribute(String line, String attrName) {

			int attrStartIdx = -1;
			int attrEndIdx = -1;
			String attrStr = attrName + "='";
			attrStartIdx = line.indexOf(attrStr);
			if( attrStartIdx > 0) {
				attrStartIdx += attrStr.length();
				attrEndIdx = line.indexOf("'", attrStartIdx);
			}
			String attrVal = null;
			if( attrEndIdx > 0) {
				attrVal = line.substring(attrStartIdx, attrEndIdx);
			}
			return attrVal;
		}
	}
}
