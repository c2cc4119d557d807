/*
 * Method metadata extended with the set of class types a method touches and the set of calls it
 * makes, both filled by MethodMetadataVisitor. Sets make repeated references count once.
 */
package com.syletix.apm.android.common.multidex.metadata;

import com.android.dx.rop.code.AccessFlags;
import com.syletix.apm.common.instr.metadata.MethodMetadata;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class MethodInfo extends MethodMetadata implements Serializable {
	private static final long serialVersionUID = -6160963464628036398L;
	private HashSet<String> referencedClasses = new HashSet<String>();
	private HashSet<MemberRef> calls = new HashSet<MemberRef>();

	public MethodInfo(int access, String name, String descriptor, String[] signature, String[] exceptions) {
		super(access, name, descriptor, signature, exceptions);		
	}

	@Override
	public String toString() {		
		return getName();
	}
	
	/**
	 * A subclass can override the method: it is neither private, static nor final, nor a
	 * constructor or class initializer.
	 */
	public boolean isOverridable() {
		return (getAccess() & (AccessFlags.ACC_PRIVATE | AccessFlags.ACC_STATIC | AccessFlags.ACC_FINAL)) == 0 && !getName().startsWith("<");
	}

	public void addCall(MemberRef mr) {
		if(mr!=null) {
			calls.add(mr);
		}
	}
	
	public Set<MemberRef> getCalls() {
		return calls;
	}
	
	public void addReferencedClass(String local) {		
		if(local!=null) {
			// In some cases [[Ljava/lang/Math;
			if(local.contains(";")) {
				StringTokenizer st = new StringTokenizer(local, ";");
				while(st.hasMoreElements()) {
					local = (String) st.nextElement();
					// A token with no L is stripped down to one character and then skipped by the
					// length test.
					while( (!local.startsWith("L")) &&
						   (local.length()>1)	) {
						local = local.substring(1);
					}
					if(local.length()>1) {
						local = local + ";";
						// In some cases Z or I are added
						if(local.contains("/")) {
							referencedClasses.add(local);			
						}				
					}
				}
			}							
		}
	}
	
	public Set<String> getReferencedClasses() {
		return referencedClasses;		
	}	  
}
