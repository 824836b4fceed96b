/*
 * Sign-in screen that looks up the entered user name on the backend and then logs in with the
 * entered password. The button handler clears focus, hides the keyboard, trims both fields and
 * queries users with that name. It stops with a notice only when the query succeeds and finds no
 * match. In every other case it builds a BmobUser and calls login, finishing the activity on
 * success. Both steps run in callbacks, so the notice text is set when the backend answers, not
 * when the button is pressed.
 */
package com.hz.iriszhao.nxtool;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import java.util.List;

public class SignInActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextInputEditText userNameEditText;
    TextInputEditText passwordEditText;
    TextView noticeTextView;
    Button signInButton;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Sign In");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = (ImageView) findViewById(R.id.banner_image_view);


        userNameEditText = (TextInputEditText) findViewById(R.id.username_edit_text);
        passwordEditText = (TextInputEditText) findViewById(R.id.password_edit_text);
        noticeTextView = (TextView) findViewById(R.id.notice_text_view);
        signInButton = (Button) findViewById(R.id.submit_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Focus is cleared and the keyboard closed before the input is read, so the
                // keyboard is out of the way while the request runs.
                userNameEditText.clearFocus();
                passwordEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);

                // Both values are trimmed, so leading and trailing spaces are never sent; an empty
                // name still goes to the query.
                final String userName = userNameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString().trim();
                BmobQuery<BmobUser> userQuery = new BmobQuery<>();
                userQuery.addWhereEqualTo("username", userName);
                userQuery.findObjects(new FindListener<BmobUser>() {
                    @Override
                    public void done(List<BmobUser> list, BmobException e) {
                        // Only a successful query with an empty result counts as an unknown user;
                        // a query error goes on to the login attempt.
                        if(e==null&&list.size()==0){
                            noticeTextView.setText("User name doesn't exist.");
                        }
                        else{
                            BmobUser bmobUser = new BmobUser();
                            bmobUser.setUsername(userName);
                            bmobUser.setPassword(password);
                            bmobUser.login(new SaveListener<BmobUser>() {
                                @Override
                                public void done(BmobUser user, BmobException e) {
                                    // Any login error, whatever its cause, shows the password
                                    // message; success closes the screen.
                                    if(e==null&&user!=null){
                                        SignInActivity.this.finish();
                                    }
                                    else{
                                        noticeTextView.setText("Wrong password");
                                    }
                                }
                            });
                        }

                    }
                });

            }
        });
    }
}
