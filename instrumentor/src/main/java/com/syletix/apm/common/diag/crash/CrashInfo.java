/*
 * Records an uncaught throwable's text and a fault location taken from its root cause's stack,
 * then formats them as a one-line description or a multi-line report. The constructor runs
 * analyze, which stores toString() as the reason and calls locate to fill faultLine and
 * lineNumber. getFaultLine and describe read those fields, while formatLocation with a prefix
 * re-runs locate and overwrites them.
 */
package com.syletix.apm.common.diag.crash;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;
import com.syletix.apm.common.util.Utility;

/**
 * Describes a crash: the reason and the location where it occurred.
 */
public class CrashInfo {

	private static final String logTag = "caa-c" + CrashInfo.class.getSimpleName();

	/**
	 * Resolved once at class load from the registry, so if no controller exists yet, first use of
	 * this class creates the default one.
	 */
	protected static final ILogger logger = ControllerRegistry.getController().getLogger();
	
	protected Throwable throwable;
	
	protected String reason = null;

	/**
	 * Identifies the fault line in the exception.
	 */
	protected String faultLine = null; // method where the bad things happen

	/**
	 * Stays -1 when the root cause has no stack frames, so getFaultLine then yields "null:-1".
	 */
	protected int lineNumber = -1; // Line number where the bad things happen

	public CrashInfo(Thread th, Throwable t) {
		if(t == null) {
			throw new IllegalArgumentException("Expect a non null throwable!");
		}
		
		this.throwable = t;
		
		analyze(th);
		
	}

	/**
	 * Line separator string.
	 */
	protected String lineSeparator() {
		return Utility.LINE_SEPARATOR;
	}
	
	protected void analyze(Thread th) {
		
		if (logger.logDebug()) {
			String post = "";
			if (th != null) {
				post = " (in thread " + th.getName() + ") ...";
			}
			logger.logDebug(logTag, "Processing exception" + post, throwable);
		}
		
		// With a null prefix, locate records the first frame without checking class names.
		final String packagePrefix = null;

		this.reason = throwable.toString(); 

		locate(packagePrefix);
	}

	/**
	 * Goes only one level deep: for A caused by B caused by C, this returns B, not C.
	 */
	private Throwable getRootCause() {
		Throwable rootError = throwable.getCause();
		if (rootError == null) {
			rootError = throwable;
		}
		return rootError;
	}

	protected void locate(String packagePrefix) {

		final Throwable rootError = getRootCause();

		//
		// record the first stack element, or the first one whose class
		// starts with the given prefix
		//
		final StackTraceElement[] stack = rootError.getStackTrace();
		if (stack == null || stack.length < 1) {
			return;
		}
		try {

			int cnt = 0;
			while (cnt < stack.length) {
				StackTraceElement se = stack[cnt];
				if (packagePrefix == null) {
					recordElement(se);
					break;
				}

				String cl = se.getClassName();
				if (cl.startsWith(packagePrefix)) {
					recordElement(se);
					break;
				}

				cnt++;
			}

			// Falls back to the top frame when no class matches the prefix, but only while
			// lineNumber is still negative, so after an earlier successful locate the previous
			// location is kept.
			if (packagePrefix != null && this.lineNumber < 0) {
				recordElement(stack[0]);
			}

		} catch (Exception e) {
			logger.logError(logTag, "Failed to determined the crash method ... " + e.toString());
		}
	}

	protected void recordElement(StackTraceElement stacktraceElement) {
		this.lineNumber = stacktraceElement.getLineNumber();
		this.faultLine = stacktraceElement.getClassName() + "." + stacktraceElement.getMethodName();
	}

	public String getThrowableClass() {
		return this.throwable.getClass().getName();
	}

	public String describe() {
		return this.reason + " near/at " + getFaultLine();
	}

	/**
	 * Display id for class.method of the statement where the fault occurred.
	 */
	public String getFaultLine() {
		return formatLocation(null);
	}

	public String formatLocation(String packagePrefix) {
		if (packagePrefix != null) {
			locate(packagePrefix);
		}
		return this.faultLine + ":" + this.lineNumber;
	}

	public StringBuilder getReport(int maxFrames) {

		// A positive maxFrames gives one truncated trace; zero or negative walks the whole cause
		// chain, starting at the root cause.
		if (maxFrames > 0) {
			return getTopFrames(maxFrames);
		}

		StringBuilder sb = new StringBuilder(describe() + lineSeparator());
		Throwable cause = getRootCause();
		while (cause != null) {

			sb.append("Caused by: " + cause.toString() + lineSeparator());

			StackTraceElement[] trace = cause.getStackTrace();
			for (int i = 0; i < trace.length; i++) {
				sb.append("  at " + trace[i] + lineSeparator());
			}

			cause = cause.getCause();
		}

		return sb;
	}

	protected StringBuilder getTopFrames(int maxFrames) {

		StringBuilder sb = new StringBuilder(describe() + lineSeparator());

		Throwable cause = getRootCause();
		StackTraceElement[] trace = cause.getStackTrace();
		// Clamped so that, for example, maxFrames 10 on a 4-frame trace prints 4 lines without
		// indexing past the end.
		if(maxFrames > trace.length) {
			maxFrames = trace.length;
		}
		for (int i = 0; i < maxFrames; i++) {
			sb.append("at " + trace[i] + lineSeparator());
		}

		return sb;
	}

}
