/*
 * Packs a request into an action name plus a data string. create serializes a map or object to
 * JSON with Gson, then encodes its UTF-8 bytes as URL-safe Base64 without padding or line breaks.
 * The decode methods reverse these steps with the same flags, giving back the raw JSON or a
 * Gson-built object or list, and log the decoded text. parseList skips Base64 and parses plain
 * JSON.
 */
package com.pririto.trans.server;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pririto.trans.util.Logger;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseRequest {

    @SerializedName("action")
    public String action;
    @SerializedName("data")
    public String data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * 获取编码后的数据
     **/
    public String getData() {
        return data;
    }

    /**
     * 设置编码后的数据
     **/
    public void setData(String data) {
        this.data = data;
    }

    /**
     * 创建请求，参数转为 JSON 后以 Base64 编码
     */
    public static BaseRequest create(String action, Map<String, Object> params) {
        BaseRequest request = new BaseRequest();
        request.action = action;
        String body = new Gson().toJson(params);
        // Example: an empty map gives JSON {}, whose two bytes encode to e30, with the trailing =
        // dropped by NO_PADDING.
        request.data = Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return request;
    }

    /**
     * 创建请求，对象转为 JSON 后以 Base64 编码
     */
    public static <T> BaseRequest create(T t) {
        // Unlike the map form, this overload leaves action null.
        BaseRequest request = new BaseRequest();
        String body = new Gson().toJson(t);
        request.data = Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return request;
    }

    /**
     * 解析返回源数据
     **/
    public static String decode(String data) {
        // Null or empty input comes back unchanged; malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        if (data == null || data.isEmpty()) return data;
        byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String str = new String(bytes, StandardCharsets.UTF_8);
        Logger.d("BaseRequest", "BaseRequest decode data=" + str);
        return str;
    }

    /**
     * 解析返回源数据
     **/
    public static <T> T decode(String data, Class<T> clazz) {
        // Returns null for null or empty input rather than asking Gson to parse nothing.
        if (data == null || data.isEmpty()) return null;
        byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String str = new String(bytes, StandardCharsets.UTF_8);
        Logger.d("BaseRequest", "BaseRequest data=" + str);
        return new Gson().fromJson(str, clazz);
    }

    /**
     * 解析返回源数据
     **/
    public static <T> List<T> decodeList(String data, Class<T> clazz) {
        if (data == null || data.isEmpty()) return null;
        byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String str = new String(bytes, StandardCharsets.UTF_8);
        Logger.d("BaseRequest", "BaseRequest data=" + str);
        // getParameterized keeps clazz as the element type at runtime, so Gson builds real clazz
        // instances instead of maps.
        return new Gson().fromJson(str, TypeToken.getParameterized(ArrayList.class, clazz).getType());
    }

    /**
     * 解析返回源数据
     **/
    public static <T> ArrayList<T> parseList(String data) {
        // T is erased here, so the token carries only a type variable, and Gson fills the list
        // with its default types, such as LinkedTreeMap for JSON objects.
        Type type = new TypeToken<ArrayList<T>>() {
        }.getType();
        return new Gson().fromJson(data, type);
    }
}
