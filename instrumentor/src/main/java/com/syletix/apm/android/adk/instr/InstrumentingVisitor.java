/*
 * Rewrites method calls while one Dalvik method is visited through asmdex. It injects callbacks
 * around web-request calls, after WebView construction and around CookieManager cookie removal,
 * and adds entry and exit callbacks for registered callback targets. The constructor builds an
 * InstrumentState and, when a target is given, a MethodInstrumenter that writes the injected code
 * through delegate(). visitMethodInsn classifies each call and may leave a connect-type call
 * pending until the next method call or int instruction. It resets the shared state between calls.
 * The entry callback is emitted from visitMaxs, and exit callbacks are tied to return opcodes once
 * the phase reaches EXIT_PENDING.
 */
package com.syletix.apm.android.adk.instr;

import com.android.dx.io.Opcodes;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.instr.MethodInstrumentationVisitor;
import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.ClassMetadata;

import java.util.Arrays;

import org.ow2.asmdex.MethodVisitor;

/**
 * Visits all methods in an Android app, primarily looking for web
 * requests.
 */
public class InstrumentingVisitor extends MethodInstrumentationVisitor {
  private static final String TAG =  "APKit-MethodVisitor";

  /** True if stream and execute calls of web requests should be wrapped. */
  private boolean wrapEnabled = false;

  /**
   * Null when no target is given to the constructor, so code that emits through it must stay
   * behind the hasWrapper checks in InstrumentState.
   */
  private MethodInstrumenter methodInfo;

  /** Iterative state for each method. */
  private InstrumentState instrState;

  /** Debug entry callback parts read from the environment, or null. */
  private String[] entryFilter = null;

  /**
   * md and metadataEntry are inherited from the superclass, which sets them up in super();
   * InstrumentState reads md, so it must be built afterwards.
   */
  InstrumentingVisitor(int api, MethodVisitor mv,
                       String className, InstrumentationTarget ref,
                       boolean enableWrap) {
    super(api, mv, className);
    wrapEnabled = enableWrap;

    if (ref != null) {
      methodInfo = new MethodInstrumenter(ref);
    }

    // initialize
    instrState = new InstrumentState(ref, methodInfo != null, md);

    // The register comparison runs only with verbose logging, and a mismatch is reported only when
    // the computed register is at least -1.
    if (instrState.needsEntryInstr()) {
      int dex = md.getThisRegister();

      if (AdkInstrumentorWriter.logVerbose()) {
        int dalvik = computeThisRegister();
        if ((dalvik >= -1) && (dex != dalvik)) {
          AdkInstrumentorWriter.logVerbose(
              TAG,
              String.format("Inconsistent 'this' register: %d != %d", dex, dalvik));
        }
      }
    }

    if (AdkInstrumentorWriter.logDebug()) {
      // The debug filter is keyed by class.method.descriptor; its value is split on dots and kept
      // only with at least three parts, so "a.b.c" is kept and "a.b" is dropped.
      String reg = ControllerRegistry.getController().getEnv().getProperty(
          new String [] { metadataEntry.getName() + "." +
              md.getName() + "." +
              md.getDescriptor()});

      if (reg != null) {
        entryFilter = reg.split("\\.");
        if (entryFilter != null) {
          if (entryFilter.length < 3) {
            entryFilter = null;
          }
        }
      }
    }
  }

  /**
   * A connect-type call recorded by the previous visit and not yet consumed by an int instruction
   * is emitted here, before this call resets the state.
   */
  @Override
  public void visitMethodInsn(int opcode, String owner, String name,
                              String desc, int[] regs) {

    // instrument previous method?
    if(instrState.hasWrInstr()) {
      if(AdkInstrumentorWriter.logDebug())
        AdkInstrumentorWriter.logDebug(TAG,
            "Instrumenting previous instruction ... " + instrState.toString());

      if(instrState.isConnectType())
        methodInfo.emitCurrentRule(delegate(), instrState);
    }

    // setup current method instrumentation
    instrState.reset();

    // Both injectors write the original call themselves when they return true, so returning avoids
    // writing it twice.
    if (injectWebViewRegistration(opcode, owner, name, desc, regs))
      return;
    if (injectCookieRestore(opcode, owner, name, desc, regs))
      return;

    instrState.reset();

    // needsArgCheck is cleared after one emission, so this callback fires at most once per method:
    // on the first call with registers in a non-override, or on the super call of the same method
    // name in an override.
    if(instrState.needsArgCheck && regs.length > 0) {
      // Check on first argument based on entry rule.
      if(!md.isOverride() ||
          ((opcode == Opcodes.INVOKE_SUPER || opcode == Opcodes.INVOKE_SUPER_RANGE) &&
              name.equals(instrState.targetInstr.getMethodName())))
      {
        // The rule receives the visited method's own this register, not the call's registers.
        instrState.argRegisters = new int [] { md.getThisRegister() };

        methodInfo.emitCurrentRule(delegate(), instrState);
        instrState.needsArgCheck = false;
      }
    }

    // nothing to do ...
    if(!InstrRule.isAnyWebRequestFlag(instrState.targetInstr.getPosition())) {
      // If the method's target has no web-request flag, every remaining call passes through
      // unchanged.
      super.visitMethodInsn(opcode, owner, name, desc, regs);
    }
    else {
      // Check if this another web request method ...
      instrState.reset();

      if (isWebRequestTarget(owner, name, desc)) {
        // Virtual and interface invokes become connect-type, direct invokes stream-type; any other
        // opcode leaves wrInstrType at 0 and the call is written unchanged.
        switch(opcode) {
        case Opcodes.INVOKE_VIRTUAL:
        case Opcodes.INVOKE_INTERFACE:
        case Opcodes.INVOKE_VIRTUAL_RANGE:
        case Opcodes.INVOKE_INTERFACE_RANGE:
          instrState.wrInstrType = InstrumentState.TYPE_CONNECT;
          break;
        case Opcodes.INVOKE_DIRECT:
        case Opcodes.INVOKE_DIRECT_RANGE:
          instrState.wrInstrType = InstrumentState.TYPE_STREAM;
          break;
        default:
          break;
        }
      }

      if (instrState.hasWrInstr()) {
        // setup for mark current method
        instrState.argRegisters = new int[] {regs[0]};
        // regs[0] is the receiver for these instance invokes and becomes the single argument
        // register for the emitted rule.
        instrState.targetRef = new InstrumentationTarget(owner, name, desc);

        if(AdkInstrumentorWriter.logDebug()) {
          AdkInstrumentorWriter.logDebug(TAG, String.format("WR method: args=%s %s",
              Arrays.toString(regs), instrState.toString()));
        }

        if (instrState.isConnectType()) {
          instrumentConnection(opcode, owner, name, desc, regs);
        } else if (instrState.isStreamType()) {
          instrumentAfterCall(opcode, owner, name, desc, regs);
        } else {
          // Without a method instrumenter both type checks fail, so the call is written as is.
          super.visitMethodInsn(opcode, owner, name, desc, regs);
        }
      } else {
        super.visitMethodInsn(opcode, owner, name, desc, regs);
      }
    }
  }

  /**
   * Returns true only when it has written the constructor call itself, followed by registration
   * code.
   */
  private boolean injectWebViewRegistration(int opcode, String owner, String name,
                                            String desc, int[] regs) {

    // invoke-direct, invoke-direct/range of a constructor
    boolean isWebViewInit = (opcode == Opcodes.INVOKE_DIRECT ||
        opcode == Opcodes.INVOKE_DIRECT_RANGE) && name.equals("<init>");
    // skip WebView super constructor calls and constructors of this class
    boolean isSkippedOwner = (
        md.getName().equals("<init>")
            && owner.equals("Landroid/webkit/WebView;")) ||
        owner.equals(metadataEntry.getName());
    // A WebView super-constructor call inside a constructor, or a constructor of the class being
    // visited, never gets registration code, nor does any call without a method instrumenter.
    boolean shouldEmit = isWebViewInit & !isSkippedOwner & methodInfo != null;

    if (shouldEmit) {
      boolean isWebViewInstance = "Landroid/webkit/WebView;".equals(owner);

      if (!isWebViewInstance) {
        // find metadata for owner, try to match as WebView
        ClassMetadata meta = InstrumentationRegistry.getInstance().getMetadata().get(owner);

        // Subclasses of WebView are recognised only through registry metadata; an owner without
        // metadata is not registered.
        if (meta != null && meta.extendsClass("Landroid/webkit/WebView;")) {
          isWebViewInstance = true;
        }
      }

      if (isWebViewInstance) {
        // The constructor call is written first so regs[0] holds an initialised object when it is
        // handed to the registration code.
        super.visitMethodInsn(opcode, owner, name, desc, regs);
        instrState.savedRegisters = new int [] { regs[0] };

        // emit code to register webview as a metadata entry
        methodInfo.emitRegisterWebView(delegate(), instrState);

        if (AdkInstrumentorWriter.logDebug()) {
          AdkInstrumentorWriter.logDebug(TAG,
              String.format("WebView registration code injected for %s.%s(%s) in %s.%s(%s)",
                  owner, name, desc,
                  metadataEntry.getName(), md.getName(), md.getDescriptor()));
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Brackets each CookieManager removal call with two cookie callbacks, true before the call and
   * false after, and returns true because it wrote the call itself.
   */
  private boolean injectCookieRestore(int opcode, String owner, String name,
                                      String desc, int[] regs) {
    // invoke-virtual, invoke-virtual/range, with a method instrumenter to emit the callbacks
    boolean shouldEmit = methodInfo != null && (opcode == Opcodes.INVOKE_VIRTUAL ||
        opcode == Opcodes.INVOKE_VIRTUAL_RANGE) &&
        owner.equals("Landroid/webkit/CookieManager;") &&
        (name.equals("removeAllCookie") ||
            name.equals("removeAllCookies") ||
            name.equals("removeSessionCookie") ||
            name.equals("removeSessionCookies"));

    if (shouldEmit) {
      // savedRegisters is emptied before the callbacks are emitted.
      instrState.savedRegisters = new int[0];
      methodInfo.emitCookieCallback(delegate(), instrState, true);

      super.visitMethodInsn(opcode, owner, name, desc, regs);

      methodInfo.emitCookieCallback(delegate(), instrState, false);

      if (AdkInstrumentorWriter.logDebug()) {
        AdkInstrumentorWriter.logDebug(TAG,
            String.format("Cookie restoration code injected for %s.%s(%s) in %s.%s(%s)",
                owner, name, desc,
                metadataEntry.getName(), md.getName(), md.getDescriptor()));
      }

      return true;
    }

    return false;
  }

  private void instrumentConnection(int opcode, String owner, String name,
                                    String desc, int[] regs ) {

    // openConnection is always written; whether a rule follows depends on the method's rule flags
    // below.
    if ("openConnection".equals(name)) {
      // Continue to create the object
      super.visitMethodInsn(opcode, owner, name, desc, regs);

      // Inject method ...
      if (InstrRule.isUntimedWebRequest(instrState.targetInstr.getPosition())) {
        // A null argRegisters lets visitIntInsn supply its operand register when it completes this
        // pending connect.
        instrState.argRegisters = null;

        if (AdkInstrumentorWriter.logDebug())
          AdkInstrumentorWriter.logDebug(TAG, "Will insert method at later time ...");
      } else {
        // Clearing the state removes the connect type, so nothing is emitted for this call later.
        instrState.reset();
    }
    } else if (InstrRule.isWebRequestEntry(instrState.targetInstr.getPosition()) && wrapEnabled) {
      // Other connect calls are wrapped only in web-request entry methods with wrapping enabled;
      // otherwise they are written unchanged and the state is cleared.
      instrumentStreamCall(opcode, owner, name, desc, regs);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, regs);
      instrState.reset();
    }
  }

  private void instrumentStreamCall(int opcode, String owner, String name,
                                    String desc, int[] regs) {

    // For these three stream calls the original invoke is not written, because the emitted rule
    // takes its place.
    if ("getInputStream".equals(name) ||
          "getResponseCode".equals(name) ||
          "getOutputStream".equals(name)) {
      // The emitted rule takes the place of the original call
      methodInfo.emitCurrentRule(delegate(), instrState);
    } else if ("execute".equals(name)) {
      // execute passes all of its call registers to the rule instead of only the receiver.
      instrState.argRegisters = regs;
      methodInfo.emitCurrentRule(delegate(), instrState);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, regs);
    }

    instrState.reset();
  }

  /**
   * Writes the call first, then emits the rule only for untimed web-request methods; returns the
   * register given by emitCurrentRule, or -1 when no rule was emitted.
   */
  private int instrumentAfterCall(int opcode, String owner, String name,
                                  String desc, int[] regs) {
    super.visitMethodInsn(opcode, owner, name, desc, regs);

    int handleRegister = -1;

    if (InstrRule.isUntimedWebRequest(instrState.targetInstr.getPosition())) {
      instrState.argRegisters = new int [] { regs[0] };

      handleRegister = methodInfo.emitCurrentRule(delegate(), instrState);
    }

    instrState.reset();

    return handleRegister;
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // The exit check runs before the instruction is written, so any exit callback comes ahead of
    // it.
    instrumentExit(opcode);
    super.visitIntInsn(opcode, operand);

    // record stream-ref ...
    if (instrState.isConnectType()) {
      // A pending connect left by openConnection is completed here, using this operand unless a
      // register was already recorded; resetting afterwards stops visitMethodInsn from emitting it
      // again.
      if(instrState.argRegisters == null)
        instrState.argRegisters = new int[] {operand};

      if(AdkInstrumentorWriter.logDebug())
        AdkInstrumentorWriter.logDebug(TAG, "visitIntInsn using register " + Arrays.toString(instrState.argRegisters));

      methodInfo.emitCurrentRule(delegate(), instrState);

      instrState.reset();
    }
  }

  @Override
  public void visitInsn(int opcode) {
    // As in visitIntInsn, the exit callback, if due, is written before the instruction itself.
    instrumentExit(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The max stack is stored in md before instrumentEntry runs.
    md.setMaxStack(maxStack);
    super.visitMaxs(maxStack, maxLocals);

    // Entry code is emitted only after the whole body has been visited.
    instrumentEntry();
  }

  private boolean isWebRequestTarget(String owner, String name, String desc) {
    // A call qualifies if the rule set marks it with any of the timed, untimed or entry
    // web-request flags.
    return InstrumentationRegistry.getInstance().getInstrRule().isInstructionTarget
            (owner, name, desc, InstrRule.FLAG_TIMED_WEB_REQUEST | InstrRule.FLAG_UNTIMED_WEB_REQUEST |
                InstrRule.FLAG_WEB_REQUEST_ENTRY);
  }

  private void instrumentEntry() {
    // instrument entry point
    boolean requiresInstr = false;
    int[] reg = null;

    // The phase moves from ENTER_PENDING through ENTER during emission to EXIT_PENDING, which is
    // the only state in which instrumentExit acts.
    if (instrState.phase == InstrumentState.Phase.ENTER_PENDING) {
      instrState.phase = InstrumentState.Phase.ENTER;
      instrState.savedRegisters = md.getArgRegisters();

      methodInfo.emitCallbackForRule(delegate(), instrState, md.getThisRegister());
      instrState.phase = InstrumentState.Phase.EXIT_PENDING;

      if (AdkInstrumentorWriter.logDebug()) {
        requiresInstr = true;
        reg = instrState.savedRegisters;
      }
    }

    // The debug filter callback is independent of the phase and uses all argument registers
    // together with the filter parts.
    if (entryFilter != null && AdkInstrumentorWriter.logDebug()) {
      // Debug entry callback configured in the environment
      reg = md.getArgRegisters();
      methodInfo.emitCallbackInvoke(delegate(), instrState, reg, entryFilter, md.getThisRegister());
      requiresInstr = true;
    }

    // requiresInstr is set only with debug logging on, so this block only writes a log line.
    if (requiresInstr) {
      // Just logging ...
      String tmp = (reg == null ? null : Arrays.toString(reg));
      if (entryFilter != null) {
        tmp += Arrays.toString(entryFilter);
      }

      AdkInstrumentorWriter
          .logDebug(TAG, String.format("Instrumented entry point for %s regs=%s",
              instrState.targetInstr.getFullName(), tmp));
    }
  }

  private void instrumentExit(int opcode) {
    // instrument exit point
    boolean requiresInstr = false;
    int[] reg = null;

    // Only RETURN_VOID and RETURN match, and the phase then becomes DONE, so at most one exit
    // callback is emitted per armed phase.
    if (instrState.phase == InstrumentState.Phase.EXIT_PENDING &&
          (opcode == Opcodes.RETURN_VOID || opcode == Opcodes.RETURN)) {
      instrState.phase = InstrumentState.Phase.EXIT;
      methodInfo.emitCallbackForRule(delegate(), instrState, md.getThisRegister());
      instrState.phase = InstrumentState.Phase.DONE;

      if(AdkInstrumentorWriter.logDebug()) {
        requiresInstr = true;
        reg = instrState.savedRegisters;
      }
    }

    if (requiresInstr) {
      // Just logging ...
      String tmp = (reg == null ? null : Arrays.toString(reg));
      if (entryFilter != null) {
        tmp += Arrays.toString(entryFilter);
      }

      AdkInstrumentorWriter
          .logDebug(TAG, String.format("Instrumented exit point for %s regs=%s",
              instrState.targetInstr.getFullName(), tmp));
    }
  }
}
