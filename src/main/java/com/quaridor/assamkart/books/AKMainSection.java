/*
 * Ordered list of book items with a separate counter that addBook, addBookatIndex and removeBook
 * keep in step, plus a lookup of a book's index by ID.
 */
package com.quaridor.assamkart.books;

import java.io.Serializable;
import java.util.ArrayList;

public class AKMainSection implements Serializable{

		private static final long serialVersionUID = 1L;
		private int bookCount = 0;
		private ArrayList<AKBookItem> bookList = new ArrayList<AKBookItem>(0);
		
		public void addBook(AKBookItem ab){
			bookList.add(ab);
			bookCount++;
		}
		
		public void addBookatIndex(AKBookItem ab, int pos){
			bookList.add(pos, ab);
			bookCount++;
		}
		
		public void removeBook(int pos){
			bookList.remove(pos);
			bookCount--;
		}
		
		public AKBookItem getBook(int pos){
			return bookList.get(pos);
		}
		
		/**
		 * Returns the live list, so changes made through it bypass bookCount.
		 */
		public ArrayList<AKBookItem> getAllBooks(){
			return bookList;
		}
		
		public int getBookCount(){
			return bookCount;
		}
		
		/**
		 * Returns the first index whose book ID matches, or -1 when none does or the section is
		 * empty.
		 */
		public int getPosition(int id){
    		int pos = -1;
    		for (int i = 0; i < getBookCount(); i++){
    			if (id == getBook(i).getBook_id()){
    				pos = i;
    				break;
    			}
    		}
    		return pos;
    	}
    
}
