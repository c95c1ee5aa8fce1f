/*
 * Shows a non-cancelable custom dialog that asks the user to confirm leaving the join-study flow.
 * Its two buttons forward to the listener's enter-code or cancel callback and then dismiss. The
 * listener may be null, in which case the buttons only close the dialog.
 */
package imc.certiscan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import imc.certiscan.R;

public class JoinStudyCancelConfirmDialog extends Dialog
{

  public interface OnClickListner
  {
    public void onEnterCodeClicked();

    public void cancelClicked();
  }

  private OnClickListner mOnClickListner;

  public JoinStudyCancelConfirmDialog(OnClickListner listener, Activity activity)
  {
    super(activity, R.style.DialogSlideAnim);
    mOnClickListner = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Back presses cannot dismiss it, so the dialog only closes through one of the two buttons.
    this.setCancelable(false);

    setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
      }
    });

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // A window feature must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.join_study_cancel_confirm_dialog);

    Button positiveButton = (Button) findViewById(R.id.positive_button);
    Button negativeButton = (Button) findViewById(R.id.negative_button);

    positiveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The positive button leads back to entering a code. The callback runs before dismiss, so
        // the listener sees the dialog still showing.
        if (mOnClickListner != null)
        {
          mOnClickListner.onEnterCodeClicked();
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
