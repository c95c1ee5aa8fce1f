package imc.cloud.cloudsync;

import android.os.AsyncTask;
import android.util.Log;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.util.IDList;
import imc.cloud.util.TagInfoRecordList;
import imc.database.TagInfoRecord;

import java.util.ArrayList;

/**
 * Subclasses supply the local database access; this class compares the local and cloud tag
 * manifests and moves data both ways. Every started() calls countUp(), and each request is closed
 * by one countDown(), either in a failure callback or in the background task that a success
 * callback starts.
 */
public abstract class SyncSubjectData extends CloudCall implements IMCCloudAPIV2.GetSubjectDataManifestCallback, IMCCloudAPIV2.GetTagDataCallback, IMCCloudAPIV2.SendTagDataCallback
{
	/**
	 * Runs the manifest comparison off the main thread. AsyncTask runs either onPostExecute or
	 * onCancelled, never both, so the manifest request is counted down exactly once.
	 */
	public class SubjectDataGetter extends AsyncTask<IDList, Void, Void>
	{
		private TagManifest mCloudSubjectTagManifest;
		private TreatmentRegimenManifest mConfigManifest;
		
		public SubjectDataGetter(TagManifest cloudSubjectTagManifest, TreatmentRegimenManifest configManifest)
		{
			mCloudSubjectTagManifest = cloudSubjectTagManifest;
			mConfigManifest = configManifest;
		}

		@Override
		protected Void doInBackground(IDList... params)
		{
			// Only the first argument is read, so execute() must be given at least one IDList.
			IDList subjectIDs = params[0];
			
			////////////////////////////////////////////////////////
			// Use the TagManifest
			////////////////////////////////////////////////////////

			TagManifest dbStatusTagManifest = getLocalManifest(subjectIDs.getList());
			
			// Define if the db has a subject/tag that the cloud does not have && if db has data for a subject/tag that is newer than what is on the cloud
			
			// THE CLOUD NEEDS RECEIVE THE FOLLOWING SUBJECT/TAG INFORMAITON
			TagManifest.SubjectTagIdsNeededList cloudsSubjectTagList = mCloudSubjectTagManifest.getSubjectTagIDsNeedingUpdate(dbStatusTagManifest, true);
			
			// THE LOCAL DB NEEDS THE FOLLOWING SUBJECT/TAG INFORMATION FROM THE CLOUD 
			TagManifest.SubjectTagIdsNeededList localDbsSubjectTagList = dbStatusTagManifest.getSubjectTagIDsNeedingUpdate(mCloudSubjectTagManifest, true);

			//////////////////////////////////
			// Synchronize
			//////////////////////////////////
			
			// Files who's data is in the database, and at least one of the following is true:
			//     - The file does not exist in the cloud
			//     - The file does exist in the cloud, but is newer than the file in the cloud
			// ->> Send data to cloud

			// Ask the tag manager for the data on the status of the tags that need updated into the cloud.
			for (String subjectID : cloudsSubjectTagList.getSubjects())
			{
				for (String tagID : cloudsSubjectTagList.getTagIDListOfSubject(subjectID).getList())
				{
					TagInfoRecord ecmRecord = getECMRecord(tagID);
					// A tag listed as needed by the cloud may have no local record; such a tag is
					// skipped.
					if (ecmRecord != null)
					{
						// Only a record with the override-delete flag set is uploaded. Any other
						// record listed here is removed from the local database instead of sent.
						if(ecmRecord.getOverrideDelete())
						{
							sendECMRecord(subjectID, ecmRecord);
						}
						else
						{
							deleteECMRecord(ecmRecord);
						}
					}
				}
			}
			
			// Files who does not have data in the database, and at least one of the following is true:
			//     - The file does exist on the cloud and is not currently stored in the database
			//     - The file does exist on the cloud, has data in the database, and is older than the cloud data
			// ->> Receive data from cloud
			for (String subjectID : localDbsSubjectTagList.getSubjects())
			{
				IDList tagIDs = localDbsSubjectTagList.getTagIDListOfSubject(subjectID);
				
				// Sends one request per subject, and its result arrives in getTagDataSuccess.
				getECMData(subjectID, tagIDs);
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void aVoid)
        {
            countDown();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled()
        {
            Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### SubjectDataGetter onCancelled");
            countDown();
            super.onCancelled();
        }
    }
		
	public class ECMDataDBSaver extends AsyncTask<TagInfoRecordList, Void, Void>
	{
		@Override
		protected Void doInBackground(TagInfoRecordList... params)
		{
			TagInfoRecordList ecmDataRecord = params[0];

			saveECMData(ecmDataRecord);

            return null;
		}

        @Override
        protected void onPostExecute(Void aVoid)
        {
            countDown();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled()
        {
            countDown();
            super.onCancelled();
        }
	};
	
	/**
	 * Called on the ECMDataDBSaver background thread, not the main thread.
	 */
	protected abstract void saveECMData(TagInfoRecordList ecmDataRecord);
	
	protected abstract void deleteECMRecord(TagInfoRecord ecmRecord);

	/**
	 * originalDataFileFileID may be null; see sendTagDataSuccess.
	 */
	protected abstract void updateECMRecord(String originalDataFileFileID, String newDataFileFileID, TagInfoRecord ecmRecord);

	protected abstract void getECMData(String subjectID, IDList tagIDs);
	
	protected abstract TagManifest getLocalManifest(ArrayList<String> subjectIDs);

	protected abstract void sendECMRecord(String studyID, TagInfoRecord ecmDataRecord);

	protected abstract TagInfoRecord getECMRecord(String tagID);
	
	// /////////////////////////////////////////////
	// Event Handlers
	// /////////////////////////////////////////////
	
	@Override
	public void started(CommandCode code)
	{
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] started");
        countUp();
	}

	@Override
	public void cancel(CommandCode code)
	{
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] cancel");
		countDown();
	}

	@Override
	public void failed(CommandCode code, CLOUD_API_ERROR_CODE errorCode)
	{
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] failed(1): " + errorCode);
		countDown();
    }

    @Override
    public void invalidState(CommandCode code, IMCCloudAPIV2.APIState currentState, IMCCloudAPIV2.APIState requiredState)
    {
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] invalidState: " + currentState);
        countDown();
    }

    @Override
    public void failed(CommandCode code, CLOUD_APP_ERROR_CODE errorCode)
	{
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] failed(1): " + errorCode);
        countDown();
    }

    @Override
    public void invalidCommand(CommandCode code)
    {
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### [" + code + "] invalidCommand");
        countDown();
    }

	@Override
	public void sendTagDataSuccess(TagInfoRecord ecmRecord, String studyID, String subjectID, String tagID, String originalDataFileFileID, String newDataFileFileID)
	{
		ecmRecord.invalidateOverrideDelete();	// The file has been uploaded to the cloud.
		
		// The record is updated only when the cloud returned a non-null file ID that differs from
		// the old one. For example, null to "B" or "A" to "B" updates it, while "A" to "A" or any
		// ID to null does not.
		if(originalDataFileFileID == null && newDataFileFileID != null)
		{
			updateECMRecord(originalDataFileFileID, newDataFileFileID, ecmRecord);
		}
		else if(originalDataFileFileID != null && newDataFileFileID != null && !newDataFileFileID.contentEquals(originalDataFileFileID))
		{
			updateECMRecord(originalDataFileFileID, newDataFileFileID, ecmRecord);			
		}
		
		// Counts down on every path, whether or not the record was updated.
		countDown();
	}

	@Override
	public void getTagDataSuccess(TagInfoRecordList ecmDataRecord)
	{
        Log.i("medic_debug_cnt", "------------------------------- -------- ========= ###### getTagDataSuccess");
        Log.i("medic_debug_sldpnl", "------------------------------- ### getTagDataSuccess");
        // The count for this request is closed by ECMDataDBSaver when it finishes or is cancelled,
        // not here.
        new ECMDataDBSaver().execute(ecmDataRecord);
	}

	/**
	 * The count for this request is closed when SubjectDataGetter finishes or is cancelled.
	 */
	@Override
	public void getSubjectDataManifestSuccess(String site, IDList subjects, TagManifest subjectTagManifest, TreatmentRegimenManifest configManifest, SubjectsTreatmentRegimenManifest subjectConfigManifest)
	{
		// Data should not be overwritten if the data is newer on the system than what the cloud offers.
		new SubjectDataGetter(subjectTagManifest, configManifest).execute(subjects);
	}

}
