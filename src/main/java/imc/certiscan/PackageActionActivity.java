/*
 * Lets the user assign a scanned package to a participant. The user picks a site, then picks the
 * same participant in two spinners to confirm it, and the assignment is sent through the bound
 * cloud service. onCreate reads the package record and the participant-to-site map from the
 * launching intent and groups participants by site. It also wires the site spinner so that each
 * site choice refills the one participant list both participant spinners share. The service is
 * bound in onResume and unbound in onPause, and a lock guards the bound reference against the
 * connection callbacks. A SendTagDataAndReturn instance handles each reply: on success the updated
 * record is saved to the local database and returned with RESULT_OK, and any other exit through
 * finish returns the original record with RESULT_CANCELED.
 */
package imc.certiscan;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.util.SubjectSiteMap;
import imc.database.TagInfoRecord;
import imc.tag.ECMMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * The NFC and time hooks of the base class are empty here; only the assignment flow does work.
 */
public class PackageActionActivity extends MedicAppCompatActivity {
    /**
     * Set and cleared only under mIMCCloudServiceLock by the connection callbacks. It is null
     * until the service connects after onResume, and while it is null the assign button shows the
     * failure dialog.
     */
    private transient IMCCloudServiceV2 mBoundService;
    /**
     * Fair lock shared by the connection callbacks and the assign handler, so the service
     * reference is not swapped while a send is being set up.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
    /**
     * Result of bindService in onResume; onPause unbinds only when this is true.
     */
    private boolean mIsServiceBound = false;

    public static final int request_code = 293;
    /**
     * Extra key used both for the incoming package record and for the record handed back in either
     * result.
     */
    public static final java.lang.String keyPackage = "keyPackage";
    /**
     * Extra holding the participant-to-site map that onCreate inverts into site_patient_map.
     */
    public static final java.lang.String keySubjectSiteMap = "keySubjectSiteMap";
    /**
     * Result extras filled only by a successful assignment.
     */
    public static final java.lang.String keyProjectID = "keyProjectID";
    public static final java.lang.String keyPatientID = "keyPatientID";

    private SubjectSiteMap subject_site_map;
    private TagInfoRecord tag_record;

    /**
     * Placeholder kept at index 0 of both the site list and the participant list; leaving a
     * spinner on it means nothing was chosen, which the assign check rejects.
     */
    private static final String spinner_unselect_default_value = "--";
    private Spinner siteSpinner;
    private Spinner patientSpinner1;
    private Spinner patientSpinner2;

    /**
     * Site UUID to the participant UUIDs at that site, built once in onCreate.
     */
    private Map<String, List<String>> site_patient_map = new HashMap<>();
    /**
     * Single backing list for both participant spinners; it is cleared and refilled on each site
     * selection, so both spinners always offer the same entries at the same positions.
     */
    private List<String> patient_list = new ArrayList<>();
    /**
     * Sorted site UUIDs with the placeholder first; spinner positions index straight into this
     * list.
     */
    private List<String> site_list = new ArrayList<>();

    private ArrayAdapter siteSpinnerAdapter;
    private ArrayAdapter patientSpinnerAdapter1;
    private ArrayAdapter patientSpinnerAdapter2;

    /**
     * Set only on a successful assignment, so finish does not overwrite the RESULT_OK result with
     * RESULT_CANCELED.
     */
    private boolean is_assigned = false;
    /**
     * Overlay shown while a request is in flight; because it is clickable, taps do not reach the
     * form underneath.
     */
    private RelativeLayout mProgressBarContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_package_action);

        // read from previous intent
        tag_record = (TagInfoRecord)this.getIntent().getSerializableExtra(PackageActionActivity.keyPackage);
        subject_site_map = (SubjectSiteMap)this.getIntent().getSerializableExtra(PackageActionActivity.keySubjectSiteMap);
        // When either extra is missing, setup stops here: the layout is shown but no listeners are
        // attached and the spinner fields stay null.
        if (tag_record == null || subject_site_map == null) {
            // abort to prevent app crash
            return;
        }

        // pre-process data
        for (String patient_id : subject_site_map.getKeySet()) {
            // Inverts the map. For example, P1→S1, P2→S1 and P3→S2 become S1→[P1, P2] and S2→[P3].
            String site_id = subject_site_map.getSite(patient_id);
            List<String> patient_id_list = site_patient_map.get(site_id);
            if (patient_id_list == null) {
                patient_id_list = new ArrayList<>();
            }
            patient_id_list.add(patient_id);
            // The put is needed when the list was just created; for an existing list it stores the
            // same reference again.
            site_patient_map.put(site_id, patient_id_list);
        }

        // init site list with default value on the top
        site_list = new ArrayList<>(site_patient_map.keySet());
        // Sorting happens before the placeholder is inserted, so '--' stays at position 0; the
        // order is by UUID, not by display name.
        Collections.sort(site_list);
        site_list.add(0, spinner_unselect_default_value);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // block click event
        mProgressBarContainer = (RelativeLayout)findViewById(R.id.progress_bar_container);
        // The empty listener makes the overlay consume taps instead of passing them to the views
        // beneath it.
        mProgressBarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        ((TextView)findViewById(R.id.tv_package_id)).setText(tag_record.getPackageID());
        siteSpinner = (Spinner)findViewById(R.id.site_spinner);
        patientSpinner1 = (Spinner)findViewById(R.id.patient_spinner_1);
        patientSpinner2 = (Spinner)findViewById(R.id.patient_spinner_2);

        // Shows a site's name from RESTAPIG2 in place of its UUID and falls back to the UUID when
        // no name is known; position 0 returns the placeholder unchanged. The backing list still
        // holds UUIDs, so the selection code reads site_list by position rather than the adapter
        // item.
        siteSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, site_list) {
            @Override
            public String getItem(int position) {
                if (position == 0) {
                    return super.getItem(position);
                }
                String uuid = super.getItem(position);
                String siteName = RESTAPIG2.getNameByUUID(uuid);
                if (siteName != null) {
                    return siteName;
                }
                return uuid;
            }
        };

        // Same name lookup for participants. Both participant adapters share patient_list, so
        // every change to that list is followed by notifyDataSetChanged on each adapter.
        patientSpinnerAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, patient_list) {
            @Override
            public String getItem(int position) {
                if (position == 0) {
                    return super.getItem(position);
                }

                String uuid = super.getItem(position);

                String patientIdentifier = RESTAPIG2.getNameByUUID(uuid);
                if (patientIdentifier != null) {
                    return patientIdentifier;
                }

                return uuid;
            }
        };

        // A second adapter over the same list lets the confirmation spinner keep its own
        // selection.
        patientSpinnerAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, patient_list) {
            @Override
            public String getItem(int position) {
                if (position == 0) {
                    return super.getItem(position);
                }

                String uuid = super.getItem(position);

                String patientIdentifier = RESTAPIG2.getNameByUUID(uuid);
                if (patientIdentifier != null) {
                    return patientIdentifier;
                }

                return uuid;
            }
        };

        siteSpinner.setAdapter(siteSpinnerAdapter);
        // Dropdown rows use the app's own layout, while the closed spinner uses the platform's
        // simple item layout.
        siteSpinnerAdapter.setDropDownViewResource(R.layout.site_selection_spinner_dropdown);
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int site_idx = siteSpinner.getSelectedItemPosition();
                if (site_idx == 0) {
                    // reset patient list
                    patient_list.clear();
                    // add default value
                    patient_list.add(0, spinner_unselect_default_value);

                    patientSpinnerAdapter1.notifyDataSetChanged();
                    patientSpinnerAdapter2.notifyDataSetChanged();
                } else {
                    // set patient list
                    String site = site_list.get(site_idx);
                    // A null list leaves only the placeholder in both participant spinners.
                    List<String> p_list = site_patient_map.get(site);
                    Log.i("siteSpinner", "site=" + site);
                    Log.i("siteSpinner", "patient_list=" + p_list);
                    patient_list.clear();
                    if (p_list != null) {
                        // Sorts the list stored in the map in place, so that entry is already
                        // sorted on later selections.
                        Collections.sort(p_list);
                        patient_list.addAll(p_list);
                    }
                    // add default value
                    patient_list.add(0, spinner_unselect_default_value);

                    patientSpinnerAdapter1.notifyDataSetChanged();
                    patientSpinnerAdapter2.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        patientSpinner1.setAdapter(patientSpinnerAdapter1);
        patientSpinner2.setAdapter(patientSpinnerAdapter2);
        patientSpinnerAdapter1.setDropDownViewResource(R.layout.site_selection_spinner_dropdown);
        patientSpinnerAdapter2.setDropDownViewResource(R.layout.site_selection_spinner_dropdown);

        // assign button events
        findViewById(R.id.btn_assign).setOnClickListener(btnAssignPressed);

    }

    /**
     * Participant UUID chosen at the last assign press; the success callback reads it again to
     * build the toast text.
     */
    private String selected_patient_id;

    /**
     * Validates the form, then sends the assignment with a fresh callback object. Any callback
     * from an earlier press is marked canceled, so only the latest success reply is acted on.
     */
    private View.OnClickListener btnAssignPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // validate in-put
            int site_idx = siteSpinner.getSelectedItemPosition();
            int patient_idx1 = patientSpinner1.getSelectedItemPosition();
            int patient_idx2 = patientSpinner2.getSelectedItemPosition();
            // Rejects the placeholder and any index past the list end. For example, a site picked
            // with the first participant spinner left on '--' gives patient_idx1 = 0, which fails
            // the < 1 test.
            if (site_idx == 0 || patient_idx1 >= patient_list.size() || patient_idx1 < 1) {
                // not patient id selected
                showErrorMessage(R.string.please_select_a_patient);
                return;
            }
            // The two spinners work as double entry: both must point at the same position in
            // patient_list.
            if (patient_idx1 != patient_idx2) {
                showErrorMessage(R.string.patient_ids_not_match);
                return;
            }


            // The overlay blocks further presses while the request is pending; the no-network and
            // no-service paths below hide it again.
            mProgressBarContainer.setVisibility(View.VISIBLE);
            selected_patient_id =  patient_list.get(patient_idx1);

            ECMMessage msg = tag_record.getTagMessage();
            String siteUUID = site_list.get(site_idx);
            // Display name of the participant, which is null when RESTAPIG2 has none; it is passed
            // both to the new record and to sendTagData.
            String patientName = RESTAPIG2.getNameByUUID(selected_patient_id);

            if (mBoundService != null) {
                if (mBoundService.isNetworkAvailable()) {
                    mProgressBarContainer.setVisibility(View.VISIBLE);
                    mIMCCloudServiceLock.lock();
                    try {
                        // Checked again under the lock because the connection callbacks change
                        // this field under the same lock.
                        if (mBoundService != null) {
                            // The study ID from the service's registration data becomes the
                            // project of both the new record and the request.
                            String project = mBoundService.getRegistrationData().getStudyID(getBaseContext());
                            TagInfoRecord tag_info_record = new TagInfoRecord(project, patientName, msg, true);
                            tag_info_record.setAssignedParticipantUUID(selected_patient_id);
                            if (mSendTagDataAndReturn != null) {
                                // Marks the earlier callback so that a late success reply from it
                                // is ignored.
                                mSendTagDataAndReturn.setCanceled();
                            }
                            mSendTagDataAndReturn = new SendTagDataAndReturn(tag_info_record);
                            mBoundService.sendTagData(tag_info_record, project, siteUUID, patientName, selected_patient_id, mSendTagDataAndReturn);
                        }
                    } finally {
                        mIMCCloudServiceLock.unlock();
                    }
                } else {
                    mProgressBarContainer.setVisibility(View.GONE);
                    showErrorMessage(R.string.no_network_message_string_id);
                }
            } else {
                mProgressBarContainer.setVisibility(View.GONE);
                showErrorMessage(R.string.failed_to_assign_patient_info);
            }

        }
    };

    /**
     * Swaps the bound service reference under the lock; after a disconnect it stays null until the
     * next onServiceConnected.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIMCCloudServiceLock.lock();
            try {
                mBoundService = null;
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIMCCloudServiceLock.lock();
            try {
                mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    private SendTagDataAndReturn mSendTagDataAndReturn = null;
    /**
     * Callback for one send request. The mCanceled flag, set when a newer request replaces this
     * one, turns sendTagDataSuccess into a no-op. Only the success handler and the first failed
     * overload read the flag; the other handlers always hide the overlay, and all but cancel also
     * show the error dialog.
     */
    class SendTagDataAndReturn implements IMCCloudAPIV2.SendTagDataCallback {
        private TagInfoRecord mTagInfoRecord;
        private boolean mCanceled = false;
        public SendTagDataAndReturn(TagInfoRecord tagInfoRecord) {
            mTagInfoRecord = tagInfoRecord;
        }
        public void setCanceled() {
            mCanceled = true;
        }

        @Override
        public void started(CommandCode commandCode) {

        }

        @Override
        public void sendTagDataSuccess(TagInfoRecord tir, String project, String site, String new_subject_id, String patient_uuid, String patient_id) {
            if (!mCanceled) {
                // Clears the activity's current-callback reference, which points to this instance
                // unless a newer request replaced it.
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                mSendTagDataAndReturn = null;

                // Stores the subject IDs returned by the service in the record before it is saved
                // locally.
                tir.setSubjectID(new_subject_id);
                tir.updateSubjectID(patient_id);

                tir.invalidateOverrideDelete();

                // Writes the updated record to the service's local database before the result goes
                // back to the caller.
                mBoundService.getDBInterface().setTagData(tir);

                mProgressBarContainer.setVisibility(View.GONE);
                String patientIdentifier = RESTAPIG2.getNameByUUID(selected_patient_id);
                // Formats the success message with the participant's display name, which can be
                // null when RESTAPIG2 has no name for the UUID.
                String str = String.format(getString(R.string.package_assigned), patientIdentifier);
                Toast.makeText(PackageActionActivity.this, str, Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                intent.putExtra(PackageActionActivity.keyProjectID, project);
                intent.putExtra(PackageActionActivity.keyPatientID, patient_id);
                // The caller gets the updated record back under the same key it used to pass the
                // original in.
                intent.putExtra(PackageActionActivity.keyPackage, (Serializable) tir);
                // Set before finish so that the override keeps this RESULT_OK result.
                is_assigned = true;
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @Override
        public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE cloud_api_error_code) {
            // Only a current callback clears the reference; a replaced one still hides the overlay
            // and shows the error below.
            if (!mCanceled) {
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                mSendTagDataAndReturn = null;
            }
            mProgressBarContainer.setVisibility(View.GONE);
            showErrorMessage(R.string.failed_to_assign_patient_info);

        }

        @Override
        public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE cloud_api_error_code, TagInfoRecord tagInfoRecord) {
            // Like the remaining handlers, this overload ignores mCanceled.
            mProgressBarContainer.setVisibility(View.GONE);
            showErrorMessage(R.string.failed_to_assign_patient_info);
        }

        @Override
        public void cancel(CommandCode commandCode) {
            // Hides the overlay without showing an error dialog.
            mProgressBarContainer.setVisibility(View.GONE);
        }

        @Override
        public void invalidState(CommandCode commandCode, IMCCloudAPIV2.APIState apiState, IMCCloudAPIV2.APIState apiState1) {
            mProgressBarContainer.setVisibility(View.GONE);
            showErrorMessage(R.string.failed_to_assign_patient_info);
        }

        @Override
        public void failed(CommandCode commandCode, CLOUD_APP_ERROR_CODE cloud_app_error_code) {
            mProgressBarContainer.setVisibility(View.GONE);
            showErrorMessage(R.string.failed_to_assign_patient_info);
        }

        @Override
        public void invalidCommand(CommandCode commandCode) {
            mProgressBarContainer.setVisibility(View.GONE);
            showErrorMessage(R.string.failed_to_assign_patient_info);
        }
    }

    @Override
    public void onResume() {
        // startService keeps the service running apart from this binding. bindService then
        // delivers the binder asynchronously through mServiceConnection, so mBoundService can
        // still be null just after resume.
        Intent intent = new Intent(this, IMCCloudServiceV2.class);
        startService(intent);
        mIsServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        super.onResume();
    }


    @Override
    public void onPause() {
        // Unbinding pairs with the bind in onResume and is skipped when that bind did not
        // succeed.
        if (mIsServiceBound) {
            unbindService(mServiceConnection);
            mIsServiceBound = false;
        }

        super.onPause();
    }

    @Override
    public void finish() {
        // Every exit except a successful assignment, such as the cancel button, returns
        // RESULT_CANCELED with the original package record.
        if (!is_assigned) {
            Intent intent = new Intent();
            intent.putExtra(keyPackage, (Serializable) tag_record);
            setResult(RESULT_CANCELED, intent);
        }
        super.finish();
    }


    /**
     * Shows a modal alert for the given string resource, with an OK button that only dismisses it.
     */
    private void showErrorMessage(int error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }





    /**
     * The NFC, progress and time hooks below are left empty, so tag events have no effect on this
     * screen.
     */
    @Override
    public void displayManifest(ErrorCode ec, TagMessageManifest tagMessageManifest) {

    }

    @Override
    public void messageError(ErrorCode ec, Exception e) {

    }

    @Override
    protected void noNfcHardwareDetected() {

    }

    @Override
    public void onMessageCommandCanceled() {

    }

    @Override
    public void onProgressUpdate(String s, int i, int i1, boolean b) {

    }

    @Override
    protected void onNfcHardwareEnabled(boolean b) {

    }

    @Override
    public void displayMessage(ErrorCode ec, JSONObject jsonObject, ECMMessage ecmMessage) {

    }

    @Override
    protected void discoveredTagMessage() {

    }

    @Override
    public void onTagWithdraw() {

    }

    @Override
    protected void onTimeZoneChanged() {

    }

    @Override
    protected void trueTimeSetup() {

    }
}
