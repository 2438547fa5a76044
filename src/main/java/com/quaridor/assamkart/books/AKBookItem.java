/*
 * A serializable record of one store book, filled field by field through its setters: ids, titles,
 * author, description, cover address, price, rating, category names, publish date, type, metadata,
 * a rated flag, and the key and salt that arrive later. Whole lists of these are written to and
 * read back from saved settings, so every field here travels with a saved copy.
 */
package com.quaridor.assamkart.books;

import java.io.Serializable;
import java.util.ArrayList;

public class AKBookItem implements Serializable{

	/**
	 * Kept fixed so copies serialized earlier still read back while the fields stay compatible;
	 * changing it makes every saved copy unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int book_id;
	private int book_rank;
	private String book_title, book_title_and;
	private String author_name, author_and;
	private String book_desc, book_desc_and;
	private String img_url;
	/**
	 * Held as text, so "120" or "0" is stored as given and no arithmetic is done on it here.
	 */
	private String book_price;
	private double book_rating;
	/**
	 * Starts as an empty list, so a new book has no categories rather than null until setCatList
	 * replaces the list.
	 */
	private ArrayList<String> catList = new ArrayList<String>();
	private String publishDate;
	private String bookType;
	private String bookMetaData;
	/**
	 * Defaults to false until setRated is called.
	 */
	private boolean isRated;
	/**
	 * Empty until the store sends them; the download handlers fill only empty ones.
	 */
	private String encryptedKey = "", salt = "";

	public int getBook_id() {
		return book_id;
	}
	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}
	public void setBook_rank(int book_rank) {
		this.book_rank = book_rank;
	}
	public String getBook_title() {
		return book_title;
	}
	public void setBook_title(String book_title) {
		this.book_title = book_title;
	}
	public String getBook_title_and() {
		return book_title_and;
	}
	public void setBook_title_and(String book_title_and) {
		this.book_title_and = book_title_and;
	}
	public String getAuthor_name() {
		return author_name;
	}
	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}
	public String getAuthor_and() {
		return author_and;
	}
	public void setAuthor_and(String author_and) {
		this.author_and = author_and;
	}
	public String getBook_desc() {
		return book_desc;
	}
	public void setBook_desc(String book_desc) {
		this.book_desc = book_desc;
	}
	public String getBook_desc_and() {
		return book_desc_and;
	}
	public void setBook_desc_and(String book_desc_and) {
		this.book_desc_and = book_desc_and;
	}
	public String getImg_url() {
		return img_url;
	}
	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}
	public String getBook_price() {
		return book_price;
	}
	public void setBook_price(String book_price) {
		this.book_price = book_price;
	}
	public double getBook_rating() {
		return book_rating;
	}
	public void setBook_rating(double book_rating) {
		this.book_rating = book_rating;
	}
	/**
	 * Returns the live list, so adding to it changes this book's categories.
	 */
	public ArrayList<String> getCatList() {
		return catList;
	}
	public void setCatList(ArrayList<String> catList) {
		this.catList = catList;
	}
	public String getPublishDate() {
		return publishDate;
	}
	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}
	public String getBookType() {
		return bookType;
	}
	public void setBookType(String bookType) {
		this.bookType = bookType;
	}
	public String getBookMetaData() {
		return bookMetaData;
	}
	public void setBookMetaData(String bookMetaData) {
		this.bookMetaData = bookMetaData;
	}
	public boolean isRated() {
		return isRated;
	}
	public void setRated(boolean isRated) {
		this.isRated = isRated;
	}
	public String getEncryptedKey() {
		return encryptedKey;
	}
	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}
	public String getSalt() {
		return salt;
	}
	public void setSalt(String salt) {
		this.salt = salt;
	}
}
