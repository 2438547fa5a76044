package com.quaridor.assamkart.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookCategory implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Counts added categories; nothing here removes entries, so it matches the list size.
     */
    int count = 0;
	List<CategoryItem> catList = new ArrayList<CategoryItem>();
	
	public void addCategoryintoList(CategoryItem cat){
		catList.add(cat);
			count++;
	}
	
	/**
	 * The count parameter is a list index, not the field of the same name.
	 */
	public CategoryItem getCategoryfromList(int count){
		return catList.get(count);
	}
	
	public int getCount(){
		return count;
	}

}
