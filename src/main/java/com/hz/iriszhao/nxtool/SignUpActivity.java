/*
 * Sign-up screen that checks the form locally, checks that the name is free on the backend,
 * registers the user and then saves a matching profile record. The button handler clears focus,
 * hides the keyboard and trims the inputs. An empty name, an empty password or a password that
 * differs from the re-entered one stops it with a notice. Otherwise it queries users with that
 * name and calls signUp unless the query succeeds with a match. On success it starts saving a
 * UserInformation and finishes at once; on failure it logs the error and shows a retry notice.
 */
package com.hz.iriszhao.nxtool;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

public class SignUpActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextInputEditText userNameEditText;
    TextInputEditText passwordEditText;
    TextInputEditText reEnterPasswordEditText;
    TextView noticeTextView;
    Button signUpButton;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Sign Up");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        userNameEditText = (TextInputEditText) findViewById(R.id.username_edit_text);
        passwordEditText = (TextInputEditText) findViewById(R.id.password_edit_text);
        reEnterPasswordEditText = (TextInputEditText) findViewById(R.id.reenter_password_edit_text);

        noticeTextView = (TextView) findViewById(R.id.notice_text_view);
        noticeTextView.setText("");
        signUpButton = (Button) findViewById(R.id.submit_button);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                userNameEditText.clearFocus();
                passwordEditText.clearFocus();
                reEnterPasswordEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);

                // The re-entered password is trimmed too before the comparison, so "abc " and
                // "abc" count as the same password.
                final String userName = userNameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString().trim();
                // Checks run in order: an empty name is reported before any password problem, and
                // the passwords are compared only once the name is non-empty.
                if (userName.equals("")) {
                    noticeTextView.setText("Please enter your user name");
                } else if (password.equals("") || !password.equals(reEnterPasswordEditText.getText().toString().trim())) {
                    noticeTextView.setText("Please enter the same password.");
                }
                else{
                    BmobQuery<BmobUser> userQuery = new BmobQuery<>();
                    userQuery.addWhereEqualTo("username", userName);
                    userQuery.findObjects(new FindListener<BmobUser>() {
                        @Override
                        public void done(List<BmobUser> list, BmobException e) {
                            // A name counts as taken only when the query succeeds and returns at
                            // least one user; a query error goes on to sign-up.
                            if(e==null&&list.size()!=0){
                                noticeTextView.setText("User name exists, please try another one.");
                            }
                            else{
                                BmobUser bmobUser = new BmobUser();
                                bmobUser.setUsername(userName);
                                bmobUser.setPassword(password);
                                bmobUser.signUp(new SaveListener<String>() {
                                    @Override
                                    public void done(String s, BmobException e) {
                                        if(e==null){
                                            Log.d("signup","sign up successful, String s = "+s);
                                            //创建对应item对象
                                            createUserInformation(userName);

                                            // Finishes without waiting for the profile save
                                            // started by createUserInformation, which completes in
                                            // its own callback.
                                            SignUpActivity.this.finish();
                                        }
                                        else{
                                            Log.d("signup","sign up failed, String s = "+s);
                                            e.printStackTrace();
                                            noticeTextView.setText("Sign up failed, please try again.");
                                        }
                                    }
                                });
                                }

                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the profile object for a new user, with the nickname set to the user name and a
     * fixed city value, then saves it in the background. Only success is logged, and nothing else
     * waits on the result.
     */
    public void createUserInformation(String userName){
        UserInformation userInformation = new UserInformation(userName);
        userInformation.setNickName(userName);
        userInformation.setCity("bb");
        userInformation.save(new SaveListener<String>() {
            @Override
            public void done(String s, BmobException e) {
                if(e==null){
                    Log.d("bmob","Save successful.");
                }
            }
        });
    }

}
