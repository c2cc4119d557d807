// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.Format;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MethodImplementationBuilder;
import org.jf.dexlib2.builder.SwitchLabelElement;
import org.jf.dexlib2.builder.instruction.*;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.ow2.asmdex.structureCommon.Label;
import org.ow2.asmdex.structureWriter.Method;
import org.ow2.asmdex.structureWriter.Prototype;

/**
 * Builds one method with dexlib2's MethodImplementationBuilder; the method joins its class at
 * visitEnd. Branch widths and payload alignment are fixed by dexlib2. Switch and fill-array
 * payloads go after the last instruction. Line numbers and local variables are placed at their
 * labels once all labels are placed.
 */
public class MethodWriter extends MethodVisitor {

	private static final Opcodes OPCODES = Opcodes.getDefault();

	private final ClassWriter owner;
	private final Method method;
	private final MethodImplementationBuilder builder = new MethodImplementationBuilder(0);
	private final Map<Label, String> labelNames = new IdentityHashMap<Label, String>();
	private final List<BuilderInstruction> payloads = new ArrayList<BuilderInstruction>();
	private final List<Runnable> debugItems = new ArrayList<Runnable>();
	private final List<Annotation> annotations = new ArrayList<Annotation>();
	private final List<List<Annotation>> parameterAnnotations = new ArrayList<List<Annotation>>();
	private String[] parameterNames;
	private boolean hasCode;
	private int registers;

	MethodWriter(ClassWriter owner, int access, String name, String desc) {
		super(owner.api, null);
		this.owner = owner;
		method = new Method(name, new Prototype(desc), access);
		for (int i = 0; i < method.getNbParameters(); i++) {
			parameterAnnotations.add(new ArrayList<Annotation>());
		}
	}

	public Method getMethod() {
		return method;
	}

	@Override
	public void visitParameters(String[] names) {
		parameterNames = names;
	}

	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return ClassWriter.collect(api, annotations, desc, visible);
	}

	@Override
	public AnnotationVisitor visitParameterAnnotation(int parameter, String desc,
			boolean visible) {
		return ClassWriter.collect(api, parameterAnnotations.get(parameter), desc, visible);
	}

	@Override
	public void visitCode() {
		hasCode = true;
	}

	@Override
	public void visitMaxs(int registers, int ins) {
		this.registers = registers;
	}

	@Override
	public void visitInsn(int opcode) {
		add(new BuilderInstruction10x(op(opcode)));
	}

	@Override
	public void visitIntInsn(int opcode, int register) {
		add(new BuilderInstruction11x(op(opcode), register));
	}

	@Override
	public void visitVarInsn(int opcode, int register, int value) {
		visitVarInsn(opcode, register, (long) value);
	}

	@Override
	public void visitVarInsn(int opcode, int register, long value) {
		Opcode o = op(opcode);
		int v = (int) value;
		switch (o.format) {
		case Format11n:
			add(new BuilderInstruction11n(o, register, v));
			break;
		case Format21s:
			add(new BuilderInstruction21s(o, register, v));
			break;
		case Format21ih:
			add(new BuilderInstruction21ih(o, register, v));
			break;
		case Format21lh:
			add(new BuilderInstruction21lh(o, register, value));
			break;
		case Format31i:
			add(new BuilderInstruction31i(o, register, v));
			break;
		default:
			add(new BuilderInstruction51l(o, register, value));
		}
	}

	@Override
	public void visitStringInsn(int opcode, int register, String string) {
		Opcode o = op(opcode);
		Reference r = new ImmutableStringReference(string);
		add(o == Opcode.CONST_STRING_JUMBO ? new BuilderInstruction31c(o, register, r)
				: new BuilderInstruction21c(o, register, r));
	}

	@Override
	public void visitTypeInsn(int opcode, int destReg, int refReg, int sizeReg, String type) {
		Opcode o = op(opcode);
		Reference r = new ImmutableTypeReference(type);
		if (o == Opcode.INSTANCE_OF || o == Opcode.NEW_ARRAY) {
			add(new BuilderInstruction22c(o, destReg, o == Opcode.NEW_ARRAY ? sizeReg : refReg, r));
		} else {
			add(new BuilderInstruction21c(o, destReg, r));
		}
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc, int valueReg,
			int objectReg) {
		Opcode o = op(opcode);
		Reference r = new ImmutableFieldReference(owner, name, desc);
		add(o.format == Format.Format22c
				? new BuilderInstruction22c(o, valueReg, objectReg, r)
				: new BuilderInstruction21c(o, valueReg, r));
	}

	/**
	 * @throws IllegalArgumentException for a register above 15 in a non-range invoke
	 */
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc,
			int[] registers) {
		Prototype p = new Prototype(desc);
		Reference r = new ImmutableMethodReference(owner, name,
				Arrays.asList(p.getParameterTypes().getTypeList()), p.getReturnType());
		add(invoke(op(opcode), registers, r));
	}

	@Override
	public void visitMultiANewArrayInsn(String type, int[] registers) {
		boolean range = registers.length > 5;
		for (int reg : registers) {
			range |= reg > 15;
		}
		add(invoke(range ? Opcode.FILLED_NEW_ARRAY_RANGE : Opcode.FILLED_NEW_ARRAY, registers,
				new ImmutableTypeReference(type)));
	}

	@Override
	public void visitOperationInsn(int opcode, int destReg, int srcReg1, int srcReg2,
			int value) {
		Opcode o = op(opcode);
		switch (o.format) {
		case Format12x:
			add(new BuilderInstruction12x(o, destReg, srcReg1));
			break;
		case Format22x:
			add(new BuilderInstruction22x(o, destReg, srcReg1));
			break;
		case Format32x:
			add(new BuilderInstruction32x(o, destReg, srcReg1));
			break;
		case Format22b:
			add(new BuilderInstruction22b(o, destReg, srcReg1, value));
			break;
		case Format22s:
			add(new BuilderInstruction22s(o, destReg, srcReg1, value));
			break;
		default:
			add(new BuilderInstruction23x(o, destReg, srcReg1, srcReg2));
		}
	}

	@Override
	public void visitArrayLengthInsn(int destReg, int arrayReg) {
		add(new BuilderInstruction12x(Opcode.ARRAY_LENGTH, destReg, arrayReg));
	}

	@Override
	public void visitArrayOperationInsn(int opcode, int valueReg, int arrayReg, int indexReg) {
		add(new BuilderInstruction23x(op(opcode), valueReg, arrayReg, indexReg));
	}

	@Override
	public void visitFillArrayDataInsn(int arrayReg, Object[] data) {
		int width = data.length == 0 || data[0] instanceof Byte ? 1 : data[0] instanceof Short ? 2
				: data[0] instanceof Integer ? 4 : 8;
		List<Number> elements = new ArrayList<Number>();
		for (Object d : data) {
			elements.add((Number) d);
		}
		add(new BuilderInstruction31t(Opcode.FILL_ARRAY_DATA, arrayReg,
				payload(new BuilderArrayPayload(width, elements))));
	}

	@Override
	public void visitJumpInsn(int opcode, Label label, int regA, int regB) {
		Opcode o = op(opcode);
		org.jf.dexlib2.builder.Label target = label(label);
		switch (o.format) {
		case Format10t:
			add(new BuilderInstruction10t(o, target));
			break;
		case Format20t:
			add(new BuilderInstruction20t(o, target));
			break;
		case Format30t:
			add(new BuilderInstruction30t(o, target));
			break;
		case Format21t:
			add(new BuilderInstruction21t(o, regA, target));
			break;
		default:
			add(new BuilderInstruction22t(o, regA, regB, target));
		}
	}

	@Override
	public void visitTableSwitchInsn(int register, int min, int max, Label dflt,
			Label[] targets) {
		List<org.jf.dexlib2.builder.Label> labels = new ArrayList<org.jf.dexlib2.builder.Label>();
		for (Label l : targets) {
			labels.add(label(l));
		}
		add(new BuilderInstruction31t(Opcode.PACKED_SWITCH, register,
				payload(new BuilderPackedSwitchPayload(min, labels))));
	}

	@Override
	public void visitLookupSwitchInsn(int register, Label dflt, int[] keys, Label[] targets) {
		List<SwitchLabelElement> elements = new ArrayList<SwitchLabelElement>();
		for (int i = 0; i < keys.length; i++) {
			elements.add(new SwitchLabelElement(keys[i], label(targets[i])));
		}
		add(new BuilderInstruction31t(Opcode.SPARSE_SWITCH, register,
				payload(new BuilderSparseSwitchPayload(elements))));
	}

	@Override
	public void visitLabel(Label label) {
		builder.addLabel(name(label));
	}

	@Override
	public void visitLineNumber(final int line, final Label start) {
		debugItems.add(() -> label(start).getLocation().addLineNumber(line));
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		if (type == null) {
			builder.addCatch(label(start), label(end), label(handler));
		} else {
			builder.addCatch(type, label(start), label(end), label(handler));
		}
	}

	@Override
	public void visitLocalVariable(String name, String desc, String signature, Label start,
			Label end, int register) {
		visitLocalVariable(name, desc, signature, start, Arrays.asList(end),
				new ArrayList<Label>(), register);
	}

	@Override
	public void visitLocalVariable(final String name, final String desc, final String signature,
			final Label start, final List<Label> ends, final List<Label> restarts,
			final int register) {
		debugItems.add(() -> {
			if (start != null) {
				label(start).getLocation().addStartLocal(register, ref(name),
						desc == null ? null : new ImmutableTypeReference(desc), ref(signature));
			}
			for (Label end : ends) {
				label(end).getLocation().addEndLocal(register);
			}
			for (Label restart : restarts) {
				label(restart).getLocation().addRestartLocal(register);
			}
		});
	}

	/**
	 * Builds the method and adds it to its class.
	 */
	@Override
	public void visitEnd() {
		MethodImplementation impl = null;
		if (hasCode) {
			for (int i = 0; i < payloads.size(); i++) {
				builder.addLabel("payload" + i);
				builder.addInstruction(payloads.get(i));
			}
			for (Runnable item : debugItems) {
				item.run();
			}
			MethodImplementation built = builder.getMethodImplementation();
			int size = 0;
			for (Instruction i : built.getInstructions()) {
				size += i.getCodeUnits();
			}
			method.setCodeItem(new Method.CodeItem(size));
			impl = new ImmutableMethodImplementation(registers, built.getInstructions(),
					built.getTryBlocks(), built.getDebugItems());
		}
		List<MethodParameter> parameters = new ArrayList<MethodParameter>();
		String[] types = method.getPrototype().getParameterTypes().getTypeList();
		for (int i = 0; i < types.length; i++) {
			String name = parameterNames != null && i < parameterNames.length
					? parameterNames[i] : null;
			parameters.add(new ImmutableMethodParameter(types[i],
					new HashSet<Annotation>(parameterAnnotations.get(i)), name));
		}
		owner.methods.add(new ImmutableMethod(owner.getName(), method.getMethodName(),
				parameters, method.getPrototype().getReturnType(), method.getAccess(),
				new HashSet<Annotation>(annotations), null, impl));
	}

	private void add(BuilderInstruction instruction) {
		hasCode = true;
		builder.addInstruction(instruction);
	}

	private static Opcode op(int opcode) {
		Opcode o = OPCODES.getOpcodeByValue(opcode);
		if (o == null) {
			throw new IllegalArgumentException("Unknown opcode " + opcode);
		}
		return o;
	}

	/**
	 * The non-range form takes at most 5 registers of 4 bits; dexlib2 rejects others with
	 * IllegalArgumentException.
	 */
	private static BuilderInstruction invoke(Opcode o, int[] regs, Reference r) {
		if (o.format == Format.Format3rc) {
			return new BuilderInstruction3rc(o, regs.length == 0 ? 0 : regs[0], regs.length, r);
		}
		int[] c = Arrays.copyOf(regs, 5);
		return new BuilderInstruction35c(o, regs.length, c[0], c[1], c[2], c[3], c[4], r);
	}

	private org.jf.dexlib2.builder.Label payload(BuilderInstruction payload) {
		payloads.add(payload);
		return builder.getLabel("payload" + (payloads.size() - 1));
	}

	private String name(Label label) {
		String name = labelNames.get(label);
		if (name == null) {
			name = "label" + labelNames.size();
			labelNames.put(label, name);
		}
		return name;
	}

	private org.jf.dexlib2.builder.Label label(Label label) {
		return builder.getLabel(name(label));
	}

	private static ImmutableStringReference ref(String s) {
		return s == null ? null : new ImmutableStringReference(s);
	}
}
