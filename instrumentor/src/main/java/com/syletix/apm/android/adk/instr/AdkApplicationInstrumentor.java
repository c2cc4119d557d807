/*
 * Adds one generated class to the application during dex instrumentation. The class is final,
 * extends Object, has a default constructor and has a static final String field initialised to the
 * configured keystore password. The static created flag limits generation to once per JVM. When
 * either keystore setting is missing, nothing is generated and the flag stays false, so a later
 * call checks the settings again.
 */
package com.syletix.apm.android.adk.instr;

import com.android.dx.io.Opcodes;
import com.android.dx.rop.code.AccessFlags;
import com.syletix.apm.common.control.ControllerRegistry;
import com.syletix.apm.common.instr.NoOpInstrumentor;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class AdkApplicationInstrumentor extends NoOpInstrumentor {
	private static String LOG_TAG = "APKit-ApplInstor";
	/**
	 * Static, so it is shared by every instance and never reset once set.
	 */
	private static boolean created = false;

	@Override
	public int instrumentApplication(ApplicationVisitor av) {
		if (created) {
			if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG,"Already created Lcom/syletix/apm/common/android/adk/CallbackData;");
			return 0;  // already defined
		}
        String keystoreFilename = ControllerRegistry.getController().getEnv().getProperty(
        	new String []
        	           {"DTXBKSFileName", 
        	            "cpwrUEM_startup.bksFileName"});
        String keystorePw = ControllerRegistry.getController().getEnv().getProperty(
        	new String []
        	           {"DTXBKSPassword",
        	            "cpwrUEM_startup.bksPassword"});
        // The file name is only checked for presence; only the password is written into the class.
        if ( keystoreFilename==null || keystorePw == null) {
			if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG,"No action in application instrumentor");
        	return 0;  // keystore settings not configured
        }
		if (LOGGER.logDebug()) LOGGER.logDebug(LOG_TAG,"Creating Lcom/syletix/apm/common/android/adk/CallbackData;");
		
		final ClassVisitor cv = av.visitClass( 
				  AccessFlags.ACC_FINAL,                              // access flags
				  "Lcom/syletix/apm/common/android/adk/CallbackData;",   // class type
				  null,
				  "Ljava/lang/Object;",                               // super type
				  null);
		MethodVisitor mv;

		cv.visit(0,
				 AccessFlags.ACC_PROTECTED | AccessFlags.ACC_FINAL,                // access flags
				 "Lcom/syletix/apm/common/android/adk/CallbackData;",                  // class type
				 null,
				 "Ljava/lang/Object;",                                              // super type
				 null);
		cv.visitSource("CallbackData.java", null);

		// The last argument is the field's constant value, so the password string is stored in the
		// generated dex.
		cv.visitField(AccessFlags.ACC_PROTECTED | AccessFlags.ACC_STATIC | AccessFlags.ACC_FINAL, // access flags
				      "STARTUP_KEYSTORE_PW",
				      "Ljava/lang/String;",
					  null, 
					  keystorePw);

	    // constructor, just the default constructor: invoke-direct {v0} Object.<init>, return-void
		mv = cv.visitMethod(AccessFlags.ACC_CONSTRUCTOR, "<init>", "V", null, null);
		mv.visitCode();
		mv.visitMethodInsn(Opcodes.INVOKE_DIRECT, "Ljava/lang/Object;", "<init>", "V", new int[] {0});
		mv.visitInsn(Opcodes.RETURN_VOID);
		// Sized for the single register v0 that the constructor passes to Object.<init>.
		mv.visitMaxs(1, 0);
		mv.visitEnd();

		cv.visitEnd();
		// Set only after the class has been fully written.
		created = true;
		return 0;
	}
}
