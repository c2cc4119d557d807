/*
 * Serializable reference to a member by owner, name and descriptor. MethodInfo stores the call
 * targets it finds as these. Value equality over all three fields, with null equal only to null,
 * makes repeated calls to the same target collapse into one element of a hash set.
 */
package com.syletix.apm.android.common.multidex.metadata;

import java.io.Serializable;

public class MemberRef implements Serializable { 

	private static final long serialVersionUID = 4034084223730018561L;
	/**
	 * The fields are public and mutable; changing one while the object is in a HashSet changes its
	 * hash, and the set can then no longer find it.
	 */
	public String owner;
	public String name;
	public String descriptor;
	
	public MemberRef(String owner, String name, String desc) {
		this.owner = owner;
		this.name = name;
		this.descriptor = desc;		
	}
	
	public String getOwner() {
		return this.owner;
	}

	public String getName() {
		return this.name;
	}

	public String getDescriptor() {
		return this.descriptor;
	}

	@Override
	public String toString() {
		// For example, owner Ljava/lang/Object;, name toString and descriptor ()Ljava/lang/String;
		// give "Ljava/lang/Object;.toString ()Ljava/lang/String;".
		return this.owner + "." + this.name + " " + this.descriptor;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance compare equal here, unlike Entry's exact getClass
		// check.
		if (!(obj instanceof MemberRef))
			return false;
		MemberRef other = (MemberRef) obj;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (descriptor == null) {
			if (other.descriptor != null)
				return false;
		} else if (!descriptor.equals(other.descriptor))
			return false;
		return true;
	}

}
