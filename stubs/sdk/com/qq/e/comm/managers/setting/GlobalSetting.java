// Stand-in for the GDT ad SDK's GlobalSetting (com.qq.e.comm.managers.setting): keeps what it is given.
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

public class GlobalSetting {
    private static volatile Map<String, String> sExtraUserData = new HashMap<>();
    private static volatile int sPersonalizedState;
    private static volatile boolean sEnableCollectAppInstallStatus = true;
    private static volatile Map<String, Boolean> sAgreeReadPrivacyInfo = new HashMap<>();
    private static volatile Map<String, Boolean> sConvOptimizeInfo = new HashMap<>();

    public static void setExtraUserData(Map<String, String> data) {
        sExtraUserData = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public static Map<String, String> getExtraUserData() {
        return sExtraUserData;
    }

    /**
     * 0: personalised ads allowed, 1: not.
     */
    public static void setPersonalizedState(int state) {
        // This stub only stores the value for getPersonalizedState to return, whereas the GDT SDK
        // uses 1 to stop serving personalised ads.
        sPersonalizedState = state;
    }

    public static int getPersonalizedState() {
        return sPersonalizedState;
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        sEnableCollectAppInstallStatus = enable;
    }

    public static boolean isEnableCollectAppInstallStatus() {
        return sEnableCollectAppInstallStatus;
    }

    public static void setAgreeReadPrivacyInfo(Map<String, Boolean> info) {
        sAgreeReadPrivacyInfo = info == null ? new HashMap<>() : new HashMap<>(info);
    }

    public static Map<String, Boolean> getAgreeReadPrivacyInfo() {
        return sAgreeReadPrivacyInfo;
    }

    public static void setConvOptimizeInfo(Map<String, Boolean> info) {
        sConvOptimizeInfo = info == null ? new HashMap<>() : new HashMap<>(info);
    }

    public static Map<String, Boolean> getConvOptimizeInfo() {
        return sConvOptimizeInfo;
    }
}
