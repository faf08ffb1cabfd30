/*
 * Checks a remote service for a newer app build and, if there is one, shows an upgrade dialog and
 * notifies the view. checkVersion reads the distribution channel from the installed APK, requests
 * version data for that channel on a worker thread and posts the parsed JSON to a Handler. The
 * Handler compares the server's code with the installed versionCode and calls haveNewVersion,
 * isTopVersion or versionError. The context comes from the view only when the view is a Context,
 * and both the dialog and the version lookup need it.
 */
package com.garrolin.apps.gsds.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.garrolin.apps.gsds.activity.iview.IVersion;
import com.garrolin.apps.gsds.services.HttpUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class VersionPresenter {
    private static final int MSG_NEW_VERSION_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private IVersion view;
    private OkHttpClient client;
    private Context context;

    public VersionPresenter(IVersion view) {
        this.view = view;
        if (view instanceof Context) {
            this.context = (Context) view;
        }
        this.client = HttpUtil.getInstance().getClient();
    }

    /**
     * Reads the installed versionCode from the package manager; on failure it posts an error and
     * returns 0, so any positive server code then counts as newer.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            handler.obtainMessage(MSG_ERROR, "读取版本号错误").sendToTarget();
        }
        return versionCode;
    }

    /**
     * Runs on the looper of the thread that creates the presenter, so the dialog and the view
     * callbacks are made there and not on the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEW_VERSION_SUCCESS:
                    try {
                        JSONObject jo = (JSONObject) msg.obj;
                        final String codeName = jo.getString("name");
                        final int code = jo.getInt("code");
                        final String desc = jo.getString("desc");
                        final String upUrl = jo.getString("upurl");
                        int versionCode = getVersionCode();
                        // Only a strictly higher server code counts as new: a server code of 12
                        // against an installed 10 shows the dialog and calls haveNewVersion, while
                        // 10 against 10 calls isTopVersion.
                        if (code > versionCode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("温馨提示");
                            builder.setMessage("有新版本的光速大师");
                            builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            // The upgrade button hands upurl to whichever activity handles
                            // ACTION_VIEW for that URI.
                            builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(upUrl));
                                    context.startActivity(intent);
                                }
                            });
                            builder.show();
                            view.haveNewVersion(codeName, code, upUrl, desc);
                        } else {
                            view.isTopVersion();
                        }
                    } catch (Exception e) {
                        // A missing key or a wrong type in the JSON is posted back through this
                        // same handler, so it reaches versionError as a MSG_ERROR.
                        handler.obtainMessage(MSG_ERROR, "解析JSON出错，请重启APP").sendToTarget();
                    }
                    break;
                case MSG_ERROR:
                    view.versionError(msg.obj.toString());
                    break;
            }
        }
    };

    public void checkVersion() {
        getVersionCode();
        // The channel becomes the last path segment of the request URL.
        String channel = getChannel(context);
        final Request request = new Request.Builder()
                .url("http://gs.speedmaster.example/index.php/wap/getversion/" + channel)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject jo = new JSONObject(response.body().string());
                    String id = jo.getString("id");
                    String msg = jo.getString("msg");
                    // Only id "1" forwards the whole JSON object for comparison; other ids send
                    // the server's msg text as an error, and any exception sends a fixed network
                    // error text.
                    if (id.equals("1")) {
                        handler.obtainMessage(MSG_NEW_VERSION_SUCCESS, jo).sendToTarget();
                    } else {
                        handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    handler.obtainMessage(MSG_ERROR, "网络连接错误，请稍后再试").sendToTarget();
                }
            }
        }).start();

    }

    /**
     * Finds the channel by scanning the APK as a zip for an entry whose name contains
     * META-INF/channel_ and stripping that text, so an entry META-INF/channel_abc yields abc; the
     * first match found ends the scan.
     */
    public static String getChannel(Context ct) {
        //apk包全路径
        ApplicationInfo appinfo = ct.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "androidapp";//默认渠道
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.contains("META-INF/channel_")) {
                    ret = entryName.replace("META-INF/channel_", "");
                    break;
                }
            }
        } catch (IOException e) {
            // An APK that cannot be read leaves ret at the default.
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An entry named exactly META-INF/channel_ strips to an empty string, which also falls
        // back to the default.
        return ret.length() > 0 ? ret : "androidapp";
    }
}
