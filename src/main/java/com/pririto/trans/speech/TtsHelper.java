/*
 * Speaks text aloud by turning a reader voice, text, speed and language into an audio file in the
 * cache directory's SpeechAudio folder, then playing it through the shared AudioPlayer singleton.
 * A read plays the file from disk if it already exists. Otherwise, when the network is up, it
 * either asks the server API for an audio URL through speechFile or synthesizes through
 * TtsIFlyHelper, and falls back to downloading from a text-to-audio endpoint. Network results come
 * back as messages to a main-looper Handler, which uses the sdkTtsRequest index list under
 * requestLock so each request is acted on once. onCreate must run before any read, and onDestroy
 * clears the context and any pending messages. Static tables map language, dialect and recognition
 * names to reader codes, and static engine bit masks decide which synthesis paths are allowed.
 */
package com.pririto.trans.speech;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririto.trans.BaseApplication;
import com.pririto.trans.DataHelper;
import com.pririto.trans.bean.Event;
import com.pririto.trans.bean.UmengHelper;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.service.AudioPlaybackService;
import com.pririto.trans.util.FileUtils;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;


public class TtsHelper {
    private static final String TAG = "TtsHelper";

    /**
     * Holds folder and name constants; AudioFolder is the one used here, as the name of the cache
     * subfolder that holds synthesized audio.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaPath{
        String AudioFolder = "SpeechAudio";
        String NORMAL = "voicetemp";
        String DICTIONARY = "cidianvoicetemp";
    }
    /**
     * Created in onCreate as cacheDir/SpeechAudio and null until then, which is why
     * deleteSpeechAudioFolder and checkSpeechAudioFolder test it before use.
     */
    private File mSaveFolder;
    /**
     * Absolute folder path ending in a separator, so a request's file name can be appended
     * directly to form the cache file path.
     */
    private String mSavePath;
    private final String mSaveFolderName = MediaPath.AudioFolder;

    public static void deleteMainAudioFileFolder() {
    }

    public static void deleteDictAudioFileFolder() {
    }

    public void deleteSpeechAudioFolder() {
        if (mSaveFolder != null) {
            FileUtils.deleteFolderSubFiles(mSaveFolder);
        }
    }


    @Retention(RetentionPolicy.SOURCE)
    @interface ReaderCode {

    }

    public static final String TTS_ZH = "xiaoyan";
    public static final String TTS_EN = "Catherine";
    public static final String TTS_XIBANYA_SPANISH = "Gabriela";
    public static final String TTS_FAYU_FRENCH = "Mariane";
    public static final String TTS_EYU_RUSSIAN = "Allabent";

    /**
     * ZhFangYanName and ZhFangYanCode are parallel arrays: the display name at index i selects the
     * reader code at the same index, so entries must be added or reordered in both together.
     */
    public static final String[]ZhFangYanName = {"粤语","四川话","东北话","河南话","湖南话","陕西话","蜡笔小新", "小男孩"};
    public static final String[]ZhFangYanCode = {"vixm","vixr","vixyun","vixk","vixqa","vixying", "vixx", "vinn"};

    public static final String TTS_ZH_DIALECT_YUEYU = ZhFangYanCode[0];
    public static final String TTS_ZH_DIALECT_SICHUAN = ZhFangYanCode[1];
    public static final String TTS_ZH_DIALECT_DONGBEI = ZhFangYanCode[2];
    public static final String TTS_ZH_DIALECT_HENAN = ZhFangYanCode[3];
    public static final String TTS_ZH_DIALECT_HUNAN = ZhFangYanCode[4];
    public static final String TTS_ZH_DIALECT_SHANXI = ZhFangYanCode[5];
    public static final String TTS_ZH_DIALECT_XIAOXIN = ZhFangYanCode[6];
    public static final String TTS_ZH_DIALECT_BOY = ZhFangYanCode[7];

    /**
     * Linear search of ZhFangYanName; for example "四川话" is at index 1 and returns "vixr". Empty
     * input or a name not in the table gives null, which sayDialect treats as a request to use the
     * standard reader.
     */
    public static String getReaderCodeByDialectName(String fangYanName){
        if (TextUtils.isEmpty(fangYanName)){
            return null;
        }
        for (int i = 0; i < ZhFangYanName.length; i++){
            if (ZhFangYanName[i].equals(fangYanName)){
                return ZhFangYanCode[i];
            }
        }
        return null;
    }

    /**
     * Only zh, en, es, fr and ru have a reader; any other code or empty input yields null, which
     * read turns into a TTS_NOT_SUPPORT_LANG event when alert is set.
     */
    public static String getReaderCodeByLanguageCode(String language) {
        if (TextUtils.isEmpty(language)){
            return null;
        }
        switch (language) {
            case "zh":
                return TTS_ZH;
            case "en":
                return TTS_EN;
            case "es":
                return TTS_XIBANYA_SPANISH;
            case "fr":
                return TTS_FAYU_FRENCH;
            case "ru":
                return TTS_EYU_RUSSIAN;
            default: {
                return null;
            }
        }
    }

    /**
     * Anonymous subclass filled in id order, so each Language sits at the index equal to its id;
     * getDefaultLanguage relies on LEnglish being first.
     */
    public static final ArrayList<Language> LanguageSet = new ArrayList<Language>(){
        {
            add(Language.LEnglish);
            add(Language.LYueYu);
            add(Language.LWenYanWen);
            add(Language.LJapanese);
            add(Language.LKorean);
            add(Language.LGerman);
            add(Language.LFrench);
            add(Language.LRussian);
            add(Language.LThai);
            add(Language.LItalian);
            add(Language.LSpanish);
            add(Language.LPortuguese);
            add(Language.LArabic);
        }
    };

    /**
     * Linear lookup by id; an unknown id such as 99 falls back to LEnglish rather than returning
     * null.
     */
    public static Language getLanguageById(int id) {
        for (Language l : LanguageSet) {
            if (id == l.id) {
                return l;
            }
        }
        return getDefaultLanguage();
    }
    public static Language getDefaultLanguage(){
        return LanguageSet.get(0);
    }

    /**
     * Immutable language entry with an id, a display name and two service-specific codes, code and
     * googleCode; it is Parcelable so it can be passed through Intents and Bundles.
     */
    public static class Language implements Parcelable{

        public final int id;
        public final String name;
        public final String code;
        public final String googleCode;

        public static final Language LEnglish = new Language(0, "英语", "auto", "en");
        public static final Language LYueYu = new Language(1, "粤语", "yue", "zh");
        public static final Language LWenYanWen = new Language(2, "文言文", "wyw", "zh");
        public static final Language LJapanese = new Language(3, "日语", "jp", "jp");
        public static final Language LKorean = new Language(4, "韩语", "kor", "ko");
        public static final Language LGerman = new Language(5, "德语", "de", "de");
        public static final Language LFrench = new Language(6, "法语", "fra", "fr");
        public static final Language LRussian = new Language(7, "俄语", "ru", "ru");
        public static final Language LThai = new Language(8, "泰语", "th", "th");
        public static final Language LItalian = new Language(9, "意大利语", "it", "it");
        public static final Language LSpanish = new Language(10, "西班牙语", "spa", "es");
        public static final Language LPortuguese = new Language(11, "葡萄牙语", "pt", "pt");
        public static final Language LArabic = new Language(12, "阿拉伯语", "ara", "ar");

        /**
         * Compares ids rather than references, so a copy rebuilt from a Parcel still matches the
         * static entry.
         */
        public boolean isEn(){
            return LEnglish.id == id;
        }
        public boolean isYue(){
            return LYueYu.id == id;
        }
        public boolean isWyw(){
            return LWenYanWen.id == id;
        }
        Language(int id, String name, String code, String googleCode) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.googleCode = googleCode;
        }


        /**
         * Reads the fields in exactly the order writeToParcel writes them, the int id followed by
         * name, code and googleCode; changing one side without the other corrupts unparceled
         * values.
         */
        protected Language(Parcel in) {
            id = in.readInt();
            name = in.readString();
            code = in.readString();
            googleCode = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(code);
            dest.writeString(googleCode);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Language> CREATOR = new Creator<Language>() {
            @Override
            public Language createFromParcel(Parcel in) {
                return new Language(in);
            }

            @Override
            public Language[] newArray(int size) {
                return new Language[size];
            }
        };
    }

    /**
     * RecognizeName and RecognizeCode are parallel arrays indexed by the RECOGNIZE_INDEX_*
     * constants below; RecognizeNameTips holds only three entries, so it has nothing at index 3.
     */
    public static final String[]RecognizeNameTips = {"说中文","说英语","说粤语"};
    public static final String[]RecognizeName = {"中文","英语","粤语", "河南"};
    public static final String[]RecognizeCode = {"mandarin","en_us","cantonese", "henanese"};
    public static final String RECOGNIZE_CODE_MANDARIN = RecognizeCode[0];
    public static final String RECOGNIZE_CODE_EN = RecognizeCode[1];
    public static final String RECOGNIZE_CODE_CANTONESE = RecognizeCode[2];
    public static final String RECOGNIZE_CODE_HENANESE = RecognizeCode[3];

    public static final String RECOGNIZE_LANGUAGE_ZH_CN = "zh_cn";
    public static final String RECOGNIZE_LANGUAGE_EN_US = "en_us";
    public static final String RECOGNIZE_LANGUAGE = "iat_language_preference";
    public static final String SPEAK_LANGUAGE = "speak_language";

    public static final int RECOGNIZE_INDEX_MANDARIN = 0;
    public static final int RECOGNIZE_INDEX_EN = 1;
    public static final int RECOGNIZE_INDEX_CANTONESE = 2;
    public static final int RECOGNIZE_INDEX_HENANESE = 3;
    /**
     * Milliseconds before speechFile's timeout message fires and the handler falls back to SDK
     * synthesis if the server has not yet answered.
     */
    private static final int TIME_WAIT_API = 1200;





    /**
     * Values for ArsRecordMode; isArsRecordClickMode is true only when the mode equals click (1).
     */
    public @interface RecordButton{
        int press = 0;
        int click = 1;
    }
    private static int ArsRecordMode = 0;
    public static final int DefaultArsRecordMode = 0;

    /**
     * Bit flags, so several engines can be enabled at once in one int; Undefine is 0, meaning no
     * flag is set.
     */
    public @interface EngineType {
        int Undefine = 0;
        int QCloud = 0x00000001;
        int IFly = 0x00000002;
        int BaiDu = 0x00000004;
        int BaiDuTranTts = 0x00000008;
        int Aliyun = 0x00000010;
    }
    private static int ArsEngine = EngineType.IFly;
    public static final int DefaultArsEngine = EngineType.IFly;
    /**
     * IFly | BaiDu is 0x2 | 0x4 = 0x6, so by default supportIFlyTts and supportBaiDuTts are true
     * while the QCloud and BaiDuTranTts checks are false.
     */
    public static final int DefaultTtsEngine = EngineType.IFly | EngineType.BaiDu;

    /**
     * Each support method tests one bit of the current mask; readBySdkTts consults only
     * supportIFlyTts.
     */
    public static boolean supportQCloudArs(){
        return (ArsEngine & EngineType.QCloud) != 0;
    }
    public static boolean supportIFlyArs(){
        return (ArsEngine & EngineType.IFly) != 0;
    }


    private static int TtsEngine = DefaultTtsEngine;
    public static boolean isArsRecordClickMode() {
        return RecordButton.click == ArsRecordMode;
    }
    public static boolean supportQCloudTts(){
        return (TtsEngine & EngineType.QCloud) != 0;
    }
    public static boolean supportIFlyTts(){
        return (TtsEngine & EngineType.IFly) != 0;
    }
    public static boolean supportBaiDuTts(){
        return (TtsEngine & EngineType.BaiDu) != 0;
    }
    public static boolean supportBaiDuTranTts(){
        return (TtsEngine & EngineType.BaiDuTranTts) != 0;
    }
    /**
     * When true, speechFile sends grade 1 instead of 0 to the server.
     */
    public static boolean fakeS = false;

    /**
     * Replaces all three static settings at once; they are shared by every TtsHelper instance and
     * are not synchronized.
     */
    public static void setEngine(int arsEngine, int ttsEngine,@RecordButton int arsRecordMode){
        ArsEngine = arsEngine;
        TtsEngine = ttsEngine;
        ArsRecordMode = arsRecordMode;

    }

    /**
     * Gate for read: set true at the end of onCreate and false in onDestroy.
     */
    private boolean initSuccess;

    public TtsHelper() {
    }

    public void onCreate(Context ctx) {
        onCreate(ctx, true);
    }

    /**
     * Keeps the application context rather than ctx, so the helper does not hold on to the caller,
     * and creates the cache folder if it is missing. When stop is true it also halts any audio or
     * SDK speech already playing. initSuccess is set last, after mSavePath exists, because read
     * builds its paths from it.
     */
    public void onCreate(Context ctx, boolean stop) {
        this.mContext = ctx.getApplicationContext();

        mSaveFolder = new File(ctx.getCacheDir(),mSaveFolderName+ File.separator);
        checkSpeechAudioFolder();

        mSavePath = mSaveFolder.getAbsolutePath() + File.separator;
        if (stop){
            stopRead();
        }
        initSuccess = true;
    }

    private void checkSpeechAudioFolder(){
        if (this.mSaveFolder!=null && !this.mSaveFolder.exists()){
            this.mSaveFolder.mkdirs();
        }
    }

    /**
     * Removes every pending handler message, including a queued timeout, and nulls mContext so
     * results from network calls still in flight are dropped by the handler's null check.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        this.mContext = null;
        stopRead();
        initSuccess = false;
    }

    public static void setVoiceMode(int voiceMode) {
        TtsHelper.VoiceMode = voiceMode;
    }

    private static int VoiceMode = -1;


    /**
     * An empty dialectReader reads with the standard Mandarin reader; otherwise the given reader
     * code is used with language zh.
     */
    public void sayDialect(String content, String dialectReader, int speed){
        if (TextUtils.isEmpty(dialectReader)){
            read(content);
        }
        else {
            read(dialectReader, content, speed);
        }
    }

    /**
     * Plays a bundled mp3 for seven fixed prompts, matched by exact text to assets audio/1.mp3
     * through audio/7.mp3, with no network or synthesis. Text not in the table returns without
     * speaking. If there is no context or the asset cannot be opened, it falls back to an ordinary
     * read with language zh.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void readAsset(String content){
        String audioFileName = null;
        switch (content){
            case "您请说中文，我来翻译":
                audioFileName = "1";
                break;
            case "您请说英语，我来翻译":
                audioFileName = "2";
                break;
            case "您请说粤语，我来翻译":
                audioFileName = "3";
                break;
            case "您请说河南话，我来翻译":
                audioFileName = "4";
                break;
            case "粤语识别请开通会员体验":
                audioFileName = "5";
                break;
            case "欢迎开通会员进行体验":
                audioFileName = "6";
                break;
            case "恭喜您成为会员":
                audioFileName = "7";
                break;
        }
        if (audioFileName==null){
            return;
        }
        if (mContext == null) {
            read(content);
            return;
        }
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("audio/" + audioFileName + ".mp3");
            // A null path makes playAudio use the descriptor with its offset and length, since an
            // asset lives inside the package file rather than as its own file.
            AudioPlayer.getInstance().playAudio(null,
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has taken its own copy of the descriptor by now.
            afd.close();
        } catch (Exception e) {
            Logger.e(e);
            read(content);
        }
    }

    public void read(String content){
        read(content, "zh", false);
    }

    public void read(String content,String langCode){
        read(content, langCode, false);
    }
    /**
     * alert only matters when no reader exists for langCode; in that case a TTS_NOT_SUPPORT_LANG
     * event is posted.
     */
    public void read(String content, String langCode,  boolean alert){
        if (TextUtils.isEmpty(content)){
            return;
        }
        String code = getReaderCodeByLanguageCode(langCode);
        read(code, content,0, langCode, alert);
    }
    /**
     * Downloads audio from the given url into the same cache file name read() would look up for
     * this content and language, so a later read plays it from disk. play decides whether playback
     * also starts. Speed is fixed at 0, matching the one- to three-argument read overloads.
     */
    public void saveTts(String content, String langCode, String url, boolean play){
        String code = getReaderCodeByLanguageCode(langCode);
        SpeechRequest request = new SpeechRequest(code, content,0, langCode);
        Logger.i(TAG, "saveTts:" + request.toString());
        DownloadAndPlay(url, mSavePath + request.getFileName(), play);
    }
    public void read(String reader, String content, int speed) {
        read(reader, content, speed, "zh", false);
    }

    public void readEn(String toSpeak, int speed){
        read(TtsHelper.TTS_EN, toSpeak, speed, "en", false);
    }


    /**
     * Nothing is done before onCreate or after onDestroy, since initSuccess is false then.
     */
    private void read(String reader, String content, int speed, String languageCode, boolean alert) {
        if (!initSuccess) {
            Logger.e(TAG, "TTS未初始化");
            return;
        }
        if (TextUtils.isEmpty(content)){
            return;
        }

        SpeechRequest request = new SpeechRequest(reader,content,speed,languageCode);
        String url = mSavePath + request.getFileName();
        File file = new File(url);

        // Stops current audio and SDK speech before anything new starts, so the new utterance does
        // not play over the previous one.
        stopRead();

        // Play the cached audio file if it was already synthesized
        if (file.exists()) {
            AudioPlayer.getInstance().play(url);
        }
        else {
            // With no network nothing happens and no event is posted, even when alert is set.
            if (BaseApplication.isNetOk()){
                if (!TextUtils.isEmpty(request.reader)) {
                    // The server path reports back later through the handler; the SDK path marks
                    // the index as handled before synthesizing directly.
                    if (request.canServerApiTts()) {
                        speechFile(request);
                    } else {
                        synchronized (requestLock){
                            if (!sdkTtsRequest.contains(request.index)){
                                sdkTtsRequest.add(request.index);
                            }
                        }
                        readBySdkTts(request);
                    }
                } else {
                    if (alert) {
                        Event.post("TTS_NOT_SUPPORT_LANG");
                    }
                }
            }
        }
    }

    // Indexes of requests that have already been handled, so a request is processed only once
    private final ArrayList<Integer>sdkTtsRequest = new ArrayList<>();
    /**
     * Guards sdkTtsRequest, which read on the caller's thread and the handler on the main thread
     * both touch. Entries are never removed, so each index is handled at most once for the
     * helper's lifetime.
     */
    private final Object requestLock = new Object();
    /**
     * Synthesizes through TtsIFlyHelper, passing the cache path along; a return code of 0 counts
     * as started and is reported to analytics with the language and text length. Any other code
     * posts TTS_NOT_SUPPORT_LANG and then downloads from the text-to-audio endpoint instead. When
     * IFly is not enabled in TtsEngine, the download is used directly.
     */
    private void readBySdkTts(SpeechRequest request){
        Logger.d(TAG, "语音合成播放!");
        checkSpeechAudioFolder();
        String url = mSavePath + request.getFileName();
        if (supportIFlyTts()){
            Logger.i(TAG, "IFlyTts");
            int code = TtsIFlyHelper.getInstance().startSpeaking(request.content, request.languageCode, request.speed, url, request.reader);
            if (0==code){
                UmengHelper.onEvent(mContext, "speechTts", new HashMap<String,Object>(){{
                    put("code", request.languageCode);
                    put("length",request.content.length());
                }});
            }
            else {
                Event.post("TTS_NOT_SUPPORT_LANG");
                // Fall back to the online speech download
                DownloadAndPlay(request);
            }
        }
        else {
            DownloadAndPlay(request);
        }
    }

    /**
     * Builds query parameters from the text and language and downloads on a background thread into
     * the request's cache file. The analytics event is logged immediately, before the download
     * finishes.
     */
    private void DownloadAndPlay(SpeechRequest request){
        if (TextUtils.isEmpty(request.content)){
            return;
        }
        Map<String, Object> param = GetTranslateList(request.content, request.languageCode);
        DownloadAndPlay(param, mSavePath + request.getFileName());
        UmengHelper.onEvent(mContext, "speechBaiduTts", new HashMap<String,Object>(){{
            put("code", request.languageCode);
            put("length",request.content.length());
        }});

    }

    /**
     * Runs on a new thread because the download blocks. The folder is checked again in case it was
     * deleted, and playback starts only when Utils.downloadFile reports success; otherwise the
     * failure is only logged.
     */
    private void DownloadAndPlay(final Map<String, Object> param, final String url) {
        Logger.d(TAG, "downloadBaiduTTS");
        new Thread(() -> {
            checkSpeechAudioFolder();
            if (Utils.downloadFile("http://tts.baidu.com/text2audio?",param, url)) {
                AudioPlayer.getInstance().play(url);
            }
            else {
                Logger.e(TAG, "下载百度语音失败!" + url);
            }
        }).start();
    }

    private Context mContext;
    /**
     * Same pattern for an absolute URL fetched with OkHttpUtil. The outer catch covers only
     * creating and starting the thread.
     */
    private void DownloadAndPlay(String url, String path, boolean play) {
        Logger.d(TAG, "下载语音文件播放!" + path);
        try {
            new Thread(()-> {
                checkSpeechAudioFolder();
                if (OkHttpUtil.download(url, new File(path))) {
                    if (play) {
                        AudioPlayer.getInstance().play(path);
                    }
                }
                else {
                    Logger.e(TAG, "下载语音失败!" + path);
                }
            }).start();

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * LinkedHashMap keeps the keys in the order ie, text, lan.
     */
    private static Map<String, Object> GetTranslateList(String word, String lang) {
        Map<String, Object> rst = new LinkedHashMap<String, Object>();
        rst.put("ie", "UTF-8");
        rst.put("text", word);
        rst.put("lan", lang);
        return rst;
    }

    /**
     * Builds the same request as a single URL, with the text URL-encoded as UTF-8; returns null if
     * that encoding is unavailable.
     */
    private static String GetTranslateUrl(String word, String lang) {
        try {
            word = URLEncoder.encode(word, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return "http://tts.baidu.com/text2audio?" + "ie=UTF-8&text=" + word + "&lan=" + lang;

    }



    /**
     * Runs on the main looper, so every result of speechFile is handled on one thread. Error,
     * timeout and success messages for one request race: whichever first adds the request's index
     * to sdkTtsRequest wins, and later messages for that index do nothing. For example, if the
     * server answers after 1500 ms, the 1200 ms timeout has already started SDK synthesis and the
     * late success is dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // mContext is null after onDestroy, so late results are ignored.
            if (msg == null || mContext == null) {
                return;
            }
            switch (msg.what){
                case MESSAGE_GET_SPEECH_FILE_ERROR:
                case MESSAGE_GET_SPEECH_FILE_TIMEOUT:{
                    // Server API failed or was too slow: fall back to SDK synthesis
                    if (msg.obj instanceof SpeechRequest) {
                        SpeechRequest request = (SpeechRequest) msg.obj;
                        boolean toRead = false;
                        synchronized (requestLock){
                            if (!sdkTtsRequest.contains(request.index)){
                                sdkTtsRequest.add(request.index);
                                toRead = true;
                            }
                        }
                        if (toRead){
                            readBySdkTts(request);
                        }
                    }
                    // A special server error code opens the app market page
                    if(msg.arg1 == 845212 && mContext != null){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=android.translate.xuedianba"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                    break;
                }

                // A success that carries a URL downloads and plays it into the cache; a success
                // without one falls back to SDK synthesis.
                case MESSAGE_GET_SPEECH_FILE_SUCCESS:{
                    if (msg.obj instanceof SpeechFile) {
                        SpeechFile file = (SpeechFile) msg.obj;
                        if (file.request!=null){
                            boolean toDownload = false;
                            synchronized (requestLock){
                                if (!sdkTtsRequest.contains(file.request.index)){
                                    sdkTtsRequest.add(file.request.index);
                                    toDownload = true;
                                }
                            }
                            if (toDownload){
                                if ( !TextUtils.isEmpty(file.url)){
                                    DownloadAndPlay(file.url, mSavePath + file.request.getFileName(), true);
                                }
                                else {
                                    readBySdkTts(file.request);
                                }
                            }
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Returns the lowercase 32-character hex MD5 of text, padding each byte below 16 with a
     * leading zero, so 0x0a becomes "0a". Each char is cast to a byte, keeping its low 8 bits,
     * before hashing. If MD5 is unavailable, an empty string is returned.
     */
    static String GetMD5Str(String text){

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Logger.e(e);
            return "";
        }
        char[] charArray = text.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++)
            byteArray[i] = (byte) charArray[i];
        byte[] md5Bytes = digest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 becomes 255, written
            // "ff", instead of a negative number.
            int val = ((int) md5Bytes[i]) & 0xff;
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    private static final int MESSAGE_GET_SPEECH_FILE_ERROR = 1;
    private static final int MESSAGE_GET_SPEECH_FILE_SUCCESS = 2;
    private static final int MESSAGE_GET_SPEECH_FILE_TIMEOUT = 3;

    /**
     * Asks the server for an audio URL for req and reports the outcome to mHandler. Empty text or
     * no network sends an error message that carries no request, so the handler's instanceof check
     * skips it. Otherwise a timeout message is scheduled first, so SDK synthesis starts after
     * TIME_WAIT_API even while the call is still pending. The timeout is not cancelled on success;
     * the handler's index check settles which message acts.
     */
    private void speechFile(SpeechRequest req){
        if (TextUtils.isEmpty(req.content)){
            Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_ERROR).sendToTarget();
            return;
        }
        if (!BaseApplication.isNetOk()) {
            Message.obtain(mHandler,MESSAGE_GET_SPEECH_FILE_ERROR).sendToTarget();
            return;
        }
        mHandler.sendMessageDelayed(Message.obtain(mHandler,MESSAGE_GET_SPEECH_FILE_TIMEOUT,req), TIME_WAIT_API);

        final long current = System.currentTimeMillis();
        try{
            // The server takes only cn or en: a languageCode of en or en_us gives en, and
            // everything else, including es or fr, gives cn.
            String language = "cn";
            if ("en".equals(req.languageCode) ||
                    RECOGNIZE_LANGUAGE_EN_US.equals(req.languageCode)){
                language = "en";
            }

            Map<String, Object> params = DataHelper.createBaseParamMap();
            params.put("word", req.content);
            params.put("language", language);
            params.put("grade", fakeS ? 1 : 0);

            // A new Retrofit instance and service proxy is built on every call, sharing
            // OkHttpUtil's client.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.client())
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            Call<DataHelper.ResultData<SpeechFile>> call = apiService.speechFile(params);
            call.enqueue(new Callback<DataHelper.ResultData<SpeechFile>>() {
                @Override
                public void onResponse(Call<DataHelper.ResultData<SpeechFile>> call, Response<DataHelper.ResultData<SpeechFile>> response) {
                    try {
                        DataHelper.ResultData<SpeechFile> body = response.body();
                        if (null != body && body.isSuccess() && body.data!=null) {
                            // Attaching req tells the handler which cache file and index the URL
                            // belongs to.
                            body.data.request = req;
                            Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_SUCCESS, body.data).sendToTarget();

                            final long end = System.currentTimeMillis();
                            // Elapsed milliseconds from request to response, clamped at 0 in case
                            // the wall clock moved backwards, then sent to analytics.
                            int interval = (int) (end - current);
                            if (interval <= 0) {
                                interval = 0;
                            }
                            UmengHelper.onEvent(mContext, "speechFileTime", interval);
                        }
                        else {
                            // arg1 carries the server's code, or 0 when there is no body, for the
                            // handler's code check.
                            Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_ERROR,
                                    body==null ? 0 : body.code, 0, req).sendToTarget();
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_ERROR, req).sendToTarget();

                    }

                }

                @Override
                public void onFailure(Call<DataHelper.ResultData<SpeechFile>> call, Throwable t) {
                    t.printStackTrace();
                    Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_ERROR, req).sendToTarget();
                }
            });
        } catch (Exception e) {
            Logger.e(e);
            Message.obtain(mHandler, MESSAGE_GET_SPEECH_FILE_ERROR, req).sendToTarget();
        }
    }

    /**
     * Acts on the two singletons, so it stops audio started through any TtsHelper instance.
     */
    public static void stopRead(){
        AudioPlayer.getInstance().stop();
        TtsIFlyHelper.getInstance().stopSpeaking();
    }

    /**
     * Process-wide singleton around one MediaPlayer; play, stop, playAudio, release and
     * onCompletion are synchronized on it so calls from download threads and the main thread don't
     * interleave. isSinging tracks whether audio should be playing, isRunning ends the DelayThread
     * loop, and foregroundNotified mirrors the state last sent to AudioPlaybackService.
     */
    public static class AudioPlayer implements MediaPlayer.OnCompletionListener{
        private static volatile AudioPlayer instance;
        MediaPlayer mp;
        String currentAudioPath;
        private boolean isPaused = false ;
        private volatile boolean isRunning = false;
        private boolean isSinging = false;
        private boolean foregroundNotified = false;

        private AudioPlayer(){
            mp = new MediaPlayer();
        }

        /**
         * Calls the service only when the state changes, so repeated stop calls do not resend
         * false; any Throwable from the service is logged, and the flag still records the new
         * state.
         */
        private void notifyForeground(boolean active) {
            if (active == foregroundNotified) return;
            foregroundNotified = active;
            try {
                AudioPlaybackService.setPlaybackActive(active);
            } catch (Throwable t) {
                Logger.e(TAG, "同步音频前台服务状态失败, active=" + active, t);
            }
        }

        // Playing the same file again while it is playing stops it
        synchronized void play(String path) {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (path.equals(currentAudioPath) && isSinging) {
                stop();
                currentAudioPath = null;
            } else {
                // Any other path, or the same path once it has finished, is started from the
                // beginning, replacing whatever was playing.
                playAudio(path, null, 0, 0);
                currentAudioPath = path;
            }
        }

        /**
         * Keeps the MediaPlayer allocated so playAudio can reuse it after reset; setting isRunning
         * ends any DelayThread loop, and the foreground service is told that playback stopped.
         */
        synchronized void stop() {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                isSinging = false;
            }
            isRunning = true;
            notifyForeground(false);
        }

        /**
         * After release mp is null, and the next playAudio builds a fresh MediaPlayer.
         */
        public synchronized void release() {
            notifyForeground(false);
            if(mp != null) {
                mp.release();
                mp = null;
            }
        }

        /**
         * Plays either a file path or, when path is empty, a descriptor range. reset is needed
         * before setDataSource on a player that has been used, and prepare blocks the calling
         * thread until the source is ready.
         */
        synchronized void playAudio(String path, FileDescriptor fd,long offset,long length) {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            } else {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            isSinging = true;
            isRunning = false;
            isPaused = false;
            ProgressUpdate();

            try {
                mp.reset();
                if(TextUtils.isEmpty(path)){
                    mp.setDataSource(fd,offset,length);
                }else{
                    mp.setDataSource(path);
                }
                // For descriptor playback path is null, so currentAudioPath is cleared and play's
                // same-path toggle cannot match it.
                currentAudioPath = path;
                mp.prepare();
                mp.start();
                notifyForeground(true);
            } catch (Exception e) {
                Logger.e(TAG, "播放语音文件失败！" + "file=" + path, e);
                // Log and delete the broken audio file so it can be fetched again
                if (!TextUtils.isEmpty(path)) {
                    File f = new File(path);
                    try {
                        String text = FileUtils.readFile(f);
                        Logger.i(TAG, text);
                        if (!f.delete()) {
                            Logger.i(TAG, "删除文件：" + path + "失败！");
                        }
                    } catch (Exception ex) {
                        Logger.e(TAG, "删除文件：" + path + "失败！", ex);
                    }
                }
            }
            // Registered on every call, whether or not starting succeeded.
            mp.setOnCompletionListener(this);
        }

        public boolean isSing(){
            return this.isSinging;
        }

        public boolean isPaused(){
            return this.isPaused;
        }

        /**
         * Called from playAudio after isRunning was set false, so it starts a DelayThread that
         * sleeps in 100 ms steps until stop or onCompletion sets isRunning true.
         */
        void ProgressUpdate() {
            DelayThread delayThread = new DelayThread(100);
            if (!isRunning) {
                delayThread.start();
            } else {
                try {
                    delayThread.interrupt();
                    delayThread.join();
                } catch (InterruptedException e) {
                    Logger.e(e);
                }
            }
        }

        public class DelayThread extends Thread {
            int milliseconds;

            DelayThread(int milliseconds) {
                this.milliseconds = milliseconds;
            }

            @Override
            public void run() {
                while (!isRunning) {
                    try {
                        sleep(milliseconds);
                    } catch (InterruptedException e) {
                        Logger.e(e);
                        return;
                    }
                }
            }
        }

        @Override
        public synchronized void onCompletion(MediaPlayer mp) {
            isSinging = false;
            isRunning = true;
            notifyForeground(false);
        }

        /**
         * Double-checked locking; because instance is volatile, another thread never sees a partly
         * built player.
         */
        public static AudioPlayer getInstance(){
            if(instance == null){
                synchronized (AudioPlayer.class){
                    if(instance == null){
                        instance = new AudioPlayer();
                    }
                }
            }
            return instance;
        }
    }
}
