/*
 * Gson model of a translation reply: source and target languages, the translated segments with
 * their speech fields, an error code and message, and extra data holding the client IP.
 */
package com.pririto.trans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransResult {

	public static class Tran{

		@SerializedName("dst")
		public String dst;

		@SerializedName("src")
		public String src;

		@SerializedName("dst_tts")
		public String dstTts;

		@SerializedName("src_tts")
		public String srcTts;
	}

	public static class OtherData{
		@SerializedName("client_ip")
		public String clientIp;
	}

	@SerializedName("from")
	public String from;

	@SerializedName("to")
	public String to;
	
	@SerializedName("trans_result")
	public List<Tran> result;

	/**
	 * The error code is held as a string.
	 */
	@SerializedName("error_code")
	public String errorCode;

	@SerializedName("error_msg")
	public String errorMsg;

	@SerializedName("data")
	public OtherData data;
	
}
