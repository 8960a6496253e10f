/*
 * Checks a remote service for a newer app version, tells the user about it, downloads the package
 * in the background and hands it to the system installer. checkAppUpdate (or setUpdate, for a
 * reply obtained elsewhere) posts messages that onHandleMessage handles. There the reply is
 * compared with the build's version code and the notice dialog is shown. doUpdate then either
 * opens a web page or starts a worker thread. The worker reuses a cached file whose MD5 matches,
 * or streams the file into a temporary copy and renames it. The worker reports progress,
 * completion and errors back through the same message codes, and the volatile interceptFlag lets
 * the download dialog stop it.
 */
package com.pririto.trans.bean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.translate.xuedianba.BuildConfig;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.pririto.trans.DataHelper;
import com.pririto.trans.MainActivity;
import com.pririto.trans.server.ApiService;
import com.pririto.trans.server.OkHttpUtil;
import com.pririto.trans.util.FileUtils;
import com.pririto.trans.util.Logger;
import com.pririto.trans.util.MD5FileUtil;
import com.pririto.trans.util.Utils;
import com.pririto.trans.view.BaseDialogFragment;
import com.pririto.trans.view.CustomProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 版本信息检查 & 升级 管理
 */
public class UpdateManager implements IMessageHandler {
    /**
     * Extra value handed to BaseDialogFragment.showAsDialog when the notice is shown; it is
     * public, so other classes can compare against it.
     */
    public static final String UpdateExtraData = "UpdateExtraData";

    /**
     * onChecked only means a valid reply arrived. It is called as soon as the reply is queued for
     * onHandleMessage, whether or not a newer version exists.
     */
    public interface OnCheckListener {
        void onChecked();
        /**
         * 检测版本失败
         */
        void onCheckedFail();
    }

    /**
     * sendUpdateCancel picks onForceUpdateCancel when mMustUpdate is set and onUpdateCancel
     * otherwise. The download error paths in onHandleMessage call it too, not only user buttons.
     */
    public interface OnUpdateListener {
        /**
         * 用户点击取消升级，非强制升级时使用
         */
        void onUpdateCancel();

        /**
         * 用户点击退出应用按钮，强制升级时使用 (一般具体实现为直接退出应用)
         * <br>一般实现中应当退出应用</br>
         */
        void onForceUpdateCancel();
    }

    private final static String TAG = "UpdateManager";
    // 安装文件名前缀
    private final String curPackageName = "supertranslate";

    /**
     * Choices for showLatestOrFailDialog; any other value leaves that dialog without a message.
     */
    private static final int DIALOG_TYPE_LATEST = 0; //已经是最新版本
    private static final int DIALOG_TYPE_FAIL = 1;//检查失败

    /**
     * Message codes for onHandleMessage. Codes 1 to 3 come from the version check; codes 10 to 15
     * come from doUpdate and the download thread, which reports through the handler instead of
     * touching views.
     */
    private static final int MESSAGE_CHECK_UPDATE_BEGIN = 1;
    private static final int MESSAGE_CHECK_UPDATE_OK = 2;
    private static final int MESSAGE_CHECK_UPDATE_ERROR = 3;
    private static final int MESSAGE_DOWN_NO_SDCARD = 10;
    private static final int MESSAGE_DOWN_UPDATE = 11;
    private static final int MESSAGE_DOWN_OVER = 12;
    private static final int MESSAGE_DOWN_ERR = 13;
    private static final int MESSAGE_DOWN_WEBURL_ERR = 14;
    private static final int MESSAGE_DOWN_WEBBROWSER_ERR = 15;

    /**
     * Shared instance used by getUpdateManager; cancel clears it, so the next call builds a fresh
     * manager.
     */
    private static UpdateManager updateManager = null;

    /**
     * Suffixes that deleteOldApkFiles combines with the curPackageName prefix to pick leftover
     * packages and partial downloads in the save folder.
     */
    private final String NAME_APK = ".apk";
    private final String NAME_TEMP = ".tmp";

    /**
     * Copied from the reply in onHandleMessage only when it reports a newer version; doUpdate
     * falls back to updateWebUrl when apkUrl or apkMd5 is empty.
     */
    private String updateMsg = "";
    private String apkUrl = "";
    private String updateWebUrl = "";// 非APK下载
    /**
     * Version code of the running build, read from BuildConfig on each check and compared with the
     * reply's version and minimum version.
     */
    private int curVersionCode;

    /**
     * Set by the download thread and read on the handler side; apkFilePath is what installApk
     * opens, so it stays empty until a download has started.
     */
    private String savePath = "";
    private String apkFilePath = "";
    private String tmpFilePath = "";
    /**
     * Sizes in megabytes with two decimals, joined as done/total in the progress dialog text.
     */
    private String apkFileSize;
    private String tmpFileSize;

    /**
     * Percentage written by the download thread and shown on each MESSAGE_DOWN_UPDATE.
     */
    private int progress;
    /**
     * When false the check runs silently, with no waiting, latest-version or failure dialog,
     * though a newer version still brings up the notice.
     */
    private boolean mIsShowMsg;
    private ProgressDialog mProDialog;
    // 下载进度展示对话框
    private CustomProgressDialog downloadDialog;
    // 显示升级信息 dlg
    private Dialog latestOrFailDialog;

    /**
     * Worker running mDownApkRunnable; a new one is started for each download.
     */
    private Thread downLoadThread;

    // 是否中断下载过程
    private volatile boolean interceptFlag;
    /**
     * Set true at MESSAGE_CHECK_UPDATE_BEGIN and back to false on an error, an empty reply, a
     * current version, or when the notice cannot be shown for lack of a context.
     */
    private boolean mIsChecking;
    /**
     * Set once the running version code is below the server's minimum. Nothing in this class sets
     * it back to false. It decides between forced and optional dialog text and cancel callbacks.
     */
    private boolean mMustUpdate;
    /**
     * Last reply handled by onHandleMessage; the download thread takes the version, URL check and
     * MD5 from it.
     */
    private Update mUpdate;
    private String apkMd5;
    /**
     * Set only by checkAppUpdate; when it is null or its state is saved, no notice is shown.
     */
    private FragmentManager fm;

    /**
     * Weak so the singleton does not keep a screen's context alive; every use checks both the
     * reference and its target for null.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Set by cancel and cleared by resume; while set, neither the notice nor the download dialog
     * is shown.
     */
    private boolean mIsCanceled;

    private OnUpdateListener mUpdateListener;

    /**
     * Handler used by doUpdate and the download thread; the check path builds its own WeakHandler
     * per call, but both feed the same message codes to onHandleMessage.
     */
    private Handler mHandler = new WeakHandler(this);

    /**
     * Returns the shared manager, creating it on first use or after cancel. The stop flag is reset
     * on every call so a download aborted earlier does not stop the next one right away.
     */
    public static synchronized UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        // 每次获取都需要复位
        updateManager.interceptFlag = false;
        return updateManager;
    }

    public UpdateManager() {

    }


    public boolean isIsChecking() {
        return mIsChecking;
    }

    /**
     * 检测软件更新
     */
    public void checkAppUpdate(Context context, FragmentManager fragMgr, boolean isShowMsg, OnCheckListener callback) {
        // Without a context there is nothing to show, so the call does nothing and the callback is
        // never invoked.
        if (null == context) {
            return;
        }
        // Stored before the request so onHandleMessage can read this run's settings when the reply
        // arrives.
        fm = fragMgr;
        mContextRef = new WeakReference<>(context);
        mIsShowMsg = isShowMsg;
        curVersionCode = BuildConfig.VERSION_CODE;

        // BEGIN is sent before the request, so the waiting dialog, when enabled, is handled before
        // any reply message from the same handler.
        Handler hd = new WeakHandler(this);
        hd.sendEmptyMessage(MESSAGE_CHECK_UPDATE_BEGIN);
        // A new Retrofit client is built on each check, using the app's caching OkHttp client and
        // Gson to turn the reply into ResultData<Update>.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://update-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.cacheClient())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<DataHelper.ResultData<Update>> call = service.checkUpdate(DataHelper.createBaseParamMap());
        // enqueue runs the request off the calling thread; the callbacks only post messages, and
        // all dialog work happens in onHandleMessage.
        call.enqueue(new Callback<DataHelper.ResultData<Update>>() {
            @Override
            public void onResponse(Call<DataHelper.ResultData<Update>> call, Response<DataHelper.ResultData<Update>> response) {
                try {
                    DataHelper.ResultData<Update> data = response.body();
                    // A reply counts only when the body exists, reports success and carries data;
                    // anything else is treated as a failed check.
                    if (data != null && data.isSuccess() && data.data != null) {
                        // The flag is cleared only on a valid reply, so after a failure it stays
                        // as it was.
                        MainActivity.IS_NEED_CHECK_UPDATE = false;
                        Message.obtain(hd, MESSAGE_CHECK_UPDATE_OK, data.data).sendToTarget();
                        if (callback != null) {
                            callback.onChecked();
                        }
                    } else {
                        hd.sendEmptyMessage(MESSAGE_CHECK_UPDATE_ERROR);
                        if (callback != null) {
                            callback.onCheckedFail();
                        }
                    }
                } catch (Exception e) {
                    // An exception from reading the body or from onChecked itself ends in the same
                    // error message and failure callback.
                    Logger.e(e);
                    hd.sendEmptyMessage(MESSAGE_CHECK_UPDATE_ERROR);
                    if (callback != null) {
                        callback.onCheckedFail();
                    }
                }
            }

            @Override
            public void onFailure(Call<DataHelper.ResultData<Update>> call, Throwable t) {
                // Network or parsing failures take the same path as an unusable reply.
                t.printStackTrace();
                hd.sendEmptyMessage(MESSAGE_CHECK_UPDATE_ERROR);
                if (callback != null) {
                    callback.onCheckedFail();
                }
            }
        });
    }

    /**
     * 取消软件更新服务
     */
    public void cancel() {
        // Clearing updateManager makes getUpdateManager build a new instance next time. This
        // instance keeps mIsCanceled set, so it shows no notice or download dialog until resume is
        // called.
        mIsCanceled = true;
        mContextRef = null;
        mUpdateListener = null;
        updateManager = null;
    }

    /**
     * 恢复软件更新服务
     */
    public void resume() {
        // Lets a canceled instance show dialogs again; it does not restore the context or listener
        // cleared by cancel.
        mIsCanceled = false;
    }

    /**
     * 显示已经是最新版本，或者检查失败的提示
     */
    private void showLatestOrFailDialog(int dialogType) {
        if (mContextRef == null) {
            return;
        }
        // Only one of these dialogs is kept; an older one is closed first so repeated checks do
        // not stack them.
        if (latestOrFailDialog != null) {
            // 关闭并删除之前的对话框
            latestOrFailDialog.dismiss();
            latestOrFailDialog = null;
        }
        Context context = mContextRef.get();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("系统提示");
        if (dialogType == DIALOG_TYPE_LATEST) {
            builder.setMessage("您当前已经是最新版本");
        } else if (dialogType == DIALOG_TYPE_FAIL) {
            builder.setMessage("无法获取版本更新信息");
        }
        // A null listener means the button just closes the dialog.
        builder.setPositiveButton("确定", null);
        latestOrFailDialog = builder.create();
        latestOrFailDialog.show();
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        // With no context the check is marked done, since no notice can appear.
        if (mIsCanceled || mContextRef == null) {
            mIsChecking = false;
            return;
        }
        Context context = mContextRef.get();
        if (context == null) {
            mIsChecking = false;
            return;
        }

        // Fragment transactions are not allowed once the manager has saved its state, so the
        // notice is skipped then.
        if (fm == null || fm.isStateSaved()) {
            return;
        }
        // The cancel button reads exit-app for a forced update and later otherwise; the button
        // presses are handled outside this class, with UpdateExtraData passed along.
        BaseDialogFragment.showAsDialog(fm,
                mMustUpdate ? "必须更新版本" : "发现新版本",//title,
                updateMsg,//message,
                null, mMustUpdate ? "退出应用" : "以后再说", false,
                false, "立即更新", true,
                0,
                Gravity.LEFT, Gravity.LEFT, 0,
                false, false, true,
                UpdateExtraData);
    }

    /**
     * A direct download needs both apkUrl and apkMd5, since the MD5 is what checks a finished
     * file. Without either, the web page opens in a browser; with no page either, an address error
     * goes through the handler.
     */
    public void doUpdate(Context context) {
        // 直接下载升级
        if (TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(apkMd5)) {
            if (TextUtils.isEmpty(updateWebUrl)) {
                mHandler.sendEmptyMessage(MESSAGE_DOWN_WEBURL_ERR);
                return;
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateWebUrl));
                    // Any failure to start an activity for the web address, such as no app able to
                    // open it, is reported as a browser error.
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.e(e);
                    mHandler.sendEmptyMessage(MESSAGE_DOWN_WEBBROWSER_ERR);
                }
                return;
            }
        }
        showDownloadDialog();
    }

    /**
     * Holds one listener; a later call replaces it and cancel clears it.
     */
    public void setListener(OnUpdateListener l) {
        mUpdateListener = l;
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // Nothing is downloaded when the manager is canceled or has no context, because the thread
        // is only started from here.
        if (mIsCanceled || mContextRef == null) {
            return;
        }
        Context context = mContextRef.get();
        if (null == context) {
            return;
        }
        // 构造软件下载对话框
        downloadDialog = new CustomProgressDialog(context, 100,
                "正在下载新版本", "下载中",
                "取消", () -> {
            // The cancel button stops the download loop at its next pass and tells the listener.
            interceptFlag = true;
            sendUpdateCancel();
        });
        // Outside touches are ignored so the download is not stopped by accident.
        downloadDialog.setCanceledOnTouchOutside(false);
        // A back-press cancel stops the download but, unlike the cancel button, does not notify
        // the listener.
        downloadDialog.setOnCancelListener((di) -> {
            di.dismiss();
            interceptFlag = true;
        });
        // A forced update's dialog cannot be dismissed with back, so only the cancel button ends
        // it.
        if (mMustUpdate) {
            downloadDialog.setCancelable(false);
        }
        downloadDialog.show();
        // 下载文件
        downloadApk();
    }

    /**
     * Download and file hashing run on a plain thread so the UI thread stays free; a fresh thread
     * is made on each call.
     */
    private void downloadApk() {
        // 启动新线程下载软件
        downLoadThread = new Thread(mDownApkRunnable);
        downLoadThread.start();
    }

    /**
     * Download worker. It checks the reply and picks file names from the version. It reuses an
     * already finished file when its MD5 matches; otherwise it streams into a temp file, renames
     * it once complete and hashes it again. Every outcome is sent as a message rather than
     * touching views here.
     */
    private Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {
            //检查版本信息
            if (mContextRef == null || mUpdate == null || TextUtils.isEmpty(mUpdate.getAndroidUrl())
                || TextUtils.isEmpty(mUpdate.getAndroidMd5())) {
                // Without a URL or MD5 there is nothing to verify against, so this counts as a
                // download error.
                mHandler.sendEmptyMessage(MESSAGE_DOWN_ERR);
                return;
            }
            Context context = mContextRef.get();
            if (null == context) {
                mHandler.sendEmptyMessage(MESSAGE_DOWN_ERR);
                return;
            }
            try {
                // Names carry the server version, e.g. version 25 gives supertranslate-25.apk and
                // supertranslate-25.tmp, so files from another version are not reused.
                String apkName = "supertranslate-" + mUpdate.getAndroidVersion() + ".apk";
                String tmpName = "supertranslate-" + mUpdate.getAndroidVersion() + ".tmp";
                //得到cache目录
                File cacheDir = context.getExternalCacheDir();
                // getExternalCacheDir returns null when external storage is unavailable, which is
                // reported as no SD card.
                if (null == cacheDir) {
                    // 外部存储不可读
                    mHandler.sendEmptyMessage(MESSAGE_DOWN_NO_SDCARD);
                    return;
                }
                // Files go in an Update folder inside the app's external cache directory.
                savePath = cacheDir.getAbsolutePath() + File.separator + "Update" + File.separator;
                File fileDir = new File(savePath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                Logger.d(TAG, "save update file path:" + savePath);
                apkFilePath = savePath + apkName;
                tmpFilePath = savePath + tmpName;
                //判断是否已下载更新文件
                File apkFile = new File(apkFilePath);
                // A finished file from an earlier run is reused only when its MD5 matches the
                // reply, ignoring case; a mismatched file is deleted and downloaded again.
                if (apkFile.exists()) {
                    String oldFileMD5 = MD5FileUtil.getFileMD5String(apkFile);
                    Logger.d(TAG, "md5=" + mUpdate.getAndroidMd5() + ", file=" + oldFileMD5);
                    if (oldFileMD5 != null && oldFileMD5.equalsIgnoreCase(mUpdate.getAndroidMd5())) {
                        // The dialog closes here because MESSAGE_DOWN_OVER installs at once; for a
                        // forced update the notice is queued again ahead of the install message.
                        dismissDownloadDialog();
                        if (mMustUpdate) {
                            // 强制更新时重新显示更新提示
                            mHandler.post(() -> showNoticeDialog());
                        }
                        mHandler.sendEmptyMessage(MESSAGE_DOWN_OVER);
                        return;
                    } else {
                        apkFile.delete();
                    }
                }
                File tmpFile = new File(tmpFilePath);
                // A temp file whose MD5 already matches is a complete earlier download and is
                // promoted by renaming; otherwise it is deleted, also when the rename fails.
                if (tmpFile.exists()) {
                    //计算MD5
                    String downloadFileMD5 = MD5FileUtil.getFileMD5String(tmpFile);
                    Logger.d(TAG, "md5=" + mUpdate.getAndroidMd5() + ", file=" + downloadFileMD5);
                    if (downloadFileMD5 != null && downloadFileMD5.equalsIgnoreCase(mUpdate.getAndroidMd5())
                            && tmpFile.renameTo(apkFile)) {
                        mHandler.sendEmptyMessage(MESSAGE_DOWN_OVER);
                        return;
                    }
                    tmpFile.delete();
                }

                // Clears every older package and temp file with this prefix before a new download,
                // so one version at most stays in the folder.
                deleteOldApkFiles(savePath);

                FileOutputStream fos = new FileOutputStream(tmpFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                //创建连接
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                //获取文件大小
                int length = conn.getContentLength();
                //创建输入流
                InputStream is = new BufferedInputStream(conn.getInputStream());

                DecimalFormat df = new DecimalFormat("0.00");
                // Total size in megabytes, e.g. 5242880 bytes gives 5.00MB.
                apkFileSize = df.format((float) length / 1024 / 1024) + "MB";

                int count = 0;
                byte[] buffer = new byte[1024];
                int read;
                // Each pass reads up to 1 KB, counts it, posts progress and writes it. A read of
                // -1 marks the end, and Math.max keeps that -1 out of the count. The loop also
                // ends when interceptFlag is set.
                do {
                    read = is.read(buffer);
                    count += Math.max(read, 0);
                    tmpFileSize = df.format((float) count / 1024 / 1024) + "MB";
                    //更新进度
                    progress = (int) (((float) count / length) * 100);
                    // A message goes out for every chunk, so the dialog text updates about once
                    // per kilobyte.
                    mHandler.sendEmptyMessage(MESSAGE_DOWN_UPDATE);
                    if (read <= 0) {
                        break;
                    }
                    //写入文件
                    bos.write(buffer, 0, read);
                } while (!interceptFlag);
                bos.flush();
                // Close failures are only logged, so they do not turn a written download into an
                // error.
                try {
                    bos.close();
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.e(e);
                }
                // Only a download that was not stopped is renamed to the .apk name and hashed; a
                // file whose MD5 differs is deleted and reported as an error, so it is not
                // installed.
                if (!interceptFlag) {
                    //下载完成
                    if (tmpFile.exists() && tmpFile.renameTo(apkFile)) {
                        //计算MD5
                        String downloadFileMD5 = MD5FileUtil.getFileMD5String(apkFile);
                        Logger.d(TAG, "md5=" + mUpdate.getAndroidMd5() + ", file=" + downloadFileMD5);
                        if (downloadFileMD5 != null && downloadFileMD5.equalsIgnoreCase(mUpdate.getAndroidMd5())) {
                            mHandler.sendEmptyMessage(MESSAGE_DOWN_OVER);
                        } else {
                            apkFile.delete();
                            mHandler.sendEmptyMessage(MESSAGE_DOWN_ERR);
                        }
                    } else {
                        Logger.d(TAG, "rename apk file failed!");
                        mHandler.sendEmptyMessage(MESSAGE_DOWN_ERR);
                    }
                } else {
                    // A stopped download leaves no partial file and sends no message; the cancel
                    // button has already told the listener.
                    tmpFile.delete();
                    dismissDownloadDialog();
                }
            } catch (Exception e) {
                // Any I/O or network error ends in MESSAGE_DOWN_ERR, which closes the dialog,
                // shows a toast and tells the listener.
                Logger.e(e);
                mHandler.sendEmptyMessage(MESSAGE_DOWN_ERR);
            }
        }
    };

    /**
     * Deletes files in the folder that start with curPackageName and end in .apk or .tmp; other
     * files are left. An empty path or missing folder does nothing.
     */
    private void deleteOldApkFiles(String savePath) {
        if (TextUtils.isEmpty(savePath)) {
            return;
        }
        File dir = new File(savePath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // listFiles can return null on an I/O error, hence the check.
        File[] old = dir.listFiles();
        if (old != null && old.length > 0) {
            for (File tmp : old) {
                if (tmp.getName().startsWith(curPackageName)
                    && (tmp.getName().endsWith(NAME_APK) || tmp.getName().endsWith(NAME_TEMP))) {
                    tmp.delete();
                }
            }
        }
    }

    /**
     * 安装软件
     */
    private void installApk() {
        // Installs the file at apkFilePath; does nothing without a context or a path.
        if (mContextRef == null) {
            return;
        }
        Context context = mContextRef.get();
        if (context == null || TextUtils.isEmpty(apkFilePath)) {
            return;
        }

        // When Utils.hasO is true and the app may not request installs, the permission dialog is
        // shown and this call returns without installing.
        if (Utils.hasO() && !context.getPackageManager().canRequestPackageInstalls()) {
            showInstallPermissionDialog(context);
            return;
        }
        try {
            // getInstallAppIntent returns null when the file is gone, in which case nothing
            // starts.
            Intent installAppIntent = UpdateManager.getInstallAppIntent(context, new File(apkFilePath));
            if (installAppIntent != null) {
                context.startActivity(installAppIntent);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Go-to-settings opens the system page and cancel tells the listener. A forced update makes
     * the dialog non-cancelable, so one of the buttons has to be pressed.
     */
    private void showInstallPermissionDialog(Context context) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //Title
        builder.setTitle("需要安装权限");
        //Content
        builder.setMessage("为了完成版本更新，请在系统设置中允许本应用安装未知来源的应用。");
        builder.setPositiveButton("去设置", (dialog, which) -> {
            gotoInstallPermissionSetting(context);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            sendUpdateCancel();
        });
        //点击对话框以外的区域是否让对话框消失
        //设置对话框是可取消的
        builder.setCancelable(!mMustUpdate);
        builder.create().show();
    }

    private void gotoInstallPermissionSetting(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Opens the unknown-sources page for this package; NEW_TASK is added because the
            // context may not be an activity.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If the settings page cannot be opened, a toast tells the user where to find the
            // setting.
            Logger.e(e);
            toast("请在 系统设置->应用->特殊应用权限 中允许安装未知应用");
        }
    }

    /**
     * Builds a view intent with the package-archive MIME type, or returns null when the file is
     * missing. The URI comes from FileUtils.getUriForFile, and read and write grants are added
     * when Utils.hasN is true so the installer can open it.
     */
    public static Intent getInstallAppIntent(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = FileUtils.getUriForFile(context, file);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //允许读写
        if (Utils.hasN()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        return intent;
    }

    public boolean isMustUpdate() {
        return mMustUpdate;
    }

    @Override
    public void onHandleMessage(Message msg) {
        // Runs every step that touches the UI, in the order the messages were sent.
        switch (msg.what) {
            case MESSAGE_CHECK_UPDATE_BEGIN:
                // The waiting dialog is cancelable, so the user can close it before the reply
                // arrives.
                mIsChecking = true;
                if (mIsShowMsg && mContextRef != null) {
                    Context context = mContextRef.get();
                    if (context != null) {
                        mProDialog = ProgressDialog.show(context, null, "正在检测，请稍后...", true, true);
                    }
                }
                break;
            // A failed check shows the failure dialog only when messages were enabled.
            case MESSAGE_CHECK_UPDATE_ERROR:// 检查版本错误
                mIsChecking = false;
                if (mIsShowMsg) {
                    if (mProDialog != null && mProDialog.isShowing()) {
                        mProDialog.dismiss();
                        mProDialog = null;
                    }
                    showLatestOrFailDialog(DIALOG_TYPE_FAIL);
                }
                break;
            case MESSAGE_CHECK_UPDATE_OK:
                // A waiting dialog that exists but is no longer showing means the user closed it,
                // so the reply is dropped and no notice appears.
                if (mProDialog != null && !mProDialog.isShowing()) {
                    break;
                }
                // 关闭显示检测更新的对话框
                if (mIsShowMsg && mProDialog != null) {
                    mProDialog.dismiss();
                    mProDialog = null;
                }
                // The reply is cast back from msg.obj, as sent by checkAppUpdate or setUpdate.
                mUpdate = (Update) msg.obj;
                if (null == mUpdate) {
                    mIsChecking = false;
                    break;
                }

                // A newer version shows the notice. The update becomes forced when the running
                // version is also below the minimum. E.g. running 20 with server 25: a minimum of
                // 22 makes it forced, while 18 leaves it optional.
                if (curVersionCode < mUpdate.getAndroidVersion()) {
                    apkUrl = mUpdate.getAndroidUrl();
                    apkMd5 = mUpdate.getAndroidMd5();
                    updateMsg = mUpdate.getAndroidDesc();
                    updateWebUrl = mUpdate.getIndexUrl();
                    if (curVersionCode < mUpdate.getAndroidMinVersion()) {
                        mMustUpdate = true;
                    }

                    showNoticeDialog();
                } else {
                    // No newer version ends the check; the latest-version dialog appears only when
                    // messages are enabled.
                    mIsChecking = false;
                    // 是否显示提示消息
                    if (mIsShowMsg) {
                        showLatestOrFailDialog(DIALOG_TYPE_LATEST);
                    }
                }
                break;
            case MESSAGE_DOWN_NO_SDCARD:
                dismissDownloadDialog();
                toast("无法下载安装文件，请检查SD卡是否挂载");
                sendUpdateCancel();
                break;
            // A finished, verified file is installed right away.
            case MESSAGE_DOWN_OVER:
                dismissDownloadDialog();
                installApk();
                break;
            // Progress fields are written by the download thread and read here, so the text shows
            // the values current at handling time, e.g. 1.50MB/5.00MB.
            case MESSAGE_DOWN_UPDATE:
                if (downloadDialog != null) {
                    downloadDialog.updateProgress(progress, tmpFileSize + "/" + apkFileSize);
                }
                break;
            // Each download failure closes the dialog, shows a toast and reports a cancel, which
            // for a forced update calls onForceUpdateCancel.
            case MESSAGE_DOWN_ERR:
                dismissDownloadDialog();
                toast("下载安装文件失败!");
                sendUpdateCancel();
                break;
            case MESSAGE_DOWN_WEBURL_ERR:
                dismissDownloadDialog();
                toast("下载地址异常!");
                sendUpdateCancel();
                break;
            case MESSAGE_DOWN_WEBBROWSER_ERR:
                dismissDownloadDialog();
                toast("无法调用浏览器下载新版本!");
                sendUpdateCancel();
                break;
        }
    }

    /**
     * Picks the callback by mMustUpdate; does nothing when no listener is set or cancel has
     * cleared it.
     */
    public void sendUpdateCancel() {
        if (mUpdateListener != null) {
            if (mMustUpdate) {
                mUpdateListener.onForceUpdateCancel();
            } else {
                mUpdateListener.onUpdateCancel();
            }
        }
    }

    /**
     * Closes and releases the download dialog only if it is showing.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    /**
     * Shows a short toast through the remembered context; skipped when the context is gone or the
     * text is empty.
     */
    private void toast(String msg) {
        if (mContextRef != null && !TextUtils.isEmpty(msg)) {
            Context context = mContextRef.get();
            if (context != null) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 后台启动时 更新服务
     * @param context
     * @param update
     */
    public void setUpdate(Context context, Update update) {
        // Feeds a reply obtained elsewhere straight into the OK handling without a network call.
        // Messages are off, so no waiting or latest-version dialog appears, and the notice still
        // needs fm from an earlier checkAppUpdate.
        if (context == null || update == null) {
            return;
        }
        mContextRef = new WeakReference<>(context);
        mIsShowMsg = false;
        curVersionCode = BuildConfig.VERSION_CODE;
        Handler hd = new WeakHandler(this);
        Message.obtain(hd, MESSAGE_CHECK_UPDATE_OK, update).sendToTarget();
    }
}
