/*
 * Serializable holder of a map from integer keys to Date values; getBookDateMap hands out the live
 * map for callers to read and change.
 */
package com.quaridor.assamkart.books;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class AKBookDate implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private HashMap<Integer, Date> downloadDate = new HashMap<Integer, Date>();
	
	public HashMap<Integer, Date> getBookDateMap(){
		return downloadDate;
	}

}
