/*
 * Builds app.apk in the temporary folder and runs MultidexTools' main in a child JVM with the
 * action and options as system properties, then reads the files it writes. apk makes the manifest
 * with aapt and writes classes.dex and optional classes2.dex straight into the zip with dexlib2,
 * using cls, method and invoke to assemble the classes. Outputs are read back through dexlib2 as
 * sorted sets of type names from fillers and classes, so the assertions compare class membership
 * only. run starts each child in the temporary folder.
 */
package com.syletix.apm.android.common.multidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syletix.apm.android.common.BuildToolRunner;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.writer.pool.DexPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MultidexTools' three actions (GenerateMetadata, SplitDex, MultidexPreprocess), run as a user
 * runs them in a child JVM, on app.apk: a binary manifest from aapt naming ".App", a classes.dex
 * (App, Helper, Refs, then the 40 classes f/C00..f/C39 of 200 methods each) and a classes2.dex,
 * both made with dexlib2.
 */
public class MultidexToolsTest {
	/**
	 * Descriptor prefix of every class defined in the test DEX files.
	 */
	private static final String P = "Lcom/example/md/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generateMetadataWritesEachDexFilesMetadataAndCounts() throws Exception {
		// The tool's work folder is named after the APK and sits beside it.
		File dir = new File(apk(0, true).getParent(), "app");
		String out = tool("GenerateMetadata");
		assertTrue(out, out.startsWith("exit 0"));
		for (String dex : new String[] { "classes.dex", "classes2.dex" }) {
			assertTrue(out, new File(dir, dex + ".metadata.txt").length() > 0);
			assertTrue(out, new File(dir, dex + ".appMetadata.ser").length() > 0);
		}
		// 43 classes, 2 placeholders (Application, Object); 8000 + 4 methods
		assertTrue(out, out.contains("classes.dex metadata class count: 45, method count: 8004"));
		assertTrue(out, out.contains("com.example.md: 43"));
		// classes2.dex holds Extra and its placeholder superclass Object: 2 classes, and the one
		// method x.
		assertTrue(out, out.contains("classes2.dex metadata class count: 2, method count: 1"));

		apk(0, false);
		out = tool("GenerateMetadata");
		assertTrue(out, out.startsWith("exit 0") && out.contains("app.apk contains only one DEX file"));
		assertFalse(new File(dir, "classes.dex.metadata.txt").exists());

		// No apkFile property is given, so the tool must fail with the apkFile message.
		out = run(java("-DactionToPerform=GenerateMetadata"));
		assertTrue(out, !out.startsWith("exit 0") && out.contains("apkFile property must be an Android APK file"));
	}

	@Test
	public void splitDexMovesTheTailClassesToPartTwo() throws Exception {
		File dex = new File(apk(0, true).getParent(), "app/classes.dex");
		// dexToSplit names the entry of the APK to split.
		String out = tool("SplitDex", "-DdexToSplit=classes.dex");
		assertTrue(out, out.startsWith("exit 0"));
		// The part names are appended to the DEX file's path, giving classes.dexsplitPart1.dex.
		File part1 = new File(dex.getPath() + "splitPart1.dex");
		File part2 = new File(dex.getPath() + "splitPart2.dex");
		// the tail of at least the default move count, 7000 methods: C05..C39
		assertEquals(fillers(5, 40), classes(part2));
		// Part one keeps all that is not moved: C00..C04 and the three app classes.
		Set<String> head = fillers(0, 5);
		head.addAll(Arrays.asList(P + "App;", P + "Helper;", P + "Refs;"));
		assertEquals(head, classes(part1));
		head.addAll(fillers(5, 40));
		// The union of both parts equals the original's class set, so no class was lost.
		assertEquals(classes(dex), head);
		assertEquals(0, BuildToolRunner.dexdumpTest(part1.getPath()));
		assertEquals(0, BuildToolRunner.dexdumpTest(part2.getPath()));
	}

	@Test
	public void multidexPreprocessSplitsTheLargeDexKeepingTheAppClassInThePrimary() throws Exception {
		// 53000 calls from Refs to external methods, which the tool must now split up.
		apk(53000, true);
		// Moving 3000 methods means the last 15 fillers, at 200 each.
		String out = tool("MultidexPreprocess", "-DmoveMethodCount=3000");
		assertTrue(out, out.startsWith("exit 0"));
		// App.onCreate calls Helper.init: Helper is collected
		String collected = out.substring(out.indexOf("Fully recursive class references"));
		// The first line after the header is the set of collected classes, which must include
		// Helper.
		assertTrue(out, collected.substring(0, collected.indexOf('\n')).contains(P + "Helper;"));
		File pre = new File(tmp.getRoot(), "app-multidexPreprocess.apk");
		List<Set<String>> dexes = new ArrayList<Set<String>>();
		// A null class loader opens the APK through the default zip file system provider.
		try (FileSystem zip = FileSystems.newFileSystem(pre.toPath(), (ClassLoader) null)) {
			for (String name : new String[] { "classes.dex", "classes2.dex", "classes3.dex" }) {
				File dex = new File(tmp.getRoot(), "out-" + name);
				Files.copy(zip.getPath(name), dex.toPath());
				assertEquals(name, 0, BuildToolRunner.dexdumpTest(dex.getPath()));
				dexes.add(classes(dex));
			}
			// Exactly three DEX files: primary, split tail, and the shifted classes2.
			assertFalse(Files.exists(zip.getPath("classes4.dex")));
		}
		assertTrue(dexes.get(0).containsAll(Arrays.asList(P + "App;", P + "Helper;", P + "Refs;")));
		assertTrue(dexes.get(0).containsAll(fillers(0, 25)));
		// 3 app classes plus C00..C24 make 28, that is 43 minus the 15 moved.
		assertEquals(43 - 15, dexes.get(0).size());
		// the tail of 3000 methods: C25..C39
		assertEquals(fillers(25, 40), dexes.get(1));
		// The original classes2.dex moves up to classes3.dex unchanged.
		assertEquals(Collections.singleton(P + "two/Extra;"), dexes.get(2));
	}

	/**
	 * tmp/app.apk, with classes2.dex when twoDex; Refs calls refs outside methods.
	 */
	private File apk(int refs, boolean twoDex) throws Exception {
		File manifest = new File(tmp.getRoot(), "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.md\"><application android:name=\".App\"/></manifest>");
		File apk = new File(tmp.getRoot(), "app.apk");
		// No -S option, so the APK holds only the binary manifest before the DEX files are added.
		assertTrue(run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).startsWith("exit 0"));
		List<ClassDef> main = new ArrayList<ClassDef>();
		String app = "Landroid/app/Application;";
		// 0x10001 marks a public constructor; invoke-direct passes its one register, this, to
		// Application's constructor.
		main.add(cls("App", app, method("<init>", 0x10001, 1, invoke(Opcode.INVOKE_DIRECT, 1, app, "<init>")),
				method("onCreate", 1, 1, invoke(Opcode.INVOKE_SUPER, 1, app, "onCreate"),
						invoke(Opcode.INVOKE_STATIC, 0, P + "Helper;", "init"))));
		main.add(cls("Helper", null, method("init", 9, 0)));
		Instruction[] calls = new Instruction[refs];
		for (int i = 0; i < refs; i++) {
			// i / 100 picks the class and i % 100 the method: i = 250 calls Lext/E2;->m50, so each
			// external class gets up to 100 methods.
			calls[i] = invoke(Opcode.INVOKE_STATIC, 0, "Lext/E" + i / 100 + ";", "m" + i % 100);
		}
		main.add(cls("Refs", null, method("run", 9, 0, calls)));
		for (String name : fillers(0, 40)) {
			Method[] ms = new Method[200];
			for (int j = 0; j < ms.length; j++) {
				ms[j] = method("m" + j, 9, 0);
			}
			// Strips P and the trailing semicolon, turning the descriptor into a name like "f/C05"
			// for cls.
			main.add(cls(name.substring(P.length(), name.length() - 1), null, ms));
		}
		try (FileSystem zip = FileSystems.newFileSystem(apk.toPath(), (ClassLoader) null)) {
			// The zip file system writes each DEX as a new entry of the APK.
			dex(zip, "classes.dex", main);
			if (twoDex) {
				dex(zip, "classes2.dex", Collections.singletonList(cls("two/Extra", null, method("x", 9, 0))));
			}
		}
		return apk;
	}

	private void dex(FileSystem zip, String name, List<ClassDef> classes) throws Exception {
		File dex = new File(tmp.getRoot(), "in-" + name);
		// DexPool.writeTo writes to a path, so the DEX goes to a file first and is then copied
		// into the zip.
		DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), classes));
		Files.copy(dex.toPath(), zip.getPath(name));
	}

	private static ClassDef cls(String name, String superName, Method... methods) {
		List<Method> ms = new ArrayList<Method>();
		for (Method m : methods) {
			// Re-creates each method with this class as its defining class, because method()
			// leaves it null; every method is void and takes no parameters.
			ms.add(new ImmutableMethod(P + name + ";", m.getName(), null, "V", m.getAccessFlags(), null, null,
					m.getImplementation()));
		}
		return new ImmutableClassDef(P + name + ";", 1, superName == null ? "Ljava/lang/Object;" : superName,
				null, null, null, null, ms);
	}

	private static Method method(String name, int access, int registers, Instruction... code) {
		List<Instruction> insns = new ArrayList<Instruction>(Arrays.asList(code));
		// return-void is always appended, so even an empty code list gives a valid body.
		insns.add(new ImmutableInstruction10x(Opcode.RETURN_VOID));
		return new ImmutableMethod(null, name, null, "V", access, null, null,
				new ImmutableMethodImplementation(registers, insns, null, null));
	}

	private static Instruction invoke(Opcode op, int regs, String owner, String name) {
		// Format 35c with regs as its register count and every register number 0, so one register
		// means v0.
		return new ImmutableInstruction35c(op, regs, 0, 0, 0, 0, 0,
				new ImmutableMethodReference(owner, name, null, "V"));
	}

	private static Set<String> fillers(int from, int to) {
		Set<String> names = new TreeSet<String>();
		for (int i = from; i < to; i++) {
			// Two digits: 5 gives Lcom/example/md/f/C05;. The TreeSet makes equality independent
			// of order.
			names.add(String.format("%sf/C%02d;", P, i));
		}
		return names;
	}

	private static Set<String> classes(File dex) throws Exception {
		Set<String> names = new TreeSet<String>();
		for (ClassDef c : DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses()) {
			names.add(c.getType());
		}
		return names;
	}

	/** Runs MultidexTools' main in a child JVM on tmp/app.apk. */
	private String tool(String action, String... props) throws Exception {
		List<String> cmd = java("-DapkFile=" + new File(tmp.getRoot(), "app.apk"), "-DactionToPerform=" + action);
		// Inserting before the last element, the main class name, keeps every option a system
		// property of the child JVM.
		cmd.addAll(cmd.size() - 1, Arrays.asList(props));
		return run(cmd);
	}

	private static List<String> java(String... props) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(Arrays.asList(props));
		// The options are placed before -cp and the main class, so the JVM reads them as system
		// properties rather than program arguments.
		cmd.addAll(Arrays.asList("-DTOOL_PATHS=/usr/bin", "-cp", System.getProperty("java.class.path"),
				MultidexTools.class.getName()));
		return cmd;
	}

	private String run(String... cmd) throws Exception {
		return run(Arrays.asList(cmd));
	}

	private String run(List<String> cmd) throws Exception {
		// The child runs in the temporary folder, so outputs it writes by relative path land
		// there.
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return "exit " + p.waitFor() + "\n" + out;
	}
}
