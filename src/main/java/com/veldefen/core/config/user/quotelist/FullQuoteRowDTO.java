/*
 * A mutable row of column strings with a name, an alignment value, and pad and separator flags.
 * equals and hashCode use only align, columns, name and padOnly, so rows that differ only in names
 * or in the separator flag are equal and hash alike.
 */
package com.veldefen.core.config.user.quotelist;

import java.io.Serializable;
import java.util.Arrays;

public class FullQuoteRowDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] columns;
	private String[] names;
	private String name;
	private int align;
	private boolean padOnly = false;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + align;
		// Arrays are hashed and compared by content, so rows with equal column contents in separate
		// arrays are equal.
		result = prime * result + ((columns == null) ? 0 : Arrays.hashCode(columns));
		result = prime * result + ((name != null) ? name.hashCode() : 0);
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (padOnly ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FullQuoteRowDTO other = (FullQuoteRowDTO) obj;
		if (align != other.align) {
			return false;
		}
		if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		} else if (!Arrays.equals(columns, other.columns)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (padOnly != other.padOnly) {
			return false;
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPadOnly() {
		return padOnly;
	}

	public void setPadOnly(boolean padOnly) {
		this.padOnly = padOnly;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		// Stores the caller's array itself, so editing that array later changes this row's hash
		// and equality, including while the row sits in a hashed collection.
		this.columns = columns;
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public int getAlign() {
		return align;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	private boolean isSeparator;

	public boolean isSeparator() {
		return isSeparator;
	}

	public void setIsSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}
}
