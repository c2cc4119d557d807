/*
 * Supplies the shared metadata collector with this package's ClassMetadata and
 * ClassMetadataVisitor subclasses through its three creation hooks. Metadata made here carries the
 * instrument type that ClassMetadata.isInstrumented reads; metadata of any other class fails the
 * cast there and counts as not instrumented.
 */
package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.instr.metadata.ClassMetadataCollector;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * ClassMetadataFactory creates ClassMetadata and ClassMetadataVisitor instances.
 */
public class ClassMetadataFactory extends ClassMetadataCollector {

    public ClassMetadataFactory(int api, ApplicationVisitor classWriter) {
        super(api, classWriter);
    }

    @Override
    protected com.syletix.apm.common.instr.metadata.ClassMetadataVisitor createClassVisitor(int api, ClassVisitor classVisitor, String name, com.syletix.apm.common.instr.metadata.ClassMetadata superMetadata) {
        return new ClassMetadataVisitor(api, classVisitor, name, superMetadata);
    }

    /**
     * A name-only placeholder starts with instrument type 0, so isInstrumented reports false for
     * it until setInstrumentType(INSTR_TYPE_FLAG), that is 1, is called.
     */
    @Override
    protected com.syletix.apm.common.instr.metadata.ClassMetadata createPlaceholder(String name) {
        return new ClassMetadata(name);
    }

    @Override
    protected com.syletix.apm.common.instr.metadata.ClassMetadata createMetadata(String name, int flags, String[] names,
                                           com.syletix.apm.common.instr.metadata.ClassMetadata parent, String[] interfaceNames) {
        return new ClassMetadata(name, flags, names, parent, interfaceNames);
    }

}
