/*
 * Collects feedback text and a QQ contact, checks them and passes them to AdvicePresenter, which
 * reports back through the IAdvice callbacks. onCreate shows a progress dialog and starts
 * loginToCS before any submit can happen. Submitting reuses the same dialog with a new message. A
 * successful submit or a failed login closes the screen, while a submit error only hides the
 * dialog and shows its message. onDestroy dismisses the dialog.
 */
package com.garrolin.apps.gsds;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrolin.apps.gsds.activity.iview.IAdvice;
import com.garrolin.apps.gsds.presenter.AdvicePresenter;

public class AdviceActivity extends BaseActivity implements IAdvice {
    private static final int MSG_LOGIN_SUCCESS = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_ADVICE_SUCCESS = 2;
    private static final int MSG_ADVICE_ERROR = 3;

    /**
     * 加载框
     */
    ProgressDialog progress;

    /**
     * 反馈内容
     */
    private EditText contentField;

    /**
     * qq
     */
    private EditText qqField;

    /**
     * 提交按钮
     */
    private Button adviceButton;

    AdvicePresenter advicePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        contentField = (EditText) this.findViewById(R.id.contentField);
        qqField = (EditText) this.findViewById(R.id.qqField);
        adviceButton = (Button) this.findViewById(R.id.adviceButton);

        progress = new ProgressDialog(this);
        progress.setMessage("载入中，请稍后...");
        // Shown before loginToCS so it covers the login call; adviceLoginSuccess or
        // adviceLoginError hides it.
        progress.show();

        advicePresenter = new AdvicePresenter(this);
        advicePresenter.loginToCS();

        // Acts only on ACTION_UP and returns true for every event, so one press and release calls
        // advice() once, on release.
        adviceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    advice();
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Dismiss, not hide, so the dialog window is released before the activity goes away.
        progress.dismiss();
        super.onDestroy();
    }


    public void advice() {
        // When Wi-Fi is off, checkWifi shows its own toast and returns false, so nothing else
        // runs.
        if (checkWifi()) {
            String content = contentField.getText().toString();
            String qq = qqField.getText().toString();
            // The first failing check shows its toast and stops the submit. A 200-character
            // message passes and 201 fails. The QQ field allows up to 11 characters and is not
            // checked for digits.
            if (content.equals("")) {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();
            } else if (content.length() > 200) {
                Toast.makeText(this, "内容长度不能超过200个字符", Toast.LENGTH_LONG).show();
            } else if (qq.equals("")) {
                Toast.makeText(this, "联系QQ不能为空", Toast.LENGTH_LONG).show();
            } else if (qq.length() > 11) {
                Toast.makeText(this, "联系QQ长度不能超过11位", Toast.LENGTH_LONG).show();
            } else {
                progress.setMessage("提交中，请稍后...");

                progress.show();
                // The dialog stays up until adviceSuccess or adviceError hides it.
                advicePresenter.advice(content, qq);
            }
        }

    }

    @Override
    public void adviceLoginSuccess(String msg) {
       progress.hide();
    }

    @Override
    public void adviceError(String msg) {
        progress.hide();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void adviceLoginError(String msg) {
        progress.hide();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Closes the screen, so no submit is tried without a login.
        finish();
    }

    @Override
    public void adviceSuccess(String response) {
        progress.hide();
        // Shows the response text returned by the presenter.
        Toast.makeText(this, response, Toast.LENGTH_LONG).show();
        finish();
    }
}
