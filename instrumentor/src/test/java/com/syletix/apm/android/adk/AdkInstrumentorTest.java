/*
 * Runs the instrumentor's main class in a child JVM on the APK that TestApk builds, then opens the
 * APK it writes and checks the DEX code, the binary manifest and the runtime properties asset.
 * instrument writes a properties file holding the two required entries plus the test's own lines,
 * java builds the command line, and run starts it and returns "exit N" followed by the merged
 * output, which assertOk and the message checks read. dex, extract, find and calls load one DEX
 * entry of the result with dexlib2 and list the invocations made by one method in order. Those
 * lists are how each test tells where callback calls were inserted. Results land in a testapp
 * folder beside the input APK.
 */
package com.syletix.apm.android.adk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import com.syletix.apm.android.common.DexTools;

import java.util.Vector;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.writer.pool.DexPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The instrumentor run as a user runs it, in its own JVM, on the small app that TestApk builds, with
 * the runtime callbacks and the agent stand-in as its -dep jars.
 */
public class AdkInstrumentorTest {

	/**
	 * Type descriptor of the callback class in DEX form; calls() yields entries such as CB +
	 * "->onCreate" to compare against.
	 */
	static final String CB = "Lcom/syletix/apm/common/android/adk/Callback;";
	/**
	 * Passed as one comma-separated -dep argument; the relative paths resolve against the
	 * directory the tests run in, so both sibling module jars must already be built there.
	 */
	static final String DEPS = new File("../adk-callbacks/target/Callbacks.jar").getAbsolutePath() + ","
			+ new File("../stubs/agent/target/DynatraceUEM.jar").getAbsolutePath();
	/**
	 * Package prefix of the test app's types; appending "MainActivity;" completes a descriptor.
	 */
	static final String APP = "Lcom/example/testapp/";

	/**
	 * Each test gets a fresh folder, so outputs of earlier runs cannot satisfy a later assertion.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instrumentsLifecycleHttpListenersManifestAndSecondaryDex() throws Exception {
		// true makes the manifest name .App, so App.onCreate becomes a lifecycle target checked
		// below.
		File apk = TestApk.build(tmp.getRoot(), true);
		// A second DEX entry, used to check that secondary DEX files are instrumented and their
		// originals kept.
		TestApk.addEntry(apk, "classes2.dex", extraDex());
		// Version code 42 reappears in the manifest as 0x2a, the verbose level makes the smali
		// disassembly appear in the work folder, and the password value is read back from the
		// generated class.
		String out = instrument(apk, "DTXUseGetTasksPermission=true", "DTXVersionCode=42", "DTXVersionName=v42",
				"DTXBKSFileName=my.bks", "DTXBKSPassword=secret", "DTXLogLevel=verbose");
		assertOk(out);
		File dist = new File(tmp.getRoot(), "testapp/dist/testapp.apk");
		DexFile dex = dex(dist, "classes.dex");
		// The rewritten primary DEX must pass dexdumpTest with a result of 0.
		assertEquals(0, com.syletix.apm.android.common.BuildToolRunner.dexdumpTest(extract(dist, "classes.dex").getPath()));
		// The classes of the -dep jars are merged into the primary DEX.
		assertNotNull(find(dex, CB));
		assertNotNull(find(dex, "Lcom/dynatrace/apm/uem/mobile/android/DynatraceUEM;"));

		// lifecycle: declared methods call Callback first, missing ones get stubs calling Callback then super
		assertTrue(calls(dex, APP + "MainActivity;", "onCreate").contains(CB + "->onCreate"));
		assertTrue(calls(dex, APP + "MainActivity;", "onResume").contains(CB + "->onResume"));
		// MainActivity declares no onStart, so the whole generated body is pinned: exactly the
		// callback, then the superclass call, nothing else.
		assertEquals(Arrays.asList(CB + "->onStart", "Landroid/app/Activity;->onStart"),
				calls(dex, APP + "MainActivity;", "onStart"));
		assertTrue(calls(dex, APP + "App;", "onCreate").contains(CB + "->onCreate"));
		// web requests go through Callback's wrappers
		List<String> net = calls(dex, APP + "Net;", "fetch");
		assertTrue(net.toString(), net.containsAll(Arrays.asList(CB + "->openConnection", CB + "->getResponseCode",
				CB + "->getInputStream")));
		assertTrue(calls(dex, APP + "Net;", "execute").toString(), calls(dex, APP + "Net;", "execute").contains(CB + "->execute"));
		// the listener: ENTER first, EXIT before it returns
		List<String> click = calls(dex, APP + "MainActivity$Click;", "onClick");
		// get(0) requires the ENTER call to be the very first invocation in onClick, not just
		// present.
		assertEquals(CB + "->onClick_ENTER", click.get(0));
		assertTrue(click.toString(), click.contains(CB + "->onClick_EXIT"));
		// a listener of the sherlock interface gets its callback too
		assertEquals(CB + "->onItemSelected_ENTER", calls(dex, APP + "MainActivity$Pick;", "onItemSelected").get(0));
		// the manifest names "MainActivity": AllMainActivity, whose name ends with it, is left alone
		assertFalse(calls(dex, APP + "AllMainActivity;", "onCreate").contains(CB + "->onCreate"));
		// the keystore password class, its constructor calling Object's
		assertEquals("secret", ((org.jf.dexlib2.iface.value.StringEncodedValue) find(dex,
				"Lcom/syletix/apm/common/android/adk/CallbackData;").getStaticFields().iterator().next().getInitialValue()).getValue());
		// An exact list, so the constructor invokes Object's constructor and nothing more.
		assertEquals(Arrays.asList("Ljava/lang/Object;-><init>"), calls(dex, "Lcom/syletix/apm/common/android/adk/CallbackData;", "<init>"));

		// the second DEX file is instrumented too, its original kept
		assertTrue(calls(dex(dist, "classes2.dex"), APP + "Extra;", "fetch").contains(CB + "->getResponseCode"));
		// The unmodified classes2.dex is kept in the work folder.
		assertTrue(new File(tmp.getRoot(), "testapp/orig-classes2.dex").isFile());
		// verbose mode: the dedexer's disassembly in the work folder
		assertTrue(new File(tmp.getRoot(), "testapp/dedexer/com/example/testapp/Net.smali").isFile());

		// aapt dumps the binary manifest as a text tree, so plain string searches work on it.
		String manifest = run("aapt", "d", "xmltree", dist.getPath(), "AndroidManifest.xml");
		for (String permission : new String[] { "READ_PHONE_STATE", "ACCESS_NETWORK_STATE", "GET_TASKS" }) {
			assertTrue(manifest, manifest.contains("android.permission." + permission));
		}
		// the app declares INTERNET itself: it stays once
		String internet = "=\"android.permission.INTERNET\"";
		// Equal first and last index means exactly one occurrence; contains is needed because both
		// indexes are -1 when the text is absent.
		assertTrue(manifest, manifest.contains(internet) && manifest.indexOf(internet) == manifest.lastIndexOf(internet));
		// aapt prints the integer version code in hex: 42 shows as "(type 0x10)0x2a".
		assertTrue(manifest, manifest.contains("(type 0x10)0x2a") && manifest.contains("\"v42\""));
		Properties runtime = new Properties();
		try (ZipFile zip = new ZipFile(dist)) {
			// The instrumentor stores its runtime settings as a properties file under assets in
			// the output APK.
			runtime.load(zip.getInputStream(zip.getEntry("assets/dtx-instr-runtime.properties")));
		}
		assertEquals("http://localhost/agent", runtime.getProperty("DTXAgentStartupPath"));
		assertEquals("app-id", runtime.getProperty("DTXApplicationID"));
		// Lifecycle monitoring was not set in this run yet reads "true", so the written asset
		// carries a value for it anyway.
		assertEquals("true", runtime.getProperty("DTXInstrumentLifecycleMonitoring"));
	}

	/**
	 * Three runs in separate folders a, b and c, so each run's testapp output folder is its own.
	 */
	@Test
	public void switchedOffPartsAndExcludedPackagesStayOut() throws Exception {
		// Built without an application class, so the manifest names none.
		File apk = TestApk.build(tmp.newFolder("a"), false);
		assertOk(instrument(apk, "DTXInstrumentLifecycleMonitoring=false", "DTXInstrumentAutoUserAction=false"));
		DexFile dex = dex(new File(apk.getParentFile(), "testapp/dist/testapp.apk"), "classes.dex");
		assertFalse(calls(dex, APP + "MainActivity;", "onCreate").contains(CB + "->onCreate"));
		// With auto user actions off, the listener gets no callback calls at all, not even ENTER.
		assertTrue(calls(dex, APP + "MainActivity$Click;", "onClick").stream().noneMatch(c -> c.startsWith(CB)));
		// Web request instrumentation is untouched by switching off the other two parts.
		assertTrue(calls(dex, APP + "Net;", "fetch").contains(CB + "->getResponseCode"));
		String manifest = run("aapt", "d", "xmltree", apk.getParentFile() + "/testapp/dist/testapp.apk", "AndroidManifest.xml");
		// With no application class of its own, the app's manifest now names the agent's
		// Application class.
		assertTrue(manifest, manifest.contains("com.dynatrace.android.app.Application"));

		apk = TestApk.build(tmp.newFolder("b"), true);
		assertOk(instrument(apk, "DTXInstrumentWebRequestTiming=false", "DTXInstrumentWebRequestTagging=false"));
		dex = dex(new File(apk.getParentFile(), "testapp/dist/testapp.apk"), "classes.dex");
		// With both timing and tagging off, fetch keeps its plain network calls.
		assertTrue(calls(dex, APP + "Net;", "fetch").stream().noneMatch(c -> c.startsWith(CB)));
		assertTrue(calls(dex, APP + "MainActivity;", "onCreate").contains(CB + "->onCreate"));

		apk = TestApk.build(tmp.newFolder("c"), true);
		TestApk.addEntry(apk, "classes2.dex", extraDex());
		assertOk(instrument(apk, "DTXExcludePackages=com.example.testapp", "DTXSpecialInstrOptions=4",
				"DTXExcludeDexFilenames=classes2.dex"));
		File dist = new File(apk.getParentFile(), "testapp/dist/testapp.apk");
		// No saved original means the excluded classes2.dex was not processed.
		assertFalse(new File(apk.getParentFile(), "testapp/orig-classes2.dex").exists());
		assertEquals(0, com.syletix.apm.android.common.BuildToolRunner.dexdumpTest(extract(dist, "classes.dex").getPath()));
		// The primary DEX stays valid, but Net, in the excluded package, gets no callback calls.
		assertTrue(calls(dex(dist, "classes.dex"), APP + "Net;", "fetch").stream().noneMatch(c -> c.startsWith(CB)));
	}

	@Test
	public void reportsUsageMissingPropertiesAndInstrumentedApks() throws Exception {
		File apk = TestApk.build(tmp.getRoot(), true);
		// Without -prop the instrumentor rejects the command line.
		String out = run(java(apk.getPath(), "-dep", DEPS));
		assertTrue(out, out.contains("Usage error!"));
		// A properties file with only an empty line lacks the required entries.
		out = run(java(apk.getPath(), "-dep", DEPS, "-prop", props(tmp.newFile("p.properties")).getPath()));
		assertTrue(out, out.contains("Invalid instrumentation properties!"));
		// The two properties that instrument() always writes are enough for a run to succeed.
		assertOk(instrument(apk));
		File again = new File(tmp.getRoot(), "again.apk");
		Files.copy(new File(tmp.getRoot(), "testapp/dist/testapp.apk").toPath(), again.toPath());
		out = instrument(again);
		// A copy of an instrumented APK is recognised and refused.
		assertTrue(out, out.contains("This APK already underwent auto-instrumentation."));
	}

	/**
	 * The app's primary DEX is padded past the method limit so the first attempt fails and the
	 * multidex preprocessor is tried.
	 */
	@Test
	public void retriesATooLargePrimaryDexThroughTheMultidexPreprocessor() throws Exception {
		File apk = TestApk.build(tmp.getRoot(), true);
		// a primary DEX of 61000 methods: the app's classes and 305 classes of 200 empty methods
		List<ClassDef> fillers = new ArrayList<ClassDef>();
		for (int c = 0; c < 305; c++) {
			List<Method> methods = new ArrayList<Method>();
			for (int m = 0; m < 200; m++) {
				// Flags 9 make each method public static, so with a body of only return-void it
				// needs 0 registers.
				methods.add(new ImmutableMethod(APP + "f/C" + c + ";", "m" + m, null, "V", 9, null, null,
						new ImmutableMethodImplementation(0, Arrays.asList(new ImmutableInstruction10x(Opcode.RETURN_VOID)), null, null)));
			}
			fillers.add(new ImmutableClassDef(APP + "f/C" + c + ";", 1, "Ljava/lang/Object;", null, null, null, null, methods));
		}
		File filler = new File(tmp.getRoot(), "fillers.dex");
		DexPool.writeTo(filler.getPath(), new ImmutableDexFile(Opcodes.getDefault(), fillers));
		// Merges the fillers with the app's own classes.dex from TestApk's build folder; the
		// result's path replaces the primary DEX entry.
		String merged = DexTools.mergeDex(new Vector<String>(Arrays.asList(filler.getPath())),
				new File(tmp.getRoot(), "build/classes.dex").getPath(), 0);
		TestApk.addEntry(apk, "classes.dex", new File(merged));
		TestApk.addEntry(apk, "classes2.dex", extraDex());

		// With a 50000 limit, a primary DEX of over 61000 methods is too large; after about 20000
		// methods move out, the test expects roughly 41000 to pass.
		String out = instrument(apk, "DTXMaxDexMethods=50000", "DTXMultidexMoveMethodCount=20000");
		assertOk(out);
		assertTrue(out, out.contains("starting multidex preprocessor"));
		// After the retry, output goes to a folder named after the APK with a
		// "-multidexPreprocess" suffix.
		File dist = new File(tmp.getRoot(), "testapp-multidexPreprocess/dist/testapp-multidexPreprocess.apk");
		assertEquals(0, com.syletix.apm.android.common.BuildToolRunner.dexdumpTest(extract(dist, "classes.dex").getPath()));
		assertNotNull(find(dex(dist, "classes.dex"), CB));

		// At 30000, even the roughly 41000 left after preprocessing is over the limit; one
		// "starting multidex preprocessor" line shows the retry happened only once.
		out = instrument(apk, "DTXMaxDexMethods=30000", "DTXMultidexMoveMethodCount=20000");
		// still too large after preprocessing: the second exception is thrown out, not retried
		assertTrue(out, !out.startsWith("exit 0") && out.contains("TooManyMethodsException: Primary dex contains too many methods")
				&& out.indexOf("starting multidex preprocessor") == out.lastIndexOf("starting multidex preprocessor"));
	}

	/**
	 * Writes instr.properties beside the APK, then appends the given lines; with none, only the
	 * two required entries remain.
	 */
	static String instrument(File apk, String... properties) throws Exception {
		File prop = props(new File(apk.getParentFile(), "instr.properties"), "DTXAgentStartupPath=http://localhost/agent",
				"DTXApplicationID=app-id");
		// Append mode keeps the required entries; props ended them with a newline, so the first
		// appended line starts a new line.
		try (FileOutputStream out = new FileOutputStream(prop, true)) {
			out.write(String.join("\n", properties).getBytes());
		}
		return run(java(apk.getPath(), "-dep", DEPS, "-prop", prop.getPath()));
	}

	/**
	 * Both checks are needed: exit code 0 and the instrumentor's own finish message.
	 */
	static void assertOk(String out) {
		assertTrue(out, out.startsWith("exit 0") && out.contains("Auto-Instrumentation finished"));
	}

	/**
	 * The trailing newline lets instrument() append further lines without joining them onto the
	 * last one.
	 */
	static File props(File file, String... lines) throws IOException {
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return file;
	}

	/**
	 * Uses the running JDK and the test class path, so the child JVM sees the instrumentor and its
	 * libraries as the test does.
	 */
	static String[] java(String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DTOOL_PATHS=/usr/bin", "-cp",
				System.getProperty("java.class.path"), AdkInstrumentor.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return cmd.toArray(new String[0]);
	}

	/**
	 * stderr is merged into stdout, so stack traces appear in the returned text; reading
	 * everything before waitFor keeps the child from blocking on a full pipe.
	 */
	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return "exit " + p.waitFor() + "\n" + out;
	}

	/**
	 * A second DEX file with one class that reads a response code.
	 */
	File extraDex() throws Exception {
		// newFolder fails if the folder exists, so each test can call extraDex only once.
		File src = new File(tmp.newFolder("extra"), "Extra.java");
		Files.write(src.toPath(), ("package com.example.testapp; public class Extra { int fetch(String u) throws Exception {"
				+ " return ((java.net.HttpURLConnection) new java.net.URL(u).openConnection()).getResponseCode(); } }").getBytes());
		// javac compiles for release 8, writing com/example/testapp/Extra.class under the extra
		// folder.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", src.getParent(),
				src.getPath()));
		// The source is removed so that only class files remain in the folder that dx reads.
		new File(src.getParent(), "Extra.java").delete();
		return TestApk.dex(new File(tmp.getRoot(), "classes2.dex"), src.getParentFile());
	}

	static File extract(File apk, String entry) throws IOException {
		// createTempFile already makes an empty file, which is why the copy below needs
		// REPLACE_EXISTING.
		File out = File.createTempFile("entry", ".dex");
		try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry(entry))) {
			Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return out;
	}

	static DexFile dex(File apk, String entry) throws IOException {
		return DexFileFactory.loadDexFile(extract(apk, entry), Opcodes.getDefault());
	}

	/**
	 * Returns null when the DEX holds no such type; calls() then fails with a
	 * NullPointerException.
	 */
	static ClassDef find(DexFile dex, String type) {
		for (ClassDef c : dex.getClasses()) {
			if (c.getType().equals(type)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The methods that a method of the class invokes, as "Lowner;->name", in order.
	 */
	static List<String> calls(DexFile dex, String type, String method) {
		List<String> calls = new ArrayList<String>();
		for (Method m : find(dex, type).getMethods()) {
			// Every overload with the name is walked; methods without a body, such as abstract or
			// native ones, are skipped.
			if (m.getName().equals(method) && m.getImplementation() != null) {
				for (Instruction i : m.getImplementation().getInstructions()) {
					// Only method references count; string, type and field references are ignored.
					if (i instanceof ReferenceInstruction && ((ReferenceInstruction) i).getReference() instanceof MethodReference) {
						MethodReference r = (MethodReference) ((ReferenceInstruction) i).getReference();
						calls.add(r.getDefiningClass() + "->" + r.getName());
					}
				}
			}
		}
		return calls;
	}
}
