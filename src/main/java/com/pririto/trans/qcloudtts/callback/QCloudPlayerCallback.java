/*
 * Callbacks for each stage of synthesized-speech playback, plus a getter for the save path.
 */
package com.pririto.trans.qcloudtts.callback;

public interface QCloudPlayerCallback {
     void onTTSPlayStart();

     void onTTSPlayEnd();

     void onTTSPlayNext();

     void onTTSPlayResume();

     void onTTSPlayStop();

     void onTTSPlayWait();

     String getSavePath();
}
