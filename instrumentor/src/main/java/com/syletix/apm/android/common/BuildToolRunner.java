package com.syletix.apm.android.common;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the Android build tools that the tools in this package rely on.
 */
public class BuildToolRunner {

	/**
	 * Checks a DEX file with Debian's "dexdump -c" (verify the checksum and the file layout).
	 * Returns dexdump's exit value, 0 when the file is valid, or -1 when dexdump could not be run.
	 */
	public static int dexdumpTest(String dex) {
		ProcessBuilder pb = new ProcessBuilder("dexdump", "-c", dex);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			return pb.start().waitFor();
		} catch (IOException ex) {
			return -1;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * Decodes an APK with Debian's apktool: "apktool d -s -f -o <parentDir>/<apk name less
	 * extension> <apk>" (plus "-p <dir>" when FW_APK_DIR is set). The folder then holds
	 * AndroidManifest.xml as text XML, the classes*.dex files undisassembled and assets/; -f
	 * replaces an earlier folder of that name. apktool moves versionCode, versionName and
	 * uses-sdk out of the manifest into apktool.yml; they are put back into the manifest (see
	 * restoreManifestInfo). Returns apktool's exit value, 0 on success, or -1 when apktool could
	 * not be run.
	 */
	public static int decodeApk(String apk, String parentDir) {
		// "abc.apk" -> "abc"
		String name = new File(apk).getName();
		int dotIdx = name.lastIndexOf('.');
		if (dotIdx > 0) {
			name = name.substring(0, dotIdx);
		}
		File out = new File(parentDir, name);
		int rc = runApktool(out, apk, "d", "-s", "-f");
		if (rc == 0) {
			restoreManifestInfo(out);
		}
		return rc;
	}

	/**
	 * Builds a decoded folder back with apktool ("apktool b -o <folder>/build/apktool.apk
	 * <folder>"), which leaves the binary AndroidManifest.xml in <folder>/build/apk. Returns
	 * apktool's exit value, 0 on success, or -1 when apktool could not be run.
	 */
	public static int buildApk(String folder) {
		return runApktool(new File(folder, "build" + File.separator + "apktool.apk"), folder, "b");
	}

	/**
	 * Runs "apktool <flags> -o <out> [-p $FW_APK_DIR] <input>". Returns apktool's exit value, or
	 * -1 when apktool could not be run.
	 */
	private static int runApktool(File out, String input, String... flags) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(findTool("apktool"));
		cmd.addAll(Arrays.asList(flags));
		cmd.add("-o");
		cmd.add(out.getAbsolutePath());
		String fwApkDir = getSetting(ToolConstants.fwApkDirKey);
		if (fwApkDir != null) {
			cmd.add("-p");
			cmd.add(fwApkDir);
		}
		cmd.add(input);
		try {
			return Utility.syncExecProcess(cmd, null, ControllerRegistry.getController().getLogger());
		} catch (IOException ex) {
			ControllerRegistry.getController().getLogger().logError(ToolConstants.logPrefix + "BuildToolRunner",
					"Cannot run " + cmd.get(0), ex);
			return -1;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * Returns the java executable of the running JVM (<java.home>/bin/java), or "java" from the
	 * PATH when it is not there.
	 */
	public static String getJavaPath() {
		String exe = System.getProperty("os.name").toLowerCase().contains("windows") ? "java.exe" : "java";
		File java = new File(System.getProperty("java.home"), "bin" + File.separator + exe);
		return java.isFile() ? java.getAbsolutePath() : exe;
	}

	/**
	 * Returns the path of the named tool in the first TOOL_PATHS folder that holds it, or the
	 * bare name, which the PATH then resolves. TOOL_PATHS is a list of folders separated by
	 * File.pathSeparator (":" on Linux).
	 */
	static String findTool(String tool) {
		String toolPaths = getSetting(ToolConstants.toolPathsKey);
		if (toolPaths != null) {
			for (String dir : toolPaths.split(File.pathSeparator)) {
				File f = new File(dir.trim(), tool);
				if (!dir.trim().isEmpty() && f.isFile() && f.canExecute()) {
					return f.getAbsolutePath();
				}
			}
		}
		return tool;
	}

	/**
	 * The system property of that name, else the environment variable, else null (empty counts
	 * as unset).
	 */
	private static String getSetting(String key) {
		String value = System.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			value = System.getenv(key);
		}
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	// "  versionCode: '3'" in apktool.yml
	private static final Pattern ymlEntry = Pattern.compile(
			"^\\s+(minSdkVersion|targetSdkVersion|maxSdkVersion|versionCode|versionName):\\s*(.*?)\\s*$");

	/**
	 * Copies versionCode and versionName from the decoded folder's apktool.yml back onto the
	 * manifest element of its AndroidManifest.xml, and the sdk values as a uses-sdk element, each
	 * only when the manifest lacks it. apktool.yml keeps its values. A missing or unreadable file
	 * leaves the manifest as apktool wrote it.
	 */
	static void restoreManifestInfo(File folder) {
		File manifest = new File(folder, "AndroidManifest.xml");
		File yml = new File(folder, "apktool.yml");
		try {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (String line : Files.readAllLines(yml.toPath(), StandardCharsets.UTF_8)) {
				Matcher m = ymlEntry.matcher(line);
				if (m.matches()) {
					String value = m.group(2);
					// YAML quoting: 'it''s' -> it's, "x" -> x; null means no value
					if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
						value = value.substring(1, value.length() - 1).replace("''", "'");
					} else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1);
					} else if (value.isEmpty() || "null".equals(value) || "~".equals(value)) {
						continue;
					}
					values.put(m.group(1), value);
				}
			}
			String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
			int tagStart = xml.indexOf("<manifest");
			int tagEnd = (tagStart < 0) ? -1 : xml.indexOf('>', tagStart);
			if (tagEnd < 0) {
				return;
			}
			String startTag = xml.substring(tagStart, tagEnd);
			StringBuilder attrs = new StringBuilder();
			for (String key : new String[] { "versionCode", "versionName" }) {
				if (values.containsKey(key) && !startTag.contains("android:" + key + "=")) {
					attrs.append(" android:").append(key).append("=\"").append(escapeXml(values.get(key))).append('"');
				}
			}
			StringBuilder usesSdk = new StringBuilder();
			if (!xml.contains("<uses-sdk")) {
				for (String key : new String[] { "minSdkVersion", "targetSdkVersion", "maxSdkVersion" }) {
					if (values.containsKey(key)) {
						usesSdk.append(" android:").append(key).append("=\"").append(escapeXml(values.get(key))).append('"');
					}
				}
			}
			if (attrs.length() == 0 && usesSdk.length() == 0) {
				return;
			}
			// A self-closing manifest element (no children) ends in "/>".
			int insertAt = (xml.charAt(tagEnd - 1) == '/') ? tagEnd - 1 : tagEnd;
			StringBuilder out = new StringBuilder(xml);
			if (usesSdk.length() > 0 && insertAt == tagEnd) {
				out.insert(tagEnd + 1, "\n    <uses-sdk" + usesSdk + "/>");
			}
			out.insert(tagStart + "<manifest".length(), attrs);
			Files.write(manifest.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			ControllerRegistry.getController().getLogger().logWarn(ToolConstants.logPrefix + "BuildToolRunner",
					"Cannot restore the manifest's version and sdk values: " + ex);
		}
	}

	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
