/*
 * Holds sign-in details for several login kinds and records in the type list which kinds have been
 * filled in. The setters for email, Facebook uid, Twitter uid, open udid and gamecenter id each
 * add their matching tag to that list. The password, token and secret setters leave it unchanged.
 * Tags appear in the order their setters were first called.
 */
package com.fennelia.sdk.entities;

import java.util.ArrayList;
import java.util.List;

public class Credentials {
	private String email;
	private String password;
	private String fb_access_token;
	private String fb_uid;
	private String tw_token_secret;
	private String tw_token;
	private String tw_uid;
	private String open_udid;
	private String gamecenter_id;
	/**
	 * Starts empty. setType swaps in a caller's list, and later tagging setters append to that
	 * replacement.
	 */
	private List<String> type = new ArrayList<String>();
	
	/**
	 * These constants are the tag values stored in type. SILENT is the tag added by setOpen_udid,
	 * not by a setter of the same name.
	 */
	public final static String MAIL = "mail";
	public final static String SILENT = "silent";
	public final static String FACEBOOK = "facebook";
	public final static String TWITTER = "twitter";
	public final static String GAMECENTER = "gamecenter";
	
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
		// The indexOf check keeps each tag at most once: calling setEmail twice leaves ["mail"],
		// not ["mail","mail"]. The tag is added even when the new value is null.
		if (this.type.indexOf(MAIL) == -1)
			this.type.add(MAIL);
		
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getFb_access_token() {
		return fb_access_token;
	}
	public void setFb_access_token(String fb_access_token) {
		this.fb_access_token = fb_access_token;
	}
	public String getFb_uid() {
		return fb_uid;
	}
	public void setFb_uid(String fb_uid) {
		this.fb_uid = fb_uid;
		if (this.type.indexOf(FACEBOOK) == -1)
			this.type.add(FACEBOOK);
	}
	
	public String getTw_token_secret() {
		return tw_token_secret;
	}
	public void setTw_token_secret(String tw_token_secret) {
		this.tw_token_secret = tw_token_secret;
	}
	public String getTw_token() {
		return tw_token;
	}
	public void setTw_token(String tw_token) {
		this.tw_token = tw_token;
	}
	public String getTw_uid() {
		return tw_uid;
	}
	public void setTw_uid(String tw_uid) {
		this.tw_uid = tw_uid;
		if (this.type.indexOf(TWITTER) == -1)
			this.type.add(TWITTER);
	}
	
	public String getOpen_udid() {
		return open_udid;
	}
	public void setOpen_udid(String open_udid) {
		this.open_udid = open_udid;
		if (this.type.indexOf(SILENT) == -1)
			this.type.add(SILENT);
	}
	
	public String getGamecenter_id() {
		return gamecenter_id;
	}
	public void setGamecenter_id(String gamecenter_id) {
		this.gamecenter_id = gamecenter_id;
		if (this.type.indexOf(GAMECENTER) == -1)
			this.type.add(GAMECENTER);
	}
	/**
	 * Returns the live list, so edits made by the caller change this object's tags.
	 */
	public List<String> getType() {
		return type;
	}
	public void setType(List<String> type) {
		this.type = type;
	}
	
	
}
