package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.instr.metadata.MetadataApplicationVisitor;
import com.syletix.apm.common.instr.metadata.MetadataClassVisitor;
import com.syletix.apm.common.instr.metadata.MethodCache;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ClassVisitor;

/**
 * ClassMetadataFactory creates ClassMetadata and ClassMetadataVisitor instances.
 */
public class ClassMetadataFactory extends MetadataApplicationVisitor {

    public ClassMetadataFactory(int api, ApplicationVisitor classWriter) {
        super(api, classWriter);
    }

    /**
     * Method visitors for every class go through ClassMetadataVisitor, which decides for each
     * method whether its calls are scanned.
     */
    @Override
    protected MetadataClassVisitor createClassVisitor(int api, ClassVisitor classVisitor, String name, MethodCache superMetadata) {
        return new ClassMetadataVisitor(api, classVisitor, name, superMetadata);
    }

    /**
     * Both overloads return ClassMetadata so that ClassMetadata.isInstrumented can cast any
     * metadata from this factory.
     */
    @Override
    protected MethodCache createClassMetadata(String name) {
        return new ClassMetadata(name);
    }

    @Override
    protected MethodCache createClassMetadata(String name, int flags, String[] names,
                                           MethodCache parent, String[] interfaceNames) {
        return new ClassMetadata(name, flags, names, parent, interfaceNames);
    }

}
