/*
 * Supplies the ADK pieces to the base dex instrumentor: application visits go through
 * AdkApplicationVisitor, and class metadata is gathered by ClassMetadataFactory, each writing into
 * the given ApplicationWriter.
 */
package com.syletix.apm.android.adk.instr;

import com.syletix.apm.android.adk.http.instr.ClassMetadataFactory;
import com.syletix.apm.common.instr.AppInstrumentationVisitor;
import com.syletix.apm.common.instr.DefaultDexInstrumentor;
import com.syletix.apm.common.instr.metadata.ClassMetadataCollector;

import org.ow2.asmdex.ApplicationWriter;

/**
 * Plugs the ADK application visitor and class metadata factory into the base writer.
 */
public class AdkInstrumentorWriter extends DefaultDexInstrumentor {

	protected AppInstrumentationVisitor createAppVisitor(ApplicationWriter aw) {
		// The api level comes from the inherited field of the base class.
		return new AdkApplicationVisitor(api, aw);
	}

	protected ClassMetadataCollector createMetadataVisitor(int opcode, ApplicationWriter aw) {
		return new ClassMetadataFactory(opcode, aw);
	}

}
