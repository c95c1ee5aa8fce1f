/*
 * Shows a non-cancelable custom dialog where the user types or edits a study invite code. The code
 * is prefilled from the constructor when not null. Join happens either through the positive button
 * or the keyboard's Done action, and only when the field is non-empty; it reports the code to the
 * listener and then dismisses. Cancel always reports whatever text is in the field, even empty,
 * and dismisses.
 */
package imc.certiscan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import imc.certiscan.R;

public class JoinStudyDialog extends Dialog
{

  public interface OnClickListner
  {
    public void onJoinClicked(String inviteCode);

    public void cancelClicked(String inviteCode);
  }

  private OnClickListner mOnClickListner;
  /**
   * This is only the initial value for the input field; the listener always receives the field's
   * current text, not this value.
   */
  private String mInviteCode;

  public JoinStudyDialog(OnClickListner listener, String inviteCode, Activity activity)
  {
    super(activity, R.style.DialogSlideAnim);
    mOnClickListner = listener;
    mInviteCode = inviteCode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.setCancelable(false);

    setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
      }
    });

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.join_study_dialog);

    final EditText mInputInviteCode = (EditText) findViewById(R.id.input_invite_code);

    Button positiveButton = (Button) findViewById(R.id.positive_button);
    Button negativeButton = (Button) findViewById(R.id.negative_button);

    positiveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String inviteCode = mInputInviteCode.getText().toString();

        // An empty field makes the join button do nothing, so the dialog stays open until a code
        // is entered.
        if (inviteCode != null && !inviteCode.isEmpty())
        {
          if (mOnClickListner != null)
          {
            mOnClickListner.onJoinClicked(inviteCode);
          }

          dismiss();
        }
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cancel has no emptiness check, so the listener may receive an empty string.
        String inviteCode = mInputInviteCode.getText().toString();

        if (mOnClickListner != null)
        {
          mOnClickListner.cancelClicked(inviteCode);
        }

        dismiss();
      }
    });

    // Filling the field after the listeners are attached causes no callback, since neither the
    // buttons nor the editor action respond to setText.
    if (mInviteCode != null)
    {
      mInputInviteCode.setText(mInviteCode);
    }

    mInputInviteCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;

        // Only the Done action is handled. Other actions, or Done with an empty field, return
        // false so the system applies its default behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          String inviteCode = mInputInviteCode.getText().toString();

          if (inviteCode != null && !inviteCode.isEmpty())
          {
            InputMethodManager inputManager = (InputMethodManager) JoinStudyDialog.this.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden before dismissing so it does not stay on screen after the
            // dialog closes.
            inputManager.hideSoftInputFromWindow(mInputInviteCode.getWindowToken(), 0);

            if (mOnClickListner != null)
            {
              mOnClickListner.onJoinClicked(inviteCode);
            }

            dismiss();
            handled = true;
          }
        }

        return handled;
      }
    });
  }
}
