package com.syletix.apm.android.adk.instr;

import com.syletix.apm.android.adk.http.instr.ClassMetadataFactory;
import com.syletix.apm.common.instr.BaseApplicationVisitor;
import com.syletix.apm.common.instr.InstrumentorWriter;
import com.syletix.apm.common.instr.metadata.MetadataWriter;

import org.ow2.asmdex.ApplicationWriter;

/**
 * Plugs the ADK application visitor and class metadata factory into the base writer.
 */
public class AdkInstrumentorWriter extends InstrumentorWriter {

	protected BaseApplicationVisitor createApplVisitor(ApplicationWriter aw) {
		return new AdkApplicationVisitor(apiLevel, aw);
	}

	protected MetadataWriter createMetadataWriter(int opcode, ApplicationWriter aw) {
		return new ClassMetadataFactory(opcode, aw);
	}

}
