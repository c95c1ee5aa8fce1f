/*
 * Runs a job that copies the cloud's list of study subjects into the local tag database.
 * onStartJob starts DataSyncTask, whose background step first registers with the stored
 * credentials (RegisterConnect) to learn the study and its sites. It then fetches the
 * subject-to-site map for them (GetSubjects) and writes each subject to the database. Each step
 * runs through doCommand, which retries retriable cloud errors after short sleeps. mJobParameters
 * carries the job's parameters from onStartJob to onPostExecute, where jobFinished ends the run.
 */
package imc.cloud.cloudsync.schedualed_sync;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import imc.cloud.R;
import imc.cloud.api.AuthorizationInfo;
import imc.cloud.api.CloudCredentials;
import imc.cloud.api.ConnectionInfo;
import imc.cloud.api.MedicRestAPIHTTP;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RESTAPIInterface;
import imc.cloud.api.RegistrationData;
import imc.cloud.exceptions.AuthenticationRequestException;
import imc.cloud.exceptions.AuthenticationResponseException;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.InternalServerRequestException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.NetworkIOException;
import imc.cloud.exceptions.NoAPIPublicKeysRequestException;
import imc.cloud.exceptions.NotRegisteredException;
import imc.cloud.exceptions.RequestBodyDecodingException;
import imc.cloud.exceptions.ResponseDecodingException;
import imc.cloud.exceptions.UnknownAPIIDRequestException;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.database.TagDBDBInterface;
import imc.database.TagDBManager;
import imc.tag.MessageLogging;
import imc.tag.security.KeyStoreManager;

import java.util.ArrayList;

/***
 *   <p>Jobservice for data sync</p>
 */

public class TestJobService extends JobService
{
    /**
     * Upper bound on the number of tries per command in doCommand.
     */
    public static final int MAX_COMMAND_TRIES = 3;
    /**
     * Base sleep in ms; _doBackOffSleep multiplies it by 1 or 2, giving 500 or 1000 ms.
     */
    public static final int COMMAND_RETRY_BACKOFF_TIME = 500;

    // The run's parameters, handed back to jobFinished when the background task ends.
    private JobParameters mJobParameters;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.i("medic_debug_data_sync", "-------------- onStartJob");

        mJobParameters = params;
        DataSyncTask task = new DataSyncTask();
        task.execute();
        // Returning true tells the scheduler the work continues in the background task after this
        // method returns; the task calls jobFinished when it ends.
        return true;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing; the running task itself is not cancelled here.
        return true;
    }

    /**
     * Acts only when the connection has no authenticator: it connects, then re-registers with the
     * email and password held in the connection's authorization info. It throws
     * NotRegisteredException when connecting leaves no authorization info.
     */
    private void doReconnect(MedicRestAPIHTTP http, ConnectionInfo sConnectionInfo, RESTAPIInterface mRESTAPI, String mCloudBaseURL)
            throws CloudAPIException
    {
        if (sConnectionInfo.getAuthenticator() == null)
        {
            mRESTAPI.connect(http, mCloudBaseURL, sConnectionInfo);
            AuthorizationInfo info = sConnectionInfo.getAuthorizationInfo();
            if (info == null)
            {
                throw new NotRegisteredException();
            }
            mRESTAPI.reRegisterSubjectMemberWithAPIID(http, mCloudBaseURL, info.getEmailAddress(), info.getPassword(), sConnectionInfo);
        }
    }

    /**
     * One cloud command for doCommand: reconnect restores the session before each try, and
     * runCommand does the work and keeps its result for a getter.
     */
    interface CommandCall
    {
        void reconnect() throws CloudAPIException;
        void runCommand() throws CloudAPIException;
    }

    // Runs the command until it succeeds, at most MAX_COMMAND_TRIES times, backing off on retriable errors; true only when every try failed on one
    private boolean doCommand(CommandCall task)
    {
        int i = 0;
        for (; i < MAX_COMMAND_TRIES; i++)
        {
            try
            {
                try
                {
                    // reconnect runs before every try, so a session lost during the previous try
                    // is restored first.
                    task.reconnect();
                    task.runCommand();
                    return false;
                }
                catch(CloudAPIException e)
                {
                    // Every CloudAPIException is logged once here, then rethrown so that the outer
                    // catches can pick a back-off by exception type.
                    MessageLogging.logException(e);
                    throw e;
                }
            }
            catch (AuthenticationResponseException e)
            {
                // Authentication and key-related errors wait 2 × 500 = 1000 ms before the next
                // try; network, decoding and server errors wait 500 ms.
                _doBackOffSleep(2);
            }
            catch (NetworkIOException | ResponseDecodingException | JSONResponseMalformedException e)
            {
                _doBackOffSleep(1);
            }
            catch (NoAPIPublicKeysRequestException | UnknownAPIIDRequestException e)
            {
                _doBackOffSleep(2);
            }
            catch (RequestBodyDecodingException e)
            {
                _doBackOffSleep(1);
            }
            catch (AuthenticationRequestException e)
            {
                _doBackOffSleep(2);
            }
            catch (InternalServerRequestException e)
            {
                _doBackOffSleep(1);
            }
            catch (CloudAPIException e)
            {
                // Any other CloudAPIException stops retrying and returns false, so the caller goes
                // on to read the command's result.
                return false;
            }
        }
        // The loop only ends here after all three tries failed on retriable errors, with i == 3.
        // That differs from MAX_COMMAND_TRIES - 1, which is 2, so the method returns true.
        return (i != MAX_COMMAND_TRIES - 1);
    }

    private void _doBackOffSleep(int multiple)
    {
        try
        {
            // An interrupt only cuts the sleep short; the next try still runs.
            Thread.sleep(multiple * COMMAND_RETRY_BACKOFF_TIME);
        }
        catch (InterruptedException e)
        {

        }
    }
    /**
     * Fetches the subject-to-site map for one study and its list of site IDs; getSubjectSites
     * stays null unless a response contained the map.
     */
    class GetSubjects implements CommandCall
    {
        private RESTAPIInterface mRESTAPI;
        private MedicRestAPIHTTP mHTTP;
        private String mCloudBaseURL;
        private ConnectionInfo sConnectionInfo;
        private CloudCredentials mCloudCredentials;
        private ArrayList<String> mSiteIDList;
        private String mStudyId;
        private SubjectSiteMap mSubjectSites;
        GetSubjects(RESTAPIInterface mRESTAPI, MedicRestAPIHTTP mHTTP, String mCloudBaseURL, ConnectionInfo sConnectionInfo, CloudCredentials mCloudCredentials, String studyId, ArrayList<String> sites)
        {
            this.mRESTAPI = mRESTAPI;
            this.mHTTP = mHTTP;
            this.mCloudBaseURL = mCloudBaseURL;
            this.sConnectionInfo = sConnectionInfo;
            this.mCloudCredentials = mCloudCredentials;
            this.mStudyId = studyId;
            this.mSiteIDList = sites;
        }
        @Override
        public void runCommand() throws CloudAPIException
        {
            Bundle bundle = new Bundle();
            IDList idList = new IDList(mSiteIDList);
            // Uses the authenticator set up by reconnect; the result arrives in the bundle under
            // subject_site_map.
            mRESTAPI.getSubjectSiteMap(mHTTP, mCloudBaseURL, mStudyId, idList, bundle, sConnectionInfo.getAuthenticator());
            if (bundle.containsKey("subject_site_map"))
            {
                mSubjectSites = (SubjectSiteMap) bundle.getSerializable("subject_site_map");
            }
        }

        @Override
        public void reconnect() throws CloudAPIException
        {
            doReconnect(mHTTP, sConnectionInfo, mRESTAPI, mCloudBaseURL);
        }

        public SubjectSiteMap getSubjectSites() {
            return mSubjectSites;
        }
    }
    /**
     * Connects, then registers the subject member with the stored credentials. Its reconnect does
     * nothing because runCommand connects again on every try.
     */
    class RegisterConnect implements CommandCall
    {
        private RESTAPIInterface mRESTAPI;
        private MedicRestAPIHTTP mHTTP;
        private String mCloudBaseURL;
        private ConnectionInfo sConnectionInfo;
        private CloudCredentials mCloudCredentials;
        private RegistrationData mRegistrationData;
        RegisterConnect(RESTAPIInterface mRESTAPI, MedicRestAPIHTTP mHTTP, String mCloudBaseURL, ConnectionInfo sConnectionInfo, CloudCredentials mCloudCredentials)
        {
            this.mRESTAPI = mRESTAPI;
            this.mHTTP = mHTTP;
            this.mCloudBaseURL = mCloudBaseURL;
            this.sConnectionInfo = sConnectionInfo;
            this.mCloudCredentials = mCloudCredentials;
        }
        @Override
        public void reconnect() throws CloudAPIException
        {

        }

        @Override
        public void runCommand() throws CloudAPIException
        {
            mRESTAPI.connect(mHTTP, mCloudBaseURL, sConnectionInfo);

            //  ---- Start connection ----
            if (!mCloudCredentials.isLoginNeeded() && !mCloudCredentials.isPromptForPasswordNeeded())
            {
                String emailAddress = mCloudCredentials.getEmailAddress();
                String password = mCloudCredentials.getPassword();
                Log.i("medic_debug_data_sync", "-------------- email(" + emailAddress + ")");
                if(emailAddress != null && password != null)
                {
                    Bundle bundle = new Bundle();
                    mRESTAPI.registerSubjectMemberWithAPIID(mHTTP, mCloudBaseURL, emailAddress, RESTAPIG2.getIDTokenSub(), password, bundle, sConnectionInfo);
                    // A response without a response entry clears any result left from an earlier
                    // try.
                    if (bundle.containsKey("response"))
                    {
                        mRegistrationData = (RegistrationData) bundle.getSerializable("response");
                    }
                    else
                    {
                        mRegistrationData = null;
                    }
                }
            }
        }

        public RegistrationData getRegistrationData() {
            return mRegistrationData;
        }
    }
    /**
     * Runs the sync off the main thread; onPostExecute then ends the job on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class DataSyncTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            Log.i("medic_debug_data_sync", "----------- DataSyncTask onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context ctx = TestJobService.this.getBaseContext();
            // Without a base context nothing can be built, so the task returns early and
            // onPostExecute still finishes the job.
            if (ctx == null)
            {
                return null;
            }
            KeyStoreManager mKeyStoreManager = new KeyStoreManager(ctx);
            CloudCredentials mCloudCredentials = new CloudCredentials(ctx, mKeyStoreManager);
            ConnectionInfo sConnectionInfo = new ConnectionInfo();
            RESTAPIInterface mRESTAPI = RESTAPIG2.getInstance();
            MedicRestAPIHTTP mHTTP = new MedicRestAPIHTTP();
            String mCloudBaseURL = ctx.getString(R.string.cloud_url);

            TagDBDBInterface tagDB = TagDBManager.getInstance(ctx, mKeyStoreManager);
            // Registers the database as a listener on this run's KeyStoreManager.
            mKeyStoreManager.addKeyStoarListner(tagDB);


            // Connect
            String studyID;
            ArrayList<String> siteIDs;



            RegisterConnect rc = new RegisterConnect(mRESTAPI, mHTTP, mCloudBaseURL, sConnectionInfo, mCloudCredentials);
            // doCommand returns true when every try failed on a retriable error, and the sync then
            // stops.
            if (doCommand(rc))
            {
                return null;
            }
            RegistrationData registrationData = rc.getRegistrationData();
            // Null when registration was skipped or the response carried no data.
            if (registrationData == null)
            {
                return null;
            }
            // The study ID comes from the registration data, and its site list limits the subject
            // query below.
            studyID = registrationData.getStudyID(getBaseContext());
            siteIDs = registrationData.getListOfSites(studyID);



            // Get subjects
            GetSubjects gs = new GetSubjects(mRESTAPI, mHTTP, mCloudBaseURL, sConnectionInfo, mCloudCredentials, studyID, siteIDs);
            if (doCommand(gs))
            {
                return null;
            }
            SubjectSiteMap subjects = gs.getSubjectSites();
            // Null when no response contained subject_site_map.
            if (subjects == null)
            {
                return null;
            }

            for (String subj: subjects.getKeySet())
            {
                // Each subject is stored with the map's study ID and that subject's site, passing
                // false as the last argument.
                tagDB.setSubject(subjects.getStudyId(), subjects.getSite(subj), subj, false);
            }
            tagDB.close();
            mCloudCredentials.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            Log.i("medic_debug_data_sync", "----------- DataSyncTask onPostExecute");
            // Passing false tells the scheduler not to retry this run; the periodic job still
            // fires again on its own schedule.
            jobFinished(mJobParameters, false);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled()
        {
            Log.i("medic_debug_data_sync", "----------- DataSyncTask onCancelled");
            super.onCancelled();
        }
    }

}
