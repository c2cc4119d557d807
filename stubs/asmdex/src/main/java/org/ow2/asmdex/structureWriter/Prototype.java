// Stand-in for org.ow2.asmdex (outside code that no package registry serves), written from this
// project's calls; the real DEX reading and writing is handed to dexlib2.
package org.ow2.asmdex.structureWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A method descriptor: the return type, then the parameter types, without parentheses. For example
 * "VLandroid/app/Activity;I" returns void and takes an Activity and an int.
 */
public class Prototype {

	private final String descriptor;
	private final String returnType;
	private final TypeList parameterTypes;

	public Prototype(String descriptor) {
		this.descriptor = descriptor;
		List<String> types = new ArrayList<String>();
		int i = 0;
		while (i < descriptor.length()) {
			int start = i;
			while (descriptor.charAt(i) == '[') {
				i++;
			}
			i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
			types.add(descriptor.substring(start, i));
		}
		returnType = types.get(0);
		parameterTypes = new TypeList(types.subList(1, types.size()).toArray(new String[0]));
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getReturnType() {
		return returnType;
	}

	public TypeList getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * The parameter types of a prototype.
	 */
	public static class TypeList {

		private final String[] types;

		public TypeList(String[] types) {
			this.types = types;
		}

		public int size() {
			return types.length;
		}

		public String[] getTypeList() {
			return types;
		}
	}
}
