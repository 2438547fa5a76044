/*
 * Serializable list of category items whose count grows by one with each addCategoryintoList call,
 * read back by index.
 */
package com.quaridor.assamkart.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookCategory implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
    int count = 0;
	List<CategoryItem> catList = new ArrayList<CategoryItem>();
	
	public void addCategoryintoList(CategoryItem cat){
		catList.add(cat);
			count++;
	}
	
	public CategoryItem getCategoryfromList(int index){
		return catList.get(index);
	}
	
	public int getCount(){
		return count;
	}

}
