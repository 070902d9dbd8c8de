/*
 * Signs a user in or registers one and, once signed in, fetches the full user record and keeps it
 * on the device. Every button first needs a username; asking for a code needs nothing more, login
 * also needs a password, and registration needs a password and a code. A successful registration
 * goes straight into login with the same credentials, and login leads into loadUser, which
 * persists the state and then either returns RESULT_OK to a caller or starts MainActivity.
 */
package io.almezo.qianmowholesaleandroid.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoClient;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.models.LoginModel;
import io.almezo.models.RegisterModel;
import io.almezo.models.Result;
import io.almezo.models.User;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;

/**
 * Signs a seller in, or registers a new one with the code the server sends by SMS. What every
 * screen reads afterwards is stored here: the token, and the user with its shop.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_CODE_LOGIN = 1001;

    private EditText mUsernameEt;
    private EditText mPasswordEt;
    private EditText mCodeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");
        mUsernameEt = (EditText) findViewById(R.id.username_et);
        mPasswordEt = (EditText) findViewById(R.id.password_et);
        mCodeEt = (EditText) findViewById(R.id.code_et);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.get_code_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The username is trimmed, but the password is used exactly as typed, spaces included.
        final String username = mUsernameEt.getText().toString().trim();
        final String password = mPasswordEt.getText().toString();
        int id = v.getId();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Requesting a code needs only the username, so this branch returns before the password
        // check.
        if (id == R.id.get_code_btn) {
            AlmezoVolleyClient.with(this).getPhoneCode(username, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {
                    Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    Toast.makeText(LoginActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (id == R.id.login_btn) {
            login(username, password);
        }
        if (id == R.id.register_btn) {
            String code = mCodeEt.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            AlmezoVolleyClient.with(this).register(username, password, code, null, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {
                    Toast.makeText(LoginActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    // After a successful registration the user is signed in at once with the same
                    // username and password.
                    login(username, password);
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // The failure body is read as a Result; the first model-state error is shown
                    // when there is one, and the default message otherwise.
                    Result result = new Gson().fromJson(response, Result.class);
                    String message = "注册失败，请检查验证码";
                    if (result != null && result.modelState != null && result.modelState.error != null && !result.modelState.error.isEmpty()) {
                        message = result.modelState.error.get(0);
                    }
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void login(String username, String password) {
        AlmezoClient.with(this).login(username, password, new AlmezoApiHandler<LoginModel>() {
            @Override
            public void onSuccess(int statusCode, LoginModel response) {
                // The token and the flag are set in memory only; they are saved in loadUser after
                // the user record arrives, so a failed user fetch leaves the stored state
                // unchanged.
                AppState.Token = response.token;
                AppState.IsLoggedIn = true;
                loadUser();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadUser() {
        AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User user) {
                // Username is saved with the token because MainActivity reads it back to look the
                // user up in DataStore.
                AppState.Username = user.username;
                AppState.save(LoginActivity.this);
                if (user.shop != null) {
                    DataStore.from(LoginActivity.this).StoreShop(user.shop);
                }
                // Storing the user lets MainActivity's start-up check find it; without this,
                // MainActivity would send the user straight back here.
                DataStore.from(LoginActivity.this).StoreUser(user);
                // A caller that used startActivityForResult gets RESULT_OK back; a plain launch
                // opens MainActivity instead.
                if (getCallingActivity() != null) {
                    setResult(Activity.RESULT_OK);
                } else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // The in-memory flag is cleared so a failed fetch does not look signed in; nothing
                // is saved here.
                AppState.IsLoggedIn = false;
                Toast.makeText(LoginActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
