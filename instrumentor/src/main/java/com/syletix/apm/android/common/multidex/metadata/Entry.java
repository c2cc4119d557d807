/*
 * Serializable record of a name, a size and an active flag; equality and hashing use the name and
 * size only.
 */
package com.syletix.apm.android.common.multidex.metadata;

import java.io.Serializable;

public class Entry implements Serializable {
	private static final long serialVersionUID = -6913228038289961879L;
	
	protected String name = null;
	protected boolean active = false;
	protected long size = -1;
	
	public Entry(String name, long size, boolean bootstrap) {
		this.name = name;
		this.size = size;
		// The bootstrap argument becomes the active flag that getActive returns.
		this.active = bootstrap;
	}
	
	public String getName() {
		return this.name;
	}
	
	public long getSize()  {
		return this.size;
	}
	
	public boolean getActive()  {
		return this.active;
	}
	
	public String toString() {
		return "{'" + this.name + "', " + this.size + ", " + this.active + "}";
	}

	/**
	 * active is left out here, as it is in equals, so two entries that differ only in active are
	 * equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit size into an int by XORing its high and low halves.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}			
		if (obj == null) {
			return false;
		}			
		if(getClass() != obj.getClass()) {
			return false;
		}			
		Entry other = (Entry) obj;
		if (size != other.size) {
			return false;
		}			
		if (name == null) {
			if (other.name != null) {
				return false;
			}				
		} else if (!name.equals(other.name)) {
			return false;
		}			
		return true;
	}
}
