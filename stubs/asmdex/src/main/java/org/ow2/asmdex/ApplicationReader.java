// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.ExceptionHandler;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.iface.TryBlock;
import org.jf.dexlib2.iface.debug.DebugItem;
import org.jf.dexlib2.iface.debug.EndLocal;
import org.jf.dexlib2.iface.debug.LineNumber;
import org.jf.dexlib2.iface.debug.LocalInfo;
import org.jf.dexlib2.iface.debug.RestartLocal;
import org.jf.dexlib2.iface.debug.StartLocal;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.SwitchElement;
import org.jf.dexlib2.iface.instruction.ThreeRegisterInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;
import org.jf.dexlib2.iface.instruction.formats.ArrayPayload;
import org.jf.dexlib2.iface.instruction.SwitchPayload;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.util.MethodUtil;
import org.ow2.asmdex.structureCommon.Label;

/**
 * Reads a DEX file with dexlib2 and drives a visitor through its classes in stored order. Per
 * method: visitParameters, annotations, visitCode, visitMaxs(registers, ins), the try/catch blocks,
 * then at each instruction its labels and line numbers and one visit call, then the labels after
 * the last instruction, the local variables and visitEnd. Signatures and exceptions stay in the
 * dalvik annotations, so the array arguments they would fill are null.
 */
public class ApplicationReader {

	private final DexBackedDexFile dex;

	public ApplicationReader(int api, File file) throws IOException {
		dex = DexFileFactory.loadDexFile(file, null);
	}

	/**
	 * The flags are not used.
	 */
	public void accept(ApplicationVisitor av, int flags) {
		for (ClassDef c : dex.getClasses()) {
			String[] interfaces = c.getInterfaces().toArray(new String[0]);
			ClassVisitor cv = av.visitClass(c.getAccessFlags(), c.getType(), null,
					c.getSuperclass(), interfaces);
			if (cv == null) {
				continue;
			}
			cv.visit(0, c.getAccessFlags(), c.getType(), null, c.getSuperclass(), interfaces);
			if (c.getSourceFile() != null) {
				cv.visitSource(c.getSourceFile(), null);
			}
			annotations(c.getAnnotations(), cv::visitAnnotation);
			for (Field f : c.getFields()) {
				FieldVisitor fv = cv.visitField(f.getAccessFlags(), f.getName(), f.getType(), null,
						f.getInitialValue());
				if (fv != null) {
					annotations(f.getAnnotations(), fv::visitAnnotation);
					fv.visitEnd();
				}
			}
			for (Method m : c.getMethods()) {
				method(cv, m);
			}
			cv.visitEnd();
		}
		av.visitEnd();
	}

	private static void annotations(Set<? extends Annotation> set,
			BiFunction<String, Boolean, AnnotationVisitor> visit) {
		for (Annotation a : set) {
			AnnotationVisitor v = visit.apply(a.getType(),
					a.getVisibility() == AnnotationVisibility.RUNTIME);
			if (v != null) {
				for (AnnotationElement e : a.getElements()) {
					v.visit(e.getName(), e.getValue());
				}
				v.visitEnd();
			}
		}
	}

	private void method(ClassVisitor cv, Method m) {
		MethodVisitor mv = cv.visitMethod(m.getAccessFlags(), m.getName(),
				m.getReturnType() + String.join("", m.getParameterTypes()), null, null);
		if (mv == null) {
			return;
		}
		List<? extends MethodParameter> params = m.getParameters();
		String[] names = new String[params.size()];
		boolean named = false;
		for (int i = 0; i < names.length; i++) {
			names[i] = params.get(i).getName();
			named |= names[i] != null;
		}
		if (named) {
			mv.visitParameters(names);
		}
		annotations(m.getAnnotations(), mv::visitAnnotation);
		for (int i = 0; i < names.length; i++) {
			final int p = i;
			annotations(params.get(i).getAnnotations(),
					(type, visible) -> mv.visitParameterAnnotation(p, type, visible));
		}
		MethodImplementation impl = m.getImplementation();
		if (impl != null) {
			code(mv, impl, MethodUtil.getParameterRegisterCount(m));
		}
		mv.visitEnd();
	}

	@SuppressWarnings("unchecked")
	private void code(MethodVisitor mv, MethodImplementation impl, int ins) {
		Map<Integer, Instruction> at = new TreeMap<Integer, Instruction>();
		TreeMap<Integer, Label> labels = new TreeMap<Integer, Label>();
		int end = 0;
		for (Instruction i : impl.getInstructions()) {
			at.put(end, i);
			end += i.getCodeUnits();
		}
		for (Map.Entry<Integer, Instruction> e : at.entrySet()) {
			Instruction i = e.getValue();
			if (i instanceof OffsetInstruction && i.getOpcode() != Opcode.FILL_ARRAY_DATA) {
				int target = e.getKey() + ((OffsetInstruction) i).getCodeOffset();
				if (i.getOpcode() == Opcode.PACKED_SWITCH || i.getOpcode() == Opcode.SPARSE_SWITCH) {
					label(labels, e.getKey() + i.getCodeUnits());
					for (SwitchElement s : ((SwitchPayload) at.get(target)).getSwitchElements()) {
						label(labels, e.getKey() + s.getOffset());
					}
				} else {
					label(labels, target);
				}
			}
		}
		for (TryBlock<? extends ExceptionHandler> t : impl.getTryBlocks()) {
			label(labels, t.getStartCodeAddress());
			label(labels, t.getStartCodeAddress() + t.getCodeUnitCount());
			for (ExceptionHandler h : t.getExceptionHandlers()) {
				label(labels, h.getHandlerCodeAddress());
			}
		}
		// Lines, and per local variable its start item, end labels and restart labels. A variable
		// that is a named parameter has no start item.
		List<LineNumber> lines = new ArrayList<LineNumber>();
		List<Object[]> locals = new ArrayList<Object[]>();
		Map<Integer, Object[]> open = new HashMap<Integer, Object[]>();
		for (DebugItem d : impl.getDebugItems()) {
			Label l = label(labels, d.getCodeAddress());
			if (d instanceof LineNumber) {
				l.setLine(((LineNumber) d).getLineNumber());
				lines.add((LineNumber) d);
				continue;
			}
			int reg = d instanceof StartLocal ? ((StartLocal) d).getRegister()
					: d instanceof RestartLocal ? ((RestartLocal) d).getRegister()
					: d instanceof EndLocal ? ((EndLocal) d).getRegister() : -1;
			if (reg < 0) {
				continue;
			}
			Object[] local = open.get(reg);
			if (local == null || d instanceof StartLocal) {
				local = new Object[] { d, d instanceof StartLocal ? l : null,
						new ArrayList<Label>(), new ArrayList<Label>(), reg };
				open.put(reg, local);
				locals.add(local);
			}
			if (d instanceof EndLocal) {
				((List<Label>) local[2]).add(l);
			} else if (d instanceof RestartLocal) {
				((List<Label>) local[3]).add(l);
			}
		}

		mv.visitCode();
		mv.visitMaxs(impl.getRegisterCount(), ins);
		for (TryBlock<? extends ExceptionHandler> t : impl.getTryBlocks()) {
			for (ExceptionHandler h : t.getExceptionHandlers()) {
				mv.visitTryCatchBlock(labels.get(t.getStartCodeAddress()),
						labels.get(t.getStartCodeAddress() + t.getCodeUnitCount()),
						labels.get(h.getHandlerCodeAddress()), h.getExceptionType());
			}
		}
		int done = -1;
		int line = 0;
		for (Map.Entry<Integer, Instruction> e : at.entrySet()) {
			int address = e.getKey();
			Instruction i = e.getValue();
			Instruction next = at.get(address + i.getCodeUnits());
			// Payloads come with their instruction; dexlib2 aligns them again with its own nop.
			if (i.getOpcode().format.isPayloadFormat || (i.getOpcode() == Opcode.NOP
					&& next != null && next.getOpcode().format.isPayloadFormat)) {
				continue;
			}
			for (Label l : labels.subMap(done, false, address, true).values()) {
				mv.visitLabel(l);
			}
			for (; line < lines.size() && lines.get(line).getCodeAddress() <= address; line++) {
				mv.visitLineNumber(lines.get(line).getLineNumber(),
						labels.get(lines.get(line).getCodeAddress()));
			}
			done = address;
			insn(mv, address, i, at, labels);
		}
		for (Label l : labels.tailMap(done, false).values()) {
			l.setMethodEnd();
			mv.visitLabel(l);
		}
		for (; line < lines.size(); line++) {
			mv.visitLineNumber(lines.get(line).getLineNumber(),
					labels.get(lines.get(line).getCodeAddress()));
		}
		for (Object[] local : locals) {
			LocalInfo info = (LocalInfo) local[0];
			mv.visitLocalVariable(info.getName(), info.getType(), info.getSignature(),
					(Label) local[1], (List<Label>) local[2], (List<Label>) local[3],
					(Integer) local[4]);
		}
	}

	private static Label label(TreeMap<Integer, Label> labels, int address) {
		Label l = labels.get(address);
		if (l == null) {
			l = new Label(address);
			labels.put(address, l);
		}
		return l;
	}

	private void insn(MethodVisitor mv, int address, Instruction i, Map<Integer, Instruction> at,
			TreeMap<Integer, Label> labels) {
		Opcode o = i.getOpcode();
		int op = dex.getOpcodes().getOpcodeValue(o);
		int a = i instanceof OneRegisterInstruction ? ((OneRegisterInstruction) i).getRegisterA() : 0;
		int b = i instanceof TwoRegisterInstruction ? ((TwoRegisterInstruction) i).getRegisterB() : 0;
		int c = i instanceof ThreeRegisterInstruction
				? ((ThreeRegisterInstruction) i).getRegisterC() : 0;
		Reference r = i instanceof ReferenceInstruction
				? ((ReferenceInstruction) i).getReference() : null;
		switch (o.format) {
		case Format10x:
			mv.visitInsn(op);
			break;
		case Format11x:
			mv.visitIntInsn(op, a);
			break;
		case Format12x:
			if (o == Opcode.ARRAY_LENGTH) {
				mv.visitArrayLengthInsn(a, b);
			} else {
				mv.visitOperationInsn(op, a, b, 0, 0);
			}
			break;
		case Format22x:
		case Format32x:
			mv.visitOperationInsn(op, a, b, 0, 0);
			break;
		case Format23x:
			// 0x44-0x51: aget and aput
			if (op >= 0x44 && op <= 0x51) {
				mv.visitArrayOperationInsn(op, a, b, c);
			} else {
				mv.visitOperationInsn(op, a, b, c, 0);
			}
			break;
		case Format22b:
		case Format22s:
			mv.visitOperationInsn(op, a, b, 0, (int) ((WideLiteralInstruction) i).getWideLiteral());
			break;
		case Format11n:
		case Format21s:
		case Format21ih:
		case Format21lh:
		case Format31i:
		case Format51l:
			long value = ((WideLiteralInstruction) i).getWideLiteral();
			if (o.setsWideRegister()) {
				mv.visitVarInsn(op, a, value);
			} else {
				mv.visitVarInsn(op, a, (int) value);
			}
			break;
		case Format21c:
		case Format22c:
		case Format31c:
			if (r instanceof StringReference) {
				mv.visitStringInsn(op, a, ((StringReference) r).getString());
			} else if (r instanceof FieldReference) {
				FieldReference f = (FieldReference) r;
				mv.visitFieldInsn(op, f.getDefiningClass(), f.getName(), f.getType(), a, b);
			} else {
				boolean newArray = o == Opcode.NEW_ARRAY;
				mv.visitTypeInsn(op, a, newArray ? 0 : b, newArray ? b : 0,
						((TypeReference) r).getType());
			}
			break;
		case Format10t:
		case Format20t:
		case Format30t:
		case Format21t:
		case Format22t:
			mv.visitJumpInsn(op, labels.get(address + ((OffsetInstruction) i).getCodeOffset()),
					a, b);
			break;
		case Format31t:
			Instruction payload = at.get(address + ((OffsetInstruction) i).getCodeOffset());
			if (o == Opcode.FILL_ARRAY_DATA) {
				mv.visitFillArrayDataInsn(a, elements((ArrayPayload) payload));
				break;
			}
			List<? extends SwitchElement> elements = ((SwitchPayload) payload).getSwitchElements();
			int[] keys = new int[elements.size()];
			Label[] targets = new Label[keys.length];
			for (int k = 0; k < keys.length; k++) {
				keys[k] = elements.get(k).getKey();
				targets[k] = labels.get(address + elements.get(k).getOffset());
			}
			Label dflt = labels.get(address + i.getCodeUnits());
			if (o == Opcode.PACKED_SWITCH) {
				int min = keys.length == 0 ? 0 : keys[0];
				mv.visitTableSwitchInsn(a, min, min + keys.length - 1, dflt, targets);
			} else {
				mv.visitLookupSwitchInsn(a, dflt, keys, targets);
			}
			break;
		case Format35c:
		case Format3rc:
			int[] regs = registers(i);
			if (r instanceof MethodReference) {
				MethodReference m = (MethodReference) r;
				mv.visitMethodInsn(op, m.getDefiningClass(), m.getName(),
						m.getReturnType() + String.join("", m.getParameterTypes()), regs);
			} else {
				mv.visitMultiANewArrayInsn(((TypeReference) r).getType(), regs);
			}
			break;
		default:
			throw new IllegalStateException("Unsupported instruction " + o.name);
		}
	}

	private static int[] registers(Instruction i) {
		if (i instanceof RegisterRangeInstruction) {
			RegisterRangeInstruction range = (RegisterRangeInstruction) i;
			int[] regs = new int[range.getRegisterCount()];
			for (int k = 0; k < regs.length; k++) {
				regs[k] = range.getStartRegister() + k;
			}
			return regs;
		}
		FiveRegisterInstruction five = (FiveRegisterInstruction) i;
		int[] all = { five.getRegisterC(), five.getRegisterD(), five.getRegisterE(),
				five.getRegisterF(), five.getRegisterG() };
		int[] regs = new int[five.getRegisterCount()];
		System.arraycopy(all, 0, regs, 0, regs.length);
		return regs;
	}

	/**
	 * The elements boxed after their width: Byte, Short, Integer or Long.
	 */
	private static Object[] elements(ArrayPayload payload) {
		List<Number> values = payload.getArrayElements();
		Object[] data = new Object[values.size()];
		for (int k = 0; k < data.length; k++) {
			Number v = values.get(k);
			switch (payload.getElementWidth()) {
			case 1:
				data[k] = v.byteValue();
				break;
			case 2:
				data[k] = v.shortValue();
				break;
			case 4:
				data[k] = v.intValue();
				break;
			default:
				data[k] = v.longValue();
			}
		}
		return data;
	}
}
