// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.writer.io.MemoryDataStore;
import org.jf.dexlib2.writer.pool.DexPool;
import org.ow2.asmdex.structureWriter.ConstantPool;

/**
 * Collects the classes it is visited with and writes them as one DEX file. dexlib2 lays out the
 * file and turns a const-string into const-string/jumbo where the string index needs it.
 */
public class ApplicationWriter extends ApplicationVisitor {

	private final List<ClassWriter> classes = new ArrayList<ClassWriter>();
	private final ConstantPool constantPool = new ConstantPool();

	public ApplicationWriter() {
		super(262144, null);
	}

	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature,
			String superName, String[] interfaces) {
		ClassWriter cw = new ClassWriter(api, access, name, superName, interfaces);
		classes.add(cw);
		return cw;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	/**
	 * The DEX file of every class visited so far.
	 */
	public byte[] toByteArray() throws IOException {
		DexPool pool = new DexPool(Opcodes.getDefault());
		for (ClassWriter cw : classes) {
			pool.internClass(cw.toClassDef());
		}
		MemoryDataStore store = new MemoryDataStore();
		pool.writeTo(store);
		return store.getData();
	}
}
