/*
 * Callbacks a one-sentence speech recognizer uses to report recording events, volume data and its
 * result.
 */
package com.pririto.trans

interface OneSentenceRecognizerListener {
    fun recognizeResult(text: String?, err: Exception?)

    fun didStartRecord()

    fun didStopRecord()

    fun recordAudioData(volume: Int, duration: Int, length: Int)
}
