/*
 * Generates Dalvik code through an asmdex visitor, either as whole stub methods or as static calls
 * injected into methods being rewritten. Each instance resolves its class's superclass name from
 * registry metadata when built, and addMethodForRule needs it to build stubs that call a Callback
 * method and then invoke-super. The other emit methods choose what to call from a target's flag
 * bits or from an InstrumentState, and emitCurrentRule stores its state for later use by
 * emitWebRequestUpdate. Every injected call goes through emitMethodCall, and the methods report 0
 * for success and -1 for failure.
 */
package com.syletix.apm.android.adk.instr;

import com.android.dx.io.Opcodes;
import com.android.dx.rop.code.AccessFlags;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class MethodInstrumenter extends com.syletix.apm.common.instr.NoOpInstrumentor
{
    private static final String LOG_TAG = "APKit-MethodInstor";

    /**
     * Stays null when the second constructor gets a null target.
     */
    private String className;
    /**
     * Set only by resolveSuperClass. While it is null, addMethodForRule adds no stub.
     */
    private String superClassName; // for instrumenting lifecycle methods
    /**
     * Set by emitCurrentRule and read by emitWebRequestUpdate, so a direct call to
     * emitWebRequestUpdate sees whichever rule was stored last, or null.
     */
    private InstrumentState currentRule;

    MethodInstrumenter(String name)
    {
        className = name;
        superClassName = null;
        // Must run after className is set, because the metadata lookup is keyed by it.
        resolveSuperClass();
    }

    MethodInstrumenter(com.syletix.apm.common.instr.InstrumentationTarget info)
    {
        superClassName = null;
        if (info != null)
        {
            className = info.getClassName();
        }
        resolveSuperClass();
    }

    /**
     * Leaves superClassName null when metadata is missing for the class or for its superclass.
     */
    private void resolveSuperClass()
    {
        com.syletix.apm.common.instr.metadata.ClassMetadata cm =
        com.syletix.apm.common.instr.InstrumentationRegistry.getInstance().getMetadata().get(className);
        if (cm == null)
        {
            if (LOGGER.logDebug())
                LOGGER.logDebug(LOG_TAG, "No class metadata found for " + className);

            return;
        }

        com.syletix.apm.common.instr.metadata.ClassMetadata superCm = cm.getSuperClass();
        if (superCm == null)
        {
            if (LOGGER.logDebug())
                LOGGER.logDebug(LOG_TAG, "No super class metadata found for " + className);

            return;
        }

        superClassName = superCm.getName();
    }

    /**
     * Returns 0 when a stub was written. It returns -1 when there is no superclass, when the
     * position is not handled, or when emitting the callback call fails.
     */
    public int addMethodForRule(ClassVisitor cv, String cn, com.syletix.apm.common.instr.InstrumentationTarget rule)
    {
        int res = -1;

        if (superClassName == null)
        {
            LOGGER.logError(LOG_TAG, "Missing superclass ... not adding lifecycle method " +
                    rule.getSignature());
            return res;
        }

        // Case labels match only when the position equals that single flag. A position with any
        // other bit ORed in goes to the default branch and gets no stub.
        switch (rule.getPosition()) {
        case InstrRule.FLAG_ACTIVITY_LIFECYCLE:
            res = addActivityStub(cv, rule);
            break;
        case InstrRule.FLAG_APP_LIFECYCLE:
            res = addApplicationStub(cv, rule);
            break;
        default:
            // not instrumenting metadata matches etc
            if (LOGGER.logDebug())
                LOGGER.logDebug(LOG_TAG, "Not instrumenting method " + rule.getSignature());

            break;
        }

        // res is 0 only if a stub branch ran and its callback call was emitted.
        if (res == 0 && LOGGER.logDebug())
        {
            LOGGER.logDebug(LOG_TAG, "Added method " + rule.getSignature());
        }

        return res;
    }

    private int addActivityStub(ClassVisitor cv, com.syletix.apm.common.instr.InstrumentationTarget rule)
    {
        int[] calls;
        int[] code;
        int locals;
        // The bare descriptor "V" means a void method with no arguments. Any other descriptor is
        // treated as having exactly one argument, held in register 1.
        if ("V".equals(rule.getDescriptor()))
        {
            // no args
            locals = 1;
            // The callback receives only register 0, the Activity itself.
            code = new int[] { 0 }; // only need this (for the invoke call)
            calls = new int[] { 0 };
        }
        else
        {
            // argument is stored in reg1
            locals = 2;
            code = new int[] { 0 }; // only need this (for the invoke call)
            // The super call forwards 'this' and the single argument.
            calls = new int[] { 0, 1 };
        }

        MethodVisitor mv =
        cv.visitMethod(AccessFlags.ACC_PUBLIC, rule.getMethodName(), rule.getDescriptor(), null, null);
        mv.visitCode();

        // call the Callback method
        int res =
        emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", rule.getMethodName(),
                "VLandroid/app/Activity;", code);

        // now 'this' is still stored in register 0 ...
        // so call the super method
        mv.visitMethodInsn(Opcodes.INVOKE_SUPER, superClassName, rule.getMethodName(),
                rule.getDescriptor(), calls);

        // add return
        mv.visitInsn(Opcodes.RETURN_VOID);

        // The register count equals the number of parameter registers, so 'this' is register 0 and
        // the argument is register 1. If the callback call fails, the super call and return are
        // still written, and the -1 is passed up.
        mv.visitMaxs(locals, 0);
        mv.visitEnd();

        return res;
    }

    private int addApplicationStub(ClassVisitor cv, com.syletix.apm.common.instr.InstrumentationTarget rule)
    {
        // Both calls pass only 'this'. InstrRule.createLifecycleRule builds application stubs only
        // for the "V" descriptor, so there are no arguments to forward.
        int[] calls = new int[] { 0 };
        int[] code = calls;

        int locals = 1;

        MethodVisitor mv =
        cv.visitMethod(AccessFlags.ACC_PUBLIC, rule.getMethodName(), rule.getDescriptor(), null, null);
        mv.visitCode();

        // call the Callback method
        int res =
        emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", rule.getMethodName(),
                "VLandroid/app/Application;", code);

        // now 'this' is still stored in register 0 ...
        // so call the super method
        mv.visitMethodInsn(Opcodes.INVOKE_SUPER, superClassName, rule.getMethodName(),
                rule.getDescriptor(), calls);

        // add return
        mv.visitInsn(Opcodes.RETURN_VOID);

        mv.visitMaxs(locals, 0);
        mv.visitEnd();

        return res;
    }

    /**
     * Returns -1 without emitting anything when the state has no entry reference. The arguments
     * passed depend on the callback method's name.
     */
    int emitCallbackForRule(MethodVisitor mv, InstrumentState rule, int returnReg)
    {
        if (rule.entryRef == null)
        {
            return -1;
        }

        int[] regs;
        // Item listeners pass saved registers 1 and 2 and skip register 0.
        if ("onItemClick".equals(rule.entryRef.getMethodName()) ||
            "onItemSelected".equals(rule.entryRef.getMethodName()))
        {
            // only used for specific onClick methods ... not using return register
            regs = new int[] {rule.savedRegisters[1], rule.savedRegisters[2]};
        }
        else if("handleResponse".equals(rule.entryRef.getMethodName()))
        {
            // handleResponse receives the return-value register first, followed by saved register
            // 0.
            regs = new int[] { returnReg, rule.savedRegisters[0]};
        }
        else
        {
            regs = rule.savedRegisters;
        }

        String existingMethodTag = "";
        // setGpsLocation is called by its plain name. In the EXIT phase it emits nothing, marks
        // the state DONE and returns 0.
        if("setGpsLocation".equals(rule.entryRef.getMethodName()))
        {
           // an exit phase ends the rule; no phase suffix for this method
           if(rule.phase == InstrumentState.Phase.EXIT)
           {
              rule.phase = InstrumentState.Phase.DONE;
              return 0;
           }
        }
        else
        {
           // Other methods get the phase as a suffix; for example, onClick in phase EXIT calls
           // onClick_EXIT.
           existingMethodTag = "_" + rule.phase.toString();
        }

        return emitMethodCall(mv, rule.entryRef.getClassName(),
                rule.entryRef.getMethodName() + existingMethodTag,
                rule.entryRef.getDescriptor(), regs);
    }

    int emitRegisterWebView(MethodVisitor mv, InstrumentState rule)
    {
        // called when registerWebView needs to be invoked
        return emitMethodCall(mv, "Lcom/dynatrace/apm/uem/mobile/android/DynatraceUEM;",
                "registerWebView", "ZLandroid/webkit/WebView;", rule.savedRegisters);
    }

    int emitCookieCallback(MethodVisitor mv, InstrumentState rule, boolean getter)
    {
        if (getter)
            return emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", "retrieveCookies", "V",
                    rule.savedRegisters);
        else
            return emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", "restoreCookies", "V",
                    rule.savedRegisters);
    }

    /**
     * callArgs holds the class, the method name and the descriptor, in that order.
     */
    int emitCallbackInvoke(MethodVisitor mv, InstrumentState rule, int[] args, String[] callArgs,
            int thisReg)
    {
        String method = callArgs[2];
        // pass 'this' when no arguments were given
        if (args.length == 0 && thisReg >= 0 &&
            "VLjava/lang/Object;".equals(method))
        {
            // update 'this'
            args = new int[] { thisReg };
        }
        return emitMethodCall(mv, callArgs[0], callArgs[1], method, args);
    }

    int emitCurrentRule(MethodVisitor mv, InstrumentState rule)
    {
        // Stored before the update so that the web request branch of emitWebRequestUpdate reads
        // this state's targetRef.
        currentRule = rule; // update the rule
        return emitWebRequestUpdate(mv, rule.targetInstr, rule.argRegisters);
    }

    public int emitWebRequestUpdate(MethodVisitor mv, com.syletix.apm.common.instr.InstrumentationTarget rule,
            int[] args)
    {
        // args[0] is taken as the 'this' register, so a missing or negative value stops all
        // injection.
        if (args == null || args.length < 1 || args[0] < 0)
        {
            LOGGER.logError(LOG_TAG, "Invalid 'thisRegister' ... can't instrument " + rule.getSignature());

            return -1;
        }

        // instrument lifecycle methods
        if (InstrRule.isLifecycleOverride(rule.getPosition()))
        {
            // The lifecycle checks test independent bits, so a position carrying both bits gets
            // both calls. The results of these calls are ignored.
            emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", rule.getMethodName(),
                    "VLandroid/app/Application;", args);
            if (LOGGER.logDebug())
                LOGGER.logDebug(LOG_TAG, "Updated application lifecycle method " + rule.getSignature());
        }

        if (InstrRule.isMetadataMatched(rule.getPosition()))
        {
            emitMethodCall(mv, "Lcom/syletix/apm/common/android/adk/Callback;", rule.getMethodName(),
                    "VLandroid/app/Activity;", args);
            if (LOGGER.logDebug())
                LOGGER.logDebug(LOG_TAG, "Updated activity lifecycle method " + rule.getSignature());
        }

        // instrument web requests
        if (InstrRule.isAnyWebRequestFlag(rule.getPosition()))
        {
            // Without a stored state or targetRef, no web request call is emitted, yet the method
            // still returns 0.
            if (currentRule != null && currentRule.targetRef != null)
            {
                com.syletix.apm.common.instr.InstrumentationTarget callbackRule = InstrRule.findRegisteredRule(currentRule.targetRef);
                if (callbackRule == null)
                {
                    LOGGER.logInfo(LOG_TAG, "Null callback target not expected ... " + currentRule.targetRef.getSignature());
                    // Returning -1 here can happen after the lifecycle calls above have already
                    // been emitted.
                    return -1;
                }
                else if (LOGGER.logDebug())
                {
                    LOGGER.logDebug(LOG_TAG, "Target-cb:" + callbackRule.getSignature());
                }
                emitMethodCall(mv, callbackRule.getClassName(), callbackRule.getMethodName(),
                        callbackRule.getDescriptor(), args);
                if (LOGGER.logDebug())
                    LOGGER.logDebug(LOG_TAG, "Updated webreq method " + rule.getSignature());
            }
        }
        return 0;
    }

    /**
     * Emits invoke-static and returns 0, or returns -1 when the visitor throws
     * IllegalArgumentException.
     */
    private int emitMethodCall(MethodVisitor mv, String cn, String mn, String desc, int[] args)
    {
        try
        {
            /* defaults to invoke-static operation */
            int op = Opcodes.INVOKE_STATIC;
            // Non-range invoke encodes each register in 4 bits, so any register above 15 requires
            // the range form; for example, args {0, 16} selects invoke-static/range.
            for (int i = 0; i < args.length; i++)
            {
                // The non-range invoke encodes each register in 4 bits, so any register above 15
                // needs the range form. For example, args {0, 16} selects invoke-static/range.
                if (args[i] > 0xf)
                {
                    // must switch to invoke-static/range, max 4-bits unsigned
                    op = Opcodes.INVOKE_STATIC_RANGE;
                    break;
                }
            }
            mv.visitMethodInsn(op, cn, mn, desc, args);
        }
        catch (IllegalArgumentException iae)
        {
            LOGGER.logError(LOG_TAG, "Method injection failed ... skip " +
                    new com.syletix.apm.common.instr.InstrumentationTarget(cn, mn, desc).getSignature(), iae);

            return -1;
        }

        return 0;
    }
}
