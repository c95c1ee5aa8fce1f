package imc.cloud.cloudsync;

import android.util.Log;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.util.IDList;
import imc.cloud.util.OffThreadRunner;
import imc.cloud.util.TagInfoRecordList;
import imc.database.TagInfoRecord;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Syncs tags one subject at a time. Pending cloud fetches are queued in SubjectToTagListMap, and
 * each success or non-fatal failure starts the next fetch. When the queue is empty, onFinished()
 * runs.
 */
public abstract class SyncTagData implements IMCCloudAPIV2.GetSubjectDataManifestCallback, IMCCloudAPIV2.GetTagDataCallback, IMCCloudAPIV2.SendTagDataCallback
{
	/**
	 * Runs on an OffThreadRunner. finished and canceled do nothing because doProccessing itself
	 * starts the fetch chain.
	 */
	private class SubjectDataGetter implements OffThreadRunner.OffThreadRunnerProccessor
	{
		private TagManifest mCloudSubjectTagManifest;
		private String mStudyID;
		private IDList mSubjectIDs;

		public SubjectDataGetter(String studyID, TagManifest cloudSubjectTagManifest, IDList subjectIDs)
		{
			mStudyID = studyID;
			mCloudSubjectTagManifest = cloudSubjectTagManifest;
			mSubjectIDs = subjectIDs;
		}

		@Override
		public void doProccessing()
		{
			synchronized (SubjectToTagListMap)
			{
				mQueueFilling = true;
			}

			////////////////////////////////////////////////////////
			// Use the TagManifest
			////////////////////////////////////////////////////////

			TagManifest localDBsSubjectTagManifest = getTagManifest(mStudyID, mSubjectIDs);

			// Define if the db has a subject/tag that the cloud does not have && if db has data for a subject/tag that is newer than what is on the cloud

			// THE CLOUD NEEDS TO RECEIVE THE FOLLOWING SUBJECT/TAG INFORMATION
			TagManifest.SubjectTagIdsNeededList cloudsSubjectTagList = mCloudSubjectTagManifest.getSubjectTagIDsNeedingUpdate(localDBsSubjectTagManifest, true);

			// THE LOCAL DB NEEDS THE FOLLOWING SUBJECT/TAG INFORMATION FROM THE CLOUD
			TagManifest.SubjectTagIdsNeededList localDbsSubjectTagList = localDBsSubjectTagManifest.getSubjectTagIDsNeedingUpdate(mCloudSubjectTagManifest, true);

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
					TagInfoRecord tagInfoRecord = getTagData(tagID);
					
					if (tagInfoRecord != null)
					{
						// A local record is uploaded if its override-delete flag is set or if the
						// cloud manifest still lists the tag. Otherwise the cloud no longer has
						// it, so the local copy is deleted.
						if(tagInfoRecord.getOverrideDelete() || mCloudSubjectTagManifest.hasTag(tagInfoRecord.getTagID()))
						{
							sendTagData(mStudyID, tagInfoRecord);
						}
						else
						{
							// The cloud has deleted this data file.
							Log.i("sync_ttt", "SubjectDataGetter record overrideDelete = false");
							deleteTagData(tagInfoRecord);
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
				// SubjectIdentifyer defines no equals or hashCode, so keys compare by identity.
				// Each put therefore adds a new entry, even for a study and subject pair that is
				// already queued.
				synchronized (SubjectToTagListMap)
				{
					SubjectToTagListMap.put(new SubjectIdentifyer(mStudyID, subjectID), localDbsSubjectTagList.getTagIDListOfSubject(subjectID));
				}
			}
			
			// Starts the chain only after the whole queue is filled. With nothing to fetch, it
			// goes straight to onFinished().
			synchronized (SubjectToTagListMap)
			{
				mQueueFilling = false;
			}
			runTagDataGetter();
		}

		@Override
		public void finished()
		{
		}

		@Override
		public void canceled()
		{
		}
	}
	
	/**
	 * Pending fetches, keyed by study and subject. An entry is removed when its request is issued,
	 * and an empty map means the sync is done.
	 */
	private HashMap<SubjectIdentifyer, IDList> SubjectToTagListMap = new HashMap<SubjectIdentifyer, IDList>();

	/** True while SubjectDataGetter is filling the queue; guarded by SubjectToTagListMap. */
	private boolean mQueueFilling = false;
	
	//=================================================================================================================
	class SubjectIdentifyer
	{
		String mStudyID;
		String mSubjectID;
		
		SubjectIdentifyer(String studyID, String SubjectID)
		{
			mStudyID = studyID;
			mSubjectID = SubjectID;
		}
	}

	//=================================================================================================================
	public abstract void getTagData(String studyID, String subjectID, IDList tagIDList);

	//=================================================================================================================
	public abstract void onFinished();

	//=================================================================================================================
	public abstract void sendTagData(String studyID, TagInfoRecord tagInfoRecord);

	//=================================================================================================================
	public abstract TagInfoRecord getTagData(String tagID);

    //=================================================================================================================
	public abstract void treatmentRegimenManifestFound(String studyID, TreatmentRegimenManifest treatmentManifest, SubjectsTreatmentRegimenManifest subjectsTreatmentRegimenManifest);

	//=================================================================================================================
	public abstract void deleteTagData(TagInfoRecord tagInfoRecord);

	//=================================================================================================================
	public abstract void tagDataReceived(String studyID, String subjectID, ArrayList<TagInfoRecord> tagInfoRecords);
	
	//=================================================================================================================
	public abstract TagManifest getTagManifest(String studyID, IDList subjectIDs);

	//=================================================================================================================
	class PutTagDataFromCloudToLocalDB implements OffThreadRunner.OffThreadRunnerProccessor
	{
		private TagInfoRecordList mTagInformationRecord;
		
		PutTagDataFromCloudToLocalDB(TagInfoRecordList tagInformationRecord)
		{
			mTagInformationRecord = tagInformationRecord;
		}

		@Override
		public void doProccessing()
		{
			// Put the tag data into the local database.

			for(String studyID : mTagInformationRecord.getSiteSet())
			{
				for(String subjectID : mTagInformationRecord.getSubjectSet(studyID))
				{
					tagDataReceived(studyID, subjectID, mTagInformationRecord.getTagInfoRecords(studyID, subjectID));
				}
			}
		}

		@Override
		public void finished()
		{
			// Success and cancellation both move on to the next subject, so an interrupted
			// database write does not stop the chain.
			runTagDataGetter();
		}

		@Override
		public void canceled()
		{
			runTagDataGetter();
		}
	}

	// /////////////////////////////////////////////
	// Event Handlers
	// /////////////////////////////////////////////

	@Override
	public void started(CommandCode code)
	{
	}

	@Override
	public void cancel(CommandCode code)
	{
		// cancel, invalidState and invalidCommand end the sync at once. Entries that are still
		// queued stay in the map.
		onFinished();
	}

	@Override
	public void failed(CommandCode code, CLOUD_API_ERROR_CODE errorCode)
	{
		// On any error code other than NONE, continue with the next subject.
		if(errorCode != CLOUD_API_ERROR_CODE.NONE)
		{
			runTagDataGetter();
		}
	}

	@Override
	public void invalidState(CommandCode code, IMCCloudAPIV2.APIState currentState, IMCCloudAPIV2.APIState requiredState)
	{
		onFinished();
	}

	@Override
	public void failed(CommandCode code, CLOUD_APP_ERROR_CODE error)
	{
		// An application error skips this subject and goes on to the next.
		runTagDataGetter();
	}

	@Override
	public void invalidCommand(CommandCode code)
	{
		onFinished();
	}

	private void runTagDataGetter()
	{
		synchronized (SubjectToTagListMap)
		{
			if(mQueueFilling)
			{
				return;
			}
			if(!SubjectToTagListMap.isEmpty())
			{
				// Take the next pending subject out of the map.
				SubjectIdentifyer subjectIdentifyer = (SubjectIdentifyer) SubjectToTagListMap.keySet().toArray()[0];
				IDList tagList = SubjectToTagListMap.remove(subjectIdentifyer);

				// Get the tag data.
				getTagData(subjectIdentifyer.mStudyID, subjectIdentifyer.mSubjectID, tagList);
			}
			else
			{
				onFinished();
			}
		}
	}

	@Override
	public void getTagDataSuccess(TagInfoRecordList tagInfoRecord)
	{
        new OffThreadRunner().execute(new PutTagDataFromCloudToLocalDB(tagInfoRecord));
	}

	@Override
	public void getSubjectDataManifestSuccess(String studyID, IDList subjectIDs, TagManifest subjectTagManifest, TreatmentRegimenManifest treatmentManifest, SubjectsTreatmentRegimenManifest subjectTreatmentRegimenManifest)
	{
		// Data should not be overwritten if the data is newer on the system than what the cloud offers.

		treatmentRegimenManifestFound(studyID, treatmentManifest, subjectTreatmentRegimenManifest);

		// treatmentRegimenManifestFound has already run on the callback thread before this
		// off-thread comparison starts.
		new OffThreadRunner().execute(new SubjectDataGetter(studyID, subjectTagManifest, subjectIDs));
	}

}
