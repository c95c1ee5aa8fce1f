/*
 * Shows the same two-field password form as a dialog over a host Activity, but checks only that
 * both fields are non-empty and equal. The host's DoUpdatePassword.update does the sending and
 * receives a PasswordChange callback. That callback shows or hides the progress bar and, when the
 * change completes, passes the token to DoUpdatePassword.success and closes the dialog.
 */
package imc.certiscan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;

public class UpdatePasswordDialog extends Dialog {
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mLoginbutton;
    private TextView mErrorMessage;

    private RelativeLayout mProgressBarContainer;
    private DoUpdatePassword mDoUpdatePassword;
    private PasswordChange mPasswordChange = new PasswordChange();


    /**
     * The parent Activity hosts the dialog, and DialogSlideAnim sets its look and animation.
     */
    public UpdatePasswordDialog(Activity parent, DoUpdatePassword doUpdatePassword) {
        super(parent, R.style.DialogSlideAnim);
        mDoUpdatePassword = doUpdatePassword;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // requestWindowFeature must come before setContentView or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_update_password);

        mPassword = findViewById(R.id.password);
        mConfirmPassword = findViewById(R.id.confirm_password);
        mErrorMessage = findViewById(R.id.error_message);

        mLoginbutton = findViewById(R.id.login_button);
        mProgressBarContainer = findViewById(R.id.progress_bar_container);

        mLoginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password = mPassword.getText().toString();
                String confrimPassword = mConfirmPassword.getText().toString();
                // Empty and unequal fields get the same message here; no length or digit rule
                // applies. With a null DoUpdatePassword, a valid entry only clears the error.
                if (password.isEmpty() || confrimPassword.isEmpty() || !password.contentEquals(confrimPassword)) {
                    mErrorMessage.setText("Passwords do not match.");
                    mErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    mErrorMessage.setVisibility(View.INVISIBLE);
                    mErrorMessage.setText("");
                    if (mDoUpdatePassword != null) {
                        mDoUpdatePassword.update(password, mPasswordChange);
                    }
                }
            }
        });
    }

    /**
     * update must send the password and report through the given callback; success receives the
     * token from a completed change.
     */
    public interface DoUpdatePassword {
        void update(String password, IMCCloudAPIV2.UpdatePasswordCallback callback);
        void success(String password);
    }

    class PasswordChange implements IMCCloudAPIV2.UpdatePasswordCallback {
        @Override
        public void started(CommandCode cmd) {
            mProgressBarContainer.setVisibility(View.VISIBLE);
        }

        /**
         * The progress bar is hidden in both outcomes. On completion the host gets the token
         * before the dialog is dismissed; otherwise the dialog stays open showing the server
         * message.
         */
        @Override
        public void getSubjectTreatmentRegimenSuccess(boolean complete, String msg, String token) {
            mProgressBarContainer.setVisibility(View.GONE);
            if(complete){
                mDoUpdatePassword.success(token);
                dismiss();
            }else {
                mErrorMessage.setText(msg);
                mErrorMessage.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each remaining failure or cancel only hides the progress bar, leaving the form open for
         * another try.
         */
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
}
