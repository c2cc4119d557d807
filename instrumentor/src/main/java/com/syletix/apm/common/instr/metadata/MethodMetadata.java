/*
 * Holds one method's access flags, name, dex descriptor, signature and exceptions, plus values
 * that callers set later (maxStack, parameter count, instrumentation type and category, super-call
 * flag). getThisRegister derives the register holding this and each argument's first register from
 * maxStack, paramCount and the descriptor, then caches the result. Set maxStack and paramCount
 * before the first call, because changing them afterwards does not clear the cached value.
 */
package com.syletix.apm.common.instr.metadata;

import com.android.dx.rop.code.AccessFlags;

/**
 * Method metadata POJO like: signature, exceptions, registers, etc ..
 * 
 *
 */
public class MethodMetadata implements java.io.Serializable {

	/**
	 * Package-visible so ClassMetadata.toString can read them directly.
	 */
	String[] signature, exceptions;
	private String name;
	private String descriptor; //dex format descriptor
	private int access; // access flags: ie ACC_ABSTRACT
	private String tag;
	private int returnVoidCount;
	private int maxStack;
	private int thisRegister;
	private int paramCount;
	private int instrType;
    private int instrCategory;
	private int[] argRegisters;
	private boolean registersComputed;
	private boolean invokesSuper;

	/**
	 * -2 marks thisRegister as not yet computed, and -1 marks maxStack and paramCount as unknown;
	 * getThisRegister checks these sentinels.
	 */
	private MethodMetadata()
	{
		this.maxStack = -1;
		this.thisRegister = -2;
		this.paramCount = -1;
		this.argRegisters = null;
		this.registersComputed = false;
	}

	public MethodMetadata( int access, String name, String descriptor,
							  String[] signature, String[] exceptions)
	{
		this();

		this.name = name;
		setAccess(access);
		this.descriptor = descriptor;
		this.signature = signature;
		this.exceptions = exceptions;
	}

	public String[] getExceptions( )
	{
		return this.exceptions;
	}

	public String getName( )
	{
		return this.name;
	}
	
	/**
	 * Same name:descriptor form that ClassMetadata.getMethod builds for lookups, so overloads get
	 * distinct keys.
	 */
	public String getKey( )
	{
		return this.name + ":" + this.descriptor;
	}
	
	public void setAccess(int access)
	{
		this.access = access;
	}

	public int getAccess( )
	{
		return this.access;
	}

	public String getDescriptor( )
	{
		return this.descriptor;
	}

	public void setReturnVoidCount(int count)
	{
		this.returnVoidCount = count;
	}

	public int getReturnVoidCount( )
	{
		return this.returnVoidCount;
	}

    public void setMaxStack(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStack() {
        return maxStack;
    }

	public void setInstrType(int instrType)
	{
		this.instrType = instrType;
	}

	public int getInstrType( )
	{
		return this.instrType;
	}

	/**
	 * Marks a method that calls its super implementation (invoke-super), i.e. an override.
	 */
	public void setInvokesSuper(boolean invokesSuper) {
		this.invokesSuper = invokesSuper;
	}

	public boolean isOverride() {
		return invokesSuper;
	}

	public boolean isAbstract() {
		return (access & AccessFlags.ACC_ABSTRACT) != 0;
	}

	/**
	 * A method without code (abstract or native) cannot be instrumented.
	 */
	public boolean isDisabled() {
		return (access & (AccessFlags.ACC_ABSTRACT | AccessFlags.ACC_NATIVE)) != 0;
	}

	public void setInstrCategory(int instrCategory) {
		this.instrCategory = instrCategory;
	}

	/**
	 * instrCategory defaults to 0, so a method whose category was never set counts as simple.
	 */
	public boolean isSimple() {
		return instrCategory <= 2;
	}

    public String getTag() {
        return tag;
    }

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setParamCount(int paramCount) {
		this.paramCount = paramCount;
	}

	public void setThisRegister(int tr) {
		this.thisRegister = tr;
	}

	public int getThisRegister() {
		// Any value of -1 or above is a cached result, including -1 for static methods or unknown
		// sizes.
		if (this.thisRegister >= -1) {
			return this.thisRegister;
		}

		int tr, count, t, r;

		if (this.paramCount >= 0)
			this.argRegisters = new int[this.paramCount];
		if (this.maxStack != -1 && this.paramCount != -1 &&
				this.descriptor != null && this.descriptor.length() != 0) {
			if (this.paramCount != 0) {
				// Arguments occupy the top registers, so start at the highest register and step
				// down by each argument's width.
				tr = this.maxStack - 1;
				t = 0;
				r = 0;
				count = 0;

				// the first type read from the descriptor is not counted as an argument
				String argsType = this.descriptor;

				int i = 0;
				while (i < argsType.length()) {
					switch (argsType.charAt(i)) {
						case 'Z':
						case 'C':
						case 'B':
						case 'S':
						case 'F':
						case 'I':
							t = 1;
							i++;
							break;
						case 'D':
						case 'J':
							t = 2;
							i++;
							break;

						case 'L':
							t = 1;

							r = argsType.indexOf(';', i);
							if (r < 0) {
								i = argsType.length();
							} else {
								i = r + 1;
							}
							break;

						case '[':
							t = 1;

							while (i < argsType.length() && argsType.charAt(i) == '[') {
								i++;
							}

							if (i < argsType.length() && argsType.charAt(i) == 'L') {
								r = argsType.indexOf(';', i);
								if (r < 0) {
									i = argsType.length();
								} else {
									i = r + 1;
								}
							} else {
								i++;
							}
							break;

						default:
							t = 1;
							i++;
							break;
					}

					// Until the loop below runs, argRegisters holds each argument's width in
					// registers; that loop turns widths into register numbers.
					if (count != 0) {
						this.argRegisters[count - 1] = t;

						tr -= t;
					}
					count++;

					// flags 0x1000 and 0x8 both set: stop once all parameters are read
					if ((access & AccessFlags.ACC_SYNTHETIC) > 0 &&
							(access & AccessFlags.ACC_STATIC) > 0 &&
							count >= this.paramCount) break;
				}
			} else {
				tr = this.maxStack - 1;
			}
		} else {
			tr = -1;
		}

		t = 1;

		if (this.argRegisters != null) {
			// Example: maxStack 5, paramCount 2, descriptor VIJ gives tr 4, then 3, then 1 with
			// widths 1 and 2, so this is v1 and the arguments start at v2 and v3.
			for (int i = 0; i < this.argRegisters.length; i++) {
				r = this.argRegisters[i];
				this.argRegisters[i] = t + tr;
				t += r;
			}
		}

		// Static methods have no this register, though argRegisters keep the positions computed
		// above.
		if ((access & AccessFlags.ACC_STATIC) > 0) {
			tr = -1;
		}

		this.thisRegister = tr;

		return tr;
	}

	public int[] getArgRegisters() {
		// Resetting to -2 forces a full recompute; argRegisters stays null if paramCount was never
		// set.
		if (this.argRegisters == null) {
			this.thisRegister = -2;
			getThisRegister();
		}
		return argRegisters;
	}

	public boolean isRegistersComputed() {
		return registersComputed;
	}

	/**
	 * Only stored here; getThisRegister neither reads nor changes this flag.
	 */
	public void setRegistersComputed(boolean registersComputed) {
		this.registersComputed = registersComputed;
	}
}
