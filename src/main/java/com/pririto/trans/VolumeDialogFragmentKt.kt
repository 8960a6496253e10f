/*
 * Shared constants for the volume dialog: timing thresholds in milliseconds, the dismiss message
 * code and the log tag.
 */
@file:JvmName("VolumeDialogFragmentKt")

package com.pririto.trans

//最小收音音量
const val MIN_VOLUME_RECORDER = 46

const val MAX_CANCEL_TIME = 1500

const val MESSAGE_DISMISS = 1


//测试模式,超过一段时间就自动结束.
const val USE_MUTE_TIME_OUT = false

//最多静音开始时间.
const val MAX_BEGIN_MUTE_TIME = 2500

//最多静音结束时间.
const val MAX_RECORD_MUTE_TIME = 1000

const val TAG = "XinmiVolumeDialogFragment"
