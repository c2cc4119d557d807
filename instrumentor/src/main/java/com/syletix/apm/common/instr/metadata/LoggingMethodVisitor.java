package com.syletix.apm.common.instr.metadata;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

import java.util.Arrays;
import java.util.List;

import org.ow2.asmdex.AnnotationVisitor;
import org.ow2.asmdex.MethodVisitor;
import org.ow2.asmdex.structureCommon.Label;

/**
 * do nothing method visitor with logging support
 *
 */
public class LoggingMethodVisitor extends MethodVisitor {

	/**
	 * Tag shared by every log line from this visitor.
	 */
	private static final String logTag =
			"caa-c" + LoggingMethodVisitor.class.getSimpleName();

	    /** logger instance */
	    protected static final ILogger logger = ControllerRegistry.getController().getLogger();
	    /** simple counter for all visited methods */
	    protected int visitIndex = 0;



		/**
		 * Pass-through visitor: each visit method logs the event when verbose logging is on, then
		 * hands it on through super, so the rest of the chain sees the same events in the same
		 * order.
		 */
		public LoggingMethodVisitor(int api, MethodVisitor mv) {
			super(api, mv);

		}


		/**
		 * @return the MethodVisitor delegate instance
		 */
		protected  MethodVisitor delegate() {
			// Exposes the inherited mv field so subclasses can reach the next visitor in the
			// chain.
			return mv;
		}
		/**
		 * Called when the visit of the method's code is ended.
		 * This method, which is the last one to be called, is used to
		 * inform the visitor that all the annotations and attributes of the method
		 * have been visited.
		 */
		@Override
		public void visitEnd() {
			// visitIndex grows only while verbose logging is on, so the logged numbers count
			// logged events for this instance, not all events.
			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (end)"));
			}
			super.visitEnd();
		}

		/**
		 * Visit an annotation of the method. The method accepts String-basedArray encoding
		 * that uses the dex dexType encoding detailed in the dex file documentation.
		 *
		 * @param type
		 *            The descriptor of the annotation.
		 * @param visible
		 *            true if the annotation is visible at runtime.
		 * @return The MethodAnnotation visitor mv to be used to visit the values of annotation.
		 */
		@Override
		public AnnotationVisitor visitAnnotation(String type, boolean visible) {

			// The pre-increment numbers events from 1. For example, the third logged event on this
			// instance prints "3 (anno)".
			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (anno)"));

			}

			// The returned annotation visitor comes from the chain unchanged, so this class never
			// sees annotation values.
			return super.visitAnnotation(type, visible);
		}

		/**
		 * Visit an annotation default value of this method. Indeed this method is used only if
		 * this method member is inside an Annotation. It is then possible to define default value
		 * encoded as a hierarchy of annotation visitor.
		 *
		 * @return The DefaultAnnotation entity able to visit the default value of the annotation.
		 */
		@Override
		public AnnotationVisitor visitAnnotationDefault() {
			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (annoDef)"));

			}

			return super.visitAnnotationDefault();
		}

		/**
		 * Visit an instruction that sends the length of a given array.
		 *
		 * @param destReg
		 *            The destination register of the instruction.
		 * @param arrayReg
		 *            The register containing the array ref.
		 */
		@Override
		public void visitArrayLengthInsn(int destReg, int arrayReg) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (arrayLenInsn)"));

			}

			// Nothing is logged about the registers. Only the event order is recorded.
			super.visitArrayLengthInsn(destReg, arrayReg);
		}

		/**
		 * Visit an instruction that sends has to do with arrays (look to opcode documentation to get more details).
		 * Hypothetically:
		 * 	ArrayRead      : value = opcode(src1, idx1); ---> wrote 'src'
		 * 	ArrayPut       : opcode(src1, dest, idx1);   ---> read 'value'
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param value
		 *            The source or the value of the instruction.
		 * @param src
		 *            The register containing the array ref.
		 * @param index
		 *            The register containing the index.
		 */
		@Override
		public void visitArrayOperationInsn(int opcode, int value, int src, int index) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (arrayOpInsn)"));

			}
			// The opcode and registers are not logged, so array reads and writes look the same in
			// the log.
			super.visitArrayOperationInsn(opcode, value, src, index);
		}

		/**
		 * Visit a non standard attribute.
		 *
		 * @param attr
		 *            An attribute.
		 */
		@Override
		public void visitAttribute(Object attr) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (attr)"));

			}

			// The attribute object is passed on untouched and is not printed.
			super.visitAttribute(attr);
		}

		/**
		 * Start the visit of the method's code, if any (i.e. non abstract method).
		 */
		@Override
		public void visitCode() {

			// Marks where the method body begins in the numbered log.
			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (code)"));

			}

			super.visitCode();
		}

		/**
		 * Visit a Fill-Array-Data instruction (fill up an array with data described by a parameter).
		 *
		 * @param arrayRef
		 *            The arrayRef containing the array ref.
		 * @param data
		 *            The array of data to put in the created array or an array of array of data, etc...
		 */
		@Override
		public void visitFillArrayDataInsn(int arrayRef, Object[] data) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (fillArrDataInsn)"));

			}

			// Only the event is logged, so a large data array adds no log volume.
			super.visitFillArrayDataInsn(arrayRef, data);
		}

		/**
		 * Visits the current state of the local variables and operand stack
		 * elements.
		 *
		 * @param type
		 *            the type of this stack map frame. Must be Opcodes.F_NEW for expanded frames, or
		 *            Opcodes.F_FULL, Opcodes.F_APPEND, Opcodes.F_CHOP, Opcodes.F_SAME or Opcodes.F_APPEND,
		 *            Opcodes.F_SAME1 for compressed frames.
		 * @param localRegsNb
		 *            the number of local variables in the visited frame.
		 * @param local
		 *            the local variable types in this frame.
		 * @param stackRegsNb
		 *            the number of operand stack elements in the visited frame.
		 * @param stack
		 *            the operand stack types in this frame.
		 */
		@Override
		public void visitFrame(int type, int localRegsNb, Object[] local, int stackRegsNb, Object[] stack) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag, (++visitIndex + " (frame)"));

			}

			// Frame contents are not logged. Only the event number appears.
			super.visitFrame(type, localRegsNb, local, stackRegsNb, stack);
		}

		/**
		 * Visit a Jump instruction.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param Where
		 *            Label to jump to.
		 * @param Aa
		 *            First register used in comparison.
		 * @param Bb
		 *            Second register used in comparison.
		 */
		@Override
		public void visitJumpInsn(int opcode, Label Where, int Aa, int Bb) {

			if (logger.logVerbose()) {
				// describeLabel dereferences Where, so a null label fails here whenever verbose
				// logging is on.
				logger.logVerbose(logTag,
					String.format("%d (jumpInsn) opcode[%#x] regA[%d] regB[%d] %s",
					++visitIndex, opcode, Aa, Bb,describeLabel("label", Where)));

			}

			// The event is handed on after logging, so later visitors see the label after its
			// details are printed.
			super.visitJumpInsn(opcode, Where, Aa, Bb);
		}

		/**
		 * Visit a label.
		 *
		 * @param Where
		 *            The label.
		 */
		@Override
		public void visitLabel(Label Where) {
			if (logger.logVerbose()) {
				// Labels are logged with line, offset and resolution state, which helps match
				// jumps and try blocks to their targets.
				logger.logVerbose(logTag,
						String.format("%d (label) %s",
								++visitIndex,describeLabel("label", Where)));

			}
			super.visitLabel(Where);
		}


		/**
		 * Visit a LineNumber.
		 *
		 * @param line
		 *            The position in the source of the line : represented by the label.
		 * @param start
		 *            The label defining the code of the line.
		 */
		@Override
		public void visitLineNumber(int line, Label start) {

			if (logger.logVerbose()) {
				// The line number prints as a decimal, and the start label prints through
				// describeLabel, so start must be non-null when verbose logging is on.
				logger.logVerbose(logTag,
						String.format("%d (lineNum) line[%d] %s",
								++visitIndex,line,describeLabel("start", start)));

			}
			super.visitLineNumber(line, start);
		}

		/**
		 * Visit a Lookup-Switch instruction.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param defaultTarget
		 *            The default label to jump to.
		 * @param keys
		 *            The keys of the lookupswitch.
		 * @param targets
		 *            The corresponding targets of the keys.
		 */
		@Override
		public void visitLookupSwitchInsn(int opcode, Label defaultTarget, int[] keys, Label[] targets) {

			if (logger.logVerbose()) {
				// Keys and targets are not printed. Only the event is counted.
				logger.logVerbose(logTag, (++visitIndex + " (lookupSwitchInsn)"));

			}
			super.visitLookupSwitchInsn(opcode, defaultTarget, keys, targets);
		}

		/**
		 * Visit a Multi-Array-New instruction, creating a new multidimensionnal array.
		 *
		 * @param arrayDesc
		 *            The dexType descriptor of the array to be created.
		 * @param param
		 *            An array containing the length in each dimensions.
		 */
		@Override
		public void visitMultiANewArrayInsn(String arrayDesc, int[] param) {

			if (logger.logVerbose()) {
				// The descriptor and dimension lengths are not logged.
				logger.logVerbose(logTag, (++visitIndex + " (multiANewArrInsn)"));

			}
			super.visitMultiANewArrayInsn(arrayDesc, param);
		}

		/**
		 * Visit an annotation of the method. The method accepts String array encoding
		 * that uses the dex dexType encoding detailed in the dex file documentation.
		 *
		 * @param param
		 *            The parameter's index.
		 * @param type
		 *            The descriptor of the annotation.
		 * @param visible
		 *            true if the annotation is visible at runtime.
		 * @return The MethodAnnotation visitor mv to be used to visit the values of annotation.
		 */
		@Override
		public AnnotationVisitor visitParameterAnnotation(int param, String type, boolean visible) {

			if (logger.logVerbose()) {
				// The parameter index and type are not logged. Only the event is counted.
				logger.logVerbose(logTag, (++visitIndex + " (parmAnno)"));

			}

			return super.visitParameterAnnotation(param, type, visible);
		}

		/**
		 * Visit a Table-Switch instruction.
		 *
		 * @param source
		 *            The register containing the key used in the switch.
		 * @param minDest
		 *            The smallest entry in the switch table.
		 * @param maxDest
		 *            The biggest entry in the switch table.
		 * @param defaultTarget
		 *            The default label to jump to.
		 * @param targets
		 *            The targets corresponding to each entry between minDest and maxDest.
		 */
		@Override
		public void visitTableSwitchInsn(int source, int minDest, int maxDest, Label defaultTarget,
				Label[] targets) {

			if (logger.logVerbose()) {
				// The switch range and targets are not logged.
				logger.logVerbose(logTag, (++visitIndex + " (tableSwitchInsn)"));

			}
			super.visitTableSwitchInsn(source, minDest, maxDest, defaultTarget, targets);
		}

		/**
		 * Visit a TryCatchBlock.
		 *
		 * @param beginTry
		 *            The start of the region protected by the checking of the current TryCatchBlock.
		 * @param endTry
		 *            The end of the region protected by the checking of the current TryCatchBlock.
		 * @param Handler
		 *            The start of the code delivering to the current TryCatchBlock.
		 * @param exceptionType
		 *            The Exception desc that this TryCatchBlock protects us of (protects in the range of
		 *            this TryCatchBlock).
		 */
		@Override
		public void visitTryCatchBlock(Label beginTry, Label endTry, Label Handler, String exceptionType) {

			if (logger.logVerbose()) {
				// All three labels are dereferenced, both for the summary line and for the three
				// describeLabel lines that follow, so none may be null while verbose logging is
				// on. Label lines print in hex here but in decimal in describeLabel.
				logger.logVerbose(logTag,
					String.format("%d (tryCatch) start[%#x] end[%#x] handler[%#x] type[%s]",
					++visitIndex,  beginTry.getLine(), endTry.getLine(), Handler.getLine(),exceptionType));

				// These three lines carry no event number. They belong to the numbered summary
				// line just above.
				logger.logVerbose(logTag, describeLabel("start", beginTry));
				logger.logVerbose(logTag, describeLabel("end", endTry));
				logger.logVerbose(logTag, describeLabel("handler", Handler));
			}
			super.visitTryCatchBlock(beginTry, endTry, Handler, exceptionType);
		}

		/**
		 * Visit a Type-Dexinstruction.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param Aa
		 *            Register containing the result.
		 * @param Bb
		 *            Register refering the array or the object.
		 * @param Cc
		 *            Size of the array to create for New-Array or source register for check-cast.
		 * @param typeDesc
		 *            Type to verify for check-cast or which kind of array to create for New-Array.
		 */
		@Override
		public void visitTypeInsn(int opcode, int Aa, int Bb, int Cc, String typeDesc) {

			if (logger.logVerbose()) {
				// Aa, Bb and Cc are labelled destReg, refBearingReg and sizeReg in the log, so a
				// Cc used as a source register still prints as sizeReg.
				logger.logVerbose(logTag,
					String.format("%d (typeInstr) opcode[%#x] destReg[%d] refBearingReg[%d] sizeReg[%d] type[%s]",
					++visitIndex, opcode, Aa, Bb, Cc,typeDesc ));

			}

			super.visitTypeInsn(opcode, Aa, Bb, Cc, typeDesc);
		}

		/**
		 * Visit the parameters of a method.
		 *
		 * @param params
		 *            The name of a parameter.
		 */
		@Override
		public void visitParameters(String[] params) {

			if (logger.logVerbose()) {
				// Arrays.toString prints "null" for a null array instead of throwing.
				logger.logVerbose(logTag,
					String.format("%d (parms) parms[%s]",
					++visitIndex, Arrays.toString(params)));

			}

			super.visitParameters(params);
		}

		/**
		 * In this form the Indexs list is forwarded but not logged. Start and Ends are printed
		 * through their own toString.
		 */
		@Override
		public void visitLocalVariable(String name, String desc, String signature, Label start,
				List<Label> Ends, List<Label> Indexs, int Index) {

			if (logger.logVerbose()) {
				logger.logVerbose(logTag,
					String.format("%d (localVar7) name[%s] desc[%s] sig[%s] start[%s] ends[%s] index[%d]",
					++visitIndex, name,desc,signature,start,Ends,Index));

			}
			super.visitLocalVariable(name, desc, signature, start, Ends, Indexs, Index);
		}

		/**
		 * Labels here print through their toString, not describeLabel, so a null start or end
		 * prints as "null" instead of throwing.
		 */
		@Override
		public void visitLocalVariable(String name, String desc, String signature, Label start,
				Label end, int Index) {
			if (logger.logVerbose()) {
				logger.logVerbose(logTag,
					String.format("%d (localVar6) name[%s] desc[%s] sig[%s] start[%s] end[%s] index[%d]",
					++visitIndex, name,desc,signature,start,end,Index));

			}

			super.visitLocalVariable(name, desc, signature, start, end, Index);
		}

		/**
		 * Visit an instruction with no arguments at all.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 */
		@Override
		public void visitInsn(int opcode) {

			if (logger.logVerbose()) {
				// The opcode prints in hex with a 0x prefix. For example, 14 prints as 0xe.
				logger.logVerbose(logTag,
					String.format("%d (Instr) opcode[%#x]",
					++visitIndex, opcode));

			}

			super.visitInsn(opcode);
		}

		/**
		 * Visit an instruction with a positive integer as argument.
		 *
		 * @param opcode
		 *            the instruction opcode.
		 * @param immValue
		 *            the instruction argument.
		 */
		@Override
		public void visitIntInsn(int opcode, int immValue) {

			if (logger.logVerbose()) {
				// immValue is labelled reg in the log even though it is the immediate argument.
				logger.logVerbose(logTag,
					String.format("%d (intInstr) opcode[%#x] reg[%d]",
					++visitIndex, opcode, immValue));

			}
			super.visitIntInsn(opcode, immValue);
		}

		/**
		 * Visit the maximum regnumber used and the maximum number of registers
		 * needed for parameters passing.
		 *
		 * <p>
		 * The max stack and max locals can be computed later.
		 *
		 * @param maxStack
		 *            the maximum stack size.
		 * @param numberLocals
		 *            the highest register.
		 */
		@Override
		public void visitMaxs(int maxStack, int numberLocals) {

			if (logger.logVerbose()) {
				// numberLocals is labelled maxLocals in the log.
				logger.logVerbose(logTag,
					String.format("%d (maxS) maxStack[%d] maxLocals[%d]",
					++visitIndex, maxStack, numberLocals));

			}

			super.visitMaxs(maxStack, numberLocals);
		}

		/**
		 * Visit an instruction with 4 arguments mv place.
		 *
		 * @param opcode
		 *            the instruction opcode.
		 * @param Aa
		 *            the instruction place A.
		 * @param Bb
		 *            the instruction place B.
		 * @param Cc
		 *            the instruction place C.
		 * @param Data
		 *            the instruction place Data.
		 */
		@Override
		public void visitOperationInsn(int opcode, int Aa, int Bb, int Cc, int Data) {

			if (logger.logVerbose()) {
				// All four operands print in decimal, and Data is labelled value.
				logger.logVerbose(logTag,
					String.format("%d (operInstr) opcode[%#x] destReg[%d] 1stSrcReg[%d] 2ndSrcReg[%d] value[%d]",
					++visitIndex, opcode, Aa, Bb, Cc, Data));
			}
			super.visitOperationInsn(opcode, Aa, Bb, Cc, Data);
		}

		/**
		 * Visit an instruction mv field place.
		 *
		 * @param opcode
		 *            the instruction opcode.
		 * @param owner
		 *            dexType of the field.
		 * @param name
		 *            the field name.
		 * @param desc
		 *            the field's dexType.
		 * @param Aa
		 *            the move place.
		 * @param Bb
		 *            the object/class to manipulate (if needed).
		 */
		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc, int Aa, int Bb) {
			if (logger.logVerbose()) {
				// The format lists valueReg (Aa) before desc, so the arguments are passed in a
				// different order from the parameters. Keep the two orders paired when editing.
				logger.logVerbose(logTag,
						String.format("%d (fldInstr) opcode[%#x] owner[%s] name[%s] valueReg[%d] desc[%s] objReg[%d]",
				++visitIndex,  opcode, owner, name, Aa, desc, Bb));

			}

			super.visitFieldInsn(opcode, owner, name, desc, Aa, Bb);
		}

		/**
		 * Visit an instruction placing an integer value in a register.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param Aa
		 *            The register containing the variable.
		 * @param var
		 *            The integer value that we want to place in the register Aa.
		 */
		@Override
		public void visitVarInsn(int opcode, int Aa, int var) {

			// The int and long overloads share the tag varInstr. Only the i- or l- prefix tells
			// them apart.
			if (logger.logVerbose()) {
				logger.logVerbose(logTag,
						String.format("%d (varInstr) opcode[%#x] destReg[%d] i-var[%d]",
				++visitIndex,  opcode, Aa, var));


			}
			super.visitVarInsn(opcode, Aa, var);
		}


		/**
		 * Visit an instruction placing a long value in a register.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param Aa
		 *            The register containing the variable.
		 * @param var
		 *            The long value that we want to place in the register Aa.
		 */
		@Override
		public void visitVarInsn(int opcode, int Aa, long var) {

			// %d accepts a long directly, so no cast is needed.
			if (logger.logVerbose()) {
				logger.logVerbose(logTag,
						String.format("%d (varInstr) opcode[%#x] destReg[%d] l-var[%d]",
				++visitIndex,  opcode, Aa, var));


			}
			super.visitVarInsn(opcode, Aa, var);
		}

		/**
		 * Visit an instruction with a String.
		 *
		 * @param opcode
		 *            The instruction opcode.
		 * @param place
		 *            The register containing the string.
		 * @param toPlace
		 *            The String that we want to place in the register place.
		 */
		@Override
		public void visitStringInsn(int opcode, int place, String toPlace) {
			// The string is printed in full, so long constants make long log lines.
			if (logger.logVerbose()) {
				logger.logVerbose(logTag,
						String.format("%d (strInstr) opcode[%#x] destReg[%d] string[%s]",
				++visitIndex,  opcode, place, toPlace));

			}
			super.visitStringInsn(opcode, place, toPlace);
		}

		/**
		 * Visit an instruction mv method place.
		 *
		 * @param opcode
		 *            the instruction opcode.
		 * @param owner
		 *            dexType of the owner class containing the method.
		 * @param name
		 *            the name of the method.
		 * @param desc
		 *            the descriptor of the method.
		 * @param arguments
		 *            the places of argument for the call.
		 */
		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, int[] arguments) {


			if (logger.logVerbose()) {
				// The opcode prints last here, unlike the other instruction logs.
				logger.logVerbose(logTag,
					String.format("%d (mInstr) owner[%s] name[%s] desc[%s] args[%s] opcode[%#x]",
					++visitIndex,  owner,name,desc,Arrays.toString(arguments), opcode));

			}
			super.visitMethodInsn(opcode, owner, name, desc, arguments);
		}


		/**
		 * Needs a non-null label. The name only tags the output line.
		 */
		protected String describeLabel(String name, Label label) {
			return String.format("'%s' details: line[%d] offset[%d] resolved[%b] methodEnd[%b]",
					name,  label.getLine(), label.getOffset(),
					label.isResolved(), label.isMethodEnd());
	}

}
