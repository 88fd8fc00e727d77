/*
 * Runs a four-digit lock-code keypad whose behaviour depends on the integer "callerActivity"
 * extra: it registers a new code (entered twice), checks the entered code against the stored one,
 * or changes it by checking the current code before registering a new one. The digit listeners
 * route each key to one action method by callerAction, and those methods update a shared phase
 * value (InputPasswordMode) and two digit lists (passBox1, passBox2). The four pass_txt views show
 * whichever list is being filled. Each flow ends by calling setResult with a flow-specific code
 * and finishing, and registration also saves the code through the shared Preference.
 */
package com.melveto.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.widget.SafeAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class LockNumberActivity extends AppCompatActivity {

    /**
     * Shared settings object from BookPlayer; supplies the theme, the stored lock code, and
     * receives the new code on registration.
     */
    private Preference			pref;

    /** 잠금 번호 설정 */
    private TextView lockNumSubTitle;
    /**
     * Four display slots; slot n shows the nth digit of the list currently being filled, so they
     * are cleared whenever a list is reset.
     */
    private TextView passTxt1;
    private TextView passTxt2;
    private TextView passTxt3;
    private TextView passTxt4;

    /** 입력 번호들 */
    private TextView number1;
    private TextView number2;
    private TextView number3;
    private TextView number4;
    private TextView number5;
    private TextView number6;
    private TextView number7;
    private TextView number8;
    private TextView number9;
    private TextView number0;

    /** 취소, 삭제 */
    private RelativeLayout cancelBtn;                   // 취소 -> 화면 종료
    private RelativeLayout deleteBtn;                   // 백 스페이스 -> 클릭하면 앞에 입력한 하나 삭제

    /** 입력한 패스워드 자리들 */
    private List<String> passBox1;
    /**
     * passBox1 holds the first entry, or the code being checked against the stored one; passBox2
     * holds the confirmation entry. Each is capped at four digits.
     */
    private List<String> passBox2;

    /**
     * Phase values for InputPasswordMode; a value of 2 is not defined, so only 0, 1 and 3 occur.
     */
    private final int PASSWORD_INPUT_1 = 0;              // 패스워드 입력 모드 -> 패스워드 신규 등록
    private final int PASSWORD_INPUT_2 = 1;              // 패스워드 입력 모드 -> 패스워드를 다시 한번 더 입력
    private final int PASSWORD_INPUT_UPDATE_PASSWORD_CHECK = 3; // 패스워드 업데이트시 이전 패스워드 체크 입력 모드
    private int InputPasswordMode = PASSWORD_INPUT_1;
    /**
     * Built by checkValidPassword only after both entries match digit by digit, so it is either
     * empty or the four-digit code.
     */
    private String finishPassword = "";

    /** 호출 모드 -> 기본값은 신규 등록 프로세스 */
    private int callerAction = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, so the preference is read first; theme ids
        // other than 1 and 2 keep the manifest theme.
        pref = BookPlayer.getInstance().getPreference();
        int theme_id = pref.getBookshelfTheme();
        switch (theme_id) {
            case 0:
                // 비워둠
                break;
            case 1:
                setTheme(R.style.AppTheme_Bookshelf1);
                break;
            case 2:
                setTheme(R.style.AppTheme_Bookshelf2);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_lock_number);

        // 패스워드 저장할 컬렉션 생성
        passBox1 = new ArrayList<String>();
        passBox2 = new ArrayList<String>();

        // 호출 모드 값 확인
        Intent intent = getIntent();
        callerAction = intent.getIntExtra("callerActivity", 0); // 2: 암호 확인, 3: 암호 변경, 4: 암호 해제, 그 외: 신규 등록

        // Runs after callerAction is read because initLayout and every digit listener branch on
        // it.
        initLayout();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In check mode the cancel key is hidden, so back is the only way out and reports result
        // 1; all other modes finish without setting a result.
        if (callerAction == 2) {             // 암호 확인 모드
            setResult(1);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Binds the views, picks the starting phase from callerAction, and attaches the keypad
     * listeners; it needs the layout inflated in onCreate.
     */
    private void initLayout() {

        // Lock Passwords
        passTxt1 = (TextView) findViewById(R.id.pass_txt_1);
        passTxt2 = (TextView) findViewById(R.id.pass_txt_2);
        passTxt3 = (TextView) findViewById(R.id.pass_txt_3);
        passTxt4 = (TextView) findViewById(R.id.pass_txt_4);

        // Number Keys
        number1 = (TextView) findViewById(R.id.number_pad_1);
        number2 = (TextView) findViewById(R.id.number_pad_2);
        number3 = (TextView) findViewById(R.id.number_pad_3);
        number4 = (TextView) findViewById(R.id.number_pad_4);
        number5 = (TextView) findViewById(R.id.number_pad_5);
        number6 = (TextView) findViewById(R.id.number_pad_6);
        number7 = (TextView) findViewById(R.id.number_pad_7);
        number8 = (TextView) findViewById(R.id.number_pad_8);
        number9 = (TextView) findViewById(R.id.number_pad_9);
        number0 = (TextView) findViewById(R.id.number_pad_0);

        // Functions
        cancelBtn = (RelativeLayout) findViewById(R.id.number_pad_cancel);
        deleteBtn = (RelativeLayout) findViewById(R.id.number_pad_del);

        // 타이틀
        lockNumSubTitle = (TextView) findViewById(R.id.lock_num_sub_title);

        // Check (2) and the default registration flow start filling passBox1 in phase
        // PASSWORD_INPUT_1, while change (3) starts in the current-code check phase. Callers
        // passing 4 fall into the else branch, which starts the same way as registration.
        if (callerAction == 2) {
            InputPasswordMode = PASSWORD_INPUT_1;
            cancelBtn.setVisibility(View.INVISIBLE);
        } else if (callerAction == 3) { // 패스워드 업데이트 -> 패스워드 등록 전 이전 패스워드 확인
            InputPasswordMode = PASSWORD_INPUT_UPDATE_PASSWORD_CHECK;
            lockNumSubTitle.setText("현재 암호를 입력해주세요.");
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            InputPasswordMode = PASSWORD_INPUT_1;
            cancelBtn.setVisibility(View.VISIBLE);
        }

        // Each of the ten digit keys routes by callerAction: 2 to initPasswordInputAction, 4 to
        // releasePasswordInputAction, 3 to updatePasswordInputAction, any other value to
        // passwordInputAction.
        number1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("1");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("1");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("1");
                } else {
                    passwordInputAction("1");
                }
            }
        });
        number2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("2");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("2");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("2");
                } else {
                    passwordInputAction("2");
                }
            }
        });
        number3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("3");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("3");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("3");
                } else {
                    passwordInputAction("3");
                }
            }
        });
        number4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("4");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("4");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("4");
                } else {
                    passwordInputAction("4");
                }
            }
        });
        number5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("5");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("5");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("5");
                } else {
                    passwordInputAction("5");
                }
            }
        });
        number6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("6");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("6");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("6");
                } else {
                    passwordInputAction("6");
                }
            }
        });
        number7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("7");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("7");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("7");
                } else {
                    passwordInputAction("7");
                }
            }
        });
        number8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("8");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("8");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("8");
                } else {
                    passwordInputAction("8");
                }
            }
        });
        number9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("9");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("9");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("9");
                } else {
                    passwordInputAction("9");
                }
            }
        });
        number0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerAction == 2) {
                    initPasswordInputAction("0");
                } else if (callerAction == 4) {
                    releasePasswordInputAction("0");
                } else if (callerAction == 3) {
                    updatePasswordInputAction("0");
                } else {
                    passwordInputAction("0");
                }
            }
        });
        // Cancel always reports result 6, the same code that successful registration and change
        // use.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(6);
                finish();
            }
        });
        // Backspace trims passBox2 only during the confirmation phase; in every other phase,
        // including the current-code check, passBox1 is being filled.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InputPasswordMode == PASSWORD_INPUT_2) {
                    deletePass(passBox2);
                } else {
                    deletePass(passBox1);
                }
            }
        });

    }

    /**
     * 패스워드 입력
     * @param pass
     */
    private void inputPass(String pass) {

        // Chooses the display slot from the size before adding. For example, at size 2 the digit
        // goes to passTxt3 and the list grows to 3. A fifth digit is ignored.
        if (passBox1.size() <= 3) {
            switch (passBox1.size()) {
                case 0:
                    passTxt1.setText(pass);
                    break;
                case 1:
                    passTxt2.setText(pass);
                    break;
                case 2:
                    passTxt3.setText(pass);
                    break;
                case 3:
                    passTxt4.setText(pass);
                    break;
            }
            // 패스워드 저장
            passBox1.add(pass);
        }

    }

    /**
     * Same as inputPass but fills passBox2. It reuses the same four views, which reInputPassword
     * cleared when the first entry was completed.
     */
    private void inputPass2(String pass) {

        if (passBox2.size() <= 3) {
            switch (passBox2.size()) {
                case 0:
                    passTxt1.setText(pass);
                    break;
                case 1:
                    passTxt2.setText(pass);
                    break;
                case 2:
                    passTxt3.setText(pass);
                    break;
                case 3:
                    passTxt4.setText(pass);
                    break;
            }
            // 패스워드 저장
            passBox2.add(pass);
        }

    }

    /**
     * 패스워드 삭제
     * @param passBox
     */
    private synchronized void deletePass(List passBox) {

        // The size before removal selects the slot to clear. For example, with 3 digits passTxt3
        // is blanked and index 2 is removed, leaving 2. An empty list is left untouched.
        if (passBox.size() > 0) {
            switch (passBox.size()) {
                case 1:
                    passTxt1.setText("");
                    break;
                case 2:
                    passTxt2.setText("");
                    break;
                case 3:
                    passTxt3.setText("");
                    break;
                case 4:
                    passTxt4.setText("");
                    break;
            }
            // 패스워드 삭제
            passBox.remove(passBox.size() - 1);
        }

    }

    /**
     * 패스워드 업데이트 위한 재등록
     * 패스워드 업데이트시 사용함.
     */
    private void updateReInputPassword() {

        // After the current code has been verified, passBox1 is replaced with an empty list so the
        // new code can be entered in the PASSWORD_INPUT_1 phase.
        lockNumSubTitle.setText("등록하려는 암호를 입력하세요.");
        passTxt1.setText("");
        passTxt2.setText("");
        passTxt3.setText("");
        passTxt4.setText("");
        finishPassword = "";
        passBox1 = new ArrayList<String>();
        InputPasswordMode = PASSWORD_INPUT_1;

    }

    /**
     * 패스워드 재입력
     */
    private void reInputPassword() {

        // Only the views are cleared; passBox1 keeps the first entry so checkValidPassword can
        // compare against it once passBox2 is full.
        lockNumSubTitle.setText("암호를 한 번 더 입력해주세요.");
        passTxt1.setText("");
        passTxt2.setText("");
        passTxt3.setText("");
        passTxt4.setText("");
        finishPassword = "";
        InputPasswordMode = PASSWORD_INPUT_2;

    }

    /**
     * 패스워드 일치 유무 체크
     */
    private boolean checkValidPassword() {

        // Compares the two entries digit by digit and appends each matching digit, so
        // finishPassword holds all four digits only when the loop finishes. Both lists must
        // already hold four items, otherwise get(i) would throw.
        finishPassword = "";
        for (int i = 0; i < 4; i++) {
            String pass = passBox1.get(i);
            // On the first mismatch a non-cancelable dialog is shown and false is returned. The
            // phase stays PASSWORD_INPUT_2, so only the confirmation has to be re-entered.
            if (!pass.equals(passBox2.get(i))) {
                lockNumSubTitle.setText("암호가 일치하지 않습니다. 다시 입력해주세요.");
                Dialog alertDialog = new SafeAlertDialog(LockNumberActivity.this)
                        .setTitle("주의")
                        .setMessage("암호가 일치하지 않습니다.")
                        .setPositiveButton("확인", (dialog, which) -> {
                    passTxt1.setText("");
                    passTxt2.setText("");
                    passTxt3.setText("");
                    passTxt4.setText("");
                    // Until OK is pressed, passBox2 still holds four digits, so the size checks in
                    // the action methods ignore further digit keys.
                    passBox2 = new ArrayList<String>();
                }).create().getAlertDialog();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return false;
            }
            finishPassword += pass;
        }
        return true;
    }

    /**
     * 패스워드 입력작업 -> 패스워드 등록
     * @param pass
     */
    private void passwordInputAction(String pass) {

        // Registration flow: the first four digits fill passBox1, then the phase switches to
        // confirmation and the next four fill passBox2.
        if (InputPasswordMode == PASSWORD_INPUT_1) {
            if (passBox1.size() < 4) {
                inputPass(pass);
                // The fourth digit triggers the phase change at once; the key press that follows
                // is the first confirmation digit.
                if (passBox1.size() == 4) {
                    reInputPassword();
                }
            } else {
                // 아무동작 안함.
            }
        } else {
            if (passBox2.size() < 4) {
                inputPass2(pass);
                if (passBox2.size() == 4) {
                    // When the confirmation matches, lock is turned on, the code is saved, result
                    // 6 is set, and the activity finishes. On a mismatch the dialog has already
                    // been shown and the user stays here.
                    if (checkValidPassword()) {     // 2번 입력 값 체크후 등록
                        // After a successful match the length is always 4, since each of the four
                        // loop passes appends one digit.
                        if (finishPassword.length() == 4) {
                            lockNumSubTitle.setText("암호 등록 완료!");
                            pref.setLockBookshelfApp(true);         // 잠금 설정 ON
                            pref.setLockPassword(finishPassword);   // 잠금 암호 설정
                            pref.save();

                            setResult(6);
                            finish();
                        }
                    }
                }
            } else {
                // 아무동작 안함.
            }
        }
    }

    /**
     * 저장된 패스워드 확인 프로세스
     * @param pass
     */
    private void initPasswordInputAction(String pass) {

        // Check flow: only passBox1 is used. Any phase other than PASSWORD_INPUT_1 ignores input,
        // but this flow never leaves that phase.
        if (InputPasswordMode == PASSWORD_INPUT_1) {
            if (passBox1.size() < 4) {
                inputPass(pass);
                if (passBox1.size() == 4) {
                    // A match against the stored code reports result 7 and finishes. A mismatch
                    // shows the dialog, which empties passBox1 so the user can try again.
                    if (checkValidInitPassword()) {     // 저장된 암호와 일치하면 종료
                        setResult(7);
                        finish();
                    }
                }
            } else {
                // 아무동작 안함.
            }
        } else {
            // 아무동작 안함.
        }
    }

    /**
     * 패스워드 업데이트 작업
     * @param pass
     */
    private void updatePasswordInputAction(String pass) {

        // Change flow runs through three phases: verify the current code in passBox1, enter the
        // new code in passBox1, then confirm it in passBox2.
        if (InputPasswordMode == PASSWORD_INPUT_UPDATE_PASSWORD_CHECK) {
            if (passBox1.size() < 4) {
                inputPass(pass);
                if (passBox1.size() == 4) {
                    // Only a correct current code moves to new-code entry. A wrong one leaves the
                    // phase at the current-code check, with passBox1 emptied by the dialog.
                    if (checkValidInitPassword()) {     // 현재 암호와 일치하면 새 암호 입력으로 전환
                        updateReInputPassword();
                    }
                }
            } else {
                // 아무동작 안함.
            }
        } else if (InputPasswordMode == PASSWORD_INPUT_1) { // 새로운 패스워드 업데이트 작업
            // Same first-entry step as in registration; the fourth digit switches to confirmation.
            if (passBox1.size() < 4) {
                inputPass(pass);
                if (passBox1.size() == 4) {
                    reInputPassword();
                }
            } else {
                // 아무동작 안함.
            }
        } else if (InputPasswordMode == PASSWORD_INPUT_2) { // 새로운 비밀번호 재입력 -> 신규 등록 비밀번호 재입력
            // Same confirm-and-save step as in registration, also finishing with result 6.
            if (passBox2.size() < 4) {
                inputPass2(pass);
                if (passBox2.size() == 4) {
                    if (checkValidPassword()) {     // 2번 입력 값 체크후 등록
                        if (finishPassword.length() == 4) {
                            lockNumSubTitle.setText("암호 등록 완료!");
                            pref.setLockBookshelfApp(true);         // 잠금 설정 ON
                            pref.setLockPassword(finishPassword);   // 잠금 암호 설정
                            pref.save();

                            setResult(6);
                            finish();
                        }
                    }
                }
            } else {
                // 아무동작 안함.
            }
        }
    }

    /**
     * 패스워드 해제 프로세스
     */
    private void releasePasswordInputAction(String pass) {

        // The stored code is checked in passBox1, and a match reports result 9 and finishes; a
        // mismatch shows the dialog and allows another try.
        if (InputPasswordMode == PASSWORD_INPUT_1) {
            if (passBox1.size() < 4) {
                inputPass(pass);
                if (passBox1.size() == 4) {
                    if (checkValidInitPassword()) {     // 저장된 암호와 일치하면 해제
                        setResult(9);
                        finish();
                    }
                }
            } else {
                // 아무동작 안함.
            }
        } else {
            // 아무동작 안함.
        }
    }

    /**
     * 저장된 패스워드와 입력 값 일치 유무 체크
     */
    private boolean checkValidInitPassword() {

        // The four digits of passBox1 are joined into one string and compared to the stored code.
        // For example, digits 1, 2, 3, 4 become "1234", which must equal the saved value exactly.
        String password = pref.getLockPassword();
        String lockPassword = "";
        for (int i = 0; i < 4; i++) {
            lockPassword += passBox1.get(i);
        }

        // 저장 값 비교후 결과 리턴
        if (!password.equals(lockPassword)) {
            // A non-cancelable dialog forces the user to press OK, which is the only place
            // passBox1 is emptied after a wrong entry.
            Dialog alertDialog = new SafeAlertDialog(LockNumberActivity.this)
                    .setTitle("주의")
                    .setMessage("암호가 일치하지 않습니다.")
                    .setPositiveButton("확인", (dialog, which) -> {
                passTxt1.setText("");
                passTxt2.setText("");
                passTxt3.setText("");
                passTxt4.setText("");
                // A new list is assigned rather than the old one cleared; the action methods
                // always read the field, so they then see an empty list.
                passBox1 = new ArrayList<String>();
            }).create().getAlertDialog();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return false;
        }
        return true;
    }

}
