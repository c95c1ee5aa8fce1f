/*
 * Restores regimen alarms when a broadcast arrives, doing the database and credential work off the
 * main thread while a partial wake lock keeps the device awake. onReceive acquires the lock and
 * hands a GetMonitorSubjects processor to OffThreadRunner. That processor releases the lock in
 * both its finished and canceled callbacks. It collects compliance windows from the stored user's
 * own treatment regimens, or from the study's regimen templates when the user has none, and passes
 * them to the alarm database.
 */
package imc.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import imc.cloud.api.CloudCredentials;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.OffThreadRunner;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.database.TagDBDBInterface;
import imc.database.TagDBManager;
import imc.tag.security.KeyStoreManager;

import java.util.ArrayList;

/**
 * Receiver that restores the regimen alarms.<br><br>
 *
 * When a broadcast is recived the receiver loads the compliance windows of the stored user
 * and adds the matching alarms to the alarm database.
 */
public class StartUpBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive( Context context, Intent bootIntent ){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "regimen_notification_alarm:");
        // The lock is not released in this method. The off-thread processor owns it from here on
        // and releases it when it finishes or is canceled.
        wl.acquire();

        OffThreadRunner offThreadRunner = new OffThreadRunner();
        offThreadRunner.execute(new OffThreadRunner.OffThreadRunnerProccessor[]{new GetMonitorSubjects(context, wl)});


    }

    class GetMonitorSubjects implements OffThreadRunner.OffThreadRunnerProccessor{

        private PowerManager.WakeLock mWl;
        private Context mContext;

        GetMonitorSubjects(Context context, PowerManager.WakeLock wl) {
            mWl = wl;
            mContext = context;
        }

        @Override
        public void doProccessing() {
            // Without stored user data, nothing is loaded and no alarms are added.
            if( IMCNotificationManagerDB.isUserDataPresent( mContext ) ){

                String studyID = IMCNotificationManagerDB.getUserStudyId(mContext );
                String userID = IMCNotificationManagerDB.getUserId(mContext);
                KeyStoreManager keyStoreManager = new KeyStoreManager(mContext);
                TagDBDBInterface tagDB = TagDBManager.getInstance( mContext, keyStoreManager );
                CloudCredentials cloudCredentials = new CloudCredentials(mContext, keyStoreManager);
                // Registered before any lookup and removed in the finally block, so the listener
                // does not outlive this run even if a lookup throws.
                keyStoreManager.addKeyStoarListner(tagDB);
                IMCNotificationManagerDB alarmDB = new IMCNotificationManagerDB(mContext);

                try{
                    //get the users subject id
                    String mySubjectID = cloudCredentials.getUsersSubjectId(userID);
                    ArrayList<ComplianceWindow> tempList = new ArrayList<>();


                    // The patient's own regimens take precedence. Study templates are consulted
                    // only when this returns null or an empty list.
                    ArrayList<SubjectTreatmentRegimenRecord> patientTreatments = tagDB.getSubjectsTreatmentRegimen( studyID, mySubjectID);
                    //if this user has a treatment plan already set us it ...
                    if( patientTreatments != null && !patientTreatments.isEmpty()){

                        //get the compilance windows for this treatment
                        for( SubjectTreatmentRegimenRecord record : patientTreatments ){

                            tempList.addAll( record.getTreatmentRegimen().generateComplianceWindows() );
                        }
                    }
                    //... if not try and get the treatmetn plans for this study
                    else{

                        ArrayList<TreatmentRegimenRecord> studyTreatments = tagDB.getTreatmentRegimenTemplate(studyID);

                        if(studyTreatments != null){

                            //look for compilance windows in the treatments and add them to the temp list
                            for (TreatmentRegimenRecord record : studyTreatments) {

                                tempList.addAll(record.getTreatmentRegimen().generateComplianceWindows());
                            }
                        }
                    }

                    // Called even when neither source yields anything, in which case an empty list
                    // is passed.
                    alarmDB.addAlarmsForUser(studyID, userID, tempList);
                }
                finally{
                    // Runs whether or not loading throws, closing both databases and the
                    // credentials and detaching the listeners.
                    alarmDB.close();
                    keyStoreManager.removeKeyStoarListner(tagDB);
                    keyStoreManager.removeKeyStoarListner(cloudCredentials);
                    tagDB.close();
                    cloudCredentials.close();
                }
            }
        }

        @Override
        public void finished() {
            mWl.release();
        }

        @Override
        public void canceled() {
            mWl.release();
        }
    }
}
