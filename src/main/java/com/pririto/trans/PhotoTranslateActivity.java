/*
 * Lets the user take or pick a photo, crop it to the text region, send it to a remote OCR service,
 * and return the recognized text to the caller. initdata launches the camera or gallery as soon as
 * the screen is created. onActivityResult then downscales and re-encodes the image into one fixed
 * file under PHOTO_DIR and chains into a crop. The begin_scan button runs recognizeText on a
 * worker thread, which posts coded messages back to handler so the UI thread can update the cover,
 * the text box and lastlangragecode. ok_translate hands the text and its language code back with
 * setResult.
 */
package com.pririto.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.translate.xuedianba.R;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pririto.trans.bean.SettingConfig;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoTranslateActivity extends BaseActivity implements View.OnClickListener {
	private EditText contentEdit;
	private Button okTranslateButton;
	private RadioGroup langRadioGroup;


	private RelativeLayout cameraLayout;
	private Button beginScanButton;
	private SharedPreferences settings;
	private RelativeLayout coverLayout= null;
	private ImageView photoImageView;
	/**
	 * Target file for the camera capture; it is later re-read, compressed and overwritten in
	 * place.
	 */
	private File photoFile;
	/**
	 * Created at the end of onCreate and used by the worker thread in recognizeText to move
	 * results onto the UI thread.
	 */
	Handler handler = null;
	private static String TAG=PhotoTranslateActivity.class.getSimpleName();
	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PICK = 3;
	private static final int REQUEST_CROP = 4;

	private static final String [] SCAN_TYPE_NAMES = new String[] { "扫描中英文", "扫描英文", "扫描日文", "扫描韩文" };
	private static final String [] SCAN_TYPE_CODES = new String[] { "CHN_ENG", "ENG", "JAP", "KOR" };
	
	private static final String PHOTO_DIR = Environment.getExternalStorageDirectory()+ "/supertranslate/photo/";
	/**
	 * Set by the radio listener and read from the worker thread when the OCR request is built.
	 */
	public String currentlangragecode = "CHN_ENG";
	public String currentlangragename = "中英";
	/**
	 * Updated only when a scan succeeds, so the code returned by ok_translate belongs to the scan
	 * that produced the text, even if the radio changed afterwards.
	 */
	public String lastlangragecode = "CHN_ENG";

	/**
	 * Reads the whole file in one read into a buffer sized by available(). NO_WRAP keeps the
	 * Base64 output on one line, so it can be appended directly to a form body.
	 */
	public static String getImageStr(String imgFile) throws Exception
	{
		//将图片文件转化为字节数组字符串，并对其进行Base64编码处理
		InputStream in = new FileInputStream(imgFile);        
	    byte[] data = new byte[in.available()];
	    Logger.d(TAG, "len="+data.length);
	    in.read(data);
	    in.close();
	    //base64
	    return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	

	String OCR_URL ="http://apis.baidu.com/apistore/idlocr/ocr";
	/**
	 * The language code is fixed in here when the object is constructed, so recognizeText rebuilds
	 * this string with the current selection before each request.
	 */
	String requestParams="fromdevice=android&clientip=10.10.10.0&detecttype=LocateRecognize&languagetype="+currentlangragecode+"&imagetype=1&image=";
	/**
	 * Always holds the image that will be scanned. After a successful save or crop it is a file
	 * Uri, so getPath() in onClick yields a filesystem path.
	 */
	Uri imageUri = null;

	/**
	 * Mirrors the two branches of initdata, letting the user choose an image again from the
	 * camera_layout or begin_scan buttons.
	 */
	private void showImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("图像扫描");
		builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				photoFile = new File(PHOTO_DIR, getPhotoFileName());
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, REQUEST_CAPTURE);
			}
		}).setNegativeButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent pro = new Intent(Intent.ACTION_PICK, null);
				pro.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(pro, REQUEST_PICK);
			}
		}).show();
	}

	private void showCameraTranslateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拍照翻译(中英文)");
		builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void initViews() {
		contentEdit = (EditText) findViewById(R.id.content_edit);
		findViewById(R.id.btn_back).setOnClickListener(this);
		coverLayout = (RelativeLayout) findViewById(R.id.cover);
		cameraLayout=(RelativeLayout) findViewById(R.id.camera_layout);
		okTranslateButton = (Button) findViewById(R.id.ok_translate);
		beginScanButton = (Button) findViewById(R.id.begin_scan);
		photoImageView = (ImageView) findViewById(R.id.publicimageshow);
		langRadioGroup = (RadioGroup) findViewById(R.id.RadioGroupCode);
		
		cameraLayout.setOnClickListener(this);
		beginScanButton.setOnClickListener(this);
		okTranslateButton.setOnClickListener(this);
	}
	
	/**
	 * Only builds the Intent; the caller must launch it. A photo_type of 0 opens the camera in
	 * initdata and any other value opens the gallery picker. A null context yields null.
	 */
	public static Intent start(Context ctx,int typePhoto) {
		if (ctx == null)
			return null;
		try {
			Intent intent = new Intent(ctx, PhotoTranslateActivity.class);
			Bundle bd=new Bundle();
			bd.putInt("photo_type",typePhoto);
			intent.putExtras(bd);
	        return intent;
		} catch (Exception ex) {
			Logger.e(ex);
		}
		return null;
	}
	
	/**
	 * Posts httpArg with the URL-encoded Base64 image appended as a form-encoded body. It returns
	 * the response lines joined with CRLF, or null if the file cannot be read or any network step
	 * throws.
	 */
	public static String request(String httpUrl, String httpArg, String imgFile)
	{
		String imgBASE64 = ""; //base64
		try {
			imgBASE64 = getImageStr(imgFile);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String base64 = "";
		try {
			// Base64 output can contain '+', '/' and '=', which would be misread in an
			// application/x-www-form-urlencoded body unless they are percent-encoded.
			base64 = URLEncoder.encode(imgBASE64, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] bt = null;
		String result = null; //http response 
		InputStream inStrm = null;
		HttpURLConnection httpConn = null;
		StringBuffer response = new StringBuffer();
		httpArg += base64;
		try {
			URL url = new URL(httpUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestProperty("apikey", "YOUR_API_KEY");
			httpConn.setDoOutput(true);
			bt = httpArg.getBytes("UTF-8");
			OutputStream outStrm = httpConn.getOutputStream();
			outStrm.write(bt);
			httpConn.connect();
			inStrm = httpConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStrm, Charset.forName("UTF-8")));
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
				response.append("\r\n");
			}
			reader.close();

			return response.toString();

		} catch (Exception e) {
			Logger.e(e);
		} finally {
			if (httpConn != null) httpConn.disconnect();
		}

		// Reached only after an exception, so this always returns null; recognizeText then fails
		// on parsing and reports 1281.
		return result;
	}

	/**
	 * Creates PHOTO_DIR only when external storage is mounted. It then starts the capture or pick
	 * right away, so the user lands in the camera or gallery when the screen opens.
	 */
	public void initdata(){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(PHOTO_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		try{
			Bundle extras=getIntent().getExtras();
			// A missing extras bundle defaults to 0, which means the camera.
			int photo_type = 0;
			if(extras!=null){
				photo_type = extras.getInt("photo_type");
			}
			
			if (photo_type == 0) {
				photoFile = new File(PHOTO_DIR, getPhotoFileName());
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(photoFile));
				startActivityForResult(intent, REQUEST_CAPTURE);
			} else {
				Intent pro=new Intent(Intent.ACTION_PICK,null);  
				pro.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
				startActivityForResult(pro,REQUEST_PICK);
			}
		}catch(Exception e){
			Logger.e(e);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CAPTURE:
			if (resultCode == Activity.RESULT_OK) {
				// On a successful capture, the photo is downscaled and compressed, then written
				// back over the same file at quality 90. That file is then both the input and the
				// output of the crop.
				contentEdit.setText("");
				if (photoFile != null && photoFile.getAbsolutePath() != null) {
					Bitmap bitmap = decodeSampledBitmap(photoFile.getAbsolutePath());
					if(saveBitmap(bitmap, photoFile.getAbsolutePath())) {
						photoImageView.setImageBitmap(bitmap);
						imageUri = Uri.fromFile(photoFile);
						if(imageUri != null){
							Toast.makeText(PhotoTranslateActivity.this, "请选择文字区域", Toast.LENGTH_LONG).show();
							startCrop(imageUri, REQUEST_CROP);
						}
					} else {
						Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case REQUEST_PICK:
			// The picked image is resolved to a file path through the DATA column, then copied in
			// downscaled form into the fixed PHOTO_DIR file. Later crop and scan steps therefore
			// always work on a local file Uri.
			if (data != null) {
				contentEdit.setText("");
				imageUri = data.getData();
				
				ContentResolver resolver = getContentResolver();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = resolver.query(imageUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				
				String img_path = cursor.getString(column_index);
				cursor.close();
				if (img_path != null) {
					Bitmap bitmap = decodeSampledBitmap(img_path);
					boolean saveOK = saveBitmap(bitmap, PHOTO_DIR+getPhotoFileName());
					if(saveOK) {
						photoImageView.setImageBitmap(bitmap);
						// getPhotoFileName always returns the same name, so this points at the
						// file just written by saveBitmap.
						imageUri = getUriFromPath(PHOTO_DIR+getPhotoFileName());
						if(imageUri != null){
							Toast.makeText(PhotoTranslateActivity.this, "请选择文字区域", Toast.LENGTH_LONG).show();
							startCrop(imageUri, REQUEST_CROP);
						}
					} else {
						Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case REQUEST_CROP:
			// The crop wrote its output to imageUri, set in startCrop as EXTRA_OUTPUT. The result
			// is read back from there rather than from the returned Intent, because return-data is
			// false.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bitmap bitmap = decodeUri(imageUri);
				String img_path = PHOTO_DIR + getPhotoFileName();
				if(bitmap != null) {
					boolean saveOK = saveBitmap(bitmap, img_path);
					if(saveOK) {
						imageUri = getUriFromPath(img_path);
						photoImageView.setImageBitmap(bitmap);
					} else {
						Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		default:
			break;
		}
		
	}
	 /**
	  * Re-encodes as JPEG, lowering quality by 10 per pass until the output is at most 100 KB. The
	  * first pass inside the loop repeats quality 100. For example, a 250 KB image is tried at
	  * 100, then 90, then 80, and so on until it fits.
	  */
	 private Bitmap compressBitmap(Bitmap bitmap){
		 ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		 bitmap.compress( Bitmap.CompressFormat.JPEG, 100, baos); 
		 int options  = 100; 
		 while (( baos.toByteArray().length / 1024) > 100) { 
			 baos.reset(); 
			 bitmap.compress( Bitmap.CompressFormat.JPEG, options, baos); 
			 options -= 10; 
		 }
		 return  BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
	 }
	
	 /**
	  * First decodes only the bounds, then picks a sample size from the longer side: width against
	  * 480 for landscape, height against 800 for portrait. A 3000x2000 photo gives
	  * int(3000/480)=6. A 1200x1600 photo gives int(1600/800)=2. A 400x300 photo stays at 1.
	  */
	 private Bitmap decodeSampledBitmap(String pathName) {

		 BitmapFactory.Options opts = new BitmapFactory.Options();
		 opts.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(pathName, opts);
		 // 设置缩放系数  
		 opts.inJustDecodeBounds = false;
		 int w = opts.outWidth;
		 int h = opts.outHeight;
		 //如果宽度不小于高度    则按照最大宽度为480来获取压缩系数
		 if (w >= h && w > 480) {
			 int be=(int) (w/(float)480);
			 if (be <= 0) be = 1;
			 opts.inSampleSize = be;
		 } else if (w < h && h > 800) {
			 int be=(int) (opts.outHeight/(float)800);
			 if (be <= 0) be = 1;
			 opts.inSampleSize = be;
		 } else {
			 opts.inSampleSize = 1;
		 }

		 Bitmap scaleBitmap = BitmapFactory.decodeFile(pathName, opts);
		 return compressBitmap(scaleBitmap);
	}
	@Override
	public void onClick(View v) {
		// Returns early when isTapTooFast reports true, so repeated taps do not open several
		// dialogs or start several scans.
		if (isTapTooFast())
			return;

		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.camera_layout) {
			showImageSourceDialog();
		} else if (id == R.id.begin_scan) {
			if(imageUri != null) {
				recognizeText(imageUri.getPath());
			} else {
				showImageSourceDialog();
				Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.ok_translate) {
			// The text box may hold OCR output, possibly edited by hand, and is capped by
			// MaxLengthWatcher. An empty box means nothing has been scanned yet.
			String strret = contentEdit.getText().toString();
			if (!TextUtils.isEmpty(strret)) {
				Bundle bd = new Bundle();
				bd.putString("photo_content", strret);
				bd.putString("content_code", lastlangragecode);
				Intent intent = new Intent();
				intent.putExtras(bd);
				setResult(RESULT_OK, intent);
				finish();
			}else {
				Toast.makeText(this, "请先扫描图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phototranslate);
		supportSlideBack();
		settings=SettingConfig.getInstance().getSettings();
		initViews();
		initdata();




		// 监听RadioGroup的选中事件
		langRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.zhongying) {
					currentlangragecode = "CHN_ENG";
					currentlangragename = "中英";
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putInt("photo_reco_type", 0);
					mEditor.commit();
				} else if (checkedId == R.id.yingwen) {
					currentlangragecode = "ENG";
					currentlangragename = "英文";
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putInt("photo_reco_type", 1);
					mEditor.commit();
				} else if (checkedId == R.id.riwen) {
					currentlangragecode = "JAP";
					currentlangragename = "日语";
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putInt("photo_reco_type", 2);
					mEditor.commit();
				} else if (checkedId == R.id.hanwen) {
					currentlangragecode = "KOR";
					currentlangragename = "韩语";
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putInt("photo_reco_type", 3);
					mEditor.commit();
				}
			}
		});

		// The listener is attached before this restore. Checking the saved button therefore also
		// sets currentlangragecode and rewrites the same preference. An out-of-range index falls
		// back to the first child.
		int photo_reco_type = settings.getInt("photo_reco_type", 0);
		if(langRadioGroup.getChildCount()>0 && langRadioGroup.getChildCount()>photo_reco_type){
			((RadioButton) langRadioGroup.getChildAt(photo_reco_type)).setChecked(true) ;
		}else if(langRadioGroup.getChildCount()>0)
			((RadioButton) langRadioGroup.getChildAt(0)).setChecked(true) ;

		// The length limit is fixed when the screen is created: 600 characters for VIP accounts
		// and 300 otherwise.
		if(AccountManager.getInstance().isVip()){
			contentEdit.addTextChangedListener(new MaxLengthWatcher(600, contentEdit));
		} else {
			contentEdit.addTextChangedListener(new MaxLengthWatcher(300, contentEdit));
		}
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent from intercepting the gesture, so a long text box can scroll
				// itself. Returning false keeps the normal touch handling of the EditText.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Message codes from recognizeText: 1282 shows the cover while the request runs,
				// 1281 hides it and reports failure, and 1280 hides it and puts msg.obj into the
				// text box.
				if (msg.what == 1282) {
					coverLayout.setVisibility(View.VISIBLE);
				} else if (msg.what == 1281) {
					coverLayout.setVisibility(View.GONE);
					Toast.makeText(PhotoTranslateActivity.this, "扫描失败",
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 1280) {
					coverLayout.setVisibility(View.GONE);
						String showstring = (String) msg.obj;
						Utils.set(contentEdit, showstring);
						lastlangragecode = currentlangragecode;
						Toast.makeText(PhotoTranslateActivity.this, "扫描成功",Toast.LENGTH_SHORT).show();
				}
				
			}
		};
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Deletes any existing file first and writes a JPEG at quality 90. It returns false on any
     * exception, and callers then show a toast and skip the crop.
     */
    public boolean saveBitmap(Bitmap bitmap, String imgfile) {
		
		File file = new File(imgfile);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			Logger.i(TAG, "已经保存");
			return true;
		} catch (Exception e) {
			Logger.e(e);
			return false;
		}
	}
	
	/**
	 * Truncates the text box to maxLength characters whenever an edit pushes it past the limit.
	 * The cursor is clamped to the new end. For example, pasting to 305 characters with a limit of
	 * 300 cuts the text to 300 and moves a cursor at 305 back to 300. After the cut the length
	 * equals the limit, so a re-entrant call does nothing.
	 */
	public class MaxLengthWatcher implements TextWatcher {
        private int maxLength = 0;
        private EditText editText = null;
        public MaxLengthWatcher(int maxLength, EditText editText) {
			this.maxLength = maxLength;
			this.editText = editText;
		}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
			Editable editable = editText.getText();
			int len = editable.length();
			if (len > maxLength) {
				int selEndIndex = Selection.getSelectionEnd(editable);
				String str = editable.toString();
				String newStr = str.substring(0, maxLength);
				Utils.set(editText, newStr);
				editable = editText.getText();

				int newLen = editable.length();
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				Selection.setSelection(editable, selEndIndex);
				if(AccountManager.getInstance().isVip()){
					Toast.makeText(PhotoTranslateActivity.this, "已达最大文本长度", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PhotoTranslateActivity.this, "已达最大文本长度，请开通会员提升", Toast.LENGTH_SHORT).show();
				}
			}
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Returns null if the stream cannot be opened; the crop branch then skips saving.
     */
    private Bitmap decodeUri(Uri uri) {
		try {
			ContentResolver resolver = getContentResolver();
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			Logger.e(e);
		}
		return null;
	}

    /**
     * Runs the network request off the UI thread and talks to the UI only through handler. It
     * concatenates every "word" in the retData array with no separator. An empty result, a null
     * response or a parse error is reported as 1281.
     */
    private void recognizeText(final String imagePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Message msgmake = new Message();
				// 标示开始扫描
				msgmake.what = 1282;
				handler.sendMessage(msgmake);
				// The request is rebuilt here so that it uses the language selected at the moment
				// of the scan.
				requestParams = "fromdevice=android&clientip=10.10.10.0&detecttype=LocateRecognize&languagetype=" + currentlangragecode + "&imagetype=1&image=";
				String msg = request(OCR_URL, requestParams, imagePath);
				String text = "";
				try {
					JSONObject model = new JSONObject(msg);
					JSONArray msgArr = model.getJSONArray("retData");
					for (int msgIdx = 0; msgIdx < msgArr.length(); msgIdx++) {
						JSONObject msgObj = msgArr.optJSONObject(msgIdx);
						if (msgObj != null) {
							text += msgObj.optString("word");
						}
					}
					if (!TextUtils.isEmpty(text)) {
						Message msgme = new Message();
						msgme.what = 1280;
						msgme.obj = text;
						handler.sendMessage(msgme);
					} else {
						Message msgme = new Message();
						msgme.what = 1281;
						handler.sendMessage(msgme);
					}
				} catch (Exception e) {
					Message msgme = new Message();
					msgme.what = 1281;
					msgme.obj = text;
					handler.sendMessage(msgme);
					Logger.e(e);
				}
			}
		}).start();
	}
	
	/**
	 * Every capture, pick and crop shares this single file name, so each new image overwrites the
	 * last one.
	 */
	private String getPhotoFileName() {
		return "photo_trans.jpg";
	}
	
	private Uri getUriFromPath(String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		return uri;
	}
	
	/**
	 * Uses the same Uri as input and EXTRA_OUTPUT, so the cropped image replaces the source file.
	 * With return-data false, the result Intent carries no bitmap.
	 */
	private void startCrop(Uri uri, int rCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, rCode);
	}

	private void preloadBitmap(Uri uri) {
		if(uri != null) {
			decodeUri(uri);
		}
	}
}
