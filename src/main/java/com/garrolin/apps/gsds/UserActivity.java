/*
 * Shows the account screen: username, per-carrier VIP expiry, and entry points to recharge, about,
 * FAQ and advice screens. Logout asks for confirmation, then clears the session and returns to
 * LoginActivity.
 */
package com.garrolin.apps.gsds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrolin.apps.gsds.model.UserModelImpl;

import java.text.SimpleDateFormat;

public class UserActivity extends BaseActivity {
    private TextView usernameField;
    private TextView vipTimeField;
    private UserModelImpl userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        usernameField = (TextView)findViewById(R.id.usernameField);
        vipTimeField = (TextView)findViewById(R.id.vipTimeField);
        userModel = new UserModelImpl(this);
        usernameField.setText(userModel.getUser().getUserName());
        // "M" gives months without a leading zero while "dd" pads days to two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月dd号");
        String dateStr  = "";
        if(userModel.getUser().isVip()) {
            // Stored times are in seconds; multiplying by 1000L converts to milliseconds in long,
            // so 2000000000 seconds does not overflow int.
            long time = userModel.getUser().getCTVipTime()*1000L;
            // A zero or negative time is skipped, so a VIP with both times zero gets an empty
            // label.
            if (time>0) {
                dateStr =dateStr+ " 中国电信: " +  sdf.format(time);
            }
            long time2 = userModel.getUser().getBJCUVipTime()*1000L;
            if (time2>0) {
                dateStr =dateStr+ " 北京联通: " +  sdf.format(time2);
            }

        }else{
            dateStr =  "您还不是光速大师会员";
        }
        vipTimeField.setText(dateStr);
    }
    public void toRechargeActivity(View v) {
        // Only recharge requires checkWifi() to return true; the about, FAQ and advice screens
        // open without it.
        if(checkWifi()) {
            toActivity(RechargeActivity.class);
        }
    }
    public void logout(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("确认退出？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                dialog.dismiss();
                // Logout clears the session, finishes indexActivity, then opens LoginActivity with
                // FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing
                // LoginActivity in the task.
                userManager.logout();
                indexActivity.finish();
                Intent intent = new Intent();
                intent.setClass(UserActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                UserActivity.this.finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加取消按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {//响应事件
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    public void toAboutActivity(View view) {
        toActivity(AboutActivity.class);
    }
    public void toFaqActivity(View view) {
        toActivity(FaqActivity.class);
    }
    public void toAdviceActivity(View view) {
        toActivity(AdviceActivity.class);
    }
 }
