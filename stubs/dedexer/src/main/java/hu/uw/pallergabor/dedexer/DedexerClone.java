package hu.uw.pallergabor.dedexer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.util.MethodUtil;
import org.jf.dexlib2.util.SyntheticAccessorResolver;

/**
 * Stand-in for the dedexer (outside code that can't be had), written from its callers: only the
 * members they use. The work is handed to baksmali (disassembly) and dexlib2 (register look-up).
 * Arguments are those of the dedexer's command line: "-d" OUTPUT_FOLDER DEX_FILE.
 */
public class DedexerClone {
	/** The sub folder of the -d folder that run() writes the smali files to. */
	public static final String OUTPUT_SUBFOLDER = "dedexer";

	private final File dexFile;
	private final File outFolder;
	private DexBackedDexFile dex;
	/** "Lcls;->name(params)ret" to the this register, for methods with code. */
	private Map<String, Integer> thisRegisters;

	public DedexerClone(String[] args) {
		String folder = ".";
		String file = null;
		for (int i = 0; i < args.length; i++) {
			if ("-d".equals(args[i]) && i + 1 < args.length) {
				folder = args[++i];
			} else if (!args[i].startsWith("-")) {
				file = args[i];
			}
		}
		if (file == null) {
			throw new IllegalArgumentException("No DEX file given");
		}
		dexFile = new File(file);
		outFolder = new File(folder, OUTPUT_SUBFOLDER);
	}

	/** Disassembles the DEX into smali files under OUTPUT_FOLDER/dedexer, one file per class. */
	public void run() {
		BaksmaliOptions options = new BaksmaliOptions();
		options.syntheticAccessorResolver = new SyntheticAccessorResolver(dex().getOpcodes(), dex().getClasses());
		int jobs = Runtime.getRuntime().availableProcessors();
		if (!Baksmali.disassembleDexFile(dex(), outFolder, jobs, options)) {
			throw new RuntimeException("Disassembly of " + dexFile + " failed");
		}
	}

	/**
	 * Returns the register of this (the first parameter register) for a method with code, or -1
	 * when the class or method is not in the DEX or has no code.
	 * @param cls the class name without L and ;, e.g. com/foo/Bar
	 * @param method modifiers, name and descriptor, e.g. "public final run(ILjava/lang/String;)V"
	 */
	public synchronized int getThisRegister(String cls, String method) {
		if (thisRegisters == null) {
			thisRegisters = new HashMap<String, Integer>();
			for (ClassDef cd : dex().getClasses()) {
				for (Method m : cd.getMethods()) {
					MethodImplementation impl = m.getImplementation();
					if (impl != null) {
						thisRegisters.put(key(cd.getType(), m.getName() + descriptor(m)),
								impl.getRegisterCount() - MethodUtil.getParameterRegisterCount(m));
					}
				}
			}
		}
		// The modifiers are left out: name and descriptor hold no spaces.
		String sig = method.trim().substring(method.trim().lastIndexOf(' ') + 1);
		Integer reg = thisRegisters.get(key("L" + cls + ";", sig));
		return reg == null ? -1 : reg;
	}

	private static String key(String type, String sig) {
		return type + "->" + sig;
	}

	private static String descriptor(Method m) {
		StringBuilder sb = new StringBuilder("(");
		for (CharSequence p : m.getParameterTypes()) {
			sb.append(p);
		}
		return sb.append(')').append(m.getReturnType()).toString();
	}

	private synchronized DexBackedDexFile dex() {
		if (dex == null) {
			try {
				// No opcodes given: dexlib2 takes them from the DEX version.
				dex = DexFileFactory.loadDexFile(dexFile, null);
			} catch (IOException e) {
				throw new RuntimeException("Cannot read " + dexFile, e);
			}
		}
		return dex;
	}
}
