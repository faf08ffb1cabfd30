/*
 * Login screen that checks Wi-Fi and empty fields, then hands username and password to
 * UserLoginPresenter, which reports back through loginSuccess or loginFail. A spinner dialog is
 * shown at submission and hidden on every result, validation failure and network error. Success
 * opens IndexActivity and finishes this screen.
 */
package com.garrolin.apps.gsds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrolin.apps.gsds.activity.iview.IUserLoginView;
import com.garrolin.apps.gsds.presenter.UserLoginPresenter;

public class LoginActivity extends BaseActivity implements IUserLoginView {

    private EditText usernameField;
    private EditText passwordField;
    private ProgressDialog progressDialog;

    private UserLoginPresenter userLoginPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.usernameField);
        passwordField = (EditText) findViewById(R.id.passwordField);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中, 请稍后...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        userLoginPresenter = new UserLoginPresenter(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int flags = intent.getFlags();
        // A CLEAR_TOP intent brought this instance back to the front; it finishes itself.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Network failures show a fixed message; the given message is not shown.
     */
    @Override
    protected void error(String message) {
        progressDialog.hide();
        Toast.makeText(this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    public void login(View v) {
        if (checkWifi()) {
            // Shown before validation, so each empty-field branch must hide it again.
            progressDialog.show();

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            if (username.equals("")) {
                progressDialog.hide();
                Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
            } else if (password.equals("")) {
                progressDialog.hide();
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                userLoginPresenter.login(username, password);
            }
        }
    }

    public void toRegisterActivity(View v) {
        // Stores this screen in the inherited preActivity field before opening registration.
        preActivity = this;
        toActivity(RegisterActivity.class);
    }

    public void toForgetActivity(View v) {
        // Password recovery happens in an external browser page, not in the app.
        String url = "http://member.example/index.php/memberpanel/selectfindmethod";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void loginSuccess(String username) {
        progressDialog.hide();
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        toActivityAndFinish(IndexActivity.class);
    }

    @Override
    public void loginFail(String msg) {
        progressDialog.hide();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
