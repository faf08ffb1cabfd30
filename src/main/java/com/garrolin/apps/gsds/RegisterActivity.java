/*
 * Registers a new account and signs it in at once. register validates the fields locally and
 * either posts an error to handler or calls UserRegisterPresenter. registerSuccess starts a login
 * with the presenter's credentials; loginSuccess finishes preActivity and opens IndexActivity,
 * while loginFail goes to LoginActivity. progressDialog is shown on submit and hidden by handler
 * or registerFail.
 */
package com.garrolin.apps.gsds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrolin.apps.gsds.activity.iview.IUserLoginView;
import com.garrolin.apps.gsds.activity.iview.IUserRegisterView;
import com.garrolin.apps.gsds.presenter.UserLoginPresenter;
import com.garrolin.apps.gsds.presenter.UserRegisterPresenter;

public class RegisterActivity extends BaseActivity implements IUserLoginView, IUserRegisterView{
    private EditText usernameField;
    private EditText passwordField;
    private EditText rePasswordField;
    private UserRegisterPresenter userRegisterPresenter;
    private UserLoginPresenter userLoginPresenter;

    /**
     * Codes for handler; local validation errors use MSG_REGISTER_ERROR with the message text as
     * obj.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_REGISTER_SUCCESS = 1;
    private static final int MSG_REGISTER_ERROR = 2;

    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameField = (EditText)findViewById(R.id.usernameField);
        passwordField = (EditText)findViewById(R.id.passwordField);
        rePasswordField = (EditText)findViewById(R.id.rePasswordField);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中, 请稍后...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        userLoginPresenter = new UserLoginPresenter(this);
        userRegisterPresenter = new UserRegisterPresenter(this);
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    public void register(View v) {
        if(checkWifi()) {
            // Shown before validation; every local failure posts a message whose handling hides it
            // again.
            progressDialog.show();
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String rePassword = rePasswordField.getText().toString();
            // Checks run in order and the first failure wins: empty name and empty password report
            // only the name error.
            if(username.equals("")) {
                handler.obtainMessage(MSG_REGISTER_ERROR, "用户名不能为空").sendToTarget();
            } else if(password.equals("")) {
                handler.obtainMessage(MSG_REGISTER_ERROR, "密码不能为空").sendToTarget();
            } else if(!password.equals(rePassword)) {
                handler.obtainMessage(MSG_REGISTER_ERROR, "两次输入密码不一致").sendToTarget();
            } else {
                userRegisterPresenter.register(username, password);
            }
        }
    }

    @Override
    public void loginSuccess(String username) {
        // preActivity is finished before IndexActivity starts, so neither stays on the back stack
        // under it.
        preActivity.finish();
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void loginFail(String msg) {
        toActivityAndFinish(LoginActivity.class);
    }

    @Override
    public void registerSuccess(String msg) {
        // Logs in with the credentials held by the register presenter, not by reading the fields
        // again.
        userLoginPresenter.login(userRegisterPresenter.getUserName(), userRegisterPresenter.getPassword());
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void registerFail(String msg) {
        progressDialog.hide();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is hidden for every message before the code is inspected.
            progressDialog.hide();
            switch (msg.what) {
                case MSG_ERROR:
                    Toast.makeText(RegisterActivity.this, "网络连接错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_REGISTER_ERROR:
                    Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_REGISTER_SUCCESS:

                    break;
            }
        }
    };
}
