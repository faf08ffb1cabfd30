/*
 * Runs the launch screen: it tries a stored login, offers a start button and routes the user
 * onward. onCreate shows the loading state and builds both presenters. When credentials are
 * stored, login runs and loginSuccess or loginFail hides the loading state; otherwise it is hidden
 * at once. The start path plays animations and the jump path skips them, but both end in
 * animationEndRun, which picks IndexActivity or LoginActivity from the current user. getChannel
 * separately reads a channel name from the installed package and caches it in a static field.
 */
package com.garrolin.apps.gsds;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.garrolin.apps.gsds.activity.iview.ILoading;
import com.garrolin.apps.gsds.activity.iview.IUserLoginView;
import com.garrolin.apps.gsds.activity.iview.IVersion;
import com.garrolin.apps.gsds.presenter.UserLoginPresenter;
import com.garrolin.apps.gsds.presenter.VersionPresenter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends BaseActivity implements IUserLoginView, ILoading, IVersion{
    /**
     * Cache shared by all instances for getChannel; null means not yet computed, and after the
     * first call it is always non-null (the found name or "androidapp").
     */
    private static String channel = null;
    private UserLoginPresenter userLoginPresenter;
    private VersionPresenter versionPresenter;
    private ProgressBar progressing;
    private Button startButton;
    private Button jumpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressing = (ProgressBar)findViewById(R.id.loading);
        startButton = (Button)findViewById(R.id.startButton);
        jumpButton = (Button) findViewById(R.id.jumpButton);
        // The loading state hides the start button while a stored login is in flight; loginSuccess
        // and loginFail both reverse it.
        showLoading();
        userLoginPresenter = new UserLoginPresenter(this);
        versionPresenter = new VersionPresenter(this);
        // With no stored credentials no login callback will arrive, so the loading state must be
        // cleared here or the start button would never appear.
        if(userLoginPresenter.hasUsernameAndPassword()) {
            userLoginPresenter.login(userLoginPresenter.getUserName(), userLoginPresenter.getPassword());
        } else {
            hideLoading();
        }
        // Returning true for every event consumes the whole gesture, so the view's own click
        // handling does not run; only ACTION_UP acts, and only when checkWifi() returns true.
        jumpButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v,MotionEvent event){
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(checkWifi()){
                        // Skips the launch animation and goes straight to the routing the alpha
                        // animation would trigger.
                        animationEndRun();
                    }

                }
                return true;
            }
        });
        // The result of this check reaches the three version callbacks below, which ignore it.
        if(checkWifi()) {
            versionPresenter.checkVersion();
        }

    }

    /**
     * 从安装包中名为 META-INF/channel_xxx 的条目读取渠道名，读不到时使用 androidapp
     */
    public static String getChannel(Context context) {
        // Cached value returned without reopening the archive.
        if (channel != null) {
            return channel;
        }
        // sourceDir is the path of the installed package file, which ZipFile opens as an archive
        // so its entry names can be scanned.
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // The first entry whose name contains the prefix wins; for "META-INF/channel_abc"
                // the channel becomes "abc". Only that entry's name is toasted.
                if (entryName.contains("META-INF/channel_")) {
                    Toast.makeText(context,"名称:"+entryName,Toast.LENGTH_LONG).show();
                    channel = entryName.replace("META-INF/channel_", "");
                    break;
                }
            }
        } catch (IOException e) {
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
        // Shown on every uncached call before the fallback is applied, so it can read "null" or an
        // empty name.
        Toast.makeText(context,"渠道:"+channel,Toast.LENGTH_LONG).show();
        // An empty name happens when an entry is exactly "META-INF/channel_"; that case, no match
        // and an IOException all end at "androidapp".
        if (channel != null && channel.length() > 0) {
            return channel;
        }
        channel = "androidapp";
        return channel;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume so the analytics session brackets the
        // visible period.
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        checkWifi();
        super.onResume();
    }

    /**
     *   播放启动动画，透明度动画结束后跳转
     */
    private void animationStart() {
        // One flyup animation instance drives three views, so they move in step; the same applies
        // to the shared flyleft and flyright instances.
        ImageView imgPerson = (ImageView)findViewById(R.id.imgPerson);
        Animation animFlyUpLight = AnimationUtils.loadAnimation(this, R.anim.flyup);
        imgPerson.startAnimation(animFlyUpLight);
        ImageView light1 = (ImageView)findViewById(R.id.light1);
        light1.startAnimation(animFlyUpLight);
        ImageView light2 = (ImageView)findViewById(R.id.light2);
        light2.startAnimation(animFlyUpLight);


        Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
        startButton.startAnimation(animAlpha);

        ImageView leftImg1 = (ImageView)findViewById(R.id.leftcloud1);
        Animation animFlyLeft = AnimationUtils.loadAnimation(this, R.anim.flyleft);
        leftImg1.startAnimation(animFlyLeft);
        ImageView leftImg2 = (ImageView)findViewById(R.id.leftcloud2);
        leftImg2.startAnimation(animFlyLeft);
        ImageView leftImg3 = (ImageView)findViewById(R.id.leftcloud3);
        leftImg3.startAnimation(animFlyLeft);

        ImageView rightImg1 = (ImageView)findViewById(R.id.rightcloud1);
        Animation animFlyRight = AnimationUtils.loadAnimation(this, R.anim.flyright);
        rightImg1.startAnimation(animFlyRight);
        ImageView rightImg2 = (ImageView)findViewById(R.id.rightcloud2);
        rightImg2.startAnimation(animFlyRight);
        ImageView rightImg3 = (ImageView)findViewById(R.id.rightcloud3);
        rightImg3.startAnimation(animFlyRight);

        // Only the alpha animation on the start button is watched; navigation waits for it to end,
        // so the other animations don't gate it.
        animAlpha.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                animationEndRun();
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationStart(Animation animation) {
            }
        });
    }


    /**
     * Plays the animation only when checkWifi() returns true; navigation comes later from the
     * alpha animation's end callback.
     */
    public void toIndexActivity(View v) {
        if(checkWifi()) {
            animationStart();
        }
    }

    @Override
    protected void error(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Any error from the base class ends this screen and goes to the login screen.
        toActivityAndFinish(LoginActivity.class);
    }

    private void animationEndRun() {
        // Both stored name and password must be non-empty to reach IndexActivity; a user with name
        // "a" and an empty password goes to LoginActivity.
        if(!user.getUserName().equals("") && !user.getPassword().equals("")) {
            this.toActivityAndFinish(IndexActivity.class);
        } else {
            toActivityAndFinish(LoginActivity.class);
        }
    }
    @Override
    protected void hideLoading() {
        // The progress bar and start button are kept mutually visible: exactly one of them shows
        // after either method.
        progressing.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showLoading() {
        progressing.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
    }

    /**
     * The ILoading callbacks are empty; the loading UI is driven only by showLoading and
     * hideLoading.
     */
    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void loginSuccess(String username) {
        // A successful auto-login doesn't navigate; it only greets the user and reveals the start
        // button.
        Toast.makeText(this, "欢迎回来 "+username, Toast.LENGTH_SHORT).show();
        this.hideLoading();
    }

    @Override
    public void loginFail(String msg) {
        this.hideLoading();
    }

    @Override
    public void haveNewVersion(String codeName, int newVersionNumber, String downLoadUrl, String desc) {
        //ignore
    }

    @Override
    public void versionError(String msg) {
        //ignore
    }

    @Override
    public void isTopVersion() {
        //ignore
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls exit() and reports the key unhandled by returning false; other keys get
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.exit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
