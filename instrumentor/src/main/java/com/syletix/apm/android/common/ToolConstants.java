/*
 * Package-private string constants shared by the tools in this package: the log tag prefix, two
 * key names, command-line usage and log messages, the prefix for derived output file names, and
 * the manifest permission tag.
 */
package com.syletix.apm.android.common;

public class ToolConstants {
	static final String logPrefix = "caa-j";
	static final String toolPathsKey = "TOOL_PATHS";	
	static final String fwApkDirKey = "FW_APK_DIR";
	static final String usageMessage = "Need an input DEX file "
			+ "(optionally followed by an output DEX file) name";
	static final String inputFileLabel = "Input file: ";
	static final String outputFileLabel = "Output file: ";
	static final String failureMessage = "The operation failed";
	static final String createdSuffix = " created";
	static final String newFilePrefix = "new-";
	static final String usesPermissionTag = "uses-permission";
}
