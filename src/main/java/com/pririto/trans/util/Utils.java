/*
 * A grab bag of static Android helpers. They cover setting text, the clipboard, dp-to-px
 * conversion, building and downloading a URL with a query, charset guessing, SDK version checks,
 * package lookup, CJK detection, loading a WebView, opening the app settings page, posting to the
 * main thread, and a phone-number input filter. Most of them return early or false on a null
 * argument rather than throwing. downloadFile blocks the calling thread, so it belongs on a
 * background thread, for example in ThreadManager's pool.
 */
package com.pririto.trans.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pririto.trans.server.OkHttpUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Utils {
    /**
     * setText that ignores a missing view. An EditText gets its cursor at the end of the text.
     */
    public static void set(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        if (view instanceof EditText) {
            ((EditText) view).setSelection(view.getText().length());
        }
    }

    public static boolean copyToClipboard(Context context, String text) {
        if (context == null) {
            return false;
        }
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService can return null, and that case is reported as a failed copy.
            if (cm == null) {
                return false;
            }
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel; 10 dp at a
        // density of 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Blocking. The query is URL-encoded as UTF-8 in the map's order and appended to baseUrl,
     * then the reply is saved to dest.
     */
    public static boolean downloadFile(String baseUrl, Map<String, Object> query, String dest) {
        // A null baseUrl makes the StringBuilder constructor throw a NullPointerException.
        StringBuilder url = new StringBuilder(baseUrl);
        if (query != null && !query.isEmpty()) {
            if (baseUrl.indexOf('?') < 0) {
                url.append('?');
            } else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
                url.append('&');
            }
            boolean first = true;
            try {
                for (Map.Entry<String, Object> entry : query.entrySet()) {
                    if (!first) {
                        url.append('&');
                    }
                    first = false;
                    Object value = entry.getValue();
                    // A null value becomes an empty string, so the key is still sent as "key=".
                    url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                Logger.e(e);
                return false;
            }
        }
        // Blocks until OkHttpUtil.download finishes and returns its result.
        return OkHttpUtil.download(url.toString(), new File(dest));
    }

    /**
     * The charset whose bytes, read as UTF-8, give the intended text: "ISO-8859-1" when the string
     * is UTF-8 bytes that were read as ISO-8859-1, else "UTF-8" (the string is kept as it is).
     */
    public static String getCharsetCode(String str) {
        if (str != null) {
            // Every char up to U+00FF survives this ISO-8859-1 round trip, and any higher char
            // turns into '?', so the equals check passes only for pure Latin-1 strings.
            byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
            if (str.equals(new String(bytes, StandardCharsets.ISO_8859_1))) {
                try {
                    // newDecoder reports malformed input by throwing. The Latin-1 bytes count as
                    // UTF-8 only if they form valid UTF-8: "Ã©" gives the bytes C3 A9, which is
                    // valid, so it returns "ISO-8859-1". Plain ASCII such as "abc" is also valid
                    // UTF-8, so it returns "ISO-8859-1" as well.
                    StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
                    return "ISO-8859-1";
                } catch (CharacterCodingException ignored) {
                    // Latin-1 text that is no UTF-8: keep it.
                }
            }
        }
        // Null, text containing chars above U+00FF (Chinese, for example), and Latin-1 text that
        // is not valid UTF-8 all end here.
        return "UTF-8";
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Build.VERSION_CODES.TIRAMISU is API level 33.
     */
    public static boolean hasTIRAMISU() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAppInstall(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is not installed or not visible to this one throws
            // NameNotFoundException, which is reported as not installed.
            return false;
        }
    }

    /**
     * True when the text holds a Chinese character (CJK ideograph).
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            // The loop reads whole code points, so a character in Extension B, which lies outside
            // the BMP as a surrogate pair, is looked up as one character.
            int cp = text.codePointAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
            // The index advances by 2 after a surrogate pair and by 1 otherwise.
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Loads the page. No signature or secret is added to the URL.
     */
    public static void loadUrlWithSign(WebView webView, String url) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Opens the system page of this app (permissions etc.). False when it could not be opened.
     */
    public static boolean openAppSystemSettingView(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or the call throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runMainThread(Runnable runnable) {
        // A thread without a Looper has a null myLooper, so it falls through to posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // The runnable runs later on the main thread, so its work is not finished when this
            // method returns.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Mainland mobile number input: digits only, at most 11.
     */
    public static void setPhoneFilter(EditText editText) {
        if (editText == null) {
            return;
        }
        // A numeric keyboard does not stop pasted text, which is why the filter below is still
        // needed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter returns null to accept the input unchanged. At the first non-digit it copies
        // the digits seen so far and then appends only digits, so a paste of "138-0013" becomes
        // "1380013".
        InputFilter digitsOnly = (source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c < '0' || c > '9') {
                    if (sb == null) {
                        sb = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (sb != null) {
                    sb.append(c);
                }
            }
            return sb;
        };
        // The digit filter runs before LengthFilter, so the 11-character limit counts only the
        // digits that are kept.
        editText.setFilters(new InputFilter[]{digitsOnly, new InputFilter.LengthFilter(11)});
    }
}
