/*
 * Holds one user's login details and session state as a plain bean: user name, password, last
 * connection and last online times, and logout and admin flags. It is Serializable so the object
 * can be written out and restored. Both flags start false, and no setter checks its value.
 */
package com.quaridor.assamkart.parser;

import java.io.Serializable;
import java.util.Calendar;

public class AKUserData implements Serializable{
	/**
	 * Fixed at 1 so that serialized copies can still be read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	
	private String userName;
	private String passWord;
	private Calendar lastConnDate;
	private Calendar lastOnlineDate;
	private boolean isLogout;
	private boolean isAdmin;

	public AKUserData(){
		isLogout=false;
		isAdmin=false;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public Calendar getLastConnDate() {
		return lastConnDate;
	}
	public void setLastConnDate(Calendar lastConnDate) {
		this.lastConnDate = lastConnDate;
	}

	public boolean isLogout() {
		return isLogout;
	}

	public void setLogout(boolean isLogout) {
		this.isLogout = isLogout;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Calendar getLastOnlineDate() {
		return lastOnlineDate;
	}

	public void setLastOnlineDate(Calendar lastOnlineDate) {
		this.lastOnlineDate = lastOnlineDate;
	}
}
