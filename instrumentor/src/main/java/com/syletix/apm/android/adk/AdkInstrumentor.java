/*
 * Command-line tool that injects a monitoring agent into an Android APK. `main` parses the
 * arguments and a property file, which loads static settings, and then runs `instrument2`.
 * `instrument2` unpacks the APK, writes a runtime property file into its assets, and gathers class
 * metadata from every DEX file. It then merges the dependency jars into the primary DEX,
 * instruments the primary and secondary DEX files and rebuilds the APK. The rule object, the
 * excluded-package list and the size limits are static, so they are shared by every instance and
 * by the multidex retry in `main`. The static `CONTROLLER` provides the logger, the environment
 * properties and the instrumentation registry that all steps read and fill.
 */
package com.syletix.apm.android.adk;

import com.android.dex.Dex;
import com.syletix.apm.android.adk.http.instr.ActivityFilter;
import com.syletix.apm.android.adk.http.instr.AdkConstants;
import com.syletix.apm.android.adk.http.instr.HttpInstrumentationRules;
import com.syletix.apm.android.adk.http.instr.ListenerInstrumentation;
import com.syletix.apm.android.adk.instr.AdkApplicationInstrumentor;
import com.syletix.apm.android.adk.instr.AdkInstrumentorWriter;
import com.syletix.apm.android.adk.instr.InstrRule;
import com.syletix.apm.android.adk.diag.AdkException;
import com.syletix.apm.android.adk.diag.logging.VerboseLogEvent;
import com.syletix.apm.android.common.DexTools;
import com.syletix.apm.android.common.DexJumboConverter;
import com.syletix.apm.android.common.TooManyMethodsException;
import com.syletix.apm.android.common.multidex.MultidexTools;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.event.BaseDiagContainer;
import com.syletix.apm.common.diag.event.IDiagContainer;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.diag.logging.LogLevel;
import com.syletix.apm.common.env.IEnvironment;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.ClassMetadataTable;
import com.syletix.apm.common.util.Utility;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class AdkInstrumentor {
	private static final String LOG_TAG = "APKit-Instor";
	private static final String COMPONENT_NAME = "APKit";
	private static final String DOT = ".";
	private static final String COMMA = ",";

	/**
	 * Bit flags read from the `DTXSpecialInstrOptions` property and tested with `&`, so they
	 * combine: a value of 5 both pauses before the rebuild and forces jumbo mode on all DEX files.
	 */
	private static final int PAUSE_BEFORE_REBUILD = 0x1;
	private static final int FORCE_JUMBO_DEPENDENT = 0x2;
	private static final int FORCE_JUMBO_ALL = 0x4;

	private static final IController CONTROLLER = ControllerRegistry.getController();
	/**
	 * Not final, because the constructor swaps the logger class through the controller config and
	 * then must fetch the new logger again.
	 */
	private static ILogger logger = CONTROLLER.getLogger();
	private static IDiagContainer diagContainer = CONTROLLER.getDiagContainer();

	/**
	 * Holds class-descriptor prefixes such as `Lcom/foo` built by `toClassDescriptor`. It is only
	 * ever appended to, and `resetSettings` replaces only `settings`, so entries remain for the
	 * life of the process.
	 */
	private static final Vector<String> excludedPackages = new Vector<String>();
	/**
	 * The shared rule object. `applyInstrumentationFlags` turns features on and off in it, and
	 * `instrumentDex` fills it with the classes to instrument before each run.
	 */
	private static InstrRule settings = new InstrRule();
	private static boolean secondaryDexEnabled = true;
	private static boolean multidexPreprocessed = false;
	/**
	 * Per-file method limit used when secondary DEX files exist. Going over it raises
	 * `TooManyMethodsException`, which `main` answers with the multidex preprocessor; it can be
	 * overridden by property.
	 */
	private static int maxDexMethods = 64000;
	private static int specialInstrOptions = 0;

	private String apkFileName;
	private String dependencies;

	/**
	 * Zero means a plain app. `detectKony` sets it to 1 when a specific wrapper class is present,
	 * and `updateRuntimeProperties` then writes it as `DTXAppType`.
	 */
	private int appType = 0;

	/**
	 * Build an instrumentor for the given APK file and the comma separated list of dependency jars.
	 */
	public AdkInstrumentor(String name, String dependencies) {
		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "APKit-constructor", "APkit constructor called"));
		this.apkFileName = name;
		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "apkFileName", name));
		this.dependencies = dependencies;
		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "dependencies", dependencies));

		// Switches the controller to the tool's own logger class. The static logger field still
		// points at the old instance, so it is fetched again and the configured log level is
		// applied to it.
		Properties props = new Properties();
		props.setProperty("comp.diag.logger.class", "com.syletix.apm.android.adk.diag.logging.AdkLogger");
		CONTROLLER.updateConfig(props);
		logger = CONTROLLER.getLogger();
		applyLogLevel();
	}

	/**
	 * Use a new approach that merge multiple jars using Dex Merge. Parse the AndroidManifest.xml file and the apk
	 * file name. Instrument the activity class defined in the manifest file and then encapsulate the manifest-file and
	 * the instrumented class-file into the apk file.
	 */
	public AdkApkRecompiler instrument2() throws Exception {
		logger.logInfo(LOG_TAG, "Dynatrace Auto-Instrumentation for Android version 5.1");
		// Fails early when every feature flag has been turned off, before any unpacking work is
		// done.
		if (!settings.hasAnyOption()) {
			throw new AdkException("Not instrumenting anything!");
		}

		/*
		 * Decompile the APK
		 */
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Unpacking APK and updating AndroidManifest.xml ...");
		// The recompiler unpacks the APK into a work folder. Every later step reads file names,
		// the manifest data and the SDK versions from it.
		AdkApkRecompiler re = new AdkApkRecompiler(apkFileName);
		re.updateManifest();
		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "activities in manifest", re.getActivityClasses().toString()));

		logger.logInfo(LOG_TAG, String.format("MinSdkVersion=%d TargetSdkVersion=%d", re.getSdkVersion(), re.getTargetSdkVersion()));

		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Handling exclusions ...");
		// Activities that the manifest marks as disabled are added to the static excluded-package
		// list as descriptor prefixes. The vector is then cleared because it is no longer needed.
		Vector<String> disabled = re.getDisabledActivities();
		if (disabled != null) {
			for (String act : disabled) {
				excludePackage(act);
			}
			disabled.clear();	//release
		}

		if (logger.logDebug()) {
			logger.logDebug(LOG_TAG, "Activities found in manifest: " + re.getActivityClasses().toString());
			logger.logDebug(LOG_TAG, "Handling runtime properties ...");
		}

		// Must run before `updateRuntimeProperties`, which reloads this same file from the assets
		// folder and rewrites it.
		if (!writeRuntimeProperties(re)) {
			throw new IllegalArgumentException("Invalid instrumentation properties!");
		}

		// Record a custom application class; the default agent application classes are skipped.
		//
		if (!"com.compuware.android.app.Application".equals(re.getApplClass()) &&
				!"com.dynatrace.android.app.Application".equals(re.getApplClass())) {
			CONTROLLER.getEnv().setProperty("application.class", re.getApplClass());
		}

		/*
		 * Identify additional DEX files
		 */
		int noOfSecondaryFiles = 0;
		// When secondary DEX support is off, extra `classesN.dex` files are never collected, so
		// the per-file limits and the secondary pass are skipped.
		if (secondaryDexEnabled) {
			noOfSecondaryFiles = findSecondaryDexFiles(re);
		}

		/*
		 * Gather metadata of all classes in all DEX files.
		 */
		gatherMetadata(re);
		// Relies on the merged metadata that `gatherMetadata` has just built. The same holds for
		// the two checks that follow.
		detectKony();

		checkInstrumentationState(re);

		// Drop the JSI jar from the dependencies unless the target SDK is 17 or higher
		// and the API 17 bridge class is missing.
		//
		checkJsiState(re);

		/*
		 * Instrument the application classes
		 */
		instrumentPrimaryDex(re);

		// `noOfSecondaryFiles` is zero whenever secondary DEX support is disabled, so this pass
		// runs only when the search found files.
		if (noOfSecondaryFiles > 0) {
			instrumentSecondaryDex(re);
		}

		updateRuntimeProperties(re);

		/*
		 * Pause if necessary ... used for debugging this tool
		 */
		if ((specialInstrOptions & PAUSE_BEFORE_REBUILD) > 0) {
			logger.logInfo(LOG_TAG, "Pausing before rebuilding the APK ...");
			System.out.println("Press ENTER to continue ...");
			Console console = System.console();
			if (console != null) {
				console.readLine();
			} else {
				logger.logWarn(LOG_TAG, "Pausing before rebuilding the APK ...");
			}
		}

		/*
		 * Compile the APK
		 */
		if (re.rebuildApk() != 0) {
			String msg = "Failed to rebuild APK";
			if (!logger.logDebug() || !logger.logVerbose()) {
				msg += " ... run in debug mode to see more details";
			}
			throw new AdkException(msg);
		}
		return re;
	}

	/**
	 * Installs the writer, then reads the primary DEX metadata as the base table and merges in
	 * each extra DEX table. Later lookups by class descriptor, such as the checks for
	 * already-present agent classes, therefore cover every DEX in the APK.
	 */
	private void gatherMetadata(AdkApkRecompiler re) throws TooManyMethodsException {
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Gathering application metadata ...");
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();

		instrMgr.setInstrumentor(new AdkInstrumentorWriter());

		ClassMetadataTable mainDexInfo = instrMgr.readMetadata(re.getMainDexFileName());
		instrMgr.setMetadata(mainDexInfo);

		int mainMethodCount = countMethods(re.getMainDexFileName());
		logger.logInfo(LOG_TAG, re.getMainDexFileName() + " ... #methods: " + mainMethodCount);

		// The primary limit applies only when extra DEX files exist, because only then can the
		// multidex preprocessor move classes out. Without extra files, the hard 65000 check in
		// `instrumentPrimaryDex` decides instead.
		if (secondaryDexEnabled && mainMethodCount > maxDexMethods && re.getExtraFiles().size() > 0) {
			throw new TooManyMethodsException("Primary dex contains too many methods: " + mainMethodCount);
		}

		for (File f : re.getExtraFiles()) {
			ClassMetadataTable info = instrMgr.readMetadata(f.getAbsolutePath());
			instrMgr.getMetadata().mergeFrom(info);

			int extraMethodCount = countMethods(f.getAbsolutePath());
			logger.logInfo(LOG_TAG, f.getAbsolutePath() + " ... #methods: " + extraMethodCount);
			if (secondaryDexEnabled && extraMethodCount > maxDexMethods) {
				throw new TooManyMethodsException(f.getName() + " contains too many methods: " + extraMethodCount);
			}
		}
	}

	/**
	 * Reads the method-id count from the DEX table of contents. Any read error is logged and
	 * yields 0, so an unreadable file passes every size check that uses this count.
	 */
	private int countMethods(String filename) {
		int count = 0;

		try {
			Dex d = new Dex(new File(filename));
			count = d.getTableOfContents().methodIds.size;
		} catch (Exception ex) {
			logger.logError(LOG_TAG, "Failed to get method count ... ", ex);
		}
		return count;
	}

	private int findSecondaryDexFiles(final AdkApkRecompiler re) {
		// Requires at least one digit, so `classes2.dex` matches while the primary `classes.dex`
		// does not.
		final String regex = "classes[\\d]+.dex";
		File workFolder = new File(re.getWorkFolder());

		if (logger.logDebug())
			logger.logDebug(LOG_TAG, "Looking for secondary DEX files in " + workFolder.getAbsolutePath());

		// The filter is used only for its side effect of registering each match on the recompiler.
		// The array that `listFiles` returns is discarded, and the count is read back from the
		// recompiler afterwards.
		workFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.getName().matches(regex)) {
					re.addExtraFile(pathname);
					if (logger.logDebug()) logger.logDebug(LOG_TAG, "Found " + pathname.getAbsolutePath());
					// Don't bother creating a list of file names.
					return true;
				}
				return false;
			}
		});

		return re.getExtraFiles().size();
	}

	/**
	 * Checks if the metadata of the Kony wrapper class exists in the APK/jar file.
	 */
	private void detectKony() {
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();
		// Metadata keys are class descriptors in DEX form, for example `Lpkg/Name;`.
		if (instrMgr.getMetadata().get("Lcom/konylabs/android/KonyMain;") != null) {
			appType = 1;
		}
	}
	
	private void checkJsiState(AdkApkRecompiler re) throws Exception {
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Checking JSI state ...");

		// The JSI jar is kept only when the target SDK is 17 or higher and the API 17 bridge class
		// is not already in the APK. Otherwise it is removed from the list of jars to merge.
		if (re.getTargetSdkVersion() < 17 ||
				CONTROLLER.getInstrManager().getMetadata().get("Lcom/dynatrace/android/ext/jsi/JsNativeBridgeAPI17;") != null) {
			dependencies = excludeDependencyJars(dependencies, "com.dynatrace.android.ext.jsi.jar");
		}
	}

	/**
	 * Checks if the APK is already instrumented.
	 */
	private void checkInstrumentationState(AdkApkRecompiler re) throws Exception {
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Checking instrumentation state ...");

		// Both values default to -1 when the environment does not hold them, and the agent version
		// is logged only when a positive major number is found.
		int majorVer = CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKmajor");
		int minorVer = CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKminor");

		if (majorVer > 0) {
			logger.logInfo(LOG_TAG, String.format("Detected Mobile Agent %d.%d.%s.%d", majorVer, minorVer,
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKrevision"),
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKbuild")));
		}

		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();
		// Three outcomes: the callback class present means the APK is already instrumented. The
		// agent's main class present means its version is checked and the agent jars are dropped
		// from the dependencies, since the APK already carries the agent. The main class absent
		// but the agent activity class present is rejected.
		if (instrMgr.getMetadata().get("Lcom/syletix/apm/common/android/adk/Callback;") != null) {
			throw new AdkException("This APK already underwent auto-instrumentation.");
		}
		ClassMetadata uem = instrMgr.getMetadata().get("Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;");
		if (uem == null) {
			uem = instrMgr.getMetadata().get("Lcom/dynatrace/apm/uem/mobile/android/DynatraceUEM;");
		}
		ClassMetadata activity = null;
		if (uem == null) {
			activity = instrMgr.getMetadata().get("Lcom/compuware/android/app/Activity;");
			if (activity == null) {
				activity = instrMgr.getMetadata().get("Lcom/dynatrace/android/app/Activity;");
			}
			if (activity != null) {
				throw new AdkException("This APK contains the " + getAgentName() + " Mobile Agent but probably incorrectly obfuscated");
			}
		} else {
			if (isIncompatibleVersion(majorVer, minorVer)) {
				throw new AdkException(String.format("The APK contains an incompatible " + getAgentName() + " Mobile Agent %d.%d" +
						" ... expected %d.%d", majorVer, minorVer, AdkConstants.apkitMajorVersion, AdkConstants.apkitMinorVersion));
			}
			// Passing `null` selects the built-in pair of agent jar names in
			// `excludeDependencyJars`.
			dependencies = excludeDependencyJars(dependencies, null);
		}
	}
	
	/**
	 * Removes the given jar, or the agent jars when none is given, from the comma separated dependency list.
	 */
	private String excludeDependencyJars(String deps, String jarToExclude) {
		if (deps == null) {
			return null;
		}
		
		String filter = "Skip dexifying %s";
		String[] jars = deps.split(COMMA);
		deps = "";
		
		for (String d : jars) {
			if (jarToExclude != null) {
				if (d.endsWith(jarToExclude)) {
					logger.logInfo(LOG_TAG, String.format(filter, d));
					continue;
				}
			} else {
				if (d.endsWith("DynatraceUEM.jar") || d.endsWith("RuxitUEM.jar")) {
					logger.logInfo(LOG_TAG, String.format(filter, d));
					continue;
				}
			}
			deps += COMMA + d;
		}
		if (deps.startsWith(COMMA)) {
			deps = deps.substring(1);
		}
		
		return deps;
	}

	/**
	 * Checks whether the embedded agent version is incompatible.
	 */
	private boolean isIncompatibleAgent() {
		// Reads the version again from the environment, which by this point may hold the version
		// of the agent that was merged in from the dependencies.
		return isIncompatibleVersion(
				CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKmajor"),
				CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKminor"));
	}

	/**
	 * The major numbers must be equal, and the minor number may be equal or higher. With the same
	 * major, a minor one below the expected constant is incompatible, and any different major is
	 * incompatible whatever the minor.
	 */
	private boolean isIncompatibleVersion(int majorVer, int minorVer) {
		boolean result = (majorVer != AdkConstants.apkitMajorVersion);
		if (!result) {
			result = (minorVer < AdkConstants.apkitMinorVersion);
		}
		return result;
	}

	/**
	 * Write environment properties to a configuration file in the APK.
	 */
	private boolean writeRuntimeProperties(AdkApkRecompiler re) {
		FileOutputStream output = null;
		String filenamePattern = "dtx-instr-runtime.properties";
		try {
			String filename = re.getAssetsFolder() + File.separator + filenamePattern;

			// create assets folder if missing
			File assetsDir = new File(re.getAssetsFolder());
			if (!assetsDir.exists()) {
				// `mkdir` creates only the last folder level, so this assumes the work folder
				// itself already exists.
				assetsDir.mkdir();
			}

			Properties props = new Properties();

			// One agent variant builds its startup URL from a cluster and an environment property.
			// The other variant needs an explicit agent path.
			if (isRuxitAgent()) {
				String serverProp = CONTROLLER.getEnv().getProperty("DTXRuxitAgentCluster");
				if (serverProp == null) {
					logger.logError(LOG_TAG, String.format("Missing property %s", "DTXRuxitAgentCluster"));
					return false;
				}

				String envProp = CONTROLLER.getEnv().getProperty("DTXRuxitAgentEnvironment");
				if (envProp == null) {
					logger.logError(LOG_TAG, String.format("Missing property %s", "DTXRuxitAgentEnvironment"));
					return false;
				}
				boolean localServer = Boolean.parseBoolean(CONTROLLER.getEnv().getProperty("DTXRuxitUseLocalServer"));
				
				// figure out protocol
				String scheme = "https://";
				int pos = serverProp.indexOf("://");
				if (pos >= 0) {
					scheme = serverProp.substring(0, pos+3);
					serverProp = serverProp.substring(pos+3);
				}
				if (serverProp.lastIndexOf(":") < 0) {
					pos = serverProp.indexOf("/");
					if (pos < 0) {
						serverProp += ":443";
					} else {
						serverProp = serverProp.substring(0, pos) + ":443" + serverProp.substring(pos);
					}
				}
				if (localServer) {
					props.setProperty("DTXRuxitUseLocalServer", String.valueOf(localServer));
					serverProp = scheme + serverProp + "/" + envProp;
				} else {
					serverProp = scheme + envProp + "." + serverProp;
				}
				props.setProperty("DTXAgentStartupPath", serverProp);
			} else {
				// Passing a `null` default means a missing value leaves the key out, and
				// `putPropertyFromEnv` returns `false` only when none of the given environment
				// keys was found.
				if (!putPropertyFromEnv(props, "DTXAgentStartupPath", null, "DTXAgentStartupPath", "cpwrUEM_startup.agentPath")) {
					logger.logError(LOG_TAG, String.format("Missing property %s", "cpwrUEM_startup.agentPath"));
					return false;
				}
			}

			// For the feature flags, the current rule state is the fallback, so the file reflects
			// `applyInstrumentationFlags` unless an environment value overrides it.
			putPropertyFromEnv(props, "DTXInstrumentLifecycleMonitoring", String.valueOf(settings.isLifecycleEnabled()),
					"DTXInstrumentLifecycleMonitoring", "cpwrUEM_instr.lifecycleMonitoring");
			
			putPropertyFromEnv(props, "DTXInstrumentWebRequestTagging", String.valueOf(settings.isWebRequestEnabled()),
					"DTXInstrumentWebRequestTagging", "cpwrUEM_instr.webRequestTagging");

			putPropertyFromEnv(props, "DTXInstrumentWebRequestTiming", String.valueOf(settings.isWebRequestTimeEnabled()),
					"DTXInstrumentWebRequestTiming", "cpwrUEM_instr.webRequestTiming");

			putPropertyFromEnv(props, "DTXInstrumentWebRequestActionWrapping", null,
					"DTXInstrumentWebRequestActionWrapping", "cpwrUEM_instr.wrapWebRequestInAction");

			// Only one environment key is checked here, so the rule's user-action flag is written
			// unless that key exists.
			putPropertyFromEnv(props, "DTXInstrumentAutoUserAction", String.valueOf(settings.isUserActionEnabled()));

			putPropertyFromEnv(props, "DTXLogLevel", null, "DTXLogLevel", "cpwrUEM_logging.level");

			putPropertyFromEnv(props, "DTXDisableBackgroundModeSend", String.valueOf(false),
					"DTXDisableBackgroundModeSend", "cpwrUEM_config.disableBackgroundSendMode");

			putPropertyFromEnv(props, "DTXMonitorCookie", null,
					"DTXMonitorCookie", "cpwrUEM_setMonitorCookie");

			putPropertyFromEnv(props, "DTXSetCookiesForDomain", null,
					"DTXSetCookiesForDomain", "cpwrUEM_setCookiesForDomain");

			putPropertyFromEnv(props, "DTXCrashReportingEnabled", String.valueOf(settings.isCrashReportingEnabled()),
					"DTXCrashReportingEnabled", "cpwrUEM_crash.reporting");

			putPropertyFromEnv(props, "DTXSendCrashReports", null,
					"DTXSendCrashReports", "cpwrUEM_crash.sendCrashReport");

			putPropertyFromEnv(props, "DTXAllowAnyCert", null,
					"DTXAllowAnyCert", "cpwrUEM_startup.useAnyCert");

			putPropertyFromEnv(props, "DTXBKSFileName", null,
					"DTXBKSFileName", "cpwrUEM_startup.bksFileName");

			putPropertyFromEnv(props, "DTXShowFullWebRequestURL", null,
					"DTXShowFullWebRequestURL", "cpwrUEM_instr.showFullUrl");

			putPropertyFromEnv(props, "DTXApplicationName", re.getApplName(), "DTXApplicationName");
			
			// The application name from the manifest is the fallback for both the application name
			// and the application ID.
			putPropertyFromEnv(props, "DTXApplicationID", re.getApplName(), "DTXApplicationID", "cpwrUEM_startup.sApplId");

			putPropertyFromEnv(props, "DTXNameUseValueOf", null,
					"DTXNameUseValueOf", "cpwrUEM_action.nameUseValueOf");

			putPropertyFromEnv(props, "DTXAutoActionTimeoutMilliseconds", null,
					"DTXAutoActionTimeoutMilliseconds", "cpwrUEM_action.autoActionTimeoutMs");

			putPropertyFromEnv(props, "DTXSendEmptyAutoAction", null,
					"DTXSendEmptyAutoAction", "cpwrUEM_action.sendEmptyAutoAction");

			putPropertyFromEnv(props, "DTXAutoActionMaxDurationMilliseconds", null,
					"DTXAutoActionMaxDurationMilliseconds", "cpwrUEM_action.autoActionMaxDurationMs");

			copyUrlFilters(props);

			// The `finally` block closes the stream whether `store` succeeds or throws.
			output = new FileOutputStream(filename);
			props.store(output, getAgentName() + " runtime properties");

			diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "runtime-properties", props.toString()));
			if (logger.logDebug()) {
				logger.logDebug(LOG_TAG, "Runtime properties: " + props.toString());
			}
			return true;
		} catch (IOException ex) {
			logger.logError(LOG_TAG, "Failed to create " + getAgentName() + " runtime property file", ex);
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private boolean isRuxitAgent() {
		return dependencies != null && dependencies.contains("RuxitUEM.jar");
	}
	
	private String getAgentName() {
		return isRuxitAgent() ? "RuxitUEM" : "DynatraceUEM";
	}
	
	/**
	 * Copies numbered URL filter pairs starting at index 0 and stops at the first index whose name
	 * or filter is missing in both key spellings. If entries 0, 1 and 3 exist, only 0 and 1 are
	 * copied, because index 2 ends the loop.
	 */
	private void copyUrlFilters(Properties props) {
		String urlName = null;
		String filter = null;
		int entryPos = 0;
		IEnvironment e = CONTROLLER.getEnv();
		do {
			String propKey = entryPos + DOT + "UrlName";
			urlName = e.getProperty(new String[] {"DTXUrlFilter." + propKey, 
					"cpwrUEM_urlFilter." + propKey});
			if (urlName != null) {
				propKey = entryPos + DOT + "Filter";
				filter = e.getProperty(new String[] {"DTXUrlFilter." + propKey, 
						"cpwrUEM_urlFilter." + propKey});
				if (filter != null) {
					props.put("DTXUrlFilter." + entryPos + DOT + "UrlName", urlName);
					props.put("DTXUrlFilter." + entryPos + DOT + "Filter", filter);
				}
			}
			
			entryPos++;
		} while (urlName != null && filter != null);
	}

	/**
	 * Add other environment properties gathered on the host to the configuration file.
	 */
	private void updateRuntimeProperties(AdkApkRecompiler re) {
		// Depends on the file that `writeRuntimeProperties` created. If it is missing, the
		// `IOException` is only logged and instrumentation continues without the extra keys.
		String filename = re.getAssetsFolder() + File.separator + "dtx-instr-runtime.properties";

		FileOutputStream output = null;
		try {
			File f = new File(filename);
			Properties props = new Properties();
			try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
				props.load(in);
			}

			String type = null;

			props.setProperty("DTXVersionAPKit", "5.1");
			props.setProperty("DTXVersionADK", String.format("%d.%d.%d.%d",
					CONTROLLER.getEnv().getIntProperty(0, "DTXVersionADKmajor"),
					CONTROLLER.getEnv().getIntProperty(0, "DTXVersionADKminor"),
					CONTROLLER.getEnv().getIntProperty(0, "DTXVersionADKrevision"),
					CONTROLLER.getEnv().getIntProperty(0, "DTXVersionADKbuild")));

			// A zero `appType` leaves `type` null, so `DTXAppType` is written only when the
			// environment supplies it or a wrapper app was detected.
			if (appType != 0) {
				type = String.valueOf(appType);
			}
			putPropertyFromEnv(props, "DTXAppType", type, "DTXAppType", "cpwrUEM_appl.type");

			output = new FileOutputStream(f);
			props.store(output, getAgentName() + " runtime properties");
		} catch (IOException ex) {
			logger.logError(LOG_TAG, "Failed to update " + getAgentName() + " runtime property file", ex);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the value of the first name that the environment resolves, in argument order, or
	 * `null` when none resolves or no names are given.
	 */
	private String getFirstProperty(String... propertyNames) {
		String result = null;
		for (String name : propertyNames) {
			result = CONTROLLER.getEnv().getProperty(name);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Order of precedence: environment value, then a non-null default, then nothing. The return
	 * value reports only whether the environment had a value, so a default that was written still
	 * returns `false`.
	 */
	private boolean putPropertyFromEnv(Properties props, String key, String defaultValue, String... propertyNames) {
		String value = getFirstProperty(propertyNames);
		if (value != null) {
			props.put(key, value);
		} else {
			if (defaultValue != null) {
				props.put(key, defaultValue);
			}
		}
		return value != null;
	}

	private static boolean getMultidexPreprocessed() {
		return multidexPreprocessed;
	}

	private static void setMultidexPreprocessed(boolean value) {
		multidexPreprocessed = value;
	}

	/**
	 * Each non-excluded file is copied to an `orig-` backup and instrumented from that backup into
	 * its original name. Exceeding 65535 methods restores the backup and throws, while
	 * instrumentation or validation errors throw without restoring. Returns the number of files
	 * that were instrumented and passed validation.
	 */
	private int instrumentSecondaryDex(AdkApkRecompiler re) throws Exception {
		logger.logInfo(LOG_TAG, "Handling secondary DEX files ...");
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();
		instrMgr.setInstrRule(settings);

		int count = 0;
		Vector<File> extraFiles = re.getExtraFiles();

		// Entries are kept as written, without conversion to descriptors, and are compared with
		// the lower-cased file name.
		Vector<String> excludedDex = getPropertyList(false, "DTXExcludeDexFilenames", "cpwrUEM_instr.excludeDexFilenames");

		for (File f : extraFiles) {
			// Metadata of each file is merged in again before instrumenting, so the rule sees
			// classes from this file too.
			ClassMetadataTable info = instrMgr.readMetadata(f.getAbsolutePath());
			instrMgr.getMetadata().mergeFrom(info);

			if (excludedDex.contains(f.getName().toLowerCase())) {
				logger.logInfo(LOG_TAG, String.format("Excluded secondary dex file %s from instrumentation due to property", f.getName()));
			} else {
				String fullName = f.getAbsolutePath();
				String backupName = f.getParent() + File.separator + "orig-" + f.getName();
				Utility.copyFile(fullName, backupName);

				int rc = instrumentDex(backupName, fullName, re);
				if (rc == 0) {
					int methodCount = countMethods(fullName);
					if (methodCount > 65535) {
						logger.logInfo(LOG_TAG, String.format("Reverting %s ... #methods=%s", f.getName(), methodCount));
						// Revert back to the original file before throwing an exception
						//
						new File(fullName).delete();
						new File(backupName).renameTo(new File(fullName));

						throw new TooManyMethodsException(String.format("Restored original %s due to method count problem", f.getName()));
					}
					logger.logInfo(LOG_TAG, String.format("Instrumented %s ... #methods=%s", f.getName(), methodCount));
					if ((rc = DexTools.validateDex(fullName)) == 0) {
						count++;
					} else {
						logger.logError(LOG_TAG, String.format("Validation of %s ... failed", fullName));
						throw new AdkException(String.format("DEX validation failed rc=%d", rc));
					}
				} else {
					logger.logError(LOG_TAG, String.format("Instrumentation of %s ... failed", fullName));
					throw new AdkException(String.format("DEX instrumentation failed rc=%d", rc));
				}
			}
		}
		return count;
	}

	/**
	 * Converts the dependency jars to DEX and merges them into the given DEX file. A merge that is
	 * too large is passed up as `TooManyMethodsException` only when secondary DEX files exist, so
	 * `main` can try the multidex preprocessor. Otherwise it becomes an `AdkException`, which
	 * `main` does not retry.
	 */
	private String mergeDexFiles(int noOfExtraFiles, String workFolder, String mainDexName, int forceJumbo) throws Exception {
		// Dex the dependent jars and merge them with the given main DEX file.
		Vector<String> jarFileList = DexTools.dexifyJars(dependencies, workFolder, forceJumbo > 0);

		String resultDex = null;
		try {
			resultDex = DexTools.mergeDex(jarFileList, mainDexName, forceJumbo);
		} catch (TooManyMethodsException e) {
			if (secondaryDexEnabled && noOfExtraFiles > 0) {
				throw e;	// pass it up to multidex pre-processor
			} else {
				throw new AdkException(e.getMessage());
			}
		}
		if (resultDex == null) {
			throw new AdkException("Auto-Instrumentation failed to merge DEX files");
		}
		return resultDex;
	}

	// Merges the dependent jars into the primary DEX file. Falls back to force-jumbo
	// on the dependent DEX files or on all DEX files when requested or when the
	// plain merge produced no result.
	//
	private String prepareMergedDex(AdkApkRecompiler re) throws Exception {
		String resultDex = mergeDexFiles(re.getExtraFiles().size(), re.getWorkFolder(), re.getMainDexFileName(),
				0);

		if ((specialInstrOptions & FORCE_JUMBO_DEPENDENT) > 0) {
			logger.logInfo(LOG_TAG, "Using force-jumbo only on dependent DEX files ...");
			resultDex = mergeDexFiles(re.getExtraFiles().size(), re.getWorkFolder(), re.getMainDexFileName(),
					FORCE_JUMBO_DEPENDENT);
		}
		// An empty merge result also triggers the all-jumbo path. If the jumbo rewrite returns
		// non-zero, the earlier result is kept, and the empty check below reports the failure.
		if ((specialInstrOptions & FORCE_JUMBO_ALL) > 0 || resultDex.isEmpty()) {
			logger.logInfo(LOG_TAG, "Using force-jumbo on all DEX files ...");
			DexJumboConverter converter = new DexJumboConverter(re.getBackupMainDexFileName(), re.getMainDexFileName());
			if (converter.rewriteJumbo() == 0) {
				if (converter.getMadeJumboCount() > 0) {
					// Re-merge the converted primary DEX with its dependencies, all in jumbo mode.
					//
					resultDex = mergeDexFiles(re.getExtraFiles().size(), re.getWorkFolder(), re.getMainDexFileName(), FORCE_JUMBO_ALL);
				} else {
					// Nothing was converted, so merge the original primary DEX in jumbo mode.
					//
					resultDex = mergeDexFiles(re.getExtraFiles().size(), re.getWorkFolder(), re.getBackupMainDexFileName(), FORCE_JUMBO_ALL);
				}
			}
		}
		if (resultDex.isEmpty()) {
			throw new AdkException("Auto-Instrumentation cannot handle this application - too many string constants");
		}
		return resultDex;
	}

	/**
	 * Checks the method count before the merge, after the merge and after instrumentation. It then
	 * validates the output and confirms that the agent version now in the environment is
	 * compatible. Always returns 1 on success, since every failure throws.
	 */
	private int instrumentPrimaryDex(AdkApkRecompiler re) throws Exception {
		logger.logInfo(LOG_TAG, "Handling primary DEX file ...");
		int methodCount = countMethods(re.getMainDexFileName());

		boolean hasExtraDex = (secondaryDexEnabled && re.getExtraFiles().size() > 0);
		// Example with the defaults: 64500 methods plus an extra DEX throws
		// `TooManyMethodsException`, which leads to the multidex retry. Without an extra DEX it
		// passes here and is limited only by the 65000 check below.
		if (methodCount > maxDexMethods && hasExtraDex) {
			throw new TooManyMethodsException(String.format("Primary DEX is too large ... #methods=%d", methodCount));
		}

		if (methodCount > 65000) {	//65536 is the absolute limit but we have to instrument
			throw new AdkException(String.format("Primary DEX is too large ... #methods=%d", methodCount));
		}
		logger.logInfo(LOG_TAG, String.format("Original DEX ... #methods=%d", methodCount));

		String resultDex = prepareMergedDex(re);

		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();
		instrMgr.setInstrRule(settings);
		// Adds the classes brought in by the merged dependency jars to the metadata, so the
		// filters in `instrumentDex` can see the agent classes.
		ClassMetadataTable info = instrMgr.readMetadata(resultDex);
		instrMgr.getMetadata().mergeFrom(info);

		methodCount = countMethods(resultDex);
		logger.logInfo(LOG_TAG, "Combined DEX ... #methods=" + methodCount);
		if (methodCount > maxDexMethods && hasExtraDex) {
			throw new TooManyMethodsException(String.format("Primary DEX is too large post-merge ... #methods=%d", methodCount));
		}

		// Reads from the merged DEX and writes over the primary DEX file name, which the APK
		// rebuild picks up.
		int rc = instrumentDex(resultDex, re.getMainDexFileName(), re);
		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "instrumentation-result", String.valueOf(rc)));

		if (rc == 0) {
			methodCount = countMethods(re.getMainDexFileName());
			logger.logInfo(LOG_TAG, "Instrumented DEX ... #methods=" + methodCount);
			if (methodCount > 65535) {
				throw new AdkException(String.format("Instrumented primary DEX is too large ... #methods=%d", methodCount));
			}

			rc = DexTools.validateDex(re.getMainDexFileName());
			if (rc != 0) {
				throw new AdkException(String.format("Primary DEX validation failed rc=%d", rc));
			}
			if (isIncompatibleAgent()) {
				IEnvironment e = CONTROLLER.getEnv();
				throw new AdkException(String.format("The APK contains an incompatible %s Mobile Agent %d.%d", getAgentName(), e.getIntProperty(-1, "DTXVersionADKmajor"), e.getIntProperty(-1, "DTXVersionADKminor")));
			}
			logger.logInfo(LOG_TAG, String.format("Using %s Mobile Agent %d.%d.%d.%d",
					getAgentName(),
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKmajor"),
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKminor"),
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKrevision"),
					CONTROLLER.getEnv().getIntProperty(-1, "DTXVersionADKbuild")));
		} else {
			throw new AdkException(String.format("Primary DEX instrumentation failed rc=%d", rc));
		}

		diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "dexdump-result", String.valueOf(rc == 0)));
		return 1;
	}

	/**
	 * Returns the registry's result code, where 0 is treated as success by both callers. The
	 * dedexer dump runs only with verbose logging. Each enabled feature stores its chosen classes
	 * in the static rule before `instrumentApplication` runs, so every call replaces those lists.
	 */
	private int instrumentDex(String sourceDexName, String destDexName, AdkApkRecompiler re) {
		logger.logInfo(LOG_TAG, "Instrumenting " + sourceDexName);

		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();

		if (logger.logVerbose()) {
			logger.logVerbose(LOG_TAG, "This may take a several minutes for lower end computers ... please be patient.");
	
			long t1 = System.currentTimeMillis();
			String[] params = new String[]{"-d", re.getWorkFolder(), sourceDexName};
			instrMgr.runDedexer(new DedexerClone(params));
			long t2 = System.currentTimeMillis();
			logger.logVerbose(LOG_TAG, String.format("Done in %dms", t2 - t1));
		}

		instrMgr.registerInstrumentor(InstrumentationTarget.getDefault(), new AdkApplicationInstrumentor());

		if (settings.isLifecycleEnabled()) {
			instrumentActivities(re.getActivityClasses());
		} else {
			logger.logInfo(LOG_TAG, "Not instrumenting for activity lifecycle");
		}

		if (settings.isWebRequestEnabled() || settings.isWebRequestTimeEnabled()) {
			configureWebPackages(re.getPackageName());
		} else {
			logger.logInfo(LOG_TAG, "Not instrumenting web requests");
		}

		if (settings.isUserActionEnabled()) {
			instrumentUiListeners();
		} else {
			logger.logInfo(LOG_TAG, "Not instrumenting method enter/leave (auto user actions)");
		}

		return instrMgr.instrumentApplication(sourceDexName, destDexName);
	}

	private void instrumentUiListeners() {
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();

		// Get a list of classes that the end-user explicitly does not wish to instrument
		//
		Vector<String> excluded = getPropertyList(true, "DTXExcludeListeners", "cpwrUEM_action.excludeListeners");

		// Exclude location listeners unless GPS location instrumentation is enabled
		//
		if (!settings.isGpsLocationEnabled()) {
			// The final character of each listener class constant is dropped before it is added to
			// the exclusion list.
			excluded.add(AdkConstants.androidLocationListenerClass.substring(0, AdkConstants.androidLocationListenerClass.length() - 1));
			excluded.add(AdkConstants.playServicesLocationListenerClass.substring(0, AdkConstants.playServicesLocationListenerClass.length() - 1));
		}

		ListenerInstrumentation rule = new ListenerInstrumentation(null, excluded);
		Vector<ClassMetadata> classes = instrMgr.filterMetadata(rule);

		// When nothing matches, the rule keeps whatever extra classes an earlier call stored.
		if (classes == null || classes.size() < 1) {
			logger.logInfo(LOG_TAG, "No classes (with interested UI listeners) found for instrumenation.");
		} else {
			settings.setExtraClassMetadata(classes);
		}
	}

	private void instrumentActivities(Vector<String> activities) {
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();

		// Only classes matching the manifest activity names are kept, and the rule then
		// instruments exactly those classes.
		ActivityFilter rule = new ActivityFilter(null, activities);
		Vector<ClassMetadata> classes = instrMgr.filterMetadata(rule);

		if (classes == null || classes.size() < 1) {
			logger.logInfo(LOG_TAG, "No activity classes found for instrumenation.");
		} else {
			settings.setInstrumentedClasses(classes);
		}
	}

	private void configureWebPackages(String packageName) {
		InstrumentationRegistry instrMgr = CONTROLLER.getInstrManager();

		HttpInstrumentationRules rule = new HttpInstrumentationRules(null);
		Vector<ClassMetadata> explicit = instrMgr.filterMetadata(rule);
		settings.setExplicitClasses(explicit);

		// Exclude the agent's own packages
		excludePackages("com.syletix.apm",
				"com.compuware.apm.uem.mobile.android",
				"com.compuware.android",
				"com.dynatrace.apm.uem.mobile.android",
				"com.dynatrace.android");

		// Exclude user property packages
		String prop = CONTROLLER.getEnv().getProperty("DTXExcludePackages", "cpwrUEM_instr.excludePackages");
		if (prop != null) {
			String[] elements = prop.split(COMMA);
			for (String str : elements) {
				excludePackage(str);
			}
		}
		settings.setExcludedPrefixes(excludedPackages);

		// Include only these packages
		Vector<String> allowed = new Vector<>();

		// Include user property packages
		String incl = CONTROLLER.getEnv().getProperty("DTXIncludePackages", "cpwrUEM_instr.includePackages");
		if (incl != null) {
			String[] elements = incl.split(COMMA);
			for (String str : elements) {
				String prefix = toClassDescriptor(str);
				// An included package is dropped only when its exact descriptor is already
				// excluded. A longer package below an excluded prefix is still added.
				if (prefix != null && !excludedPackages.contains(prefix)) {
					allowed.add(prefix);
					diagContainer.addEvent(new VerboseLogEvent("web-package-instrumented", str, prefix));
				}
			}
		}

		// Include the Android application package name by default
		String appPrefix = toClassDescriptor(packageName);
		if (appPrefix != null) {
			allowed.add(appPrefix);
			diagContainer.addEvent(new VerboseLogEvent("web-package-instrumented", packageName, appPrefix));
		}
		settings.setAllowedPrefixes(allowed);
	}

	/**
	 * Turns a dotted name into a descriptor prefix without the closing semicolon, for example
	 * `com.foo.Bar` to `Lcom/foo/Bar`, so it can match whole packages. A `null` input gives
	 * `null`.
	 */
	public static String toClassDescriptor(String className) {
		if (className != null) {
			className = "L" + className.replaceAll("\\" + DOT, "/");
		}
		return className;
	}

	/**
	 * This method should be called before the start of the instrumentation process. It reads the properties file
	 * generated by the Mobile Agent manager and initializes the environment.
	 * 
	 * @param propertyFileName
	 * @return the properties read from the file.
	 */
	public static Properties processPropertyFile(String propertyFileName) {
		// Any read error is wrapped in an `IllegalArgumentException`. That makes `createFromArgs`
		// return `null`, which `main` reports as a usage error.
		if (propertyFileName == null) {
			throw new IllegalArgumentException("Expected a mobile agent property file name but received null.");
		}

		FileInputStream fis = null;
		Properties props;
		try {
			fis = new FileInputStream(propertyFileName);
			props = new Properties();
			props.load(fis);

			diagContainer.addEvent(new VerboseLogEvent(COMPONENT_NAME, "properties", props.toString()));
		} catch (Exception ex) {
			throw new IllegalArgumentException("Failed to read mobile agent instrumentation property file ... " + ex.toString());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// The loaded properties become the environment for every later lookup, so this must run
		// before `instrument2`. The log level and feature flags are derived from them here, once
		// per call.
		CONTROLLER.getEnv().setProperties(props);
		applyLogLevel();
		applyInstrumentationFlags();
		
		return props;
	}

	private static void applyLogLevel() {
		String logLevel = CONTROLLER.getEnv().getProperty("DTXLogLevel", "cpwrUEM_logging.level");
		if (logLevel != null) {
			// Values other than `debug` or `verbose` leave the log level unchanged.
			if ("debug".equalsIgnoreCase(logLevel)) {
				logger.setLogLevel(LogLevel.DEBUG);
			} else if ("verbose".equalsIgnoreCase(logLevel)) {
				logger.setLogLevel(LogLevel.VERBOSE);
			}
		}
	}

	private static void applyInstrumentationFlags() {
		// Each flag falls back to its current rule state, so a missing property keeps it, and only
		// GPS can be switched on. Tagging is turned off only when timing is also off. For example,
		// timing `false` and tagging `false` disable both, but timing `true` keeps tagging.
		if (!CONTROLLER.getEnv().getBooleanProperty(settings.isUserActionEnabled(), "DTXInstrumentAutoUserAction",
				"cpwrUEM_instr.autoUserAction")) {
			settings.disableUserActions();
		}
		if (!CONTROLLER.getEnv().getBooleanProperty(settings.isLifecycleEnabled(), "DTXInstrumentLifecycleMonitoring", 
				"cpwrUEM_instr.lifecycleMonitoring")) {
			settings.disableLifecycle();
		}
		if (!CONTROLLER.getEnv().getBooleanProperty(settings.isWebRequestTimeEnabled(), "DTXInstrumentWebRequestTiming",
				"cpwrUEM_instr.webRequestTiming")) {
			settings.disableWebRequestTime();
		}
		if (!settings.isWebRequestTimeEnabled()
				&& !CONTROLLER.getEnv().getBooleanProperty(settings.isWebRequestEnabled(), "DTXInstrumentWebRequestTagging",
						"cpwrUEM_instr.webRequestTagging")) {
			settings.disableWebRequest();
		}
		if (!CONTROLLER.getEnv().getBooleanProperty(settings.isCrashReportingEnabled(), "DTXCrashReportingEnabled", "cpwrUEM_crash.reporting")) {
			settings.disableCrashReporting();
		}
		if (CONTROLLER.getEnv().getBooleanProperty(settings.isGpsLocationEnabled(), "DTXInstrumentGPSLocation", "cpwrUEM_instr.gps_location")) {
			settings.enableGpsLocation();
		}

		// These static limits keep their current values when the properties are absent. The
		// multidex retry therefore reuses the values read on the first pass.
		secondaryDexEnabled = CONTROLLER.getEnv().getBooleanProperty(secondaryDexEnabled, "DTXSecondaryDexFiles", "cpwrUEM_instr.secondaryDexFiles");
		maxDexMethods = CONTROLLER.getEnv().getIntProperty(maxDexMethods, "DTXMaxDexMethods", "cpwrUEM_instr.maxDexMethods");
		specialInstrOptions = CONTROLLER.getEnv().getIntProperty(specialInstrOptions, "DTXSpecialInstrOptions");

		settings.setInstrumentAll(CONTROLLER.getEnv().getBooleanProperty(true, "DTXIncludeAllPackages", "cpwrUEM_instr.includeAllPackages"));
	}

	/**
	 * Expects the APK name first, then `-dep jars` and `-prop file` in any order, and skips
	 * unknown tokens. A flag given without its value throws an index error, which is caught here.
	 * Returns `null` on any such error or when no property file was given.
	 */
	private static AdkInstrumentor createFromArgs(String[] args) {
		if (args == null || args.length < 1) {
			return null;
		}

		Properties props = null;
		String dependencies = null;
		String apkName = null;

		String arg;
		int i = 0;
		try {
			apkName = validateApkName(args[i++]);

			while (i < args.length) {
				arg = args[i++];

				if ("-dep".equals(arg)) {
					dependencies = args[i++];
				} else if ("-prop".equals(arg)) {
					props = processPropertyFile(args[i++]);
				}
			}
		} catch (Exception ex) {
			logger.logError(LOG_TAG, "Failed to process the argument list", ex);
			return null;
		}
		if (props == null) {
			return null;
		}

		return new AdkInstrumentor(apkName, dependencies);
	}

	private static String validateApkName(String apkName) {
		String apk = apkName.trim();
		// The check is case-sensitive and needs no dot: `app.apk ` is trimmed and accepted, while
		// `APP.APK` is rejected.
		if (apk.endsWith("apk")) {
			return apk;
		}
		throw new IllegalArgumentException("'" + apkName + "' does not look like an APK file.");
	}

	/**
	 * Validate the arguments and invoke the instrument2() method to perform the main action.
	 */
	public static void main(String[] args) throws Exception {
		logger.logInfo(LOG_TAG, "Starting Dynatrace Auto-Instrumentation for Android version 5.1");

		AdkInstrumentor inst = createFromArgs(args);
		if (inst != null) {
			try {
				inst.instrument2();
			} catch (TooManyMethodsException ex) {
				String msg = "Caught TooManyMethodsException: " + ex.getMessage();
				// A second failure is not retried. The exception thrown by the retry inside this
				// catch block propagates directly, and the flag records that the preprocessor has
				// already run.
				if (getMultidexPreprocessed()) {
					logger.logError(LOG_TAG, msg + " ... multidex preprocessor has already run without success.");
					throw ex;
				}

				logger.logInfo(LOG_TAG, msg + " ... starting multidex preprocessor.");

				// create multidex file and try again
				StringBuilder multidexAPK = new StringBuilder();

				// 0 is the default when the property is absent, and it is passed as-is to the
				// preprocessor.
				int filterMethods = CONTROLLER.getEnv().getIntProperty(0, "DTXMultidexMoveMethodCount");
				if (MultidexTools.runPreprocess(new File(args[0]), multidexAPK, filterMethods) == 0) {
					// Replaces the APK name in place, so the rebuilt instance reads the other
					// arguments, including the property file, again.
					args[0] = multidexAPK.toString();	// substitute the modified APK name in the argument list
					AdkInstrumentor multidexInst = createFromArgs(args);
					setMultidexPreprocessed(true);
					multidexInst.instrument2();		// try again
				} else {
					throw ex;
				}
			}
			logger.logInfo(LOG_TAG, "Auto-Instrumentation finished");
		} else {
			logger.logInfo(LOG_TAG, "Usage: java -cp ClassPaths <" + AdkInstrumentor.class.getName() + "> ApkFileName -dep DependentLibs -prop PropertyFile");
			throw new IllegalArgumentException("Usage error!");
		}
	}

	private static void excludePackage(String pkgName) {
		// `null` and empty names are ignored. Everything else is stored as a descriptor prefix.
		if (pkgName != null && pkgName.length() > 0) {
			String d = toClassDescriptor(pkgName);
			if (logger.logDebug()) logger.logInfo(LOG_TAG, "Adding to excluded list: " + d);
			diagContainer.addEvent(new VerboseLogEvent("exclusion", pkgName, d));
			excludedPackages.add(d);
		}
	}

	private static void excludePackages(String... packages) {
		for (String pkg : packages) {
			excludePackage(pkg);
		}
	}

	/**
	 * Splits a comma list from the first key that resolves, trims each item and drops empty ones.
	 * Example: `" a , ,b"` gives `["a","b"]`, or `["La","Lb"]` when `convert` is true.
	 */
	private Vector<String> getPropertyList(boolean convert, String... propertyNames) {
		Vector<String> result = new Vector<String>();

		String elements = CONTROLLER.getEnv().getProperty(propertyNames);
		if (elements != null) {
			String[] items = elements.split(COMMA);
			for (String str : items) {
				if (str != null) {
					str = str.trim();
					if (str.length() > 0) {
						if (convert) {
							result.add(toClassDescriptor(str));
						} else {
							result.add(str);
						}
					}
				}
			}
		}

		return result;
	}

	public BaseDiagContainer getEventContainerCopy() {
		// Returns the shared static container itself, cast to its base class.
		return (BaseDiagContainer) diagContainer;
	}

	public static void clearDiagContainer() {
		CONTROLLER.getDiagContainer().clearContainer();
	}

	/**
	 * Remove all previous settings.
	 */
	public static void resetSettings() {
		// Only the rule object is replaced; the static excluded packages and limits remain.
		settings = new InstrRule();
	}
	
	protected String getDependencies() {
		return dependencies;
	}
}
