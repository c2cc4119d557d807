package com.syletix.apm.android.adk.instr;

import com.syletix.apm.common.instr.InstrumentationTarget;
import com.syletix.apm.common.instr.InstrumentationRegistry;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.util.Arrays;

/**
 * Records current instrumentation state while scanning Dalvik
 * instructions in a method.  It allows for multiple levels of instrumentation
 * in a single method.  For example, it could record the instructions
 * required for method entry point and exit points and then
 * instrument web requests inside the previously encountered entry and
 * exit points.
 */
class InstrumentState {
  // Types of instruction
  static final int TYPE_CONNECT = 1;
  /**
   * Distinct values kept in wrInstrType; 0 means no web-request call is pending.
   */
  static final int TYPE_STREAM = 2;
  static final int TYPE_ENTRY = 3;

  // Record phase of instrumenting a method
  // Note that the InstrumentState instance is repeatedly reused.
  enum Phase {
    /**
     * Phases move forward only: ENTER_PENDING, ENTER, EXIT_PENDING, EXIT, DONE. ENTER and EXIT
     * last just for the emit call.
     */
    ENTER_PENDING,
    ENTER,
    EXIT_PENDING,
    EXIT,
    DONE
  }

  InstrumentState(InstrumentationTarget ref, boolean needsWrap,
                  MethodMetadata methodState) {
    targetInstr = ref;
    hasWrapper = needsWrap;
    disabled = methodState.isDisabled();
    // DONE by default. initEntry switches to ENTER_PENDING only when an extra entry rule is found.
    phase = Phase.DONE;
    reset();
    initEntry();
  }

  /**
   * Clears per-call data only; phase, savedRegisters, needsArgCheck and the entry data outlive it.
   */
  void reset() {
    targetRef = null;
    wrInstrType = 0;
    argRegisters = null;
  }

  // instrumentation
  InstrumentationTarget targetInstr, targetRef, entryRef;

  // Current instrumentation phase
  Phase phase;

  // Metadata for types of instructions to instrument
  int wrInstrType;
  int entryLevel;

  // Registers (either target, or arguments, etc)
  int[] savedRegisters;
  int[] argRegisters;

  // True if a method instrumenter is available
  private boolean hasWrapper;

  // True if instrumentation is disabled for this method
  private boolean disabled;

  // True if the current method may use a callback for the instruction
  // being parsed.  Set to true only for lifecycle overrides or
  // metadata-matched rules.
  boolean needsArgCheck;

  private void initEntry() {
    // A disabled method keeps needsArgCheck false and phase DONE, so no entry, exit or argument
    // callback is emitted.
    if (!disabled) {
      needsArgCheck = InstrRule.isLifecycleOverride(targetInstr.getPosition()) ||
          InstrRule.isMetadataMatched(targetInstr.getPosition());

      // Collect other methods
      if (InstrumentationRegistry.getInstance().getInstrRule().
          isRegisterTarget(targetInstr, InstrRule.FLAG_CALLBACK_TARGET) ) {
        entryRef = InstrRule.findExtraRule(targetInstr);
      }

      // setup entry/exit
      if (entryRef != null) {
        entryLevel = TYPE_ENTRY;
        phase = Phase.ENTER_PENDING;
      }
    }
  }

  boolean hasWrInstr() {
    return wrInstrType > 0;
  }

  boolean isConnectType() {
    // Both type checks need a method instrumenter, because emitting goes through it.
    return wrInstrType == TYPE_CONNECT && hasWrapper;
  }

  boolean isStreamType() {
    return wrInstrType == TYPE_STREAM && hasWrapper;
  }

  boolean needsEntryInstr() {
    return (entryLevel == TYPE_ENTRY) && (phase != Phase.DONE) && hasWrapper;
  }

  @Override
  public String toString() {
    String ret = "wrInstrType=" + wrInstrType +
        " argRegisters=" + (argRegisters == null ? "null" : Arrays.toString(argRegisters));

    if (targetInstr != null) {
      ret += "\nTarget-instr=" + targetInstr.getFullName();
    }

    if (targetRef != null) {
      ret += "\nTarget-ref=" + targetRef.getFullName();
    }

    return ret;
  }
}
