/*
 * Derives two identifiers for the device from the telephony device id, the SIM serial and the
 * Android id, and saves them with the raw values in the app's shared settings. All the work runs
 * once in the constructor, and the getters only return what it left. If the phone-state permission
 * is missing, if there is no TelephonyManager, or if none of the three sources passes
 * isValidSerialNumber, both identifiers stay null and nothing is written.
 */
package com.pririto.trans;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.util.Logger;

import java.util.UUID;

public class DeviceIdHelper {
    private static final String TAG = "DeviceIdHelper";
    private String xinmiDeviceId;
    private String xinmiPhoneId;

    public DeviceIdHelper(@NonNull Context context) {
        Logger.w(TAG, "GetDeviceId");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        String tmDeviceId = tm.getDeviceId();
        String tmSerial = tm.getSimSerialNumber();
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.e(e);
        }
        // Continues only if at least one of the three sources looks real. Any one of them is
        // enough to build the UUID.
        if (isValidSerialNumber(tmDeviceId)
                || isValidSerialNumber(tmSerial)
                || isValidSerialNumber(androidId)) {

            // Concatenating with "" turns a null value into the text "null". isValidSerialNumber
            // rejects that text, so the checks below still treat a missing source as invalid.
            String deviceId = "" + tmDeviceId;
            String serialId = "" + tmSerial;
            String androidIdStr = "" + androidId;

            // The most-significant 64 bits are the sign-extended hash of the Android id. The low
            // half packs the device-id hash into the upper 32 bits and the serial hash into the
            // lower 32. The 0xffffffffL mask stops a negative serial hash, such as -1, from
            // sign-extending and overwriting the device-id half.
            UUID deviceUuid = new UUID(androidIdStr.hashCode(), ((long) deviceId.hashCode() << 32) | (serialId.hashCode() & 0xffffffffL));
            xinmiPhoneId = deviceUuid.toString();

            // Sets the priority: a valid device id gives "d_" + id, otherwise a valid serial gives
            // "s_" + serial, otherwise the UUID string is used.
            if (!isValidSerialNumber(deviceId)) {
                if (isValidSerialNumber(serialId)) {
                    xinmiDeviceId = "s_" + serialId;
                } else {
                    //如果deviceId和serialId都无效，那么再来生成uuid。
                    deviceUuid = new UUID(androidIdStr.hashCode(), ((long) deviceId.hashCode() << 32) | (serialId.hashCode() & 0xffffffffL));

                    xinmiDeviceId = deviceUuid.toString();
                }
            } else {
                xinmiDeviceId = "d_" + deviceId;
            }

            SharedPreferences sp = SettingConfig.getInstance().getSettings();
            if (null != sp) {
                SharedPreferences.Editor edit = sp.edit();
                // The raw values are stored only when non-empty. commit() writes the values
                // synchronously on the calling thread.
                if (!TextUtils.isEmpty(tmDeviceId)) {
                    edit.putString("PhoneDeviceId", tmDeviceId);
                }
                if (!TextUtils.isEmpty(tmSerial)) {
                    edit.putString("PhoneSimSerial", tmSerial);
                }
                if (!TextUtils.isEmpty(xinmiPhoneId)) {
                    edit.putString("XinmiDeviceId1", xinmiPhoneId);
                }
                if (!TextUtils.isEmpty(xinmiDeviceId)) {
                    edit.putString("XinmiDeviceId2", xinmiDeviceId);
                }
                edit.commit();
            }
        }
    }

    /**
     * Returns false for empty input, for "unknown" or "null" in any letter case, and for strings
     * made of a single repeated character. For example, "0000" is false and "0001" is true.
     */
    public static boolean isValidSerialNumber(String serial) {
        if (TextUtils.isEmpty(serial)) {
            return false;
        }
        String sLowerCase = serial.toLowerCase();
        if (!sLowerCase.equals("unknown") && !sLowerCase.equals("null")) {
            char[] sNums = serial.toCharArray();
            char sFirst = sNums[0];
            for (char ch : sNums) {
                if (sFirst != ch) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getXinmiDeviceId() {
        return xinmiDeviceId;
    }

    public String getXinmiPhoneId() {
        return xinmiPhoneId;
    }
}
