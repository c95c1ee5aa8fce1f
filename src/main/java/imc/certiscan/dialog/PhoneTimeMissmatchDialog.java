/*
 * Shows a non-cancelable custom dialog about a mismatch in the phone's time. The dialog has no
 * close action of its own, but its fix link opens the system date settings. Cancellation is
 * disabled in the constructor, so back presses and outside touches cannot close it.
 */
package imc.certiscan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import imc.certiscan.R;

public class PhoneTimeMissmatchDialog extends Dialog
{
  public PhoneTimeMissmatchDialog(Context context)
  {
    super(context);
    init(context);
  }

  private void init(Context context)
  {
    this.setCancelable(false);
    this.setCanceledOnTouchOutside(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.time_missmatch_dialog);

    TextView mTxtTimeFix = (TextView) findViewById(R.id.time_missmatch_fix);

    mTxtTimeFix.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Opens the system date and time settings screen. The dialog itself stays open behind it.
        getContext().startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
      }
    });
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    
  }
}
