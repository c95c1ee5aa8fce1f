/*
 * Fills one compliance window's dialog and keeps its taken and reminder lines current. onCreate
 * sets the medication label and today's take-between range, wires the reminder and close buttons,
 * then fills the taken and reminder lines once. The hosting activity must implement
 * SchedualedDoseInterface, because the constructor casts it, and it may call both update methods
 * again later. Each update method returns early while its view is still null, which is the case
 * before onCreate.
 */
package imc.certiscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import imc.certiscan.app.ReminderSettingsActivity;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.tag.MedicDoseEvent;
import imc.tag.utils.DstCorrector;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One of today's dose windows: its medication and times, whether the dose was taken and whether a
 * reminder is set. The reminder button opens ReminderSettingsActivity for a result, which the
 * screen passes back through updateReminderSet.
 */
public class SchedualedDoseDialog extends Dialog
{
  private ComplianceWindow mComplianceWindow;
  private Activity mActivity;
  private SchedualedDoseInterface mSchedualedDoseInterface;

  private TextView mTakenInfo;
  private TextView mReminderInfo;

  public SchedualedDoseDialog(ComplianceWindow complianceWindow, Activity activity)
  {
    super(activity, R.style.DialogSlideAnim);
    mComplianceWindow = complianceWindow;
    mActivity = activity;
    // The cast throws ClassCastException when the activity does not implement
    // SchedualedDoseInterface, so the dialog fails at construction rather than later on a click.
    mSchedualedDoseInterface = (SchedualedDoseInterface) activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Android requires window features to be requested before content is added, so this has to
    // stay ahead of setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_schedualed_dose);

    TextView medication = (TextView) findViewById(R.id.schedualed_dose_medication);
    TextView window = (TextView) findViewById(R.id.schedualed_dose_window);
    mTakenInfo = (TextView) findViewById(R.id.schedualed_dose_taken);
    mReminderInfo = (TextView) findViewById(R.id.schedualed_dose_reminder);

    // Multi-dose windows name the dose as the list row does, e.g. "(2/3)".
    String medicationText = mComplianceWindow.getMedicationType();
    if (mComplianceWindow.getTotalDoseCountInWindow() > 1)
    {
      medicationText += " (" + mComplianceWindow.getDoseCount() + "/" + mComplianceWindow.getTotalDoseCountInWindow() + ")";
    }
    medication.setText(medicationText);

    // Today's window, shifted by its day offset, as the list row computes it.
    DateTimeZone dtz = DateTimeZone.forID(TimeZone.getDefault().getID());
    // The day offset moves from today's midnight, so an offset of -1 gives the start of yesterday;
    // the same day is used again below to look up the taken events.
    DateTime day = DateTime.now(dtz).withTimeAtStartOfDay().plusDays(mComplianceWindow.getDayOffset());
    // Start and end are the adjusted interval minus and plus the tolerance, both measured from the
    // start of the shifted day through DstCorrector.
    DateTime start = DstCorrector.getDateTimeCorrected(day, dtz, mComplianceWindow.getAjustedInterval() - mComplianceWindow.getTolerance());
    DateTime end = DstCorrector.getDateTimeCorrected(day, dtz, mComplianceWindow.getAjustedInterval() + mComplianceWindow.getTolerance());
    window.setText(String.format(getContext().getString(R.string.take_between_and), formatTime(start), formatTime(end)));

    findViewById(R.id.schedualed_dose_reminder_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(mActivity, ReminderSettingsActivity.class);
        intent.putExtra(ReminderSettingsActivity.Key_Compliance_Windows, mComplianceWindow);
        // The result is delivered to the activity, not to this dialog, so the reminder line only
        // changes when the activity calls updateReminderSet.
        mActivity.startActivityForResult(intent, ReminderSettingsActivity.request_code);
      }
    });

    findViewById(R.id.schedualed_dose_close).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    // The events are requested for the same year, month and day as the displayed window, so the
    // taken line and the time range refer to one date.
    updateDoseTakenInfo(mComplianceWindow, mSchedualedDoseInterface.getSchedualedBlisterOnDay(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth(), mComplianceWindow));
    updateReminderSet();
  }

  /**
   * The screen calls this for every window it lists; only this dialog's window is taken.
   */
  public void updateDoseTakenInfo(ComplianceWindow complianceWindow, MedicEventStore.SchedualedMedicationWindow events)
  {
    // A call made before onCreate finds mTakenInfo null and is dropped instead of throwing.
    if (mTakenInfo == null || !mComplianceWindow.equals(complianceWindow))
    {
      return;
    }

    // The window's dose count selects the event slot; null events or an empty slot both end in the
    // not-taken text.
    MedicDoseEvent event = (events != null) ? events.getEventAt(mComplianceWindow.getDoseCount()) : null;
    if (event != null)
    {
      // The timestamp is in seconds and is multiplied by a long 1000 to get milliseconds, so 1000
      // seconds becomes 1,000,000 ms without int overflow.
      DateTime taken = new DateTime(event.getTimestamp() * 1000l, DateTimeZone.forID(TimeZone.getDefault().getID()));
      mTakenInfo.setText(String.format(getContext().getString(R.string.schedualed_dose_taken_at), formatTime(taken)));
    }
    else
    {
      mTakenInfo.setText(R.string.schedualed_dose_not_taken);
    }
  }

  public void updateReminderSet()
  {
    if (mReminderInfo == null)
    {
      return;
    }

    // The alarm state is asked from the activity on every call and is not cached here.
    mReminderInfo.setText(mSchedualedDoseInterface.isAlarmSet(mComplianceWindow) ? R.string.schedualed_dose_reminder_on : R.string.schedualed_dose_reminder_off);
  }

  /**
   * Follows the device's 12- or 24-hour setting, as the rest of the app does.
   */
  private String formatTime(DateTime time)
  {
    // With a 24-hour setting a time shows as 21:05; otherwise the same time shows as 9:05 PM.
    return DateFormat.is24HourFormat(getContext()) ? time.toString("H:mm") : time.toString("h:mm aa");
  }
}
