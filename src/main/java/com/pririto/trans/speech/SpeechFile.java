/*
 * Gson model that pairs a SpeechRequest with the URL read from the JSON key "fileurl".
 */
package com.pririto.trans.speech;

import com.google.gson.annotations.SerializedName;

public class SpeechFile {
    public SpeechRequest request;
    @SerializedName("fileurl")
    public String url;
}
