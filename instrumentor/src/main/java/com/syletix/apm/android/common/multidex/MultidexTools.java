package com.syletix.apm.android.common.multidex;

import com.android.dex.Dex;
import com.syletix.apm.android.common.ApkException;
import com.syletix.apm.android.common.ApkRecompiler;
import com.syletix.apm.android.common.BuildToolRunner;
import com.syletix.apm.android.common.multidex.instr.MultidexInstrumentor;
import com.syletix.apm.android.common.multidex.metadata.ClassInfo;
import com.syletix.apm.android.common.multidex.metadata.Entry;
import com.syletix.apm.android.common.multidex.metadata.MemberRef;
import com.syletix.apm.android.common.multidex.metadata.MetadataRegistry;
import com.syletix.apm.android.common.multidex.metadata.MethodInfo;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.diag.logging.LogLevel;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Contains multidex tools for use in an instrumentation pipeline.
 */
public class MultidexTools {

	/**
	 * The APK to load from.
	 */
	protected File apkFile = null;

	/**
	 * List containing the APK's DEX files.
	 */
	protected ArrayList<DexFileInfo> dexFiles = new ArrayList<DexFileInfo>();

	/**
	 * List containing the APK's additional DEX files.
	 */
	protected ArrayList<File> additionalDexFiles = new ArrayList<File>();

	/**
	 * MetadataRegistry class containing the APK metadata.
	 */
	protected MetadataRegistry appMetadata = null;

	/**
	 * Manifest parser containing the APK manifest.
	 */
	protected ManifestParser manifest = null;

	/**
	 * Output directory of the recompiled APK.
	 */
	protected File outputDir = null;

	/**
	 * Properties object containing run-specific properties.
	 */
	protected Properties properties = null;

	/**
	 * Action to perform as set by a property.
	 */
	protected String actionToPerform = "";

	/**
	 * Pattern used to group metadata classes into packages.
	 */
	protected Pattern groupingPattern = null;

	/**
	 * Class name of the application's primary class.
	 */
	protected String appClassName = null;

	/**
	 * Set containing class names of package and dependencies relevant to
	 * the the application's instrumentation setup.
	 */
	protected HashSet<String> relevantClasses = new HashSet<String>();

	/**
	 * Method count for split DEX operations that separate DEX classes which
	 * must be placed in the main DEX file and those that could be placed into
	 * the secondary DEX.
	 */
	protected int moveMethodCount = 7000;

	/**
	 * Flag indicating that the method count was taken from the
	 * 'moveMethodCount' property.
	 */
	protected boolean moveMethodCountOverridden = false;

	/**
	 * Static logger instance used by this class.
	 */
	private static ILogger logger;

	/**
	 * Categorize this class as a multidex tool.
	 */
	private static final String logTag = "caa-j"
			+ MultidexTools.class.getSimpleName();

	/**
	 * FilenameFilter used to get all DEX files present in the APK.
	 */
	protected static FilenameFilter dexFileFilter;

	/**
	 * Static constructor for class initialization.
	 */
	static {

		// Fall back to a local controller if none is available.
		boolean localLogger = false;
		IController controller = ControllerRegistry.getController();
		if (controller == null) {
			controller = ControllerRegistry.getLocalController();
			localLogger = true;
		}

		// Initialize the static ILogger instance.
		logger = controller.getLogger();

		// Set the log level, too.
		if (localLogger)
			logger.setLogLevel(LogLevel.DEBUG);

		// Initialize the static DEX file filter.
		dexFileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Accepts any name ending in 'dex' in any case, not only '.dex', but not the
				// backups ending in 'orig.dex' (ApkRecompiler keeps classes-orig.dex), so an APK
				// with one DEX file counts one; loadDexFiles narrows the list further.
				boolean result = false;

				// Filter on files ending with 'dex'.
				if (name.toLowerCase().endsWith("dex") && !name.toLowerCase().endsWith("orig.dex")) {
					result = true;
				}

				return result;
			}
		};
	} // End of static initializer

	/**
	 * Main entry point.
	 * 
	 * @param args
	 *            Input arguments as an array.
	 */
	public static void main(String[] args) {
		// Run as its own process: log at DEBUG. getController creates the default controller when
		// none is set, so the static initializer's local-controller branch, which would set DEBUG,
		// is not taken.
		logger.setLogLevel(LogLevel.DEBUG);
		try {

			// Get the property file, if specified.
			File propFile = null;
			if (args.length > 0) {
				propFile = new File(args[0]);
				if (!propFile.isFile()) {

					throw new FileNotFoundException(
							"args[0] (if defined) should point to a valid property file.");
				}
			}

			// Create an instance.
			MultidexTools instance = new MultidexTools(propFile);

			// Load the DEX files.
			int result = instance.loadDexFiles();
			// loadDexFiles returns 0 for an APK with fewer than two usable DEX files, so nothing
			// is performed and the process exits normally; the result of performAction does not
			// change the exit status.
			if (result > 0) {

				// Log our DEX file details and perform requested action.
				instance.logDexFiles();
				result = instance.performAction();
			}
		} catch (Exception e) {
			logger.logError(logTag, "D'Oh! : " + e.toString());
			e.printStackTrace();
			// Only an exception gives a non-zero exit status, which runPreprocess treats as
			// failure.
			System.exit(-1);
		}
	}

	/**
	 * Process multi-dex. If the output is preprocessed apk, the result output
	 * will be the path of newly generated unsigned apk.
	 * 
	 * @param apkFile
	 *            The whole .apk file as input.
	 * @param result
	 *            The output, the apk will be processed and preprocess output
	 *            file as the path of the final package.
	 * @param moveMethodCount
	 *            The value of moveMethodCount if user needs to customize this
	 *            value, otherwise, pass in 0
	 * @return 0 if the preprocessed apk was produced, -1 otherwise.
	 * @throws Exception
	 */
	public static int runPreprocess(File apkFile, StringBuilder result,
			int moveMethodCount) throws Exception {
		int ret = -1;

		List<String> runCmd = new ArrayList<String>();

		// Key: TOOL_PATHS
		String toolPaths = System.getenv("TOOL_PATHS");
		// The environment variable wins over the system property when both are set.
		if (null == toolPaths) {
			// Let's see if it set in system property.
			toolPaths = System.getProperty("TOOL_PATHS");
			if (null == toolPaths) {
				throw new RuntimeException(
						"need TOOL_PATHS in environment var or system property.");
			}
		}

		String JAVA_OPTIONS = System.getenv("JAVA_OPTIONS");

		// Runs this class's main in a child JVM; everything the child needs travels as -D system
		// properties, read there by the constructor and performAction.
		runCmd.add(BuildToolRunner.getJavaPath());
		runCmd.add("-DactionToPerform=MultidexPreprocess");
		runCmd.add("-DapkFile=" + apkFile.getCanonicalPath());
		runCmd.add("-DTOOL_PATHS=" + toolPaths);
		// Zero or a negative count leaves the option out, so the child keeps its default of 7000.
		if (moveMethodCount > 0) {
			runCmd.add("-DmoveMethodCount=" + moveMethodCount);
		}
		// The whole variable becomes one argument, so it must hold a single JVM option.
		if (null != JAVA_OPTIONS) {
			runCmd.add(JAVA_OPTIONS);
		}

		// Add classpath.
		runCmd.add("-classpath");
		runCmd.add(System.getProperty("java.class.path"));

		// Add main class name.
		runCmd.add(MultidexTools.class.getName());

		// The child runs in the APK's own directory; a non-zero exit status is a failure.
		int r = Utility.syncExecProcess(runCmd, apkFile.getParentFile(), logger);
		if (0 != r) {
			throw new RuntimeException(
					"Failed to perform multidex preprocess for '"
							+ apkFile.getCanonicalPath() + "'");
		}

		// Get the real preprocessed apk.
		File preprocessedFile = toPreprocessedApk(apkFile);

		// A zero exit without the expected output file still returns -1 and leaves result
		// untouched.
		if (null != preprocessedFile
				&& preprocessedFile.isFile()) {
			result.setLength(0);
			result.append(preprocessedFile.getCanonicalPath());
			ret = 0;
		}

		return ret;
	}

	/**
	 * Converts the given apk file to the preprocessed version by adding
	 * "-multidexPreprocess" into its file name.
	 * 
	 * @param apkFile
	 *            The APK file to convert to the converted version.
	 * @return A file reference to the new file name.
	 * @throws IOException
	 */
	protected static File toPreprocessedApk(File apkFile) throws IOException {

		// Change name and return the resulting file.
		String fileName = apkFile.getCanonicalPath();
		// The search is case-insensitive on the last '.apk', e.g. '/x/App.APK' becomes
		// '/x/App-multidexPreprocess.apk'. A path without '.apk' gives -1, and substring then
		// throws StringIndexOutOfBoundsException.
		int apkStrIndex = fileName.toLowerCase().lastIndexOf(".apk");
		String newFileName = fileName.substring(0, apkStrIndex)
				+ "-multidexPreprocess.apk";
		return new File(newFileName);
	}

	/**
	 * Constructor used to initialize an instance of the class.
	 * 
	 * @param propFile
	 *            Property file specifying the operating environment, if one was
	 *            specified.
	 * @throws Exception
	 */
	MultidexTools(File propFile) throws Exception {

		// Instantiate the properties class and load the property details by
		// file.
		properties = new Properties();
		if (propFile != null) {
			try {
				try (FileInputStream in = new FileInputStream(propFile.getAbsolutePath())) {
					properties.load(in);
				}
			} catch (Exception e) {
				logger.logError(logTag,
						"Exception when loading prop file: " + e.toString());
				throw (e);
			}
		}

		// The APK path comes from the system property, not from the property file.
		String prop = System.getProperty("apkFile");
		if (prop == null) {

			throw new IllegalArgumentException(
					"apkFile property must be an Android APK file");
		}

		// Create the APK file and get its base name sans the trailing '.apk'.
		apkFile = new File(prop);
		// outputDir below is this canonical path cut at its last '.', e.g. '/x/app.apk' gives
		// '/x/app', a directory beside the APK.
		String apkBaseName = apkFile.getCanonicalPath();
		if (!apkFile.isFile()) {

			throw new IllegalArgumentException(
					"apkFile property must be an Android APK file");
		}

		// Create the output directory.
		outputDir = new File(apkBaseName.substring(0,
				apkBaseName.lastIndexOf('.')));
		if (!apkFile.isFile()) {

			throw new IllegalArgumentException(
					"apkFile must point to a valid Android APK file.");
		}

		// If an alternate Java home has been specified, use it.
		prop = properties.getProperty("altJavaHome");
		if (prop != null) {
			// Setting java.home changes where updateApkEntry looks for the jar tool.
			System.setProperty("java.home", prop);
		}
	} // End of constructor.

	/**
	 * Loads DEX file details from the APK.
	 * 
	 * @return The number of DEX files or -1 on an exception.
	 */
	public int loadDexFiles() {
		int result = 0;
		// Loading happens once per instance; later calls return the cached count without touching
		// outputDir.
		if (dexFiles.size() == 0) {
			try {

				// Remove the output directory and recompile the APK.
				if (outputDir.isDirectory()) {
					if (!Utility.recursiveDelete(outputDir, "[]")) {
						throw new RuntimeException("Unable to remove '"
								+ outputDir.getCanonicalPath() + "'");
					}
					logger.logInfo(logTag, "Successfully cleared and removed '"
							+ outputDir + "'");
				} else if (outputDir.isFile()) {
					throw new RuntimeException("'" + outputDir.getCanonicalPath()
							+ "' already exists and "
							+ "is a file (expecting a dir).");
				}
				// Exceptions from ApkRecompiler are only logged; the manifest check below is what
				// stops the load when no recompiled output appeared.
				if (!outputDir.isDirectory()) {
					try {
						new ApkRecompiler(apkFile.getCanonicalPath());
					} catch (IOException e) {
						logger.logError(logTag,
								"IOException when creating apkRecompiler");
						e.printStackTrace();
					} catch (Exception e) {
						logger.logError(logTag,
								"Exception when creating apkRecompiler");
						e.printStackTrace();
					}
				}

				// Verify the existence of the recompiled AndroidManifest.xml
				// file.
				File manifestFile = new File(outputDir, "AndroidManifest.xml");
				if (!manifestFile.exists()) {

					throw new RuntimeException("'" + outputDir.getCanonicalPath()
							+ File.separator + "AndroidManifest.xml'"
							+ " doesn't exist.");
				}

				// Create a manifest parser instance and get the application
				// class name, if there is one, in type descriptor form.
				manifest = new ManifestParser(manifestFile);
				appClassName = manifest.getApplicationClassName();
				if (appClassName != null) {
					// Dotted class name to type descriptor, e.g. 'com.example.App' becomes
					// 'Lcom/example/App;'.
					appClassName = "L" + appClassName.replace('.', '/') + ";";
				}

				// Get the list of DEX files from the APK.
				File[] files = outputDir.listFiles(dexFileFilter);
				// listFiles has no set order: sort by name length, then name, so classes.dex,
				// classes2.dex, ... classes10.dex come in their own order.
				Arrays.sort(files, (a, b) -> a.getName().length() != b.getName().length()
						? a.getName().length() - b.getName().length() : a.getName().compareTo(b.getName()));
				// With zero or one DEX file, result stays 0.
				if (files.length == 0) {
					logger.logError(logTag,
							"No DEX files found. Is this really an Android APK file?");
				} else if (files.length == 1) {
					logger.logError(logTag, apkFile.getName()
							+ " contains only one DEX file.\n\n"
							+ "This is not the class you're looking for. Move along.....");
				} else {
					// dexFiles keeps the sorted order above; preprocessMultidex names its output
					// files by this order.
					for (int i = 0; i < files.length; i++) {

						// Skip over '-orig.dex' and '.orig.dex' files.
						String fileName = files[i].getName().toLowerCase();
						if (fileName.endsWith("-orig.dex")
								|| fileName.endsWith(".orig.dex")) {

							continue;
						}
						if (!fileName.startsWith("classes")) {
							continue;
						}

						// Skip over files ending with 'adk.dex'.
						if (fileName.endsWith("adk.dex")) {
							continue;
						}

						// Count the number of method references in the DEX
						// file, then create a new DEX file details instance for
						// the list.
						int methodCount = countMethods(files[i]);
						dexFiles.add(new DexFileInfo(files[i], methodCount));
					}
					// Counts only files kept by the name filters above, so this can be 0 even with
					// several DEX files present.
					result = dexFiles.size();
				}
			} catch (Exception e) {
				logger.logError(logTag, "D'Oh! : " + e.toString());
				e.printStackTrace();
				result = -1;
			}
		} else {

			// The details of all the DEX files have already been loaded, so
			// just get a count of them.
			result = dexFiles.size();
		}

		return result;
	}

	/**
	 * Logs the details of the APK's DEX files.
	 * 
	 * @return Always 0.
	 */
	public int logDexFiles() {
		int result = 0;

		logger.logDebug(logTag, apkFile.getName() + " contains "
				+ dexFiles.size() + " DEX files:");
		for (int i = 0; i < dexFiles.size(); i++) {
			DexFileInfo dfi = dexFiles.get(i);
			logger.logDebug(logTag, "   " + dfi.getFile().getName()
					+ " method references: " + dfi.getMethodCount());
		}

		return result;
	}

	/**
	 * Performs the action specified by the 'actionToPerform' property.
	 * 
	 * @return 0 on success, -1 on error.
	 * 
	 * @throws IOException
	 *             , Exception
	 */
	public int performAction() throws IOException, Exception {
		int result = 0;

		actionToPerform = System.getProperty("actionToPerform");
		if (actionToPerform == null) {
			throw new RuntimeException(
					"'actionToPerform' property must be non-null");
		} else if (actionToPerform.equals("GenerateMetadata")) {
			result = generateMetadata();

		} else if (actionToPerform.equals("SplitDex")) {
			// dexToSplit is resolved relative to outputDir.
			result = splitDex(new File(outputDir, System.getProperty("dexToSplit")),
					System.getProperty("dexSplitFilters"), null);
		} else if (actionToPerform.equals("MultidexPreprocess")) {
			// Preprocess failures surface as exceptions; result stays 0.
			preprocessMultidex();
		}

		// An unrecognised action does nothing and returns 0.
		return result;
	}

	/**
	 * Loads the combined metadata for all of the classes in the APK. If not
	 * available, generate the metadata and persist it to disk.
	 * 
	 * @return Always 0.
	 * @throws IOException
	 *             Thrown if an IO error occurs.
	 */
	protected int loadCombinedMetadata() throws IOException {
		int result = 0;

		// Declare the metadata file references.
		File appMetaFile = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		// Get a reference to the singleton.
		MultidexInstrumentor instrumentor = MultidexInstrumentor.getInstance();

		// Define the combined classes file and see if it has already been
		// generated.
		appMetaFile = new File(outputDir.getCanonicalPath() + File.separator
				+ "combined" + ".appMetadata.ser");
		// Lives beside the per-DEX caches under outputDir; unlike those, a ClassNotFoundException
		// here rewrites the cache file.
		if (appMetaFile.exists()) {
			fis = new FileInputStream(appMetaFile);
			ois = new ObjectInputStream(fis);
			try {
				logger.logDebug(logTag, "   deserializing combined metadata.");
				this.appMetadata = (MetadataRegistry) ois.readObject();
			} catch (ClassNotFoundException e) {
				logger.logWarn(
						logTag,
						"ClassNotFoundException when attempting to deserialize combined "
								+ "ApplicationMetadata object, recreating.");
				for (int i = 0; i < dexFiles.size(); i++) {
					this.appMetadata = instrumentor.harvestMetadata(
							dexFiles.get(i).getFile(), false, null, null);
				}

				// Serialize the metadata to disk.
				fos = new FileOutputStream(appMetaFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(this.appMetadata);
				oos.close();
			} finally {
				ois.close();
			}
		} else {
			logger.logDebug(logTag, "   harvesting combined metadata.");
			for (int i = 0; i < dexFiles.size(); i++) {
				// The last argument is false only for the first DEX file and true for the rest;
				// appMetadata keeps what the call for the last DEX file returns.
				this.appMetadata = instrumentor.harvestMetadataForced(
						dexFiles.get(i).getFile(), false, null, null, i == 0 ? false : true);
			}

			// Serialize the metadata to disk.
			fos = new FileOutputStream(appMetaFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this.appMetadata);
			oos.close();
		}

		return result;
	}

	/**
	 * Generates metadata for all of the classes in the APK. If not available,
	 * generate the metadata and persist it to disk.
	 * 
	 * @return Always 0.
	 * @throws IOException
	 *             Thrown if an IO error occurs.
	 */
	protected int generateMetadata() throws IOException {
		int result = 0;

		// Declare the metadata file references.
		File appMetaFile = null;
		MetadataRegistry appMetadata = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		// Iterate over each DEX file in the APK.
		for (int i = 0; i < dexFiles.size(); i++) {

			// Get the current DEX file. Define the application metadata file
			// and the file which will contain textual type metadata. See if
			// metadata has already been generated for the DEX files.
			File dexFile = dexFiles.get(i).getFile();
			// Cached per DEX file under outputDir as '<dex name>.appMetadata.ser'; splitDex reads
			// the same name, so a later split reuses metadata harvested here. loadDexFiles removes
			// outputDir before recompiling, so the cache does not survive a fresh load.
			appMetaFile = new File(outputDir.getCanonicalPath() + File.separator
					+ dexFile.getName() + ".appMetadata.ser");

			// If the text metadata file exists and only metadata generation
			// was requested, there is nothing to do for this DEX file.
			File metaTextFile = new File(
					dexFile.getCanonicalPath() + ".metadata.txt");

			// Initialize the metadata variable and get a singleton reference to
			// the
			// Instrumentor class.
			appMetadata = null;
			MultidexInstrumentor instrumentor = MultidexInstrumentor.getInstance();

			// Set the output directory.
			instrumentor.setOutputDir(outputDir);

			// The skip applies only to a plain GenerateMetadata run; during a preprocess the
			// metadata is always loaded or harvested.
			if (metaTextFile.isFile() && actionToPerform.equals("GenerateMetadata")) {

				logger.logDebug(logTag,
						"   " + metaTextFile.getName() + " already exists, "
								+ "nothing to do.");
			} else {
				// After a ClassNotFoundException the metadata is harvested again, but the cache
				// file is not rewritten.
				if (appMetaFile.exists()) {
					fis = new FileInputStream(appMetaFile);
					ois = new ObjectInputStream(fis);
					try {
						logger.logDebug(logTag, "   deserializing metadata for "
								+ dexFile.getName() + ".");
						appMetadata = (MetadataRegistry) ois.readObject();
					} catch (ClassNotFoundException e) {

						logger.logWarn(
								logTag,
								"ClassNotFoundException when "
										+ "attempting to deserialize ApplicationMetadata object, "
										+ "recreating.");
						appMetadata = instrumentor.harvestMetadata(dexFile,
								true, metaTextFile.toString(),
								properties.getProperty(
										"interestingClassSubstr"));
					} finally {
						// Close the input file.
						ois.close();
					}
				} else {
					logger.logDebug(logTag, "   harvesting metadata for "
							+ dexFile.getName() + ".");
					appMetadata = instrumentor.harvestMetadata(dexFile, true,
							metaTextFile.toString(),
							properties.getProperty("interestingClassSubstr"));
					fos = new FileOutputStream(appMetaFile);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(appMetadata);
					oos.close();
				}

				// Make sure the metadata has a value before proceeding.
				if (appMetadata != null) {

					// Note the class and method counts of the metadata.
					logger.logDebug(logTag, "   " + dexFile.getName()
							+ " metadata class count: "
							+ appMetadata.getClassCount() + ", method count: "
							+ appMetadata.getTotalMethodCount());

					// Load the property that specifies a regular expression
					// that facilitates how our metadata classes are grouped
					// into packages. Set the default if the property isn't
					// specified.
					String prop = properties.getProperty(
							"metaDataClassGroupingRegex",
							"^[a-z][a-z0-9_]+(\\.[a-z0-9_]+){1,2}");

					// prop cannot be null here because getProperty is given a default.
					if (prop != null) {

						// Get an alias to the map containing the package
						// counts associated with our DEX file.
						HashMap<String, Integer> packageCountMap = dexFiles
								.get(i).getPackageCounts();

						// Create the grouping pattern, then iterate through the
						// DEX
						// file and generate the package counts.
						groupingPattern = Pattern.compile(prop);
						logger.logDebug(logTag,
								"   calculating package counts for "
										+ dexFile.getName() + ".");
						for (String className : appMetadata.getClassNames()) {
							// Turns a type descriptor into a dotted class name by dropping the
							// leading 'L' and trailing ';'. Example: 'Lcom/foo/bar/Baz;' becomes
							// 'com.foo.bar.Baz'.
							className = className
									.substring(1, className.length() - 1)
									.replace('/', '.');

							Matcher matcher = groupingPattern
									.matcher(className);
							// With the default pattern, find takes up to three leading lower-case
							// segments: 'com.foo.bar.Baz' groups as 'com.foo.bar' and
							// 'com.foo.Baz' as 'com.foo'. Names the pattern does not match are
							// left out of the counts.
							if (matcher.find()) {
								className = matcher.group();
								// Counts accumulate in the DexFileInfo map, which is never
								// cleared, so each call adds to earlier totals.
								Integer count = packageCountMap.get(className);
								packageCountMap.put(className,
										count == null ? 1 : ++count);
							}
						}

						// If we're doing a simple metadata generation, print
						// the package count details.
						if (actionToPerform.equals("GenerateMetadata")) {
							for (String key : packageCountMap.keySet()) {
								logger.logDebug(logTag, "      " + key + ": "
										+ packageCountMap.get(key));
							}
						} // End of check for package count details output
					} // End of processing for the grouping regex property
				} // End of check for successful harvest of DEX file metadata
			} // End of check for new or existing metadata
		} // End of iterating all DEX files in the APK.

		return result;
	}

	/**
	 * Splits a DEX file into two parts. The classes at the end of the class
	 * list that together hold at least moveMethodCount methods go to the
	 * second part, the rest to the first part.
	 * 
	 * @param dexFile
	 *            DEX file containing the classes to split out.
	 * @param dexSplitFilters
	 *            Not used.
	 * @param splitFiles
	 *            List containing the split files produced by the DEX split
	 *            operation.
	 * @return 0 for success, -1 on error.
	 * @throws IOException
	 */
	protected int splitDex(File dexFile, String dexSplitFilters,
			List<File> splitFiles) throws IOException {
		int result = 0;

		File dexSplitMetaFile = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		MetadataRegistry appMetadata = null;

		// A missing or non-file input is reported as -1, not thrown; preprocessMultidex turns that
		// into an exception.
		if (dexFile == null) {
			logger.logError(logTag, "Must specify 'dexToSplit' when using 'SplitDex'");
			result = -1;
		} else if (!dexFile.isFile()) {
			logger.logError(logTag, "'" + dexFile.getCanonicalPath() + "' is not a file.");
			result = -1;
		} else {

			// Get a singleton reference to the Instrumentor class.
			MultidexInstrumentor instrumentor = MultidexInstrumentor.getInstance();

			// Define the metadata file and get its corresponding metadata,
			// either by loading it from disk or by harvesting it.
			dexSplitMetaFile = new File(outputDir.getCanonicalPath() + File.separator
					+ dexFile.getName() + ".appMetadata.ser");

			// Set the output directory so the instrumentor knows where to store
			// its metadata.
			instrumentor.setOutputDir(outputDir);

			// Get the metadata.
			if (dexSplitMetaFile.exists()) {
				// Uses the cache written by generateMetadata when present, so that file must
				// describe this same DEX file.
				logger.logDebug(logTag, "Deserializing metadata...");
				fis = new FileInputStream(dexSplitMetaFile);
				ois = new ObjectInputStream(fis);
				try {
					appMetadata = (MetadataRegistry) ois.readObject();
				} catch (ClassNotFoundException e) {
					logger.logWarn(logTag, "ClassNotFoundException when "
							+ "attempting to deserialize ApplicationMetadata object, recreating.");
					appMetadata = instrumentor.harvestMetadata(dexFile, true, dexFile.toString() + ".metadata.txt", null);
				} finally {

					ois.close();
				}
			} else {
				logger.logDebug(logTag, "Harvesting metadata...");
				appMetadata = instrumentor.harvestMetadata(dexFile, false, null, null);
				fos = new FileOutputStream(dexSplitMetaFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(appMetadata);
				oos.close();
			}

			// Any failure while reading or writing either part, including the ApkException above,
			// is logged with its stack trace and reported as -1 rather than thrown.
			try {

				// Create the first ASM file reader instance and the class
				// visitor which will be configure it to limit the classes
				// written out to the DEX file.
				ApplicationReader cr = new ApplicationReader(InstrumentationRegistry.ASM_API_LEVEL, dexFile);
				ApplicationWriter cw = new ApplicationWriter();
				DexSplitVisitor cv = new DexSplitVisitor(InstrumentationRegistry.ASM_API_LEVEL, cw);

				// Get the metadata class list, then iterate it backwards
				// counting methods until a limit is reached.
				int mindex = 0;
				int methodCount = 0;
				// The placeholders of classes the DEX only references are left out, so list index i
				// is the class the reader visits (i + 1)th.
				List<ClassInfo> metaClassList = new ArrayList<ClassInfo>(appMetadata.getClassList());
				metaClassList.removeIf(ClassInfo::isPlaceholder);
				// Walks the metadata class list from its end, summing method counts until the
				// total reaches moveMethodCount, and leaves mindex at the class that crossed the
				// limit. Example: tail counts 2000 and 2500 with a limit of 4000 stop at 4500,
				// leaving mindex at size - 2. If the whole list sums below the limit, the loop
				// ends with mindex at -1.
				for (mindex = metaClassList.size() - 1; mindex >= 0; mindex--) {
					ClassInfo ci = metaClassList.get(mindex);
					methodCount += ci.getMethodCount();
					if (methodCount >= moveMethodCount) {
						break;
					}
				}

				// Output the first part of the split.
				final boolean FIRST_PART = false;
				// With secondPart false, DexSplitVisitor keeps only classes whose visit count is
				// below mindex + 1 (the visit count of the class that crossed the limit), so this
				// pass writes the leading classes. The index comes from the metadata list but is
				// applied to the reader's visit order, so both must list classes in the same order.
				// With mindex at -1 this part receives no classes.
				cv.configure(FIRST_PART, mindex + 1);
				cr.accept(cv, 0);

				// Write out the recompiled DEX file.
				byte[] code = cw.toByteArray();
				// Output paths append to the full DEX path: 'classes.dex' yields
				// 'classes.dexsplitPart1.dex' in the same directory.
				File oFile1 = new File(dexFile.getCanonicalPath() + "splitPart1.dex");
				FileOutputStream fos1 = new FileOutputStream(oFile1);
				fos1.write(code);
				fos1.close();

				// If a relevant class of the main DEX file was left out of the
				// first part, compute the method count that would keep it in.
				int classIndex = cv.getSplitIndex();
				int appClassIndex = cv.getAppClassIndex();
				// Only the main DEX file is checked. appClassIndex is set only for a relevant
				// class dropped from part one, so a value at or above the split index means such a
				// class would land in part two.
				if (dexFile.getName().toLowerCase().equals("classes.dex")
						&& appClassIndex >= classIndex) {

					// Sums the methods of the classes after that class (list index appClassIndex on);
					// the message offers this sum as the largest setting that keeps it in part one.
					methodCount = 0;
					for (int i = metaClassList.size() - 1; i >= appClassIndex; i--) {
						ClassInfo ci = metaClassList.get(i);
						methodCount += ci.getMethodCount();
					}
					// Without an explicit property value this throws inside the try, so the catch
					// below logs it and splitDex returns -1; with one, only a warning is logged
					// and the split goes on.
					if (!moveMethodCountOverridden) {

						throw new ApkException(
								"*** "
										+ "Please adjust the DTXMultidexMoveMethodCount property to "
										+ methodCount
										+ " or less and set "
										+ "DTXMaxDexMethods to 65000 in order to avoid runtime "
										+ "errors on Android 4.4 or lower. ***");
					}
					logger.logWarn(logTag,
							"DTXMultidexMoveMethodCount is set to " + moveMethodCount
									+ ", but should be set to " + methodCount
									+ " or less (and set DTXMaxDexMethods to 65000) in "
									+ "order to avoid runtime errors on Android 4.4 or lower.");
				}
				logger.logDebug(logTag,
						"Split DEX (see '" + dexFile.getName() + "splitPart1.dex'), "
								+ "working on remaining classes...");

				// A fresh reader, writer and visitor are needed because the first writer already
				// holds part one. Configured with true and the same index, this pass keeps exactly
				// the classes the first pass dropped, so the two parts share no class and together
				// hold every class.
				cr = new ApplicationReader(InstrumentationRegistry.ASM_API_LEVEL, dexFile);
				cw = new ApplicationWriter();
				cv = new DexSplitVisitor(InstrumentationRegistry.ASM_API_LEVEL, cw);
				cv.configure(!FIRST_PART, classIndex);
				cr.accept(cv, 0);

				// Write out the recompiled DEX file.
				code = cw.toByteArray();
				File oFile2 = new File(dexFile.getCanonicalPath() + "splitPart2.dex");
				FileOutputStream fos2 = new FileOutputStream(oFile2);
				fos2.write(code);
				fos2.close();
				logger.logDebug(logTag,
						"Split DEX for remaining classes (see '" + dexFile.getName()
								+ "splitPart2.dex'), done.");
				// splitFiles receives part one then part two, and only on success; callers index
				// them as 0 and 1.
				if (splitFiles != null) {

					// Add the result to the file list.
					splitFiles.add(oFile1);
					splitFiles.add(oFile2);
				}
			} catch (Exception e) {
				logger.logError(logTag, "Problem splitting '" + dexFile.getCanonicalPath()
						+ "'.");
				e.printStackTrace();
				result = -1;
			}
		}

		return result;
	}

	/**
	 * Preprocesses multi-dex. All classes must have metadata generated or
	 * loaded.
	 * 
	 * @return Always 0; failures are thrown.
	 * @throws Exception
	 */
	protected int preprocessMultidex() throws Exception {
		int result = 0;

		// Generate the metadata. This needs to be done first so each DEX file
		// will have its metadata associated with it so package count details
		// can be displayed.
		generateMetadata();

		// Load the combined metadata. The result of this is used later when
		// analyzing relationships across DEX file boundaries.
		if (appClassName != null) {
			// Combined metadata is loaded only when the manifest names an application class;
			// appMetadata is read below under the same condition, so it is set wherever it is
			// used.
			loadCombinedMetadata();
		}

		// Find the main DEX file in the list of DEX files. This will verify
		// that we actually retrieved one.
		int index = -1;
		for (int i = 0; i < dexFiles.size(); i++) {

			DexFileInfo dfi = dexFiles.get(i);
			if (dfi.isMain()) {

				index = i;
				break;
			}
		}
		// Throws when no kept file is named classes.dex.
		if (index == -1) {

			throw new RuntimeException("Main dex file not found");
		}

		if (appClassName != null) {

			// Build a list of relevant class names by going through the full
			// application metadata and looking at only the main class metadata.
			relevantClasses.add(appClassName);
			// relevantClasses starts with the application class descriptor and is what
			// DexSplitVisitor consults when it drops classes from part one.
			Map<String, ClassInfo> classMap = appMetadata.getClassMap();
			ClassInfo appClassInfo = classMap.get(appClassName);
			if (appClassInfo != null) {

				// Create a set of member references used to identify the
				// methods we want to iterate when collecting all of the
				// relevant class names for the application.
				HashSet<MemberRef> refList = new HashSet<MemberRef>();

				// Note the main class references of its class initializer,
				// <init>, and onCreate method when present.
				String[] methodNames = { "<clinit>", "<init>", "onCreate" };
				for (String methodName : methodNames) {

					// Check for the specified method presence, then add the
					// class names it refers to the relevant class list iff they
					// aren't framework classes.
					MethodInfo mi = appClassInfo.findMethod(methodName, "V");
					// Only methods looked up with the descriptor "V" are found, the same
					// descriptor used for every reference built here.
					if (mi != null) {

						// Iterate over the list of unique, referenced classes
						// and add class initializers for each of them. Also
						// collect
						// those method invocations from the referenced classes.
						for (String name : mi.getReferencedClasses()) {
							// Every referenced class becomes relevant whether framework or not;
							// only calls below are filtered with isFramework.
							refList.add(new MemberRef(name, "<clinit>", "V"));
							relevantClasses.add(name);
						}
						for (MemberRef ref : mi.getCalls()) {

							ClassInfo ci = classMap.get(ref.getOwner());
							if (ci != null && !ci.isFramework()) {

								relevantClasses.add(ref.getOwner());
							}
						}
						refList.addAll(mi.getCalls());
					}
				} // End of iterating over supporting methods we want to include
				// by default.

				// Collected inherited references from the parent class.
				ClassInfo ci = appClassInfo;
				do {

					// Get the parent class to process. Quit when we get to the
					// top.
					ci = ci.getParent();
					// The break ends the loop at the top of the hierarchy, so the while condition
					// below is always true when it is reached.
					if (ci == null) {
						break;
					}

					// Add the class initializer and method references.
					String className = ci.getName();
					// Framework parents still contribute references so collectReferences walks
					// them, but only non-framework parents become relevant.
					refList.add(new MemberRef(className, "<clinit>", "V"));
					refList.add(new MemberRef(className, "<init>", "V"));
					refList.add(new MemberRef(className, "onCreate", "V"));
					if (!ci.isFramework()) {
						relevantClasses.add(ci.getName());
					}
				}
				// End of iterating up through the parent classes to collect
				// references.
				while (ci != null);

				// Diagnostic code for displaying the resulting relevant class
				// list.
				logger.logDebug(logTag, "Building class reference list. App class: '"
						+ appClassName + "', initial relevant dependencies("
						+ relevantClasses.size() + "): " + relevantClasses);

				// Collect the references from the application metadata.
				collectReferences(refList);
				// relevantClasses now includes what collectReferences added; its returned list is
				// not used here.
				logger.logDebug(
						logTag,
						"Fully recursive class references ("
								+ relevantClasses.size() + "): "
								+ relevantClasses);
			}
		}

		// If this has been specified, retrieve the moveMethodCount value from
		// the command line and use it instead of the default.
		String str = System.getProperty("moveMethodCount");
		// Read after the relevant classes are collected and before any split, since splitDex uses
		// the field. Zero, a negative value or a non-number keeps the default and leaves
		// moveMethodCountOverridden false.
		if (str != null) {
			int value = -1;
			try {

				value = Integer.parseInt(str);
				if (value > 0) {

					// We'll use it.
					moveMethodCount = value;
					logger.logInfo(logTag, "Using " + moveMethodCount
							+ " as method count from '" + "moveMethodCount"
							+ "' property");

					// Note that the value was taken from the property.
					moveMethodCountOverridden = true;
				}
			} catch (NumberFormatException e) {

				logger.logWarn(logTag, "'moveMethodCount' property is not " + "a number, using default ("
						+ moveMethodCount + ")");
			}
		}

		// Beginning with the original, unmodified set of DEX files, iterate and
		// see which ones need to be split. Add the results to the output list.
		ArrayList<File> splitDexFileList = new ArrayList<File>();
		logger.logDebug(logTag, "Beginning dex split process.");
		for (int i = 0; i < dexFiles.size(); i++) {

			// If this file contains less than 60000 methods, just add it to the
			// result list. Otherwise, we need to separate out the DEX classes
			// which must be placed in the main DEX file and those that could be
			// placed in the secondary DEX.
			DexFileInfo dfi = dexFiles.get(i);
			// Compared against the method ID table size from countMethods, which includes
			// referenced methods defined elsewhere. A file whose count could not be read has 0 and
			// is never split.
			if (dfi.getMethodCount() < 60000) {

				splitDexFileList.add(dfi.getFile());
			} else {

				// Override the specified moveMethodCount value if this isn't
				// the main DEX file.
				if (!dfi.isMain() && moveMethodCount != 7000) {
					// This overwrites the field, so every later file in the loop, the main file
					// included, is split with 7000. moveMethodCountOverridden keeps its earlier
					// value.
					moveMethodCount = 7000;
				}

				// Split the DEX file. Fetch the list of split operation output
				// files. Bail out if we couldn't split the file.
				List<File> outList = new ArrayList<File>();
				File dexFile = dfi.getFile();
				logger.logDebug(logTag,
						"Splitting " + dexFile.getName() + " by moving classes containing "
								+ moveMethodCount + " methods to a new dex.");
				if (splitDex(dexFile, null, outList) != 0) {

					throw new RuntimeException("Can't split "
							+ dexFile.getName() + " due to above problem.");
				}
				// splitDex adds part one before part two, so part one keeps the earlier position
				// and the lower classes number.
				splitDexFileList.add(outList.get(0));
				splitDexFileList.add(outList.get(1));
			}
		}

		logger.logDebug(logTag, "Dex split process complete. Making a copy of '"
				+ apkFile.getName() + "'.");

		// Define the path to the preprocessed .apk.
		File preprocessedFile = toPreprocessedApk(apkFile);
		String preprocessedPath = preprocessedFile.getCanonicalPath();
		// The directory named after the preprocessed APK without its extension is removed as a
		// leftover of a previous run; failures are only logged.
		File dir = new File(preprocessedPath.substring(0,
				preprocessedPath.lastIndexOf('.')));
		if (dir.isFile()) {

			// Simply remove the file.
			if (!dir.delete()) {
				logger.logError(logTag, "Can't remove unexpected file '" + dir + "'");
			}
		} else if (dir.isDirectory()) {

			// Clear the directory and remove the directory structure.
			if (Utility.recursiveDelete(dir, "[]")) {

				logger.logInfo(logTag, "Successfully cleared and removed '" + dir
						+ "' from " + "previous run.");
			} else {

				logger.logError(logTag, "Can't remove dir '" + dir + "'");
			}
		}

		// Copy the apk file.
		Utility.copyFile(apkFile.getCanonicalPath(),
				preprocessedFile.getCanonicalPath());

		// Create the destination directory for the reordered DEX files.
		File outputDir = new File(this.outputDir, "reorderedDex");

		// A failure to create the directory is only logged.
		if (!outputDir.isDirectory()) {

			if (!outputDir.mkdirs()) {
				logger.logError(logTag, "Can't create dir '" + outputDir + "'");
			}
		}
		// Copy the split DEX files to the output directory with the names
		// 'classes.dex', 'classes2.dex', etc.
		for (int i = splitDexFileList.size() - 1; i >= 0; i--) {
			File dexFile = splitDexFileList.get(i);
			File splitCopy = null;
			// Output names depend only on list position: entry 0 becomes classes.dex and entry i
			// becomes classes(i+1).dex. A split file contributes two consecutive entries, so every
			// file after it moves up one number. Entry 0 is the first file loadDexFiles kept in
			// name order, classes.dex when the APK has one.
			if (i == 0) {

				// Name the main DEX file.
				splitCopy = new File(outputDir + File.separator
						+ "classes.dex");
			} else {
				// Name an additional split DEX file.
				splitCopy = new File(outputDir + File.separator + "classes"
						+ (i + 1) + ".dex");
			}
			// A copy from a previous run is deleted first; a failed delete is only logged.
			if (splitCopy.exists()) {

				// Remove the existing file as a new one will be created to
				// replace it.
				if (!splitCopy.delete()) {
					logger.logError(logTag, "Can't remove existing file '"
							+ splitCopy + "'");
				}
			}

			// Copy the file and update the APK with the new DEX file.
			Utility.copyFile(dexFile.getCanonicalPath(),
					splitCopy.getCanonicalPath());
			// Each copy replaces or adds the same-named entry in the copied APK; entries under
			// other names stay as they were.
			updateApkEntry(preprocessedPath, splitCopy.getParent(),
					splitCopy.getName());
		}

		logger.logDebug(
				logTag,
				"Multidex preprocess complete. New unsigned apk file is '"
						+ preprocessedFile.getName()
						+ "', and is now ready for instrumentation.");
		return result;
	}

	/**
	 * Finds the first entry of the set whose size is smaller than the given
	 * size and which isn't active.
	 * 
	 * @param classSize
	 *            Size the entry must be smaller than.
	 * @param classSet
	 *            Set of entries to search.
	 * @return A dummy entry if the set is empty, the first matching entry, or
	 *         null if no entry matches.
	 */
	protected Entry findSplitClass(int classSize, Set<Entry> classSet) {
		Entry result = null;

		// If there are no entries, create and return a dummy entry.
		if (classSet.size() == 0) {
			// An empty set yields a new inactive entry of size 0, never null; a non-empty set with
			// no match yields null.
			result = new Entry("dummy", 0L, false);
		} else {

			// Iterate through the values searching for the first one which
			// meets the size criteria and isn't already active.
			Iterator<Entry> it = classSet.iterator();
			while (it.hasNext()) {
				Entry e = it.next();
				// Strictly smaller: an entry equal to classSize is passed over. The first match
				// follows the set's iterator order.
				if (classSize > e.getSize() && !e.getActive()) {

					result = e;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Adds the specified entry to the class list.
	 * 
	 * @param classEntry
	 *            Entry to add.
	 * @param classList
	 *            Set the entry is added to.
	 * @return Always true.
	 */
	protected boolean addClass(Entry classEntry, HashSet<Entry> classList) {
		boolean result = true;

		classList.add(classEntry);

		return result;
	}

	/**
	 * Collects packages from the application metadata that start with the
	 * specified string.
	 * 
	 * @param startsWithStr
	 *            String to use when testing class names to see if they belong
	 *            in the loaded list.
	 * @param pkgNameList
	 *            Package name list to add class' packages to.
	 * @return True if no classes beyond the specified prefixes was found,
	 *         false otherwise.
	 */
	protected boolean collectPackages(String startsWithStr,
			List<String> pkgNameList) {
		boolean result = true;

		// Get the metadata class names that start with the specified string.
		Map<String, ClassInfo> classMap = appMetadata.getClassMap();
		Iterator<String> it = classMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Keys are type descriptors; dropping the first character removes the 'L' but keeps
			// the trailing ';', e.g. 'Lcom/a/B;' is tested as 'com.a.B;'. A null key bypasses the
			// filter.
			if (key != null
					&& !key.substring(1).replace('/', '.')
							.startsWith(startsWithStr)) {

				// The class should not
				// be considered.
				continue;
			}

			// Add the class names.
			for (ClassInfo ci2 : appMetadata.findClass(key, true).getSubClasses()) {
				key = ci2.getName();
				if (key != null) {
					key = key.substring(1).replace('/', '.');
					if (!key.startsWith(startsWithStr)) {
						if (key.contains(".")) {
							// Cuts the class name back to its package, e.g. 'org.x.Y;' gives
							// 'org.x'. A name with no '.' adds no package but still makes the
							// result false.
							key = key.substring(0, key.lastIndexOf('.'));

							// Add the package unless it overlaps one already
							// in the list.
							if (!matchesAnyPrefix(pkgNameList, key)) {
								pkgNameList.add(key);
							}
						}

						// We found a class that doesn't start with the filter.
						// Mark the result as having not found everything we're
						// looking for.
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a set of all the member references necessary to support the
	 * incoming list. The result is a list containing class initializer and
	 * method references that fully support the incoming list. This is done by
	 * traversing the incoming list and the association metadata. All
	 * referenced classes and their initializers are added to the list when
	 * missing.
	 * 
	 * @param refSet
	 *            Set containing the initial class and member references.
	 * @return The reference set with all class/initializer references as well
	 *         as those of those class' parents.
	 */
	protected ArrayList<MemberRef> collectReferences(
			Set<MemberRef> refSet) {
		// The incoming set has no defined order, so the initial references are visited in an
		// unspecified order; the final contents of list and relevantClasses do not depend on it.
		int index = 0;
		ArrayList<MemberRef> list = new ArrayList<MemberRef>();

		// Start the list out with the incoming references. ...
		list.addAll(refSet);

		// Iterate through each reference and store any new ones found in the
		// search
		Map<String, ClassInfo> classMap = appMetadata.getClassMap();
		// Worklist loop: list grows while it is walked by index, so newly found references are
		// processed in turn. Each reference enters list at most once, checked with contains, so
		// the loop ends when nothing new appears; contains is a linear scan, so cost grows with
		// the square of the reference count.
		while (index < list.size()) {
			MemberRef memberRef = list.get(index++);

			// Go through the class inheritance associated with the owner class
			// in the search of any inherited class initializer references or
			// class references.
			ClassInfo ci = classMap.get(memberRef.getOwner());
			// A reference whose owner has no metadata stays in list but is not expanded.
			if (ci != null) {
				ClassInfo ciParent = ci;
				while ((ciParent = ciParent.getParent()) != null) {

					// Get the parent class reference. Add its initializer when
					// not already present. Make a note of the class when its
					// not part of the framework.
					String name = ciParent.getName();
					MemberRef ref = new MemberRef(name, "<clinit>", "V");
					if (!list.contains(ref)) {
						list.add(ref);
					}
					if (!ciParent.isFramework()) {
						relevantClasses.add(ciParent.getName());
					}
				}

				// Process the class interfaces.
				if (ci.getInterfaces() != null) {
					for (String name : ci.getInterfaces()) {
						MemberRef ref = new MemberRef(name, "<clinit>", "V");
						if (!list.contains(ref)) {
							list.add(ref);
						}

						// Make a note of the interface class when its not part
						// of the framework.
						ClassInfo ciIfc = classMap.get(name);
						if (ciIfc != null && !ciIfc.isFramework()) {
							relevantClasses.add(name);
						}
					}
				}

				// Collect the initializer references of the classes referenced
				// by the method and the calls it makes. When the method can be
				// overridden, do the same for the method in each parent class.
				MethodInfo mi = ci.findMethod(memberRef.getName(),
						memberRef.getDescriptor());
				if (mi != null) {
					for (String name : mi.getReferencedClasses()) {
						MemberRef ref = new MemberRef(name, "<clinit>", "V");
						if (!list.contains(ref)) {
							list.add(ref);
						}

						// Make a note of the referenced class when its not
						// part of the framework.
						ClassInfo ciRef = classMap.get(name);
						if (ciRef != null && !ciRef.isFramework()) {
							relevantClasses.add(name);
						}
					}

					// Collect the method calls from the method implementation.
					// Make a note of the called class when its not part of the
					// framework.
					for (MemberRef ref2 : mi.getCalls()) {
						if (!list.contains(ref2)) {
							list.add(ref2);
						}
						ClassInfo ciCall = classMap.get(ref2.getOwner());
						if (ciCall != null && !ciCall.isFramework()) {
							relevantClasses.add(ciCall.getName());
						}
					}

					// Process overridden methods if they can be overridden.
					ClassInfo ciSuper = ci;
					// For an overridable method, the method with the same name and descriptor in
					// every ancestor is expanded as well.
					if (mi.isOverridable()) {
						while ((ciSuper = ciSuper.getParent()) != null) {

							// Collect the the overridden method's class
							// initializer and reference list entries.
							MethodInfo overriddenMi = ciSuper.findMethod(memberRef.getName(),
									memberRef.getDescriptor());
							if (overriddenMi != null) {
								for (String name : overriddenMi.getReferencedClasses()) {
									MemberRef ref = new MemberRef(name, "<clinit>", "V");
									if (!list.contains(ref)) {
										list.add(ref);
									}

									// Make a note of the referenced class when
									// its
									// not part of the framework.
									ClassInfo ciRef = classMap.get(name);
									if (ciRef != null && !ciRef.isFramework()) {
										relevantClasses.add(ciRef.getName());
									}
								}

								// Collect the method calls from the method
								// implementation. Make a note of the called
								// class when its not part of the framework.
								for (MemberRef ref2 : overriddenMi.getCalls()) {
									if (!list.contains(ref2)) {
										list.add(ref2);
									}
									ClassInfo ciCall = classMap.get(ref2.getOwner());
									if (ciCall != null && !ciCall.isFramework()) {
										relevantClasses.add(ciCall.getName());
									}
								}
							} // End of check for overridden method
								// availability
						} // End of loop through the parent classes.
					} // End of check whether the method can be overridden
				} // End of processing where a referenced MethodInfo instance
					// is available
			} // End of processing for a referenced ClassInfo instance
		} // End of looping through the list of references

		return list;
	}

	/**
	 * Returns true if the input string starts with any of the strings in the
	 * list.
	 * 
	 * @param list
	 *            List containing strings to test for initial matches.
	 * @param str
	 *            String to test for a starts-with condition.
	 * @return True if the string starts with at least one of the strings in the
	 *         list, false otherwise.
	 */
	protected boolean startsWithAny(List<String> list, String str) {
		boolean result = false;

		// An empty list gives false.
		for (String startsWithStr : list) {
			if (str.startsWith(startsWithStr)) {

				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns true if the string and any one string in the list are a prefix
	 * of each other.
	 * 
	 * @param list
	 *            List containing strings to test for initial matches.
	 * @param str
	 *            String to test for a starts-with condition.
	 * @return True if the string starts with one of the strings in the list or
	 *         one of them starts with the string, false otherwise.
	 */
	protected boolean matchesAnyPrefix(List<String> list, String str) {
		boolean result = false;

		for (String startsWithStr : list) {
			// Tests both directions, so 'com.a' and 'com.a.b' overlap and collectPackages adds
			// only whichever it meets first.
			if (str.startsWith(startsWithStr)
					|| startsWithStr.startsWith(str)) {

				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns true if the input string starts with any of the strings in the
	 * array.
	 * 
	 * @param list
	 *            Array containing strings to test for initial matches.
	 * @param str
	 *            String to test for a starts-with condition.
	 * @return True if the string starts with at least one of the strings in the
	 *         array, false otherwise.
	 */
	protected boolean startsWithAnyOf(String[] list, String str) {
		boolean result = false;

		for (String startsWithStr : list) {
			if (str.startsWith(startsWithStr)) {

				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Gets a reference to a non-existent DEX file named to fit in with the
	 * other DEX files in a multidex APK. This is accomplished by finding the
	 * highest numbered DEX file, for example, 'classes2.dex', and naming the
	 * output dex file '<classesN+1>.dex', or 'classes3.dex'. When the max
	 * number is '0' or '1', a null is returned.
	 * 
	 * @return Null if no DEX file numbered above 1 is present or a reference
	 *         to the next DEX file as described above.
	 */
	protected File nextAdditionalDexFile() {
		File result = null;

		int count = 0;
		// Takes the first run of digits in each name: 'classes3.dex' gives 3. A name with no
		// digits throws.
		Pattern pattern = Pattern.compile("\\d+");
		for (DexFileInfo dfi : dexFiles) {

			// Skip over the main DEX file name.
			File file = dfi.getFile();
			String fileName = file.getName();
			if (fileName.toLowerCase().equals("classes.dex")) {

				continue;
			}

			// Get the specified file name to get the numeric portion of its
			// name, then see if it's larger then another one.
			Matcher matcher = pattern.matcher(fileName);
			if (matcher.find()) {

				int value = Integer.parseInt(matcher.group());
				if (value > count) {
					count = value;
				}
			} else {

				throw new RuntimeException(
						"Can't get name for additional DEX file");
			}
		}

		// Process through user-specified additional DEX files, as well.
		for (File file : additionalDexFiles) {

			// Get the specified file name to get the numeric portion of its
			// name, then see if it's larger then another one.
			Matcher matcher = pattern.matcher(file.getName());
			if (matcher.find()) {

				int value = Integer.parseInt(matcher.group());
				if (value > count) {
					count = value;
				}
			} else {

				throw new RuntimeException(
						"Can't get name for additional DEX file");
			}
		}

		// If the max DEX specifier number is > 1, use the next one.
		if (count > 1) {
			// Example: a highest number of 3 gives 'classes4.dex' under outputDir. A highest
			// number of 0 or 1 gives null.
			result = new File(outputDir, "classes" + (++count) + ".dex");
		}

		return result;
	}

	/**
	 * Count the number of method references in the specified DEX file.
	 * 
	 * @param dexFile
	 *            DEX file to get method count from.
	 * @return The method count, or 0 on an error during method count
	 *         retrieval.
	 */
	protected static int countMethods(File dexFile) {
		int result = 0;

		try {
			// The method ID table counts every method referenced, including ones defined outside
			// this file. Any read failure is logged and gives 0.
			Dex d = new Dex(dexFile);

			// Use the size of the method ID table.
			result = d.getTableOfContents().methodIds.size;
		} catch (Exception e) {
			logger.logError(logTag, "Failed to get method count ... ", e);
		}

		return result;
	}

	/**
	 * Updates an entry of the APK with the jar tool.
	 */
	private int updateApkEntry(String apkPath, String baseDir, String fileSpec)
			throws Exception {
		int retVal = -1;

		List<String> runCmd = new ArrayList<String>();
		String javaHome = System.getProperty("java.home");

		// A java.home ending in 'jre' is cut back to its parent, where bin/jar is found; the
		// separator before 'jre' stays, e.g. '/opt/jdk/jre' becomes '/opt/jdk/'.
		if (javaHome.endsWith("jre")) {
			// Strip the last 3 characters "jre".
			javaHome = javaHome.substring(0, javaHome.length() - 3);
		}
		if (!javaHome.endsWith(File.separator)) {
			javaHome += File.separator;
		}

		runCmd.add(javaHome + "bin" + File.separator + "jar");

		// M: Do not create the manifest file for the entries.
		// u: update an existing JAR file.
		// f: jar-file is the input/output files.
		runCmd.add("-Muf");
		// Jar file to update.
		runCmd.add(apkPath);

		// Change to the directory.
		runCmd.add("-C");
		// -C makes jar read fileSpec relative to baseDir, so the entry is stored under its bare
		// name at the archive root.
		runCmd.add(baseDir);
		// File to add from the directory.
		runCmd.add(fileSpec);

		// Try with jar under java_home, if it can't be run, try with jar
		// from the system path.
		try {
			retVal = Utility.syncExecProcess(runCmd, null, logger);
		} catch (Exception ex) {
			// Only an IOException retries with 'jar' from PATH; any other exception leaves retVal
			// at -1 and ends in the exception below.
			if (ex instanceof IOException) {
				// Try with jar from PATH
				runCmd.remove(0);
				runCmd.add(0, "jar");

				retVal = Utility.syncExecProcess(runCmd, null, logger);
			}
		}

		if (0 != retVal) {
			throw new RuntimeException("Failed to update APK with " + baseDir
					+ File.separator + fileSpec);
		}

		return 0;
	}

	/**
	 * Method-level adapter (currently empty) class used to visit class methods.
	 */
	public class MethodAdapter extends MethodVisitor {

		/**
		 * Constructor used to initialize an MethodAdapter instance and pass the
		 * ASM API level to its parent, MethodVisitor class.
		 * 
		 * @param api
		 *            ASM API level.
		 * @param mv
		 *            MethodVisitor instance to pass to the parent class.
		 */
		public MethodAdapter(int api, MethodVisitor mv) {

			super(api, mv);
		}
	}

	/**
	 * Class-level adapter class used to visit class methods.
	 */
	private class ClassAdapter extends ClassVisitor {

		/**
		 * Constructor used to initialize a ClassAdapter instance and pass the
		 * ASM API level to its parent, ClassVisitor class.
		 * 
		 * @param api
		 *            ASM API level.
		 * @param cv
		 *            ClassVisitor instance to pass to the parent class.
		 */
		public ClassAdapter(int api, ClassVisitor cv) {

			super(api, cv);
		}

		/**
		 * Visits a method and wraps the next visitor's method visitor in a
		 * MethodAdapter instance.
		 * 
		 * @param access
		 *            Method visitor flags and features.
		 * @param name
		 *            Name of the method.
		 * @param desc
		 *            Method visitor descriptor.
		 * @param signature
		 *            Method visitor signature.
		 * @param exceptions
		 *            Array of exceptions that the method may throw.
		 * @return The method visitor which will be called with the raw DEX file
		 *         bytecodes.
		 */
		@Override
		public MethodVisitor visitMethod(int access, String name, String desc,
				String[] signature, String[] exceptions) {

			// Forwards every method through a MethodAdapter, which adds no behaviour, so kept
			// classes are written as read.
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature,
					exceptions);
			return new MethodAdapter(api, mv);
		}
	} // End of class adapter class

	/**
	 * Implements a DEX file split operation which reads a DEX file, producing
	 * two split files, one that must be placed in the main DEX file and another
	 * that can be placed in an additional DEX file.
	 */
	private class DexSplitVisitor extends ApplicationVisitor {

		/**
		 * When true, classes before the split index are skipped. When false,
		 * classes from the split index on are skipped.
		 */
		protected boolean secondPart = false;

		/**
		 * Class position at which the DEX file is split.
		 */
		protected int splitIndex = -1;

		/**
		 * Current number of classes iterated and found in the DEX file.
		 */
		protected int classCount = 0;

		/**
		 * Captures the position of the last skipped relevant class.
		 */
		protected int appClassIndex = -1;

		/**
		 * Constructor used to initialize a DexSplitVisitor instance and pass
		 * the ASM API level to its parent, ApplicationVisitor class.
		 * 
		 * @param api
		 *            ASM API level.
		 * @param av
		 *            ApplicationVisitor instance to pass to the parent class.
		 */
		public DexSplitVisitor(int api, ApplicationVisitor av) {

			super(api, av);
		}

		/**
		 * Configures the object with the split index and a value indicating
		 * which part of the split is retrieved.
		 * 
		 * @param secondPart
		 *            When false, only the classes before the split index are
		 *            kept. When true, only the classes from the split index on
		 *            are kept.
		 * @param splitIndex
		 *            Class position at which the DEX file is split.
		 */
		public void configure(boolean secondPart, int splitIndex) {
			this.secondPart = secondPart;
			this.splitIndex = splitIndex;
		}

		/**
		 * Retrieves the split index specified between split operations.
		 */
		public int getSplitIndex() {
			return splitIndex;
		}

		/**
		 * Retrieves the position of the last relevant class that was skipped.
		 */
		public int getAppClassIndex() {
			return appClassIndex;
		}

		/**
		 * Visits a class in a DEX file as we iterate over them in the DEX file.
		 * 
		 * @param access
		 *            Class access flag.
		 * @param name
		 *            Class name.
		 * @param signature
		 *            Access mode descriptor for the class.
		 * @param superName
		 *            Super class name.
		 * @param interfaces
		 *            List of interfaces implemented by this class.
		 * @return A ClassAdapter instance for classes that are kept, null for
		 *         classes that are skipped.
		 */
		@Override
		public ClassVisitor visitClass(int access, String name,
				String[] signature, String superName, String[] interfaces) {

			// Count the class, then skip it if it belongs to the other part.
			classCount++;

			if (secondPart) {
				// classCount is incremented before these tests, so the first class visited has
				// count 1.
				if (classCount < splitIndex) {
					return null;
				}
			} else if (classCount >= splitIndex) {

				// Note the position of relevant classes that are skipped.
				if (relevantClasses.contains(name)) {
					// Overwritten on each match, so after the pass it holds the visit count of the
					// last relevant class dropped. It stays -1 when none was dropped and is never
					// set in the second pass.
					appClassIndex = classCount;
				}
				// Returning null leaves the class out of the writer's output.
				return null;
			}

			ClassVisitor cv = av.visitClass(access, name, signature, superName,
					interfaces);
			return new ClassAdapter(api, cv);
		}
	} // End of inner class DexSplitVisitor

	/**
	 * Local class to contain DEX file info.
	 */
	protected class DexFileInfo {

		/**
		 * DEX file as cached in an instance of this class.
		 */
		File file = null;

		/**
		 * Number of methods in the DEX file.
		 */
		int methodCount;

		/**
		 * True for the first, main, i.e., classes.dex file, false otherwise.
		 */
		boolean main;

		/**
		 * Map containing package names and their class counts for the DEX file
		 * associated with this instance.
		 */
		HashMap<String, Integer> packageCounts = new HashMap<String, Integer>();

		/**
		 * Constructor used to initialize an instance and define the file in the
		 * class.
		 * 
		 * @param file
		 *            DEX file to associated with this instance.
		 * @param methodCount
		 *            Number of methods in the DEX file.
		 */
		public DexFileInfo(File file, int methodCount) {
			this.file = file;
			// Only the exact name 'classes.dex', in any case, marks the main file.
			if (file.getName().toLowerCase().equals("classes.dex")) {
				this.main = true;
			} else {
				this.main = false;
			}
			this.methodCount = methodCount;
		}

		/**
		 * Retrieve the file associated with this Dex file info instance.
		 * 
		 * @return DEX file contained within our instance.
		 */
		public File getFile() {
			return file;
		}

		/**
		 * Get the method count of the file.
		 * 
		 * @return Method count.
		 */
		public int getMethodCount() {
			return methodCount;
		}

		/**
		 * Retrieves a flag indicating if this is the first, i.e., main DEX
		 * file.
		 * 
		 * @return True if this is the first, main DEX file and false if it is
		 *         not.
		 */
		public boolean isMain() {
			return main;
		}

		/**
		 * Retrieve the package counts map associated with the given DEX file.
		 * 
		 * @return The map containing the package names and their class count
		 *         details.
		 */
		public HashMap<String, Integer> getPackageCounts() {
			return packageCounts;
		}

		/**
		 * Returns a string representation of this instance.
		 * 
		 * @return String containing file and method details.
		 */
		@Override
		public String toString() {
			String result;

			result = "{dexfile='" + file.getName() + "', methodCount="
					+ methodCount + "}";

			return result;
		}
	} // End of inner-class member class DexFileInfo
}
