/*
 * Holds an app update description parsed from JSON by Gson. Each @SerializedName binds a
 * lower-case JSON key to its field, so the getters can use camel-case names. Fields absent from
 * the JSON stay at Java defaults: 0 for the two version numbers and null for the strings. The
 * class only stores values and does no comparison or download.
 */
package com.pririto.trans.bean;

import com.google.gson.annotations.SerializedName;

public class Update {

	@SerializedName("android_md5")
	private String android_md5;
	@SerializedName("androiddesc")
	private String androiddesc;
	@SerializedName("androidminversion")
	private int androidminversion;
	@SerializedName("androidurl")
	private String androidurl;
	@SerializedName("androidversion")
	private int androidversion;
	@SerializedName("date")
	private String date;
	@SerializedName("indexurl")
	private String indexurl;

	public int getAndroidMinVersion() {
		return androidminversion;
	}

	public void setAndroidMinVersion(int androidminversion) {
		this.androidminversion = androidminversion;
	}

	public String getAndroidMd5() {
		return android_md5;
	}

	public void setAndroidMd5(String android_md5) {
		this.android_md5 = android_md5;
	}

	public String getAndroidDesc() {
		return androiddesc;
	}

	public void setAndroidDesc(String androiddesc) {
		this.androiddesc = androiddesc;
	}

	public String getAndroidUrl() {
		return androidurl;
	}

	public void setAndroidUrl(String androidurl) {
		this.androidurl = androidurl;
	}

	public int getAndroidVersion() {
		return androidversion;
	}

	public void setAndroidVersion(int androidversion) {
		this.androidversion = androidversion;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getIndexUrl() {
		return indexurl;
	}

	public void setIndexUrl(String indexurl) {
		this.indexurl = indexurl;
	}

}
