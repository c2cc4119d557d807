package com.syletix.apm.common.control;

import com.syletix.apm.common.diag.crash.CrashListenerRegistry;
import com.syletix.apm.common.diag.crash.ICrashListener;
import com.syletix.apm.common.diag.event.BaseDiagContainer;
import com.syletix.apm.common.diag.event.IDiagContainer;
import com.syletix.apm.common.diag.logging.BaseLogger;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.env.BaseEnvironment;
import com.syletix.apm.common.env.IEnvironment;
import com.syletix.apm.common.event.MessageRouter;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.util.Utility;

import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the logger, environment and diagnostics. Each is created by reflection from a class name
 * in config, falling back to the Base implementation.
 */
public class BaseController implements IController {

	private static final String LOGTAG = "caa-c" + BaseController.class.getSimpleName();
	
	protected static final String CONFIG_FILE_NAME = "controller.properties";

	/*
	 * Configuration attributes of this controller, filled from hard-coded defaults and the controller.properties resource.
	 */
	protected Properties config = null;

	protected ILogger logger = null;

	protected IEnvironment env = null;

	protected IDiagContainer diagContainer = null;

	/*
	 * The presence of constructor means that every class extending from this class is expected to support a zero-arg
	 * constructor.
	 */
	public BaseController() {

		// Must exist before init() runs, because init() writes the defaults into it.
		config = new Properties();
		
		// init() is overridable and runs from the constructor, so a subclass override runs before
		// that subclass's own field initializers.
		init();

		return;
	}

	/**
	 * Hard-coded config and then override the config with the config specified in the properties file
	 */
	protected void init() {

		/**
		 * Tolerate the absence of the properties file by assigning values here as the very least default values 
		 */
		config.setProperty("comp.diag.logger.class", "com.syletix.apm.common.diag.logging.BaseLogger");

		// The logger is created before the properties file is read, so the missing-file error
		// below has a logger to report through.
		initLogger();

		InputStream istream = BaseController.class.getResourceAsStream(CONFIG_FILE_NAME);
		
		if(istream != null) {
			Properties p = Utility.loadResource(istream);
			// A logger or collector class named in the file replaces the one built so far.
			updateConfig(p);
		}
		else {
			logger.logError(LOGTAG, "Failed to load the based controller configuration");
		}
		
	}

	public ILogger getLogger() {
		if (logger == null) {
			initLogger();
		}

		return logger;
	}

	public IDiagContainer getDiagContainer() {

		if (diagContainer == null) {
			initDiagnostics();
		}

		return diagContainer;
	}

	public IEnvironment getEnv() {

		if (env == null) {
			initEnv();
		}

		return env;
	}

	public MessageRouter getMessageRouter() {
		return MessageRouter.getInstance();
	}

	public InstrumentationRegistry getInstrManager() {
		return InstrumentationRegistry.getInstance();
	}

	/**
	 * Only requests shutdown of the shared router. The logger, environment and diagnostics are
	 * left as they are.
	 */
	public void shutdown() {

		/*
		 * Request the shutdown of the message router
		 */
		if (getMessageRouter() != null) {
			getMessageRouter().requestShutdown();
		}

	}

	@Override
	public void registerCrashHandler() {
		initCrashListener();
	}

	/**
	 * Logger and diagnostics are rebuilt at once when their class changes. The environment is only
	 * cleared and is rebuilt on the next getEnv(). The crash listener class is only stored and
	 * takes effect on registerCrashHandler().
	 */
	@Override
	public void updateConfig(Properties p) {
		
		if(p == null)
			return ;

		if(updateProperty("comp.env.class", p)) {
			env = null;
		}

		if (updateProperty("comp.diag.logger.class", p)) {
			logger = null;
			initLogger();
		}

		if(updateProperty("comp.diag.collector.class", p)) {
			diagContainer = null;
			initDiagnostics();
		}

		updateProperty("comp.diag.crashlistener.class", p);

	}
	
	/**
	 * Copies one key into config and returns whether it was written. A key absent from the new
	 * properties keeps its old value.
	 */
	protected boolean updateProperty(String key, Properties newProperties) {
		
		String newValue = newProperties.getProperty(key);

		String oldValue = config.getProperty( key);
		
		if(newValue == null) {
			return false;
		}
		
		if(oldValue == newValue) {
			return false;
		}
		else {
			config.setProperty(key, newValue);
			return true;
		}		
		
	}

	// diagnostics

	protected void initLogger() {

		/*
		 * Create a logger based on the property defined in the configuration or fall back to a BaseLogger if either the configuration doesn't have the property or the
		 * creation of the logger (as indicated by the property) failed. This is to ensure that a BaseLogger is always instantiated.
		 */
		String loggerClassName = config.getProperty("comp.diag.logger.class");

		if (loggerClassName != null) {
			try {

				@SuppressWarnings("unchecked")
				Class<ILogger> clazz = (Class<ILogger>) Class.forName(loggerClassName);

				// The class needs a public no-arg constructor. On any failure the BaseLogger
				// fallback below applies.
				logger = clazz.newInstance();

			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		if (logger == null) {
			logger = new BaseLogger();
		}

		if (logger.logDebug()) {
			logger.logDebug(LOGTAG, "Logger initialized using " + logger.getClass().getName());
		}
	}

	protected void initDiagnostics() {

		String clsName = config.getProperty("comp.diag.collector.class");

		if (clsName != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<IDiagContainer> cla = (Class<IDiagContainer>) Class.forName(clsName);

				diagContainer = cla.newInstance();
			} catch (Exception e) {
				getLogger().logError(LOGTAG, "Failed to initialize diagnostics class " + clsName, e);
			}
		}
		
		if(diagContainer == null) {
			diagContainer = new BaseDiagContainer("comp.diag.collector.class");
		}

		// Reads the logger field directly. The constructor's init() has set it before this can
		// run.
		if (logger.logDebug()) {
			logger.logDebug(LOGTAG, "Diagnostics initialized using " + diagContainer.getClass().getName());
		}
	}

	// env

	protected void initEnv() {

		String clsName = config.getProperty("comp.env.class");

		if (clsName != null) {
			try {

				//Based on the name, use Reflection to instantiate this env object
				@SuppressWarnings("unchecked")
				Class<IEnvironment> clazz = (Class<IEnvironment>) Class.forName(clsName);
				
				//Use the default no-arg constructor to instantiate it
				env = clazz.newInstance();
				
			} catch (Exception e) {
				getLogger().logError(LOGTAG, "Failed to instantiate env " + clsName, e);
			}
		}		
		
		if (env == null) {
			env = new BaseEnvironment();
		}

		if (logger.logDebug()) {
			getLogger().logDebug(LOGTAG, "Environment initialized using " + env.getClass().getName());
		}
	}
	
	/**
	 * Registers nothing when the property is absent. The listener class is only loaded here, never
	 * by updateConfig().
	 */
	protected void initCrashListener() {
		
		String clsName = config.getProperty("comp.diag.crashlistener.class");

		if (clsName != null) {
			try {

				@SuppressWarnings("unchecked")
				Class<ICrashListener> clazz = (Class<ICrashListener>)Class.forName(clsName);
				ICrashListener listener = clazz.newInstance();
				
				CrashListenerRegistry.registerListener(listener);
				
				getLogger().logInfo(LOGTAG, "Crash listener initialized using " + clsName);
			} catch (Exception e) {
				getLogger().logError(LOGTAG, "Failed to instantiate crash listner using " + clsName, e);
			}
		}
		else {
			getLogger().logError(LOGTAG, "Failed to instantiate crash listener " + clsName);
		}
		
	}

}
