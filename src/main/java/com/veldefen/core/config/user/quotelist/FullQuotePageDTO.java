package com.veldefen.core.config.user.quotelist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FullQuotePageDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String title;
	private double titleHeight;

	private final List<FullQuoteRowDTO> rowsList;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param name
	 *            the name of this instance.
	 */
	public FullQuotePageDTO(String name) {
		super();
		// A null name is stored as "", so title is never null.
		title = name == null ? "" : name;
		rowsList = new ArrayList<>();
	}

	/**
	 * Returns a reference to the actual data row objects in this quote list.
	 * 
	 * @return all data rows in this quote list.
	 */
	public List<FullQuoteRowDTO> getRows() {
		// Returns the live list, so callers' changes alter this page and its equality.
		return this.rowsList;
	}

	public void addRow(FullQuoteRowDTO row) {
		rowsList.add(row);
	}

	public String getTitle() {
		return title;
	}

	public double getTitleHeight() {
		return titleHeight;
	}

	public void setTitleHeight(double titleHeight) {
		this.titleHeight = titleHeight;
	}

	/**
	 * titleHeight is left out of hashCode and equals, so pages differing only in height are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rowsList == null) ? 0 : rowsList.hashCode());
		result = prime * result + ((title != null) ? title.hashCode() : 0);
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
		final FullQuotePageDTO other = (FullQuotePageDTO) obj;
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (rowsList == null) {
			if (other.rowsList != null) {
				return false;
			}
		} else if (!rowsList.equals(other.rowsList)) {
			return false;
		}
		return true;
	}

}
