package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.diag.logging.ILogger;

/**
 * ClassMetadata is class metadata that also records the instrumentation type of the class.
 */
public class ClassMetadata extends com.syletix.apm.common.instr.metadata.ClassMetadata {

    private static final String logTag = AdkConstants.appPrefix + "ClassMdata";
    private static ILogger logger = ControllerRegistry.getController().getLogger();

    // Each class is given an instrumentType which describes what type of instrumentation has occurred on it
    private int			             instrumentType	= 0;
    /**
     * isInstrumented compares with ==, not as a bit test. A type that carries any other bits
     * counts as not instrumented.
     */
    public static final int          INSTR_TYPE_FLAG = 0x0001;

    public ClassMetadata(String name) {
        super(name);
    }

    public ClassMetadata(String name, int flags, String[] names, com.syletix.apm.common.instr.metadata.ClassMetadata parent, String[] interfaceNames) {
        super(name, flags, names, parent, interfaceNames);
    }

    public int getInstrumentType() {
        return this.instrumentType;
    }

    /**
     * The type stays 0 until set. Only the exact value INSTR_TYPE_FLAG marks the class as
     * instrumented.
     */
    public void setInstrumentType(int instrType) {
        this.instrumentType = instrType;
    }

    /**
     * Check if the given class metadata represents a class that we have already visited and instrumented
     * earlier (assuming this class is being reloaded somehow).
     *
     * @param cMeta
     *    class metadata of class being checked
     *
     * @return
     *     true if the class has already been instrumented for us
     */
    public static boolean isInstrumented(com.syletix.apm.common.instr.metadata.ClassMetadata cMeta) {
        boolean inst = false;

        // Null metadata returns false without logging.
        if (cMeta != null) {
            try {
                // Only instances created as ClassMetadata, such as those built by
                // ClassMetadataFactory, survive this cast.
                inst = ((ClassMetadata)cMeta).getInstrumentType() == INSTR_TYPE_FLAG;
            }

            // Metadata of another type is logged and treated as not instrumented
            catch (Exception e) {
                logException(e);
            }
        }

        return inst;
    }

    private static void logException(Throwable e) {
        if (logger.logDebug()) {
            logger.logDebug(logTag, "Unexpected class metatdata class type", e);
        }
    }
}
