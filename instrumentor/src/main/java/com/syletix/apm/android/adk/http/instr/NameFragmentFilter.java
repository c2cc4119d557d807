package com.syletix.apm.android.adk.http.instr;

import com.syletix.apm.common.instr.metadata.IMetadataFilter;
import com.syletix.apm.common.instr.metadata.ClassMetadata;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

/**
 * A simple filter that checks whether the given name contains the specified string.
 */
public class NameFragmentFilter implements IMetadataFilter {
    private String nameFragment;

    public NameFragmentFilter(String name) {
        nameFragment = name;
    }

    /**
     *	Classes are never accepted.
     */
    public boolean accept(ClassMetadata metadata) {
        return false;
    }

    /**
     *	If name fragment appears in method name return true.
     */
    public boolean accept(MethodMetadata methodMetadata) {
        boolean ret = false;

        // A case-sensitive substring test: the fragment "Click" accepts "onClick" and
        // "onItemClick" but not "onclick". Null metadata or a null fragment accepts nothing.
        if (methodMetadata != null && this.nameFragment != null) {
            ret = methodMetadata.getName().contains(this.nameFragment);
        }

        return ret;
    }
}
