/*
 * Shared constants for the callback code: a runtime properties file name, the property keys used
 * with it, a class and field name held as text, a separator and placeholder strings, and enums
 * naming web request methods and request states.
 */
package com.syletix.apm.common.android.adk;

final class CbConstants {
	static final String  LOG_PREFIX = "caa-a";

	/**
	 * Name of the runtime properties file; the PROP_ keys below are key strings, grouped by the
	 * area they configure.
	 */
	static final String  PROP_RUNTIME_FNAME = "dtx-instr-runtime.properties";

	static final String  PROP_LOG_LEVEL = "DTXLogLevel";
	static final String  PROP_NO_BG_SEND_MODE = "DTXDisableBackgroundModeSend";
	static final String  PROP_COOKIE_STR = "DTXMonitorCookie";
	static final String  PROP_COOKIE_DOMAINS = "DTXSetCookiesForDomain";

	/* instrumentation related properties*/
	static final String PROP_INSTR_LC = "DTXInstrumentLifecycleMonitoring" ;
	static final String PROP_INSTR_WR_TAG = "DTXInstrumentWebRequestTagging" ;
	static final String PROP_INSTR_WR_TIME = "DTXInstrumentWebRequestTiming" ;
	static final String PROP_INSTR_WRAP_WR_IN_ACTION = "DTXInstrumentWebRequestActionWrapping";

	/* crash related properties*/
	static final String PROP_CRASH_ENABLE = "DTXCrashReportingEnabled";
	static final String PROP_CRASH_SEND_DATA = "DTXSendCrashReports";

	/* startup related properties */
	static final String PROP_STARTUP_AGENT_PATH = "DTXAgentStartupPath" ;
	static final String PROP_STARTUP_APP_ID = "DTXApplicationID" ;
	static final String PROP_STARTUP_USE_ANY_CERT = "DTXAllowAnyCert" ;
	static final String PROP_STARTUP_BKS_FNAME = "DTXBKSFileName" ;

	/* application type */
	static final String PROP_APP_TYPE = "DTXAppType";

	/* name assignment related properties*/
	static final String PROP_ACTION_ANNO_VALUE_OF = "DTXNameUseValueOf";

	/* Web Request related properties */
	static final String PROP_WR_SHOW_FULL_URL = "DTXShowFullWebRequestURL";

	/* private data object related */
	static final String FIELD_ADK_CBDATA_SUKSPW = "STARTUP_KEYSTORE_PW";

	/**
	 * Fully qualified class name kept as plain text, so it has to be kept in step if that class is
	 * renamed or moved.
	 */
	static final String CLASS_ADK_CBDATA = "com.syletix.apm.common.android.adk.CallbackData";

	/**
	 * The constants are spelled like method names, so name() yields text such as getResponseCode.
	 */
	enum WrMethod{
		getInputStream, getOutputStream, getResponseCode, execute
	};
	
	/**
	 * Three stages of a web request: before it runs, after it succeeds, and after it fails.
	 */
	enum WrStates {
		PRE_EXEC, POST_EXEC_OK, POST_EXEC_ERR
	};

	static final String HTTP_METHOD_POST = "POST";

	/**
	 * Separator character, the ampersand, used between fields.
	 */
	static final char FIELD_SEP = '&';
	static final String NA = "NA";
	static final String SLASH = "/";

}
