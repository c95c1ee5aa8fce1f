/*
 * Lets the user switch medication reminders on or off for one compliance window and pick either
 * quick setup (a count of reminders spread evenly between a begin and an end time) or manual setup
 * (an explicit list of reminder times). The window arrives as an intent extra, and the stored
 * reminder settings come from the SubjectActivity instance through SchedualedDoseInterface. Edits
 * go to a separate attributes object, which save() hands back through setComplianceWindowSelect
 * before finishing with RESULT_OK. One shared time-picker overlay serves begin, end, add and edit:
 * showTimerPicker sets a tag and clamp thresholds, the change listener keeps the picked time
 * inside them, and the done handler writes the value according to the tag. All times are
 * millisecond offsets from the start of today, which fall below zero or above one day when the
 * window crosses midnight.
 */
package imc.certiscan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import imc.certiscan.R;
import imc.certiscan.SchedualedDoseInterface;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.gui.util.MedicationUnitHelper;
import imc.notification.RegimenNotification;
import imc.tag.utils.DstCorrector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReminderSettingsActivity extends Activity {
    public static final int request_code = 23982;

    /**
     * Intent extra key under which the caller passes the serialized ComplianceWindow being
     * configured.
     */
    public final static String Key_Compliance_Windows = "Key_Compliance_Windows";

    private ComplianceWindow complianceWindow;

    /**
     * Taken from the static SubjectActivity instance. It is also the source of
     * mSchedualedDoseInterface when it implements that interface.
     */
    private SubjectActivity subjectActivity;

    private Switch reminderSwitch;

    private View settingsMainView;

    private Button btnQuickSetup;

    private Button btnManualSetup;

    private View quickSetupContainer;

    private View manualSetupContainer;

    private SchedualedDoseInterface mSchedualedDoseInterface;

    private RegimenNotification notification;

    /**
     * Working copy of the reminder settings. Null means reminders were never set for this window,
     * so the switch shows off until initReminderAttributes creates one.
     */
    private RegimenNotification.ReminderAttributes reminderAttributes;

    /**
     * Remembers quick or manual setup while the switch is off, where the type is set to None, so
     * turning it back on restores the previous mode. -1 means no mode has been chosen yet.
     */
    private int lastSelectedReminderType = -1;

    private Spinner btnReminderMeTimes;

    private List<String> reminderMeTimesList = new ArrayList<>();

    private TextView btnBetweenTime;

    private TextView btnAndTime;

    /**
     * Milliseconds in one day, 86,400,000. It is used to fold offsets that run past midnight back
     * into a single day.
     */
    private static long OneDay = 24 * 60 * 60 * 1000;

    /**
     * Position in the trigger list that the open edit picker replaces. It is set by
     * showTimerPicker and read by the done handler.
     */
    private int editedReminderIndex;

    private View timePickerContainer;

    private TimePicker timePicker;

    private View btnSave;

    private View btnCancel;

    /**
     * Which value the open picker edits. It decides both the clamp range in showTimerPicker and
     * where btnPickerDonePressed stores the result.
     */
    private TimePickerTag timePickerTag;

    /**
     * between and and edit the quick-setup begin and end times. add appends a manual reminder, and
     * edit replaces the manual reminder at editedReminderIndex.
     */
    enum TimePickerTag{
        between, and, add, edit
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_settings);

        // The result is CANCELED by default, so leaving through cancel or back reports no change.
        // Only save() switches it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        final Intent intent = getIntent();

        if (intent != null) {
            complianceWindow = (ComplianceWindow) intent.getSerializableExtra(Key_Compliance_Windows);
        }

        subjectActivity = SubjectActivity.getInstance();
        // The instanceof test also rejects null. Without the interface, save() stores nothing, and
        // no existing settings are loaded.
        if (subjectActivity != null && subjectActivity instanceof SchedualedDoseInterface) {
            mSchedualedDoseInterface = (SchedualedDoseInterface) subjectActivity;
        }


        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is ignored while the time picker overlay is open. The overlay must be
                // closed with its own buttons or with back.
                if (timePickerContainer != null && timePickerContainer.getVisibility() == View.VISIBLE) {
                    return;
                }

                finish();
            }
        });

        // Everything else is wired only when both the window and the subject activity exist.
        // Otherwise the screen offers nothing but cancel, and btnSave stays null.
        if (subjectActivity != null && complianceWindow != null) {
            btnSave = findViewById(R.id.btn_save);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save is also blocked while the picker is open, so a half-edited time is
                    // never saved.
                    if (timePickerContainer != null && timePickerContainer.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    save();
                }
            });

            TextView packageNameTextView = (TextView) findViewById(R.id.package_name);
            TextView packageThresholdTimeTextView = (TextView) findViewById(R.id.package_threshold);

            packageNameTextView.setText(complianceWindow.getMedicationType());


            // The displayed range is the adjusted interval minus and plus the tolerance, taken
            // from the start of today in the device zone and corrected for DST. For example, an
            // interval of 8 h with a 1 h tolerance shows 7:00 to 9:00.
            DateTimeZone dtz = DateTimeZone.forID(TimeZone.getDefault().getID());
            DateTime startOfToday = DateTime.now(dtz).withTimeAtStartOfDay();

            DateTime left = DstCorrector.getDateTimeCorrected(startOfToday,
                    dtz, complianceWindow.getAjustedInterval() - complianceWindow.getTolerance());
            DateTime right = DstCorrector.getDateTimeCorrected(startOfToday,
                    dtz, complianceWindow.getAjustedInterval() + complianceWindow.getTolerance());


            // The threshold text follows the device's 12 or 24 hour setting. Times are formatted
            // as H:mm for 24 hour, or as h:mm with AM/PM otherwise.
            if (android.text.format.DateFormat.is24HourFormat(this)) {

                packageThresholdTimeTextView
                        .setText(String.format(getString(R.string.take_between_and), left.toString("H:mm"), right.toString("H:mm")));

            } else {

                packageThresholdTimeTextView
                        .setText(String.format(getString(R.string.take_between_and), left.toString("h:mm aa"), right.toString("h:mm aa")));
            }


            reminderSwitch = (Switch) findViewById(R.id.reminder_switch);
            settingsMainView = (View) findViewById(R.id.settings_main_view);
            btnQuickSetup = (Button) findViewById(R.id.btn_quick_setup);
            btnManualSetup = (Button) findViewById(R.id.btn_manual_setup);

            btnQuickSetup.setOnClickListener(setupButtonPressed);
            btnManualSetup.setOnClickListener(setupButtonPressed);

            quickSetupContainer = findViewById(R.id.quick_setup_container);
            manualSetupContainer = findViewById(R.id.manual_setup_container);


            // Five labels, for one to five reminders, matching the positions of the spinner that
            // updateQuickSetupViews builds.
            reminderMeTimesList.add(getString(R.string.Once));
            reminderMeTimesList.add(getString(R.string.Twice));
            reminderMeTimesList.add(getString(R.string.three_times));
            reminderMeTimesList.add(getString(R.string.four_times));
            reminderMeTimesList.add(getString(R.string.five_times));



            if (mSchedualedDoseInterface != null) {
                notification = mSchedualedDoseInterface.getRegimenNotification(complianceWindow);

                if (notification != null) {
                    RegimenNotification.ReminderAttributes attributes = notification.getReminderAttributes();

                    if (attributes != null) {
                        // A new attributes object is built from the stored one's JSON string.
                        // Edits here change that new object, which only reaches the interface
                        // through save().
                        reminderAttributes = new RegimenNotification.ReminderAttributes(attributes.getJsonString());

                        lastSelectedReminderType = reminderAttributes.getReminderType();
                        if (lastSelectedReminderType == RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup) {

                            // Quick-setup triggers are dropped because save() recomputes them from
                            // the count and the begin/end range.
                            reminderAttributes.removeAllTriggers();
                        }
                    }
                }
            }

            // The listener is attached only after loading. updateReminderSettingsView then sets
            // the switch with the listener detached, so the initial state does not run
            // switchListener.
            reminderSwitch.setOnCheckedChangeListener(switchListener);

            findViewById(R.id.btn_add_reminder).setOnClickListener(addReminderPressed);


            updateReminderSettingsView();

            MedicationUnitHelper.replaceMedicationUnit((TextView)findViewById(R.id.reminder_set_label));
            MedicationUnitHelper.replaceMedicationUnit((TextView)findViewById(R.id.tv_reminder_settings_desc));

        }

    }


    /**
     * Back closes the time picker overlay first, and only leaves the activity when no picker is
     * showing.
     */
    public void onBackPressed() {

        if (timePickerContainer != null && timePickerContainer.getVisibility() == View.VISIBLE) {

            hideTimerPickerViews();
        } else {

            super.onBackPressed();
        }
    }

    /**
     * On the first enable, this creates quick-setup settings with one reminder covering the whole
     * compliance window. Later enables only restore the last chosen mode, because switching off
     * kept the object but set its type to None.
     */
    private void initReminderAttributes() {
        if (reminderAttributes == null) {
            reminderAttributes = new RegimenNotification.ReminderAttributes();
            reminderAttributes.setReminderType(RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup);
            reminderAttributes.setNumberOfReminders(1);
            lastSelectedReminderType = RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup;

            if (complianceWindow != null) {
                reminderAttributes.setBeginTime(complianceWindow.getBeginTimeInMs());
                reminderAttributes.setEndTime(complianceWindow.getEndTimeInMs());
            }

        } else {
            if (lastSelectedReminderType != -1) {
                reminderAttributes.setReminderType(lastSelectedReminderType);
            }
        }
    }


    /**
     * Stores the settings through the interface and closes with RESULT_OK, except when manual
     * setup has no times. In that case an error dialog is shown and the activity stays open.
     */
    private void save() {
        if (mSchedualedDoseInterface != null) {
            // When reminders are off or were never created, null preference and attributes are
            // passed for this window.
            if (this.reminderAttributes == null || this.reminderAttributes.getReminderType() == RegimenNotification.ReminderAttributes.Reminder_Type_None) {
                mSchedualedDoseInterface.setComplianceWindowSelect(null, complianceWindow, null);
            } else {
                if (reminderAttributes.getReminderType() == RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup) {
                    int numberOfReminders = reminderAttributes.getNumberOfReminders();
                    List<Long> triggers = new ArrayList<>();
                    // Integer division of the begin-to-end span by the count. For example, begin
                    // 8:00 (28,800,000) to end 10:00 (36,000,000) with 4 reminders gives 1,800,000
                    // ms, so the triggers are 8:00, 8:30, 9:00 and 9:30; the end time itself is
                    // never a trigger.
                    long timeSpacing = (reminderAttributes.getEndTime() - reminderAttributes.getBeginTime()) / numberOfReminders;

                    for (int i = 0; i < numberOfReminders; i++) {
                        triggers.add(reminderAttributes.getBeginTime() + i * timeSpacing);
                    }

                    reminderAttributes.setTriggers(triggers);
                    mSchedualedDoseInterface.setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE.QUICK_SETUP, complianceWindow, reminderAttributes);

                } else if (reminderAttributes.getReminderType() == RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup) {
                    List<Long> triggers = reminderAttributes.getTriggers();
                    if (triggers == null || triggers.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.please_add_a_reminder)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                        return;
                    } else {
                        // Manual times are kept in the order they were added or edited until here,
                        // where they are sorted ascending in place before being stored.
                        Collections.sort(triggers);
                    }

                    reminderAttributes.setTriggers(triggers);
                    mSchedualedDoseInterface.setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE.MANUAL_SETUP, complianceWindow, reminderAttributes);
                }
            }
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Switching off only marks the type as None and keeps the times and the count, so switching
     * back on restores them through initReminderAttributes.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                initReminderAttributes();
            } else {

                if(reminderAttributes != null){
                    reminderAttributes.setReminderType(RegimenNotification.ReminderAttributes.Reminder_Type_None);
                }
            }

            updateReminderSettingsView();
        }
    };

    /**
     * Changes only the mode. Quick-setup values and manual triggers both stay in the same
     * attributes object, so switching back and forth keeps each mode's data.
     */
    private View.OnClickListener setupButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reminderAttributes == null) {
                return;
            }

            if (v == btnQuickSetup) {
                lastSelectedReminderType = RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup;
                reminderAttributes.setReminderType(lastSelectedReminderType);
            } else if (v == btnManualSetup) {
                lastSelectedReminderType = RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup;
                reminderAttributes.setReminderType(RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup);
            } else {
                return;
            }

            updateSetupSwitchViews();
            updateQuickSetupViews();
            updateManualSetupViews();
        }
    };


    /**
     * Syncs the switch and the settings panel with the attributes. The listener is detached around
     * setChecked so that a programmatic change does not re-enter switchListener and loop.
     */
    private void updateReminderSettingsView() {
        if (reminderAttributes == null || this.reminderAttributes.getReminderType() == RegimenNotification.ReminderAttributes.Reminder_Type_None) {
            settingsMainView.setVisibility(View.GONE);

            reminderSwitch.setOnCheckedChangeListener(null);
            reminderSwitch.setChecked(false);
            reminderSwitch.setOnCheckedChangeListener(switchListener);
        } else {
            settingsMainView.setVisibility(View.VISIBLE);

            reminderSwitch.setOnCheckedChangeListener(null);
            reminderSwitch.setChecked(true);
            reminderSwitch.setOnCheckedChangeListener(switchListener);

            updateSetupSwitchViews();
            updateQuickSetupViews();
            updateManualSetupViews();
        }
    }

    /**
     * Colours the segmented quick/manual buttons: the selected one gets the blue background with
     * white text.
     */
    private void updateSetupSwitchViews() {
        if (reminderAttributes == null || this.reminderAttributes.getReminderType() == RegimenNotification.ReminderAttributes.Reminder_Type_None) {
            return;
        }

        int setupType = reminderAttributes.getReminderType();

        if (setupType == RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup) {
            btnQuickSetup.setBackgroundResource(R.drawable.segment_left_blue);
            btnManualSetup.setBackgroundResource(R.drawable.segment_right_white);

            btnQuickSetup.setTextColor(getResources().getColor(R.color.white));
            btnManualSetup.setTextColor(getResources().getColor(R.color.MEDIC_DROID_BLUE_ONE));

        } else if (setupType == RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup) {
            btnQuickSetup.setBackgroundResource(R.drawable.segment_left_white);
            btnManualSetup.setBackgroundResource(R.drawable.segment_right_blue);

            btnQuickSetup.setTextColor(getResources().getColor(R.color.MEDIC_DROID_BLUE_ONE));
            btnManualSetup.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Shows the quick-setup panel only in quick mode. The spinner and the two time fields are
     * looked up and wired on the first visible call, and later calls only refresh the displayed
     * begin and end times.
     */
    private void updateQuickSetupViews() {
        if (reminderAttributes == null || this.reminderAttributes.getReminderType() != RegimenNotification.ReminderAttributes.Reminder_Type_Quick_Setup) {
            quickSetupContainer.setVisibility(View.GONE);
        } else {

            // The spinner and time buttons are set up only once
            if (btnReminderMeTimes == null) {
                btnReminderMeTimes = (Spinner)findViewById(R.id.btn_reminder_me_times);
                btnBetweenTime = (TextView) findViewById(R.id.btn_between_time);
                btnAndTime = (TextView) findViewById(R.id.btn_and_time);


                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        this, R.array.reminder_number_array, R.layout.reminder_spinner_item);

                adapter.setDropDownViewResource(R.layout.reminder_spinner_dropdown_item);

                btnReminderMeTimes.setAdapter(adapter);

                // Spinner positions 0 to 4 stand for 1 to 5 reminders, so the count is shifted
                // down here and shifted back up in onItemSelected.
                btnReminderMeTimes.setSelection(reminderAttributes.getNumberOfReminders()-1);

                btnReminderMeTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        reminderAttributes.setNumberOfReminders(position+1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {


                    }
                });


                btnBetweenTime.setOnClickListener(btnReminderBetweenPressed);
                btnAndTime.setOnClickListener(btnReminderAndPressed);
            }

            quickSetupContainer.setVisibility(View.VISIBLE);

            int index = reminderAttributes.getNumberOfReminders() -1;

            if(index >= 0 && index < reminderMeTimesList.size()){
            }else{
                index = reminderMeTimesList.size();
            }

            // Offsets are added to the start of today, so a negative begin shows as the previous
            // evening. For example, -3,600,000 displays as 23:00.
            DateTime startOfToday = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withTimeAtStartOfDay();

            long btnBetweenTimeLong = reminderAttributes.getBeginTime();
            long btnAndTimeLong = reminderAttributes.getEndTime();


            DateTime btnBetweenTimeDateTime = startOfToday.withDurationAdded(btnBetweenTimeLong, 1);
            DateTime btnAndTimeDateTime = startOfToday.withDurationAdded(btnAndTimeLong, 1);

            if (android.text.format.DateFormat.is24HourFormat(this)) {
                btnBetweenTime.setText(String.format(btnBetweenTimeDateTime.toString("H:mm")));
                btnAndTime.setText(String.format(btnAndTimeDateTime.toString("H:mm")));
            } else {
                btnBetweenTime.setText(String.format(btnBetweenTimeDateTime.toString("h:mmaa")));
                btnAndTime.setText(String.format(btnAndTimeDateTime.toString("h:mmaa")));
            }
        }
    }

    /**
     * Opens the picker to append a manual reminder. It does nothing until reminders have been
     * switched on at least once.
     */
    private View.OnClickListener addReminderPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (reminderAttributes == null) {
                return;
            }

            showTimerPicker(TimePickerTag.add, -1);
        }
    };

    private View.OnClickListener btnReminderBetweenPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTimerPicker(TimePickerTag.between, -1);
        }
    };

    private View.OnClickListener btnReminderAndPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTimerPicker(TimePickerTag.and, -1);
        }
    };

    /**
     * Rebuilds every manual reminder row from the trigger list on each call. Each row's edit and
     * delete listeners capture that row's index, and both paths rebuild the rows afterwards, so
     * the captured indexes stay current.
     */
    private void updateManualSetupViews() {
        if (reminderAttributes == null || this.reminderAttributes.getReminderType() != RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup) {
            manualSetupContainer.setVisibility(View.GONE);
        } else {

            LinearLayout reminderListLinearLayout = (LinearLayout) findViewById(R.id.reminder_list_container);
            reminderListLinearLayout.removeAllViews();

            DateTimeZone dtz = DateTimeZone.forID(TimeZone.getDefault().getID());
            DateTime startOfToday = DateTime.now(dtz).withTimeAtStartOfDay();

            List<Long> triggers = reminderAttributes.getTriggers();

            for (int i = 0; i < triggers.size(); i++) {
                View reminderTime = View.inflate(this, R.layout.reminder_time_row, null);

                reminderListLinearLayout.addView(reminderTime);

                TextView label = (TextView) reminderTime.findViewById(R.id.label);
                TextView timeTextView = (TextView) reminderTime.findViewById(R.id.time);
                Button remindDeleteButton = (Button) reminderTime.findViewById(R.id.btn_img);

                // Rows are labelled by position with ordinal(), for example 1st, 2nd, 3rd.
                label.setText(String.format(getString(R.string._reminder_time), ordinal(i+1)));

                DateTime timeDate = startOfToday.withDurationAdded(triggers.get(i), 1);

                if (android.text.format.DateFormat.is24HourFormat(this)) {
                    timeTextView.setText(String.format(timeDate.toString("H:mm")));
                } else {
                    timeTextView.setText(String.format(timeDate.toString("h:mmaa")));
                }

                final int index = i;

                timeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimerPicker(TimePickerTag.edit, index);
                    }
                });

                remindDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by int position, not by value. The rows are then redrawn so
                        // later rows get new indexes.
                        reminderAttributes.getTriggers().remove(index);
                        updateManualSetupViews();
                    }
                });

            }

            manualSetupContainer.setVisibility(View.VISIBLE);
        }
    }

    private TextView pickerTitle;
    /**
     * True when the allowed pick range is the span from the first to the second threshold. False
     * when the range wraps past midnight, in which case allowed picks lie at or outside the
     * thresholds and the span between them is forbidden.
     */
    private boolean isSameDay;
    private long pickerTimeFirstThreshold;
    private long pickerTimeSecondThreshold;
    /**
     * While the overlay is up, save and cancel are disabled in addition to their own visibility
     * checks.
     */
    private void showTimerPickerViews() {
        if (timePickerContainer == null) {
            return;
        }

        btnSave.setEnabled(false);
        btnCancel.setEnabled(false);
        timePickerContainer.setVisibility(View.VISIBLE);
    }

    private void hideTimerPickerViews() {
        if (timePickerContainer == null) {
            return;
        }

        btnSave.setEnabled(true);
        btnCancel.setEnabled(true);
        timePickerContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the shared picker for the given tag. It computes that tag's allowed range as offsets,
     * folds it into one day, stores the ordered thresholds and the isSameDay flag for the change
     * listener, and presets the picker to the current value. The index is used only for edit.
     */
    private void showTimerPicker(TimePickerTag timePickerTag, int reminderTimeIndex) {

        if (complianceWindow == null || reminderAttributes == null) {
            return;
        }

        this.timePickerTag = timePickerTag;

        // The picker views are looked up and wired only the first time it opens.
        if (timePickerContainer == null) {
            timePickerContainer = findViewById(R.id.time_picker_container);


            timePicker = (TimePicker) findViewById(R.id.datePicker);
            timePicker.setOnTimeChangedListener(timePickerOnTimeChangedListener);

            findViewById(R.id.btn_picker_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTimerPickerViews();
                }
            });

            pickerTitle = (TextView) findViewById(R.id.picker_title);
            findViewById(R.id.picker_done).setOnClickListener(btnPickerDonePressed);
        }
        showTimerPickerViews();

        DateTime startOfToday = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withTimeAtStartOfDay();

        if (timePickerTag == TimePickerTag.between) {
            pickerTitle.setText(R.string.between);


            // For the begin time, the allowed range runs from the window start up to one minute
            // before the current end, so begin always stays before end.
            long pickerTimeFirst = complianceWindow.getBeginTimeInMs();
            long pickerTimeSecond = reminderAttributes.getEndTime() - 1 * 60 * 1000;

            long beginTimeInMs = reminderAttributes.getBeginTime();
            DateTime btvTime = startOfToday.withDurationAdded(beginTimeInMs, 1);

            isSameDay = true;
            // Offsets can run below 0 or past one day when the allowed range crosses midnight.
            // They are folded into a single day, and isSameDay is cleared so the range is treated
            // as wrapping.
            // A range lying wholly before midnight is moved into the day and stays same-day.
            if (pickerTimeSecond < 0) {
                pickerTimeFirst += OneDay;
                pickerTimeSecond += OneDay;
            }

            if (pickerTimeFirst < 0) {
                pickerTimeFirst += OneDay;
                isSameDay = false;
            }

            if (pickerTimeSecond > OneDay) {
                pickerTimeSecond -= OneDay;
                isSameDay = false;
            }

            // For example, a window start of -1 h with the end set to 2:00 gives first -3,600,000
            // and second 7,140,000. Folding first gives 82,800,000 and clears isSameDay, so picks
            // must lie at or before 1:59 or at or after 23:00.
            pickerTimeFirstThreshold = pickerTimeFirst < pickerTimeSecond ? pickerTimeFirst : pickerTimeSecond;
            pickerTimeSecondThreshold = pickerTimeFirst < pickerTimeSecond ? pickerTimeSecond  : pickerTimeFirst;

            int hourOfDay = btvTime.getHourOfDay();
            int minute = btvTime.getMinuteOfHour();

            // setHour and setMinute exist from API 23. Older releases use the setCurrent variants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hourOfDay);
                timePicker.setMinute(minute);
            } else {
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(minute);
            }

        } else if (timePickerTag == TimePickerTag.and) {
            pickerTitle.setText(R.string.and);


            long beginTimeInMs = reminderAttributes.getBeginTime();
            // For the end time, the allowed range runs from one minute after the current begin to
            // the window end.
            long pickerTimeFirst = beginTimeInMs + 1 * 60 * 1000;
            long pickerTimeSecond = complianceWindow.getEndTimeInMs();


            long endTimeInMs = reminderAttributes.getEndTime();
            DateTime btvTime = startOfToday.withDurationAdded(endTimeInMs, 1);

            isSameDay = true;
            // A range lying wholly after midnight is moved into the day and stays same-day.
            if (pickerTimeFirst >= OneDay) {
                pickerTimeFirst -= OneDay;
                pickerTimeSecond -= OneDay;
            }

            if (pickerTimeFirst < 0) {
                pickerTimeFirst += OneDay;
                isSameDay = false;
            }

            if (pickerTimeSecond > OneDay) {
                pickerTimeSecond -= OneDay;
                isSameDay = false;
            }

            pickerTimeFirstThreshold = pickerTimeFirst < pickerTimeSecond ? pickerTimeFirst : pickerTimeSecond;
            pickerTimeSecondThreshold = pickerTimeFirst < pickerTimeSecond ? pickerTimeSecond  : pickerTimeFirst;

            int hourOfDay = btvTime.getHourOfDay();
            int minute = btvTime.getMinuteOfHour();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hourOfDay);
                timePicker.setMinute(minute);
            } else {
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(minute);
            }

        } else if (timePickerTag == TimePickerTag.add) {
            int numberOfReminders = reminderAttributes.getTriggers().size();
            String title = String.format(getString(R.string._reminder_time), ordinal(numberOfReminders + 1));
            pickerTitle.setText(title);


            long beginTimeInMs = complianceWindow.getBeginTimeInMs();
            long endTimeInMs = complianceWindow.getEndTimeInMs();
            // A new manual reminder starts at the window midpoint. For example, a window from -2 h
            // to 2 h presets 0:00.
            long avergaeTimeInMs = (beginTimeInMs + endTimeInMs) / 2;

            DateTime btvTime = startOfToday.withDurationAdded(avergaeTimeInMs, 1);

            isSameDay = true;
            // Same folding as above. For example, a window from 22:00 the previous day to 2:00
            // gives thresholds 2:00 and 22:00 with isSameDay false.
            if (beginTimeInMs < 0) {
                beginTimeInMs += OneDay;
                isSameDay = false;
            }

            if (endTimeInMs > OneDay) {
                endTimeInMs -= OneDay;
                isSameDay = false;
            }

            pickerTimeFirstThreshold = beginTimeInMs < endTimeInMs ? beginTimeInMs : endTimeInMs;
            pickerTimeSecondThreshold = beginTimeInMs < endTimeInMs ? endTimeInMs  : beginTimeInMs;

            int hourOfDay = btvTime.getHourOfDay();
            int minute = btvTime.getMinuteOfHour();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hourOfDay);
                timePicker.setMinute(minute);
            } else {
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(minute);
            }

        } else if (timePickerTag == TimePickerTag.edit) {
            editedReminderIndex = reminderTimeIndex;
            // Edit starts from the reminder's current time but allows the whole compliance window,
            // as add does.
            long btnReminderTimeLong =  reminderAttributes.getTriggers().get(reminderTimeIndex);
            String title = String.format(getString(R.string._reminder_time), ordinal(reminderTimeIndex + 1));
            pickerTitle.setText(title);


            long beginTimeInMs = complianceWindow.getBeginTimeInMs();
            long endTimeInMs = complianceWindow.getEndTimeInMs();
            DateTime btvTime = startOfToday.withDurationAdded(btnReminderTimeLong, 1);

            isSameDay = true;
            if (beginTimeInMs < 0) {
                beginTimeInMs += OneDay;
                isSameDay = false;
            }

            if (endTimeInMs > OneDay) {
                endTimeInMs -= OneDay;
                isSameDay = false;
            }

            pickerTimeFirstThreshold = beginTimeInMs < endTimeInMs ? beginTimeInMs : endTimeInMs;
            pickerTimeSecondThreshold = beginTimeInMs < endTimeInMs ? endTimeInMs  : beginTimeInMs;

            int hourOfDay = btvTime.getHourOfDay();
            int minute = btvTime.getMinuteOfHour();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hourOfDay);
                timePicker.setMinute(minute);
            } else {
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(minute);
            }

        }
    }

    /**
     * Clamps each pick into the range set by showTimerPicker. The adjusted value is itself inside
     * the range, so if the picker reports it again nothing changes further.
     */
    private TimePicker.OnTimeChangedListener timePickerOnTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            Log.i("timePicker", "hourOfDay=" + hourOfDay);
            Log.i("timePicker", "minute=" + minute);

            // Hour and minute become an offset within one day. The largest, 23:59, is 86,340,000,
            // which fits in an int.
            long milliSec = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
            DateTime startOfToday = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withTimeAtStartOfDay();


            if (isSameDay) {
                if (milliSec < pickerTimeFirstThreshold) {
                    milliSec = pickerTimeFirstThreshold;

                    DateTime dateTime = startOfToday.withDurationAdded(milliSec, 1);
                    int newHour = dateTime.getHourOfDay();
                    int newMinute = dateTime.getMinuteOfHour();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setHour(newHour);
                        view.setMinute(newMinute);
                    } else {
                        view.setCurrentHour(newHour);
                        view.setCurrentMinute(newMinute);
                    }
                } else if (milliSec > pickerTimeSecondThreshold) {
                    milliSec = pickerTimeSecondThreshold;

                    DateTime dateTime = startOfToday.withDurationAdded(milliSec, 1);
                    int newHour = dateTime.getHourOfDay();
                    int newMinute = dateTime.getMinuteOfHour();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setHour(newHour);
                        view.setMinute(newMinute);
                    } else {
                        view.setCurrentHour(newHour);
                        view.setCurrentMinute(newMinute);
                    }
                }
            } else {
                // In the wrapped case, a pick inside the forbidden gap snaps to the nearer
                // threshold. For example, with thresholds 2:00 and 22:00, picking 5:00 moves to
                // 2:00. A pick exactly halfway, 12:00, goes to 22:00.
                if (milliSec > pickerTimeFirstThreshold && milliSec < pickerTimeSecondThreshold) {
                    if (milliSec - pickerTimeFirstThreshold < pickerTimeSecondThreshold - milliSec) {
                        milliSec = pickerTimeFirstThreshold;
                    } else {
                        milliSec = pickerTimeSecondThreshold;
                    }

                    DateTime dateTime = startOfToday.withDurationAdded(milliSec, 1);
                    int newHour = dateTime.getHourOfDay();
                    int newMinute = dateTime.getMinuteOfHour();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setHour(newHour);
                        view.setMinute(newMinute);
                    } else {
                        view.setCurrentHour(newHour);
                        view.setCurrentMinute(newMinute);
                    }
                }
            }
        }
    };

    /**
     * Converts the picked clock time into an offset, shifts it into the window's own frame when
     * the window crosses midnight, and stores it according to the open tag.
     */
    private View.OnClickListener btnPickerDonePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (complianceWindow == null || reminderAttributes == null) {
                return;
            }

            DateTimeZone dtz = DateTimeZone.forID(TimeZone.getDefault().getID());
            DateTime startOfToday = DateTime.now(dtz).withTimeAtStartOfDay();

            int hour;
            int minute;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timePicker.getHour();
                minute = timePicker.getMinute();
            } else {
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
            }

            long hourToMilliSec = hour * 60 * 60 * 1000;
            long mintuesToMilliSec = minute * 60 * 1000;
            long milliSec = hourToMilliSec + mintuesToMilliSec;


            // The window spans midnight: move the picked time into the window's range
            if (complianceWindow.getBeginTimeInMs() < 0 || complianceWindow.getEndTimeInMs() > OneDay) {
                // For example, with a window from -1 h to 7 h, a pick of 23:00 (82,800,000) is
                // past the end 25,200,000 and becomes -3,600,000, while a pick of 3:00 stays as it
                // is.
                if (milliSec > complianceWindow.getEndTimeInMs()) {
                    milliSec -= OneDay;
                } else if (milliSec < complianceWindow.getBeginTimeInMs()) {
                    milliSec += OneDay;
                }
            }


            if (timePickerTag == TimePickerTag.between) {
                reminderAttributes.setBeginTime(milliSec);
                updateQuickSetupViews();

            } else if (timePickerTag == TimePickerTag.and) {
                reminderAttributes.setEndTime(milliSec);
                updateQuickSetupViews();

            } else if (timePickerTag == TimePickerTag.add) {
                reminderAttributes.getTriggers().add(milliSec);
                updateManualSetupViews();

            } else if (timePickerTag == TimePickerTag.edit) {
                List<Long> triggers = reminderAttributes.getTriggers();
                // Removes and re-inserts at the same position, which replaces that reminder's time
                // in place.
                triggers.remove(editedReminderIndex);
                triggers.add(editedReminderIndex, milliSec);

                updateManualSetupViews();
            }


            hideTimerPickerViews();
        }
    };

    /**
     * Turns a positive number into its English ordinal: 1st, 2nd, 3rd, 4th, 21st, 23rd. The values
     * 11, 12 and 13 in each hundred take th, so 112 gives 112th.
     */
    public static String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];

        }
    }
}
