/*
 * Keeps a saved collection of chat-style translation records and adds new ones. Typed or spoken
 * text is stored in the "collection" table, sent to the Baidu translation web API, and the reply
 * is stored, appended to the list and optionally spoken. onCreate wires the views and the list
 * adapter, creates the iFlytek recognizer and synthesizer, reads the saved target-language and
 * speech-language indices from SharedPreferences, and then replays the stored rows through
 * loadHistory. Each database write opens a fresh ChatRecordDbAdapter and closes it right away.
 * chatMessages backs the adapter, so each add, remove or clear is followed by
 * notifyDataSetChanged.
 */
package android.translate.xuedianba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.supertranslate.db.ChatRecordDbAdapter;
import com.translate.bitmap.util.ImageWorker;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends Activity implements View.OnClickListener{
	/**
	 * Set to the newest activity in onCreate; showfangyanselect builds its dialog on this
	 * reference.
	 */
	public static CollectionActivity instance = null;
	/**
	 * Assigned a ChatUpdateHandler in onCreate; being static, it holds the handler of the most
	 * recently created instance.
	 */
	static Handler updateHandler = null;
	
	
	
	/**
	 * Target of the ACTION_VIEW intent that goadurl starts.
	 */
	private static String downloadUrl = "";
	
	    private static final String[] speakMenuItems = {
	        "说中文","说英语","说粤语","说河南话"
	    };
	    private static final String[] mainMenuItems = {
		        "超级用户","给我好评","分享软件","我的收藏","清空记录","设置","优秀应用推荐"
		    };
	    private static final String[] basicMenuItems = {
		        "超级用户","给我好评","分享软件","我的收藏","清空记录","设置"
			};
	
	
	
	public static final String LANGRAGE_ID = "langrage_id";
	/**
	 * languageNames, baiduLanguageCodes and sGoogleLangrageCode are parallel: index i labels the
	 * language, gives the code sent to Baidu, and gives the code used for speech. Index 0 sends
	 * "auto", so addUserMessage takes the speech code for it from Baidu's reported "to" instead.
	 */
	static final String[] languageNames = { "英语", "粤语", "文言文", "日语", "韩语", "德语",
			"法语", "俄语", "泰语", "意大利语", "西班牙语", "葡萄牙语", "阿拉伯语" };
	 static final String[] baiduLanguageCodes = {"auto","yue","wyw","jp","kor","de","fra","ru","th","it","spa","pt","ara"};
	public static final String[] sGoogleLangrageCode = { "en", "zh", "zh", "ja", "ko", "de",
		"fr", "ru", "th", "it", "es", "pt", "ar" };
	
	/**
	 * Preference key for the speech-input index into the parallel four-entry arrays
	 * speakLanguageNames and iatLanguageCodes.
	 */
	public static final String SPEAK_LANGUAGE = "speak_language";
	private static final String[] speakLanguageNames = { "中文", "英语","粤语", "河南" };
	private static final String[] iatLanguageCodes = {"mandarin","en_us", "cantonese","henanese"};
	 /**
	  * Parallel name and voice-code arrays; addIncomingMessage uses entry 0 as the Cantonese
	  * synthesizer voice.
	  */
	 public static final String[] sFangYanName = {"粤语", "四川话", "东北话", "河南话","湖南话", "陕西话","蜡笔小新","小男孩"};
	 public static final String[] sFangYanCode = {"vixm", "vixr", "vixyun", "vixk","vixqa", "vixying" ,"vixx","vinn"};
	
	private SpeechRecognizer speechRecognizer;
	private RecognizerDialog recognizerDialog;
	private SpeechSynthesizer speechSynthesizer;
	private Button voiceButton;
	private TextView clearTextView;
	private Button sendButton;
	private EditText inputEditText;
	private TextView backTextView;
	private Button languageButton;
	ListView chatListView;
	CollectionViewAdapter chatAdapter;
	ChatRecordDbAdapter recordDbAdapter;
	private Cursor recordCursor;
	SharedPreferences preferences;
	private AudioManager audioManager;
	private String lastSpokenText = "";
	private String lastInputText = "";
	private String shareUrl = "";
	private String lastLanguageCode = "";
	List chatMessages = new ArrayList();
	boolean autoSoundEnabled = true;

	int versionCode = 0;

	int retryCount = 0;
	String lastResult = "";
	
	public int mVipgrade = 0;

	Handler playHandler = null;
	Timer timer = new Timer();

	/**
	 * Index into speakLanguageNames and iatLanguageCodes, loaded in onCreate from SPEAK_LANGUAGE.
	 */
	public int currentspeaklangrage = 0;
	public String currentspeaklangragename = "中文";
	/**
	 * Index into the three parallel language arrays, loaded from LANGRAGE_ID.
	 */
	public int tocurrentlangrage = 0;
	 /**
	  * Direction flag: true translates input into the chosen language, false translates from it
	  * into Chinese. onCreate sets it false when the speech language is English.
	  */
	 public boolean iffromsource = true;

	 /**
	  * Language codes reported by the last parsed response; a JSON failure resets both to "".
	  */
	 public String baidulastfrom="";
	 public String baidulastto="";

	 public String speakalter="请说中文";

	/**
	 * Extra attempts made after a parse failure, on top of the first request.
	 */
	private int retryLimit = 3;
	
	private Dialog clearDialog = null;
	
	private String speakerVoiceCode = "vixm";
	
	private String voiceName = "xiaoyan";
	
	/**
	 * Must run after initview, which looks up chatListView. The adapter wraps chatMessages itself,
	 * so later edits to that list appear after notifyDataSetChanged.
	 */
	public void initData() {
		chatAdapter = new CollectionViewAdapter(this, chatMessages);
		chatListView.setAdapter(chatAdapter);
		chatListView.setOnItemClickListener(itemClickListener);
	}
	/**
	 * These listeners are built during field initialization, each with a reference to this
	 * activity.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new ChatItemClickListener(this);
	private InitListener recognizerInitListener = new RecognizerInitListener(
			this);
	private RecognizerDialogListener recognizerDialogListener = new RecognizerResultListener(
			this);
	private InitListener synthInitListener = new SynthesizerInitListener(this);
	
	private SynthesizerListener synthListener = new SynthesizerCallback(
			this);
	
	private SynthesizerListener synthStateListener = new SynthesizerStateListener(
			this);
	
	private ImageWorker.OnSetImageDrawableListener imageDrawableListener = new ImageDrawableListener(
			this);
	

	/**
	 * Encodes the text as UTF-8, builds a GET URL with the from and to codes, and fetches it
	 * through getPictureData on the calling thread. It then joins every trans_result "dst" value.
	 * Returns null when the fetch fails, after a toast. A parse failure falls through to
	 * translateTextRetry.
	 */
	final String translateText(String text, String fromLang, String toLang) {
		String result = null;
		
		  String ecnodeText = null;
		  try {  
			  ecnodeText=URLEncoder.encode(text,"UTF8");
		  } catch (UnsupportedEncodingException e) {  
		   e.printStackTrace();  
		  }  
		
		String urlPath = "http://openapi.baidu.com/public/2.0/bmt/translate?client_id=YOUR_BAIDU_CLIENT_ID&q=" + ecnodeText
				+ "&from=" + fromLang + "&to=" + toLang;
		
		String resultString = null;
		try {
			resultString = getPictureData(urlPath);
		} catch (Exception e) {
			Toast.makeText(this, "请检查网络是否连接到了互联网", Toast.LENGTH_SHORT).show();
	        e.printStackTrace();
		}

		// A null body means the network step already failed and showed its toast, so parsing and
		// retrying are both skipped.
		if (resultString != null)
		try	{
		JSONObject dataJson = new JSONObject(resultString);
	    JSONArray segments = dataJson.getJSONArray("trans_result");
        
        // optString yields "" when a key is absent, so these fields are never null after a
        // successful parse.
        baidulastfrom = dataJson.optString("from");
        baidulastto = dataJson.optString("to");
        
	    // When Baidu splits the text into several segments, their "dst" values are joined by line.
	    for(int i = 0; i < segments.length(); i++){


	        JSONObject segment = segments.optJSONObject(i);


	        // With result starting at null, segments "Hello" and "World" give "Hello" and then
	        // "Hello\nWorld", with no leading newline.
	        result = (result == null ? "" : result + "\n") + segment.getString("dst");

	    }
	  }
	  catch (JSONException e)
		  {
		    System.out.println("Something wrong...");
		    e.printStackTrace();
		    baidulastfrom = "";
	        baidulastto = "";
	        
			// retry the request up to three times when the response could not be parsed
			for (int i = 1; i <= retryLimit; i++){
			result = translateTextRetry(text, fromLang, toLang);
			if (result != null){
				return result;
			}
			}
			
			// When every retry fails, this toast asks the user to check the language pair setting.
			if (result == null) {
				Toast.makeText(this, "翻译失败，请检车互译语言设置是否正确", Toast.LENGTH_SHORT).show();
			}
			
		    return result;
		  }
		
		return result;
	}
	
/**
 * Builds an incoming (msgType true) entry, stores it with flag 1 so loadHistory restores it as
 * incoming, appends it and scrolls to the end, then decides whether to speak it. Empty text
 * returns before anything is saved or shown.
 */
final void addIncomingMessage(String contentText, String toLan, String langName, boolean FromVoiceRecord){
	if (contentText.length() <= 0) {
		return;
	}

	final ChatMsgEntity localChatMsgEntity = new ChatMsgEntity();
	localChatMsgEntity.setName(langName);
	
	localChatMsgEntity.setDate(CollectionActivity.getCurrentTime());
	localChatMsgEntity.setMessage(contentText);
	localChatMsgEntity.setGlCode(toLan);
	localChatMsgEntity.setMsgType(true);
	
	if (!contentText .equals("")){
			recordDbAdapter = new ChatRecordDbAdapter(BaseApplication.instance, "collection");
			recordDbAdapter.open();
			// Flag 1 marks a translation row; loadHistory reads back its fromname and glcode.
			long newID = recordDbAdapter.add(langName, toLan, contentText, 1,CollectionActivity.getCurrentTime());
			recordDbAdapter.close();
			// Keeping the row id on the entity lets deleteitem remove the matching database row
			// later.
			localChatMsgEntity.SetDbId(newID);
	}
	
	chatMessages.add(localChatMsgEntity);
	chatAdapter.notifyDataSetChanged();
	chatListView.setSelection(chatListView.getCount() - 1);
	
	// The Cantonese label always goes to the synthesizer with voice sFangYanCode[0], which plays
	// nothing when FromVoiceRecord is false. Other languages are spoken through the Google TTS
	// path only when FromVoiceRecord is true.
	if (langName.equals("粤语")) {
		PlayTtsVoice(sFangYanCode[0], contentText, FromVoiceRecord);
	} else if (FromVoiceRecord) {
		xiaozhigooglesay(contentText,toLan);
	}
}
/**
 * Local time to the second in 24-hour year-month-day form. Both the display and the database time
 * column use it, so loaded and live entries look the same.
 */
static String getCurrentTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
}

/**
 * Sends the same request and parses it the same way as translateText, but makes no further
 * attempt. It shows a toast itself on a parse failure and returns null on a network or parse
 * failure.
 */
private String translateTextRetry(String text, String fromLang, String toLang) {
	String result = null;
	
	  String ecnodeText = null;
	  try {  
		  ecnodeText=URLEncoder.encode(text,"UTF8");
	  } catch (UnsupportedEncodingException e) {  
	   e.printStackTrace();  
	  }  
	
	String urlPath = "http://openapi.baidu.com/public/2.0/bmt/translate?client_id=YOUR_BAIDU_CLIENT_ID&q=" + ecnodeText
			+ "&from=" + fromLang + "&to=" + toLang;
	
	String resultString = null;
	try {
		resultString = getPictureData(urlPath);
	} catch (Exception e) {
		Toast.makeText(this, "请检查网络是否连接到了互联网", Toast.LENGTH_SHORT).show();
        e.printStackTrace();
		
	}
	

	if (resultString != null)
	try	{
	JSONObject dataJson = new JSONObject(resultString);
    JSONArray segments = dataJson.getJSONArray("trans_result");
    
    baidulastfrom = dataJson.optString("from");
    baidulastto = dataJson.optString("to");

    for(int i = 0; i < segments.length(); i++){


        JSONObject segment = segments.optJSONObject(i);


        result = (result == null ? "" : result + "\n") + segment.getString("dst");

    }
  }
  catch (JSONException e)
	  {
	    Toast.makeText(this, "翻译失败，请检车互译语言设置是否正确", Toast.LENGTH_SHORT).show();
	    System.out.println("Something wrong...");
	    e.printStackTrace();
	    baidulastfrom = "";
        baidulastto = "";
	  }
	return result;
}

// stores the user's text, translates it and adds the translation to the list
static void addUserMessage(CollectionActivity activity, String text) {
	// Zero-length input does nothing: no row, no list entry and no request.
	if (text.length() > 0) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setName("我");
		entity.setDate(getCurrentTime());
		entity.setMessage(text);
		entity.setMsgType(false);
		if (!text.equals("")) {
			activity.recordDbAdapter = new ChatRecordDbAdapter(BaseApplication.instance, "collection");
			activity.recordDbAdapter.open();
			// Flag 0 marks the user's own entry; loadHistory rebuilds such rows as outgoing
			// messages named 我.
			long newID = activity.recordDbAdapter.add("我", "zh", text, 0, getCurrentTime());
			activity.recordDbAdapter.close();
			entity.SetDbId(newID);
		}
		activity.chatMessages.add(entity);
		activity.chatAdapter.notifyDataSetChanged();
		activity.chatListView.setSelection(activity.chatListView.getCount() - 1);
		// Index 0 pairs with "auto" as the other side; any other index pairs with "zh".
		String sourceLang = activity.tocurrentlangrage == 0 ? "auto" : "zh";
		String translated;
		// Example with index 3: iffromsource true requests from "zh" to "jp", and false requests
		// from "jp" to "zh".
		if (activity.iffromsource) {
			translated = activity.translateText(text, activity.tocurrentlangrage == 0 ? "auto" : "zh",
					baiduLanguageCodes[activity.tocurrentlangrage]);
		} else {
			translated = activity.translateText(text, baiduLanguageCodes[activity.tocurrentlangrage], sourceLang);
		}
		if (translated != null) {
			// For index 0, the request asked for "auto", so the language Baidu reports is used for
			// speech. Otherwise the fixed code is used, for example index 3 gives "ja".
			String glCode = activity.tocurrentlangrage == 0 ? activity.baidulastto
					: sGoogleLangrageCode[activity.tocurrentlangrage];
			if (activity.iffromsource) {
				// auto_sound is read again on each translation, so a settings change applies at
				// once; it defaults to true.
				activity.autoSoundEnabled = activity.preferences.getBoolean("auto_sound", true);
				activity.addIncomingMessage(translated, glCode, languageNames[activity.tocurrentlangrage],
						activity.autoSoundEnabled);
			} else if (activity.tocurrentlangrage == 0) {
				activity.autoSoundEnabled = activity.preferences.getBoolean("auto_sound", true);
				activity.addIncomingMessage(translated, activity.baidulastto, "中英", activity.autoSoundEnabled);
			} else {
				activity.autoSoundEnabled = activity.preferences.getBoolean("auto_sound", true);
				activity.addIncomingMessage(translated, "zh", "中英", activity.autoSoundEnabled);
			}
		}
	}
}

/**
 * Adds an already translated text with autoplay forced on.
 */
static void addTranslatedMessage(CollectionActivity activity, String text, String glCode, String langName) {
	activity.addIncomingMessage(text, glCode, langName, true);
}

/**
 * Reads every row from getall in cursor order. Flag 0 becomes a user entry named 我 without a
 * glcode; any other flag becomes an incoming entry with the stored fromname and glcode. The
 * adapter is refreshed and scrolled only when at least one row exists. onCreate swallows any
 * exception thrown here.
 */
private void loadHistory(){
		recordDbAdapter = new ChatRecordDbAdapter(BaseApplication.instance, "collection");
		recordDbAdapter.open();
		recordCursor = recordDbAdapter.getall();
		
	      if(recordCursor.getCount() > 0){
	    	  // The first row is read before the loop because moveToNext continues from the
	    	  // current position.
	    	  recordCursor.moveToFirst();
	    	  
	    		ChatMsgEntity entity = new ChatMsgEntity();
				int id = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
				String fromname = recordCursor.getString(recordCursor.getColumnIndex("fromname"));
				String content = recordCursor.getString(recordCursor.getColumnIndex("content"));
				int flag = recordCursor.getInt(recordCursor.getColumnIndex("flag"));
				String time = recordCursor.getString(recordCursor.getColumnIndex("time"));
				String glcode = recordCursor.getString(recordCursor.getColumnIndex("glcode"));
				
				if (flag == 0) {     
					    entity.setDate(time);
						entity.setName("我");
						entity.setMessage(content);
						entity.setMsgType(false);
						entity.SetDbId(id);
					} else {
						entity.setDate(time);
						String fname[] = fromname.split("\\@");
						entity.setName(fromname);
						entity.setMessage(content);
						entity.setGlCode(glcode);
						entity.setMsgType(true);
						entity.SetDbId(id);
					}
				chatMessages.add(entity);

	        	  while (recordCursor.moveToNext()){
	        		  	ChatMsgEntity nextEntity = new ChatMsgEntity();
						int nextId = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
						String nextFromname = recordCursor.getString(recordCursor.getColumnIndex("fromname"));
						String nextContent = recordCursor.getString(recordCursor.getColumnIndex("content"));
						int nextFlag = recordCursor.getInt(recordCursor.getColumnIndex("flag"));
						String nextTime = recordCursor.getString(recordCursor.getColumnIndex("time"));
						String nextGlcode = recordCursor.getString(recordCursor.getColumnIndex("glcode"));
						
						if (nextFlag == 0) {     
							    nextEntity.setDate(nextTime);
								nextEntity.setName("我");
								nextEntity.setMessage(nextContent);
								nextEntity.setMsgType(false);
								nextEntity.SetDbId(nextId);
							} else {
								nextEntity.setDate(nextTime);
								String nextFname[] = nextFromname.split("\\@");
								nextEntity.setName(nextFromname);
								nextEntity.setMessage(nextContent);
								nextEntity.setGlCode(nextGlcode);
								nextEntity.setMsgType(true);
								nextEntity.SetDbId(nextId);
							}
						chatMessages.add(nextEntity);
	        	  }
	        	  
					chatAdapter.notifyDataSetChanged();
					chatListView.setSelection(chatListView.getCount() - 1);
	      }
	      recordCursor.close();
	      recordDbAdapter.close();

	
}

/**
 * Rounds to two decimals and then always prints two fraction digits, for example 2.5 gives 250,
 * then 2.5, then "2.50".
 */
public static String convertToString(double num) {
    num = Math.round(num * 100) / 100.;
    DecimalFormat df = new DecimalFormat("0.00");
    return df.format(num);
}

/**
 * On failure versionCode keeps its default of 0 and only a stack trace is printed.
 */
static void loadVersionCode(CollectionActivity activity) {
	try {
		activity.versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * With ifautoplay false nothing is spoken and only the log line runs. The cloud engine uses
 * voicecode as the voice; otherwise the local engine gets an empty voice name. Speed, pitch and
 * volume default to "50" and the stream type defaults to "3". startSpeaking returns 0 on success.
 */
public void PlayTtsVoice(String voicecode, String playstring, boolean ifautoplay) {
	if (ifautoplay) {
		if (engineType.equals("cloud")) {
			speechSynthesizer.setParameter("engine_type",
					"cloud");
			speechSynthesizer.setParameter("voice_name", voicecode);
		} else {
			speechSynthesizer.setParameter("engine_type",
					"local");
			speechSynthesizer.setParameter("voice_name", "");
		}
		speechSynthesizer.setParameter("speed",
				preferences.getString("speed_preference", "50"));
		speechSynthesizer.setParameter("pitch",
				preferences.getString("pitch_preference", "50"));
		speechSynthesizer.setParameter("volume",
				preferences.getString("volume_preference", "50"));
		speechSynthesizer.setParameter("stream_type",
				preferences.getString("stream_preference", "3"));
		int code = speechSynthesizer.startSpeaking(playstring, synthListener);
		// fall back to Google TTS for error code 21001
		if (code != 0) {
			if (code == 21001) {
				xiaozhigooglesay(playstring, "zh");
			}
		}
	}
	
	
	// Logged whether or not speech was started.
	Log.i("xiaozhi voice", String.valueOf(playstring));
}


public void Setting() {

	Intent intent = new Intent();
	intent.setClass(CollectionActivity.this,SettingPreferenceActivity.class);
	startActivity(intent);

}
/**
 * getBytes uses the platform default charset.
 */
public InputStream String2InputStream(String str) {  
    ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());  
    return stream;  
}
/**
 * Deletes every row of the collection table first, then empties the in-memory list that backs the
 * adapter.
 */
public void clearhistory(){
		recordDbAdapter = new ChatRecordDbAdapter(BaseApplication.instance, "collection");
		recordDbAdapter.open();
		recordDbAdapter.deleteall();
		recordDbAdapter.close();
		chatMessages.clear();
		chatAdapter.notifyDataSetChanged();


	
}
/**
 * deleteid is the row id stored with SetDbId, and listindex is that entry's position in
 * chatMessages; both must point at the same entry. An out-of-range index throws only after the row
 * is already deleted.
 */
public void deleteitem(long deleteid,int listindex){
	
	
		recordDbAdapter = new ChatRecordDbAdapter(BaseApplication.instance, "collection");
		recordDbAdapter.open();
		recordDbAdapter.delete(deleteid);
		recordDbAdapter.close();
		chatMessages.remove(listindex);
		this.chatAdapter.notifyDataSetChanged();

	
}
/**
 * A plain GET with a 5-second connect timeout that reads the whole body and decodes it with the
 * default charset. Connection and HTTP errors surface as IOException to the translate methods.
 */
public String getPictureData(String urlpath) throws IOException {
		URL url = new URL(urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		InputStream in =  conn.getInputStream();
		byte[] pictureByte = readInputStream(in);
		return new String(pictureByte);

	}
@SuppressWarnings("deprecation")
public String getphoneid() {
    final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    String tmDevice, tmSerial, androidId;
    tmDevice = "" + tm.getDeviceId();
    tmSerial = "" + tm.getSimSerialNumber();
    androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    // Masking with 0xffffffffL stops a negative serial hash from sign-extending over the
    // device-hash bits.
    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
    String deviceId = deviceUuid.toString();
    return deviceId;
}
public void goadurl(){
	Uri uri = Uri.parse(downloadUrl);
    Intent it = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(it);
}
/**
 * When no app handles the market: URI, startActivity throws, and the catch shows a toast instead.
 */
public void gomarket(){
	try {
    	String str = "market://details?id=" + getPackageName();
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(str));
        startActivity(localIntent);
    } catch (Exception localException) {
    	Toast.makeText(this, "应用市场打开异常",
				Toast.LENGTH_SHORT).show();
    }
}
/**
 * Must run after setContentView. It registers this activity as the click listener for the four
 * controls that onClick handles.
 */
public void initview() {

		chatListView = (ListView)findViewById(R.id.chat_game_list);
		voiceButton = (Button)findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(this);
		clearTextView = (TextView)findViewById(R.id.clear_button);
		clearTextView.setOnClickListener(this);
		backTextView = (TextView)findViewById(R.id.back_button);
		backTextView.setOnClickListener(this);
		languageButton = (Button)findViewById(R.id.language_button);
		languageButton.setOnClickListener(this);
		sendButton = (Button)findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);
		inputEditText = (EditText)findViewById(R.id.input_et);

}

@Override
public void onClick(View v) {

	switch (v.getId()) {
	case R.id.back_button:
		finish();
		break;
	case R.id.send_button:
		addUserMessage(this, inputEditText.getText().toString());
		inputEditText.setText("");
		break;
	case R.id.voice_button:
		showIatDialog();
		break;
		
		case R.id.clear_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("清空提示");  
			builder.setMessage("是否清空所有收藏记录？");  
			builder.setPositiveButton("清空",  
			new ClearConfirmListener(this)); 
					  
			builder.setNegativeButton("取消",  
			new ClearCancelListener(this));
					   
			clearDialog = builder.create();  
			clearDialog.show();
			
			
			break;
	}
}
@Override

public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);


	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.activity_collection);

	instance = this;

	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	initview();
	
	initData();
		
	speechRecognizer = SpeechRecognizer.createRecognizer(this,
			recognizerInitListener);
	
	recognizerDialog = new RecognizerDialog(this,
			recognizerInitListener);

	speechSynthesizer = SpeechSynthesizer.createSynthesizer(this,
			synthInitListener);

	recognizerDialog = new RecognizerDialog(this, recognizerInitListener);
	
	
	 // One private preference file, named after the package, holds the language indices,
	 // auto_sound, the TTS settings and the recognition settings.
	 preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

	this.tocurrentlangrage = preferences.getInt(LANGRAGE_ID, 0);
	this.currentspeaklangrage = preferences.getInt(SPEAK_LANGUAGE, 0);
	SharedPreferences.Editor editor = preferences.edit();
	
	 // Stores the recognition code for the current speech index; setParam reads it back before
	 // each recognition session.
	 editor.putString("iat_language_preference",
	 iatLanguageCodes[currentspeaklangrage]);
	 editor.commit();

   if (currentspeaklangrage == 0){
	   speakalter = "请说中文";
	   this.currentspeaklangragename = "中文";
	   this.languageButton.setText(speakLanguageNames[currentspeaklangrage]);
   }else if (currentspeaklangrage == 1){
	   speakalter = "请说英文";
	   this.currentspeaklangragename = "英语";
	   this.tocurrentlangrage = 0;
	   this.iffromsource = false;
	   SharedPreferences.Editor languageIdEditor = preferences.edit();
	    languageIdEditor.putInt(LANGRAGE_ID, this.tocurrentlangrage);
	    languageIdEditor.commit();
	    Toast.makeText(this, "互译语言："+languageNames[tocurrentlangrage], Toast.LENGTH_LONG).show();
	   this.languageButton.setText(speakLanguageNames[currentspeaklangrage]);
   }else if (currentspeaklangrage == 2){
	   speakalter = "请说粤语";
	   this.currentspeaklangragename = "粤语";
	   this.languageButton.setText(speakLanguageNames[currentspeaklangrage]);
   }else if (currentspeaklangrage == 3){
	   speakalter = "请说河南话";
	   this.currentspeaklangragename = "河南";
	   this.languageButton.setText(speakLanguageNames[currentspeaklangrage]);
   }
   
	
	playHandler = new PlaybackHandler(this);
	updateHandler = new ChatUpdateHandler(this);
	
	// Any exception while loading history is swallowed, so the screen still opens.
	try{
		loadHistory();
		}
		catch(Exception e)
		{
		
		}
	
}

@Override
protected void onDestroy() {
	super.onDestroy();

	speechRecognizer.cancel();
	speechRecognizer.destroy();
	speechSynthesizer.stopSpeaking();
	speechSynthesizer.destroy();
	timer.cancel();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

	boolean ret = true;

	switch (keyCode) {

	case KeyEvent.KEYCODE_BACK:

		finish();

		break;

	case KeyEvent.KEYCODE_VOLUME_DOWN:


		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, 5);

		break;

	case KeyEvent.KEYCODE_VOLUME_UP:


		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, 5);

		break;

	default:

		ret = super.onKeyDown(keyCode, event);

		break;

	}

	return ret;

}

@Override
public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
}

@Override
public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
}

@Override
protected void onStart() {
	super.onStart();
	String initLanguageCode = preferences.getString(
			getString(R.string.preference_key_iat_language),
			getString(R.string.language_default));
	final String[] lntLanguages = getResources()
			.getStringArray(R.array.iat_language_entries);
	final String[] lntLanguageCodes = getResources()
			.getStringArray(R.array.iat_language_value);
	for (int i = 0; i < lntLanguageCodes.length; i++) {
		if (lntLanguageCodes[i].equals(initLanguageCode)) {

			break;
		}
	}
}

/**
 * Sends a POST with no body and returns the reply read as UTF-8, with each line ending in "\n".
 * Failures come back as a string beginning "Fail to" rather than as an exception.
 */
public String posturl(String methodname)

{

	String JsonStr = "";
	InputStream is;
	 try
     {
		 
		    HttpClient httpclient = new DefaultHttpClient();     
		    HttpPost httppost= new HttpPost(methodname);     

		    HttpResponse response = httpclient.execute(httppost);     

		    HttpEntity entity = response.getEntity();     
		    is = entity.getContent(); 
     }
     catch (Exception e)
     {
    	 return "Fail to establish http connection!" + e.toString();
     }
     try

    {
         BufferedReader reader = new BufferedReader(new InputStreamReader(
                 is, "utf-8"));
         StringBuilder sb = new StringBuilder();
         String line = null;
         while ((line = reader.readLine()) != null)
         {
             sb.append(line + "\n");
         }
         is.close();
         JsonStr = sb.toString();
     }

     catch (Exception e)
     {
    	 return "Fail to convert net stream!";
     }

     return JsonStr;

}

/**
 * Copies the stream in 1 KB chunks until read returns -1, closes it, and returns every byte read.
 */
public byte[] readInputStream(InputStream instream) throws IOException {
	ByteArrayOutputStream outstream = new ByteArrayOutputStream();
	byte[] buffer = new byte[1024];
	int len = 0;
	while ((len = instream.read(buffer)) != -1) {
		outstream.write(buffer, 0, len);
	}
	instream.close();
	return outstream.toByteArray();
}
/**
 * The code "en_us" sets only the language. Any other stored code selects zh_cn and passes the code
 * as the accent. The silence limits default to "4000" and "1000", and punctuation defaults to "1".
 */
public void setParam(){

	String str = preferences.getString("iat_language_preference",
			"mandarin");
	if (str.equals("en_us")) {
		speechRecognizer.setParameter("language", "en_us");
	} else {
		speechRecognizer.setParameter("language", "zh_cn");
		speechRecognizer.setParameter("accent", str);
	}
	speechRecognizer.setParameter("vad_bos",preferences.getString("iat_vadbos_preference", "4000"));
	speechRecognizer.setParameter("vad_eos",preferences.getString("iat_vadeos_preference", "1000"));
	speechRecognizer.setParameter("asr_ptt",preferences.getString("iat_punc_preference", "1"));
	speechRecognizer.setParameter("asr_audio_path","/sdcard/iflytek/wavaudio.pcm");
}

/**
 * Appends shareUrl to the share text; any exception from the chooser is swallowed.
 */
public void shareapp(){
	try 
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "推荐一款APP给你，翻译神器，可以把你说的话翻译成各国语言还能朗读，简洁好用，点这下载：" + shareUrl);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "软件分享"));
    }
    catch(Exception ex)
    {
    	
    }
}
public void sharetext(String strshare){
	try 
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, strshare);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "翻译分享"));
    }
    catch(Exception ex)
    {
    	
    }
}



/**
 * setParam configures speechRecognizer from the preferences, then the dialog is shown with
 * recognizerDialogListener attached.
 */
public void showIatDialog() {
	setParam();
	recognizerDialog.setListener(recognizerDialogListener);
	recognizerDialog.show();
}

/**
 * The image path comes from MainActivity.instance, so MainActivity must already exist. An empty
 * shareurl leaves the music URL unset.
 */
public void showShare(String title, String text, String shareurl) {
	ShareSDK.initSDK(this);
	OnekeyShare oks = new OnekeyShare();
	oks.disableSSOWhenAuthorize();
	oks.setNotification(R.drawable.new_ge, getString(R.string.app_name));
	
	oks.setTitle(title);
	oks.setText(text);
	oks.setImagePath(MainActivity.instance.imagetemppath + "share.png");

	oks.setComment("强烈推荐");

	oks.setSite(getString(R.string.app_name));

	oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=android.translate.xuedianba");
	
	oks.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=android.translate.xuedianba");
	oks.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=android.translate.xuedianba");
	if (shareurl.equals("")){
	}else {
		oks.setMusicUrl(shareurl);
	}
	oks.setShareContentCustomizeCallback(new ShareCallback(this, text, title));
	oks.show(this);
}

/**
 * Shares text only, with ShareTextCallback adjusting the content for each platform.
 */
public void showShareText(String text) {
	ShareSDK.initSDK(this);
	OnekeyShare oks = new OnekeyShare();
	oks.disableSSOWhenAuthorize();
	
	oks.setNotification(R.drawable.new_ge, getString(R.string.app_name));
	
	
	
	
	oks.setText(text);
	
	oks.setShareContentCustomizeCallback(new ShareTextCallback(this,text));

	oks.show(this);
}

/**
 * Lists the dialect names; the choice is handled by FangYanSelectListener, which also receives
 * fangyancode.
 */
public void showfangyanselect(final String fangyancode) {
																		
	new AlertDialog.Builder(instance)
	
	.setItems(CollectionActivity.sFangYanName, new FangYanSelectListener(this,fangyancode))
	.show();
}



/**
 * Hands the text, the language code and the Google TTS URL to
 * MainActivity.instance.DownloadAndPlay, which needs a live MainActivity.
 */
public void xiaozhigooglesay(String playstring, String voiceCode) {
	
  String uriString = buildTtsUrl(playstring,voiceCode);
  MainActivity.instance.DownloadAndPlay(playstring,voiceCode, uriString);
}

/**
 * Returns null if encoding fails. For content "你好" and lang "zh", the query holds
 * q=%E4%BD%A0%E5%A5%BD and tl=zh.
 */
private static String buildTtsUrl(String content, String lang) {
    String ecnodeText = null;
	  try {  
		  ecnodeText=URLEncoder.encode(content,"UTF8");
	  } catch (UnsupportedEncodingException e) {  
	   e.printStackTrace();  
	   return null; 
	  }  
     return "http://translate.google.cn/translate_tts?ie=UTF-8&q=" + ecnodeText + "&tl=" + lang + "&prev=input";
    }



/**
 * PlayTtsVoice checks this to pick the cloud or local engine.
 */
private String engineType = "cloud";
	int selectedIndex=0;
	int tempIndex = 0;
	
}
