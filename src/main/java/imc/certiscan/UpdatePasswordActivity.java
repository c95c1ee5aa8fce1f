/*
 * Lets a user choose a new password in two fields, checks it locally and sends it to the cloud
 * service. If the change completes, the screen opens the start screen that fits the member type.
 * The service reference mBoundService is shared by the UI listeners, the update callbacks and the
 * service connection, and every access goes through the fair lock mIMCCloudServiceLock. onResume
 * starts and binds the service and onPause unbinds it, so a submit only sends the password once
 * onServiceConnected has set mBoundService. Some error-listener failures sign the user out and
 * return to the login screen.
 */
package imc.certiscan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import imc.certiscan.app.SubjectActivity;
import imc.certiscan.go.GoMainActivity;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.appauth.AppAuthManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class UpdatePasswordActivity extends AppCompatActivity implements IMCCloudServiceV2.ErrorListner {
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mLoginbutton;
    private RelativeLayout mProgressBarContainer;
    private TextView mErrorMessage;

    private PasswordChange mPasswordChange = new PasswordChange();

    /**
     * Shared by both fields: each edit hides the last error and enables Continue only while both
     * fields are non-empty.
     */
    private TextWatcher mOnTextChangedClearError = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mErrorMessage != null) {
                mErrorMessage.setVisibility(View.INVISIBLE);
                mErrorMessage.setText("");
            }
            if (mPassword != null && mConfirmPassword != null) {
                String passwordText = mPassword.getText().toString();
                String confirmPasswordText = mConfirmPassword.getText().toString();
                if (passwordText != null && !passwordText.isEmpty() && confirmPasswordText != null && !confirmPasswordText.isEmpty())
                    continueButtonEnabled(true);
                else
                    continueButtonEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Password must contain at least one digit
    public final Pattern textPattern = Pattern.compile("^(?=.*\\d).+$");


    /**
     * The progress bar stays visible from here until onServiceConnected hides it, and the button
     * starts disabled until both fields have text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_password);
        mPassword = findViewById(R.id.password);
        mConfirmPassword = findViewById(R.id.confirm_password);
        mPassword.addTextChangedListener(mOnTextChangedClearError);
        mConfirmPassword.addTextChangedListener(mOnTextChangedClearError);
        mErrorMessage = findViewById(R.id.error_message);

        mLoginbutton = findViewById(R.id.login_button);
        mProgressBarContainer = findViewById(R.id.progress_bar_container);
        mProgressBarContainer.setVisibility(View.VISIBLE);

        mConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returns true for Done even when a field is empty, so the action is consumed without
            // a submit; the keyboard is hidden and the password sent only when both fields have
            // text.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String passwordText = mPassword.getText().toString();
                    String confirmPasswordText = mConfirmPassword.getText().toString();
                    if (passwordText != null && !passwordText.isEmpty() && confirmPasswordText != null && !confirmPasswordText.isEmpty()) {
                        InputMethodManager imm = (InputMethodManager) UpdatePasswordActivity.this.getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mConfirmPassword.getWindowToken(), 0);
                        enterNewPassword();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mLoginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterNewPassword();
            }
        });
        continueButtonEnabled(false);
    }


    /**
     * Does nothing while no service is bound. Otherwise checkPassword decides whether the password
     * goes to the service or the error text it set is shown.
     */
    private void enterNewPassword() {
        mIMCCloudServiceLock.lock();
        try {
            if (mBoundService != null) {

                String password = mPassword.getText().toString();
                String confirmPassword = mConfirmPassword.getText().toString();
                if (checkPassword(password, confirmPassword))
                    mBoundService.updatePassword(password,mPasswordChange);
                else
                    mErrorMessage.setVisibility(View.VISIBLE);
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }
    }

    /**
     * Both clickable and enabled are switched so the button neither reacts nor looks active while
     * off.
     */
    private void continueButtonEnabled(boolean enable) {
        if (mLoginbutton != null) {
            mLoginbutton.setClickable(enable);
            mLoginbutton.setEnabled(enable);
        }
    }

    /**
     * Rules run in order, and only the first failure is reported: empty or unequal fields, then
     * length, then the digit pattern. For example "abc1"/"abc1" fails on length (4 < 8),
     * "abcdefgh"/"abcdefgh" fails on the digit check, and "abc12345"/"abc12345" passes.
     */
    private boolean checkPassword(String password, String confrimPassword) {
        boolean ok = true;
        if ((password == null) || password.isEmpty() || (confrimPassword == null) || confrimPassword.isEmpty() || !password.contentEquals(confrimPassword)) {
            if ((password == null) || password.isEmpty()) {
                if ((confrimPassword != null) && !confrimPassword.isEmpty())
                    mErrorMessage.setText("Passwords do not match.");
                ok = false;
                mErrorMessage.setText("Password cannot be empty");
            } else {
                ok = false;
                mErrorMessage.setText("Passwords do not match.");
            }
        } else if (password.length() < 8) {
            ok = false;
            mErrorMessage.setText("Password must be at least 8 characters long.");
        } else if (!textPattern.matcher(password).matches()) {
            ok = false;
            mErrorMessage.setText("Passwords does not contain a number.");
        }
        return ok;
    }

    /**
     * Receives the result of updatePassword. Every failure, cancel or invalid-state callback only
     * hides the progress bar and leaves the user on this screen to try again.
     */
    class PasswordChange implements IMCCloudAPIV2.UpdatePasswordCallback {
        @Override
        public void started(CommandCode cmd) {
            mProgressBarContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void getSubjectTreatmentRegimenSuccess(boolean complete, String msg, String token) {
            // On completion the spinner is left up while login opens the next screen; otherwise
            // the server message is shown.
            if(complete) {
                login(token);
            } else {
                mProgressBarContainer.setVisibility(View.GONE);
                mErrorMessage.setText(msg);
                mErrorMessage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void cancel(CommandCode cmd) {
            mProgressBarContainer.setVisibility(View.GONE);
        }

        @Override
        public void failed(CommandCode cmd, CLOUD_API_ERROR_CODE code) {
            mProgressBarContainer.setVisibility(View.GONE);
        }

        @Override
        public void invalidState(CommandCode cmd, IMCCloudAPIV2.APIState curState, IMCCloudAPIV2.APIState nextState) {
            mProgressBarContainer.setVisibility(View.GONE);
        }
        @Override
        public void failed(CommandCode cmd, CLOUD_APP_ERROR_CODE code) {
            mProgressBarContainer.setVisibility(View.GONE);
        }
        @Override
        public void invalidCommand(CommandCode cmd) {
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the returned token to the service, then picks the next screen from the registration's
     * member type: Subject and the monitor-like types each have their own route, and any other
     * type or missing registration signs the user out. The lock is reentrant, so the
     * logginSuccessful methods can take it again on this thread.
     */
    private void login(String password) {
        mIMCCloudServiceLock.lock();
        try{
            if(mBoundService != null) {
                mBoundService.passwordUpdated(password);
                RegistrationData reg = mBoundService.getRegistrationData();
                if(reg != null){
                    switch(reg.getMemberType()){
                        case Subject:
                            logginSuccessful((SubjectRegistrationData)reg);
                            break;
                        case Monitor:
                        case SuperUser:
                        case SuperAdmin:
                        case Coordinator:
                        case Admin:
                            logginSuccessful((MonitorRegistrationData)reg);
                            break;
                        default:
                            loggout();
                            break;
                    }
                } else {
                    loggout();
                }

            }
        }finally {
            mIMCCloudServiceLock.unlock();
        }
    }
   /**
    * finish removes this screen so Back cannot return to the password form.
    */
   private void startApp(Class<?> activity) {
       Intent intent = new Intent(this,activity);
       startActivity(intent);
       finish();
    }

    /**
     * If the user has exactly one study with exactly one site, that study is selected
     * automatically. With no current study, or one with no sites, the user goes to study and site
     * selection. Otherwise a Go user goes to GoMainActivity, and any other user gets MainActivity,
     * after the monitor data sync when a service is bound and not registering, or at once if not.
     */
    private void logginSuccessful(MonitorRegistrationData reg) {
        ArrayList<String> studies;
        studies = reg.getListOfStudies();
        if(studies.size() == 1 && reg.getListOfSites(studies.get(0)).size() == 1)
            reg.setStudy(this,studies.get(0));
        String curstudy = reg.getStudyID(getBaseContext());
        if((curstudy == null)  || curstudy.isEmpty() || reg.getListOfSites(curstudy).isEmpty()){
            startApp(SiteStudySelectionActivity.class);
        } else {
            mIMCCloudServiceLock.lock();
            if(reg.isCertiScanGoUser(this)){
                startApp(GoMainActivity.class);
            } else if ((mBoundService != null) && !mBoundService.isRegistering()) {
                mBoundService.syncMonitorDataINIT(new IMCCloudServiceV2.InitDataFinished() {
                    @Override
                    public void finished() {
                        startApp(MainActivity.class);
                    }
                }, reg);
            } else {
                startApp(MainActivity.class);
            }
            mIMCCloudServiceLock.unlock();
        }
    }

    /**
     * Same routing as the monitor case without the study step: Go users go to GoMainActivity,
     * others get SubjectActivity, after the subject data sync if the service is bound and not
     * registering.
     */
    private void logginSuccessful(SubjectRegistrationData regData) {
        mIMCCloudServiceLock.lock();
        if(regData.isCertiScanGoUser(this)){
            startApp(GoMainActivity.class);
        }
        else if((mBoundService != null) && !mBoundService.isRegistering()) {
            mBoundService.syncSubjectDataINIT(new IMCCloudServiceV2.InitDataFinished() {
                @Override
                public void finished() {
                    startApp(SubjectActivity.class);
                }
            }, regData);
        } else {
            startApp(SubjectActivity.class);
        }
        mIMCCloudServiceLock.unlock();
    }

    private transient IMCCloudServiceV2 mBoundService;
    private boolean mServiceBound = false;
    /**
     * Fair lock, so waiting threads get the service reference in arrival order.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIMCCloudServiceLock.lock();
            mBoundService = null;
            mIMCCloudServiceLock.unlock();
        }

        // The finally block hides the progress bar even if the binder cast fails.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIMCCloudServiceLock.lock();
            try {
                mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
                mBoundService.setErrorListner(UpdatePasswordActivity.this);
            } finally {
                mProgressBarContainer.setVisibility(View.GONE);
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.site_study_selector_menu, menu);
        return true;
    }

    /**
     * Only the logout item is handled here; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.logout) {
            doLoggout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike loggout, this signs out of AppAuthManager and opens LoginActivity even when no
     * service is bound.
     */
    private void doLoggout() {
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
        mIMCCloudServiceLock.lock();
        if (mBoundService != null) {
            mBoundService.loggout();
            mBoundService.stopSelf();
        }
        mIMCCloudServiceLock.unlock();
        AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);
        Intent startLoginActivity = new Intent(this, LoginActivity.class);
        startActivity(startLoginActivity);
        finish();
    }

    @Override
    public void onResume() {
        // Starting the service before binding keeps it running after onPause unbinds.
        Intent bindacloudservice = new Intent(this, IMCCloudServiceV2.class);
        startService(bindacloudservice);
        mIMCCloudServiceLock.lock();
        mServiceBound = bindService(bindacloudservice, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIMCCloudServiceLock.unlock();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clearing the error listener stops the service from calling back into a paused screen.
        mIMCCloudServiceLock.lock();
        if (mBoundService != null) {
            mBoundService.setErrorListner(null);
        }
        if (mServiceBound) {
            // Unbinds whenever onResume bound, even if onServiceConnected has not arrived yet.
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mIMCCloudServiceLock.unlock();
        super.onPause();
    }

    /**
     * Also used by the error-listener failures below. The service sign-out, AppAuthManager logout
     * and the return to LoginActivity all run only while a service is bound.
     */
    private void loggout() {
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
        mIMCCloudServiceLock.lock();
        try {
            if (mBoundService != null) {
                mBoundService.loggout();
                mBoundService.stopSelf();
                AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);
                Intent startLoginActivity = new Intent(this, LoginActivity.class);
                startActivity(startLoginActivity);
                finish();
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }
    }


    @Override
    public void failedNotAuthorized(CommandCode cmd) {
        loggout();
    }

    /**
     * Failures with an empty handler leave the user on this screen.
     */
    @Override
    public void failedIntegretyError(CommandCode cmd) {

    }

    @Override
    public void failedAppError(CommandCode cmd) {
        loggout();
    }

    @Override
    public void failedCloudError(CommandCode cmd) {
        loggout();
    }

    @Override
    public void failedInvalidAuthentication(CommandCode cmd) {

    }

    @Override
    public void failedNoMembersOrStudyChanged(CommandCode cmd, boolean studyChanged) {

    }

    @Override
    public void failedCloudCannotBeReached(CommandCode cmd) {

    }

    @Override
    public void failedDeprecated(CommandCode cmd) {
        loggout();
    }

    @Override
    public void failed(CommandCode cmd) {

    }
}
