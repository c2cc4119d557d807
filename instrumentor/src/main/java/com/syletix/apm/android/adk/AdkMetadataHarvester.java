/*
 * Collects an APK's application metadata in two phases. harvest rewrites the manifest through
 * AdkApkRecompiler and copies the package name, application name, icon and version values at once.
 * It then starts a thread that runs the main dex through the shared instrumentation registry with
 * an AdkInstrumentorWriter. That thread fills the class set, the package list and the ADK major
 * and minor versions, then calls each listener's metadataReady on the same thread. Those getters
 * give null or partial data until then, and listeners registered after the notification are never
 * called.
 */
package com.syletix.apm.android.adk;

import com.syletix.apm.android.adk.instr.AdkInstrumentorWriter;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.control.IController;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.instr.InstrumentationRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdkMetadataHarvester extends AdkInstrumentor  {

	protected final static String LOG_TAG = "APKit-MDH";
	private HashSet<String> packageList = new HashSet<String>();
	private Set<String> classSet;
	/**
	 * Copy-on-write, so notifyListeners can iterate while other threads register.
	 */
	List<MetadataHarvesterListener> listeners = new CopyOnWriteArrayList<MetadataHarvesterListener>();
	private final static IController controller = ControllerRegistry.getController();
	private static ILogger logger = controller.getLogger(); 

	public interface MetadataHarvesterListener {
		void metadataReady();
	}

	private String applName;
	private String apkPath;
	private String applPackageName;
	private String appVersionName;
	private String appVersionCode;
	private String applIconFileName;
	private String adkMajorVersion;
	private String adkMinorVersion;
	
	private static final String EMPTY="";

	public AdkMetadataHarvester(String apkPath, String runtimeProperties) {
		super(apkPath, runtimeProperties);
		this.apkPath = apkPath;
	}
	
	public AdkApkRecompiler instrument() throws Exception {
		return super.instrument2();
	}
	
	public AdkApkRecompiler harvest() throws Exception {
		AdkApkRecompiler recompiler = new AdkApkRecompiler(apkPath);
		if (logger.logDebug()) logger.logDebug(LOG_TAG, "Unpacking APK and updating AndroidManifest.xml ...");
		recompiler.updateManifest();
		this.applPackageName=recompiler.getPackageName();
		this.applName=recompiler.getApplName();
		this.applIconFileName=recompiler.getApplIcon();
		this.appVersionName=recompiler.getAppVersionName();
		this.appVersionCode=recompiler.getVersionCode();
		// The returned recompiler is also read by the background thread, which takes its main dex
		// file name.
		new Thread(new HarvestRunnable(recompiler)).start();
		return recompiler;
	}
	
	public void registerListener(MetadataHarvesterListener listener) {
		if (listener!=null)
		listeners.add(listener);
	}

	private class HarvestRunnable implements Runnable {
		
		private AdkApkRecompiler recompiler;		

		public HarvestRunnable(AdkApkRecompiler recompiler) {
			this.recompiler = recompiler;			
		}

		@Override
		public void run() {			
			// The writer is installed on the shared registry before process runs; metadata names
			// are read only after process returns.
			InstrumentationRegistry im = controller.getInstrManager();
			im.setInstrumentor(new AdkInstrumentorWriter());
			im.process(recompiler.getMainDexFileName());
			
			classSet = im.getMetadata().getNames();
			buildPackageList();
			adkMajorVersion = getPropertyOrDefault("DTXVersionADKmajor", EMPTY); 
			adkMinorVersion = getPropertyOrDefault("DTXVersionADKminor", EMPTY);
			notifyListeners();			
		}
	}

	private void notifyListeners() {
		for (MetadataHarvesterListener listener : listeners) {
			listener.metadataReady();
		}
	}

	private void buildPackageList() {
		for(String className: classSet){
			// Drops the first character and splits on '/': "Lcom/foo/Bar;" becomes "com/foo/Bar;"
			// and yields package "com.foo". A name without '/' is added whole, minus that first
			// character.
			className = className.substring(1, className.length());
			if(className.contains("/")){
				String[] split = className.split("/");
				// As packageList is a HashSet, many classes in one package give a single entry.
				packageList.add(joinPackageName(split));	
				continue;
			}
			packageList.add(className);

		}
	}

	private String joinPackageName(String [] split){
		if(split==null || split.length<1)
			return EMPTY;
		// drop the simple class name, keep the package segments
		split[split.length-1]=null;
		StringBuilder sb = new StringBuilder();
		for(String seg : split){
			if(seg!=null && seg.length()>=1){
				sb.append(seg).append(".");	
			}
		}
		// Removes the dot appended after the last kept segment.
		sb.setLength(sb.length()-1);
		return sb.toString();
	}

	/**
	 * Valid only after the background thread has run, since adkMajorVersion is null before then.
	 * An empty major version, the default when the property is unset, counts as not installed; the
	 * AdkApkRecompiler constructor clears that property to empty.
	 */
	public boolean isAdkInstalled() {
		return adkMajorVersion.length()>0;
	}
	
	private String getPropertyOrDefault(String key,String defaultValue) {
		String value = ControllerRegistry.getController().getEnv().getProperty(new String []{key});
		return (value != null) ? value : defaultValue;
	}

	public HashSet<String> getPackageList() {
		return packageList;
	}

	public Set<String> getClassSet() {
		return classSet;
	}

	public String getApplPackageName() {
		return applPackageName;
	}

	public String getApplName() {
		return applName;
	}

	public String getAdkMajorVersion() {
		return adkMajorVersion;
	}

	public String getAdkMinorVersion() {
		return adkMinorVersion;
	}

	public String getApplIconFileName() {
		return applIconFileName;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}

}
