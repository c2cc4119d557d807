/*
 * Rewrites an APK's manifest settings and repacks the result. It queues the permissions the
 * instrumented app needs and drops any the manifest already declares. Configured version values
 * replace the manifest's values, and activities marked enabled="false" are held back. rebuildApk
 * then copies the source APK, assembles the work folder's dex into a "dist" folder, and uses the
 * jar tool, one entry per call, to write the dex, extra files, rebuilt binary manifest and runtime
 * properties file into the copy. Version values and the disabled-activity list stay on the
 * instance for callers that run after the manifest pass.
 */
package com.syletix.apm.android.adk;

import com.syletix.apm.android.adk.diag.AdkException;
import com.syletix.apm.android.common.ApkRecompiler;
import com.syletix.apm.android.common.BuildToolRunner;
import com.syletix.apm.android.common.DexTools;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.LogLevel;
import com.syletix.apm.common.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class provides operations on the APK file.  
 *   -- The permissions list  
 *   -- application name and icon  
 */
public class AdkApkRecompiler extends ApkRecompiler {
	private static final String LOG_TAG="APKit-ApkRecomp";
	
	/**
	 * Hold the values chosen by transformVersionName and transformVersionCode; both are null until
	 * those methods run.
	 */
	private String appVersionName;
	private String appVersionCode;
	/**
	 * Activity names skipped by processElement; getDisabledActivities hands out this live vector,
	 * not a copy.
	 */
	private Vector<String> disabledActivities = new Vector<String>();
	/**
	 * Files that rebuildApk writes into the APK, each looked up by its bare file name directly
	 * under the work folder.
	 */
	private final Vector<File> extraFiles = new Vector<File>();
	
	private static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	private static final String PERMISSION_ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
	private static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	private static final String PERMISSION_GET_TASKS = "android.permission.GET_TASKS";
	private static final String PERMISSION_INTERNET = "android.permission.INTERNET";
	/**
	 * Permissions still to be added: it starts with the required set and shrinks as onPermission
	 * removes ones the manifest already has.
	 */
	private List<String> permissions = new ArrayList<String>();

	protected static final String EMPTY = "";

	AdkApkRecompiler(String srcLocation) throws Exception {
		super(srcLocation);
		permissions.add(PERMISSION_READ_PHONE_STATE);
		permissions.add(PERMISSION_ACCESS_WIFI_STATE);
		permissions.add(PERMISSION_ACCESS_NETWORK_STATE);

		permissions.add(PERMISSION_INTERNET);
		
		boolean useGetTasks = false;
		// GET_TASKS is requested only when one of these properties is set, and Boolean.valueOf
		// yields true only for "true" in any letter case, so "yes" or "1" leave it off.
		String getTasksValue = ControllerRegistry.getController().getEnv().getProperty(
			new String []
					   {"DTXUseGetTasksPermission",
					    "cpwrUEM_instr.useGetTasksPermission"});
		if ( null != getTasksValue ) {
			useGetTasks = Boolean.valueOf(getTasksValue);
		}
		if ( useGetTasks ) {
		    permissions.add(PERMISSION_GET_TASKS);
		}

		// Reset the ADK version properties
		ControllerRegistry.getController().getEnv().setProperty("DTXVersionADKmajor", EMPTY);
		ControllerRegistry.getController().getEnv().setProperty("DTXVersionADKminor", EMPTY);
		ControllerRegistry.getController().getEnv().setProperty("DTXVersionADKrevision", EMPTY);
		ControllerRegistry.getController().getEnv().setProperty("DTXVersionADKbuild", EMPTY);		
	}
	
	/**
	 * Yields the fixed application class name only when the manifest names none (null), and null
	 * when one is already named.
	 */
	protected String mapApplClass(String newApplName) {
		if (newApplName==null) {
			return "com.dynatrace.android.app.Application";
		} else {
			return null;
		}		
	}
	
	@Override
	protected void onPermission(String permission) {
		// Drops a permission that is already present so that only missing ones are added; e.g. a
		// manifest with INTERNET leaves three of the four default entries. Removing a permission
		// not in the list changes nothing.
		permissions.remove(permission);
	}
	
	/**
	 * Returns null rather than an empty array once every queued permission was found already
	 * declared.
	 */
	protected String []getExtraPermissions() {
		if(permissions.size() > 0) {
			return permissions.toArray(new String[permissions.size()]);
		}
		return null;
	}

	/**
	 * A configured version code overrides the manifest value; without one, the current value is
	 * kept unchanged.
	 */
	protected String transformVersionCode(String appVersionCode) {
		String versionCode = ControllerRegistry.getController().getEnv().getProperty(
				new String[] 
					      {"DTXVersionCode", 
					       "cpwrUEM_appl.versionCode" });
		if (versionCode == null) {
			versionCode = appVersionCode;
		}
		if (LogLevel.DEBUG.isHigher(logger.getLogLevel())) {
			logger.logInfo(LOG_TAG, "Current versionCode="+appVersionCode);
			logger.logInfo(LOG_TAG, "New versionCode="+versionCode);
		}
		// Stored so that getVersionCode reflects the value actually written.
		this.appVersionCode = versionCode;
		return versionCode;
	}
	
	/**
	 * Same rule as transformVersionCode: a configured name wins, otherwise the manifest's name is
	 * kept.
	 */
	protected String transformVersionName(String appVersionName) {	    
		String versionName = ControllerRegistry.getController().getEnv().getProperty(
				new String[] 
					      {"DTXVersionName", 
					       "cpwrUEM_appl.versionName"});
		if (versionName == null) {
			versionName = appVersionName;
		}
		if (LogLevel.DEBUG.isHigher(logger.getLogLevel())) {
			logger.logInfo(LOG_TAG, "Current versionName="+appVersionName);
			logger.logInfo(LOG_TAG, "New versionName="+versionName);        
		}
		this.appVersionName = versionName;
		return versionName;
	}
	
	@Override
	protected void processElement(Node node) {
		// An activity whose enabled attribute is "false" is not passed on to super.processElement and
		// is recorded instead; a missing attribute counts as enabled.
		if (("activity".equals(node.getNodeName()))) {
			boolean activityEnabled = true;
			String activityName=null;
			NamedNodeMap attrs = node.getAttributes();
			if (attrs != null) {
				activityName = getAttributeValue(attrs.getNamedItem(nameAttribute), "Check 'enabled'");
				activityEnabled = (!"false".equals(getAttributeValue(attrs.getNamedItem(enabledAttribute), activityName + " Enabled")));
			}
			if (activityEnabled) {
				super.processElement(node);
			} else {
				disabledActivities.add(activityName);
			}
		} else {
			super.processElement(node);
		}
	}

	public String getAppVersionName() {
		return appVersionName;
	}
	
	String getVersionCode() {
		return appVersionCode;
	}

	Vector<String> getDisabledActivities() {
		return disabledActivities;
	}
	
	void addExtraFile(File file) {
		extraFiles.add(file);
	}
	
	/**
	 * Returns a copy, so a caller iterating it is unaffected by later addExtraFile calls.
	 */
	Vector<File> getExtraFiles() {
		return new Vector<File>(extraFiles);
	}
	
	/**
	 * Ignores workFolder and delegates to rebuildApk; a null outApkFile puts the result in the
	 * work folder's dist directory.
	 */
	@Override
	protected int doRebuild(String workFolder, String outApkFile) throws Exception {
		return rebuildApk(outApkFile);
	}	

	/**
	 * With a null destination, a source /x/app.apk becomes <work>/dist/app.apk. The copy is made
	 * first and each later step updates entries in place, so a step that throws leaves a partly
	 * updated APK at the destination.
	 */
	private int rebuildApk(String destApkLocation) throws Exception {
		// Create "dist" folder inside working folder
		File distFolder = new File(getWorkFolder() + File.separator + "dist");
		// The mkdir result is ignored, so an already existing dist folder is simply reused.
		distFolder.mkdir();    
		if (destApkLocation == null) {
			destApkLocation = (distFolder.getAbsolutePath() + File.separator + new File(sourceApk).getName());
		}
		// Copy input APK to output APK location
		Utility.copyFile(sourceApk, destApkLocation);
		File dexFile = new File(getMainDexFileName());
		File modifiedMainDexFile = new File(distFolder.getAbsoluteFile() + File.separator + dexFile.getName());
		// A nonzero rc from dex assembly is returned before any entry of the copied APK is
		// changed.
		final int rc = DexTools.assembleDex(getWorkFolder(), modifiedMainDexFile.getAbsolutePath());
		if (rc != 0) return rc;
		// Repack the modified files back into the APK
		int result = updateJar(destApkLocation, modifiedMainDexFile.getParent(), dexFile.getName());
		File mainDexFile = new File(getMainDexFileName());
		result = result + updateJar(destApkLocation, mainDexFile.getParent(), mainDexFile.getName());
		// Only the file name is used, so each extra file must sit directly in the work folder and
		// lands at the APK root.
		for (final File file : getExtraFiles()) {
			result += updateJar(destApkLocation, getWorkFolder(), file.getName());
		}
		// The rewritten manifest goes back in binary form, as apktool builds it from the work folder.
		if (BuildToolRunner.buildApk(getWorkFolder()) != 0) {
			throw new AdkException("Failed to build " + getWorkFolder() + File.separator + "AndroidManifest.xml");
		}
		result += updateJar(destApkLocation, getWorkFolder() + File.separator + "build" + File.separator + "apk", "AndroidManifest.xml");
		// updateJar returns 0 or throws, so the summed result is 0 whenever this returns. The
		// properties file keeps the assets folder's own name as its prefix; e.g. a folder ending
		// in assets gives assets/dtx-instr-runtime.properties.
		return result +
            updateJar(destApkLocation, getWorkFolder(), new File(getAssetsFolder()).getName() + File.separator + "dtx-instr-runtime.properties");
	}
    
    /**
     * Runs jar -Muf <jar> -C <path> <element>, which adds or replaces one entry without writing a
     * manifest.
     */
    private int updateJar(String jar, String path, String element) throws Exception {
        final List<String> cmd = new ArrayList<String>();
        String javaHome = System.getProperty("java.home");
        // A java.home ending in jre points at the JRE inside a JDK; trimming turns /opt/jdk/jre
        // into /opt/jdk/ so that bin/jar resolves.
        if (javaHome.endsWith("jre")) javaHome = javaHome.substring(0, javaHome.length()-3);
        if (!javaHome.endsWith(File.separator)) javaHome = javaHome+File.separator;
		cmd.add(javaHome + "bin" + File.separator + "jar");

        cmd.add("-Muf");
        cmd.add(jar);
        cmd.add("-C");
        cmd.add(path);
        cmd.add(element);
        int rc = -1;
        try {
        	rc = Utility.syncExecProcess(cmd, null, logger);
        } catch (Exception e) {
        	// Only an IOException, such as the binary not being found, triggers the retry; any
        	// other exception leaves rc at -1 and ends in the AdkException below.
        	if (e instanceof IOException) {
        		// fall back to the "jar" tool on the path
        		cmd.remove(0);
        		cmd.add(0, "jar");
            	rc = Utility.syncExecProcess(cmd, null, logger);
        	}
        }
        if (rc != 0) {
        	throw new AdkException("Failed to update APK with " + path + File.separator + element);
        }
    	// Always 0 on return; failure is reported only by exception.
    	return 0;
    }

}
