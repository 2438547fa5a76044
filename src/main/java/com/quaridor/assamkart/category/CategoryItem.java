/*
 * A serializable pair of a category's numeric id and display name, kept in the category list that
 * is saved and read back.
 */
package com.quaridor.assamkart.category;

import java.io.Serializable;

public class CategoryItem implements Serializable{

	private static final long serialVersionUID = 1L;

	private int categoryID;
	private String categoryName;

	public int getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
