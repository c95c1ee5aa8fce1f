package imc.certiscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Asks for consent to the privacy policy after login. Accept reports okClicked, decline
 * cancelClicked; onClose follows every dismissal, and the caller decides there from the consent
 * recorded whether to go on or log out.
 */
public class PrivacyPolicyConsentDialog extends Dialog
{

  public interface OnClickListner
  {
    public void okClicked();

    public void cancelClicked();

    public void onClose();
  }

  private OnClickListner mOnClickListner;

  public PrivacyPolicyConsentDialog(OnClickListner listener, Activity activity)
  {
    super(activity, R.style.DialogSlideAnim);
    mOnClickListner = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Back cannot close it; the user accepts or declines.
    this.setCancelable(false);

    setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        if (mOnClickListner != null)
        {
          mOnClickListner.onClose();
        }
      }
    });

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_privacy_policy_consent);

    Button positiveButton = (Button) findViewById(R.id.privacy_policy_accept);
    Button negativeButton = (Button) findViewById(R.id.privacy_policy_decline);

    positiveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (mOnClickListner != null)
        {
          mOnClickListner.okClicked();
        }

        dismiss();
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (mOnClickListner != null)
        {
          mOnClickListner.cancelClicked();
        }

        dismiss();
      }
    });
  }
}
