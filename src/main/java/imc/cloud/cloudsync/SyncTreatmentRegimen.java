/*
 * Brings the locally held treatment regimen templates and per-subject regimens into line with the
 * manifests returned by the abstract getters. run() starts the comparison on an OffThreadRunner.
 * It deletes local records that appear on a delete list unless they are marked override-delete,
 * then requests every ID on the add lists. A shared counter is set to the number of requests, and
 * each settled request lowers it: a stored success, a cancel, a failure or an invalid-state or
 * invalid-command report. onDone fires when the counter reaches zero, or at once if nothing needs
 * requesting.
 */
package imc.cloud.cloudsync;

import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.cloud.util.OffThreadRunner;

import java.util.ArrayList;

/**
 * Subclasses supply manifest retrieval, the cloud requests, local lookup, storage and deletion,
 * and the onDone notification; this class only decides what to delete and what to fetch, and
 * counts outstanding work.
 */
public
abstract class SyncTreatmentRegimen
                   implements
                   IMCCloudAPIV2.GetSubjectTreatmentRegimenCallback,
                   IMCCloudAPIV2.GetTreatmentRegimenTemplateCallback
{
   // Note: this object gets its strings from
   // 1. local Manifest and Record Lists
   // 2. from cloud Manifest and Record Lists
   // From what comes into this object and using the results it can start follow on gets to the cloud
   // Also after getting records off the cloud then start storing locally
   //----------------------------------------------------------------------------
   private String mStudyID;
   /**
    * Passed unchanged to getSubjectsTreatmentRegimenManifest to choose which subjects' regimens
    * are compared.
    */
   private IDList mSubjectIDs;
   /**
    * Local template manifest given by the caller; null is treated as an empty manifest for
    * mStudyID.
    */
   private TreatmentRegimenManifest mTreatmentRegimenManifest;
   /**
    * Local per-subject manifest; null is treated as an empty manifest for mStudyID.
    */
   private SubjectsTreatmentRegimenManifest mSubjectsTreatmentRegimenManifest;
   //----------------------------------------------------------------------------
   private int mCountCloudCall=0;
   //----------------------------------------------------------------------------
   public SyncTreatmentRegimen( String studyID,
                                IDList  subjectIDs,
                                TreatmentRegimenManifest        treatmentRegimenManifest,
                                SubjectsTreatmentRegimenManifest subjectsTreatmentRegimenManifest )
   {
      mStudyID                       =studyID;
      mSubjectIDs                    =subjectIDs;
      mTreatmentRegimenManifest      =treatmentRegimenManifest;
      mSubjectsTreatmentRegimenManifest=subjectsTreatmentRegimenManifest;
   }
   //----------------------------------------------------------------------------
   public void run()
   {
      // The comparison runs inside the runner's processor, not on the caller's thread.
      OffThreadRunner otr = new OffThreadRunner();
      otr.execute( new GetTreatmentRegimenAndPackageConfigManifest() );
   }
   //----------------------------------------------------------------------------
   abstract
   public SubjectsTreatmentRegimenManifest getSubjectsTreatmentRegimenManifest( String studyID,
                                                                                IDList subjectIDs );
   //----------------------------------------------------------------------------
   abstract
   public void getSubjectTreatmentRegimen( String studyID,
                                                String subjectID );
   //----------------------------------------------------------------------------
   abstract
   public TreatmentRegimenManifest getTreatmentRegimenManifest( String studyID );
   //----------------------------------------------------------------------------
   abstract
   public void getTreatmentRegimenTemplate( String studyID,
                                            String regimenID );
   //----------------------------------------------------------------------------
   abstract
   public TreatmentRegimenRecord getLocalTreatmentRegimenTemplateRecord( String studyID,
                                                                         String regimenID );
   //----------------------------------------------------------------------------
   abstract
   public SubjectTreatmentRegimenRecord getLocalSubjectTreatmentRegimenRecord( String subjectID );
   //----------------------------------------------------------------------------
   abstract
   public void setTreatmentRegimenTemplate( TreatmentRegimenRecord treatmentRegimenRecord );
   //----------------------------------------------------------------------------
   abstract
   public void setSubjectTreatmentRegimen( SubjectTreatmentRegimenRecord subjectTreatmentRegimenRecord );
   //----------------------------------------------------------------------------
   abstract
   public void deleteTreatmentRegimenTemplate( String studyID,
                                               String regimenID );
   //----------------------------------------------------------------------------
   abstract
   public void deleteSubjectTreatmentRegimen(  String subjectID );
   //----------------------------------------------------------------------------
   abstract
   public void onDone();
   //----------------------------------------------------------------------------
   private
   void isDone()
   {
      // Counts down outstanding requests and fires onDone once the count falls to zero or below.
      // For example, two requests set the count to 2: the first settle leaves 1 and the second
      // leaves 0, which calls onDone.
      if(--mCountCloudCall<=0)
      {
         onDone();
      }
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void started( CommandCode commandCode )
   {
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void getSubjectTreatmentRegimenSuccess( SubjectTreatmentRegimenRecord
                                                    subjectTreatmentRegimenRecord )
   {
      // The counter is not lowered here; it is lowered only after the record has been stored, so
      // onDone cannot run before the last record is saved.
      OffThreadRunner
      otr=new OffThreadRunner();
      otr.execute(new PutSubjectTreatmentRegimenFromCloudToLocalDB(subjectTreatmentRegimenRecord));
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void getTreatmentRegimenTemplateSuccess( TreatmentRegimenRecord
                                                     treatmentRegimenRecord )
   {
      // As with subject records, the template is stored by the runner first, and the counter drops
      // only when that store finishes or is canceled.
      OffThreadRunner
      otr=new OffThreadRunner();
      otr.execute(new PutTreatmentRegimenTemplateFromCloudToLocalDB(treatmentRegimenRecord));
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void cancel( CommandCode commandCode )
   {
      // A canceled request counts as settled, so onDone still fires when the remaining requests
      // complete.
      isDone();
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void failed( CommandCode     commandCode,
                CLOUD_API_ERROR_CODE cloudServerErrorCode )
   {
      // A server failure reported with code NONE is not counted as settled; only a real error code
      // lowers the counter.
      if(cloudServerErrorCode!=CLOUD_API_ERROR_CODE.NONE)
      {
         isDone();
      }
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void invalidState( CommandCode       commandCode,
                      IMCCloudAPIV2.APIState expectedAPIState,
                      IMCCloudAPIV2.APIState apiState )
   {
      // An invalid API state ends that request, so it is counted as settled.
      isDone();
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void failed( CommandCode     commandCode,
                CLOUD_APP_ERROR_CODE cloudAppErrorCode )
   {
      // App-level failures are always counted as settled, with no check of the code.
      isDone();
   }
   //----------------------------------------------------------------------------
   @Override
   public
   void invalidCommand( CommandCode commandCode )
   {
      // An invalid command is counted as settled.
      isDone();
   }
   //----------------------------------------------------------------------------
   //----------------------------------------------------------------------------
   //----------------------------------------------------------------------------
   class PutSubjectTreatmentRegimenFromCloudToLocalDB
         implements
         OffThreadRunner.OffThreadRunnerProccessor
   {
      /**
       * The record as received from the cloud, held until the runner stores it.
       */
      private
      SubjectTreatmentRegimenRecord mCloudSubjectTreatmentRegimenRecord;
      //------------------------------------------------------------------------
      PutSubjectTreatmentRegimenFromCloudToLocalDB( SubjectTreatmentRegimenRecord
                                                             cloudSubjectTreatmentRegimenRecord )
      {
         mCloudSubjectTreatmentRegimenRecord=cloudSubjectTreatmentRegimenRecord;
      }
      //------------------------------------------------------------------------
      @Override
      public
      void doProccessing()
      {
         // Hands the cloud record to the subclass for local storage.
         setSubjectTreatmentRegimen(mCloudSubjectTreatmentRegimenRecord);
      }
      //------------------------------------------------------------------------
      @Override
      public
      void finished()
      {
         // Each stored record settles exactly one of the requests counted in mCountCloudCall.
         isDone();
      }
      //------------------------------------------------------------------------
      @Override
      public
      void canceled()
      {
         // A canceled store still settles its request, so the count can reach zero.
         isDone();
      }
   }
   //----------------------------------------------------------------------------
   class PutTreatmentRegimenTemplateFromCloudToLocalDB
         implements
         OffThreadRunner.OffThreadRunnerProccessor
   {
      /**
       * The template received from the cloud, held until the runner stores it.
       */
      private
      TreatmentRegimenRecord  mCloudTreatmentRegimenTemplateRecord;
      //------------------------------------------------------------------------
      PutTreatmentRegimenTemplateFromCloudToLocalDB( TreatmentRegimenRecord
                                                     cloudTreatmentRegimenRecord )
      {
         mCloudTreatmentRegimenTemplateRecord=cloudTreatmentRegimenRecord;
      }
      //------------------------------------------------------------------------
      @Override
      public
      void doProccessing()
      {
         // Hands the cloud template to the subclass for local storage.
         setTreatmentRegimenTemplate(mCloudTreatmentRegimenTemplateRecord);
      }
      //------------------------------------------------------------------------
      @Override
      public
      void finished()
      {
         // Settles one counted template request after the store.
         isDone();
      }
      //------------------------------------------------------------------------
      @Override
      public
      void canceled()
      {
         // A canceled store also settles its request.
         isDone();
      }
   }
   /**
    * Compares manifests, performs local deletions, and issues the cloud fetches. Any onDone comes
    * from doProccessing itself, not from finished.
    */
   class GetTreatmentRegimenAndPackageConfigManifest
         implements
         OffThreadRunner.OffThreadRunnerProccessor
   {
      @Override
      public
      void doProccessing()
      {
         // This is the reference manifest the local one is checked against.
         TreatmentRegimenManifest compare=getTreatmentRegimenManifest(mStudyID);
         TreatmentRegimenManifest mine=mTreatmentRegimenManifest;
         ArrayList<String> deleteListTemplate;
         ArrayList<String> addListTemplate;
         // With no local manifest, an empty one for the study is used, so the comparison still
         // runs on both sides.
         if(mTreatmentRegimenManifest==null)
         {
            mine=new TreatmentRegimenManifest(mStudyID);
         }

         // The same call is run in both directions: local IDs flagged against the reference list
         // become local deletions, and reference IDs flagged against the local list become
         // fetches.
         deleteListTemplate=mine.getRegimenIDsNeedingUpdate(compare.getRegimenList());
         addListTemplate=compare.getRegimenIDsNeedingUpdate(mine.getRegimenList());

         // The subject manifest is limited to mSubjectIDs.
         SubjectsTreatmentRegimenManifest
         compareSubject=getSubjectsTreatmentRegimenManifest(mStudyID,mSubjectIDs);

         SubjectsTreatmentRegimenManifest mineSubject;
         ArrayList<String> deleteListSubject;
         ArrayList<String> addListSubject;

         // A missing local subject manifest is replaced by an empty one for the study, as is done
         // for templates.
         if(mSubjectsTreatmentRegimenManifest==null)
         {
            mineSubject=new SubjectsTreatmentRegimenManifest(mStudyID);
         }
         else
         {
            mineSubject=mSubjectsTreatmentRegimenManifest;
         }

         // Unlike the template case, the whole manifest is passed rather than its regimen list.
         deleteListSubject=mineSubject.getRegimenIDsNeedingUpdate(compareSubject);
         addListSubject=compareSubject.getRegimenIDsNeedingUpdate(mineSubject);

         // ############### delete all the items in the delete list
         // ############### then need to add all the items in the add list

         for (String deleteID : deleteListTemplate)
         {
            // Deletes only a record that exists locally and is not flagged override-delete; an
            // absent record is skipped.
            TreatmentRegimenRecord currentRecord=getLocalTreatmentRegimenTemplateRecord(mStudyID,deleteID);
            if(currentRecord!=null&&!currentRecord.getOverideDelete())
            {
            // check local to see if OverideDelete is set
            //    if it is set then do nothing
            //    if not then delete it.
            deleteTreatmentRegimenTemplate(mStudyID,deleteID);
            }
         }

         // Each ID from the subject delete list is used directly as the subject ID for lookup and
         // deletion.
         for (String deleteID : deleteListSubject)
         {
            // The same override-delete rule applies: absent or flagged records are kept.
            SubjectTreatmentRegimenRecord currentRecord=getLocalSubjectTreatmentRegimenRecord(deleteID);
            if(currentRecord!=null&&!currentRecord.getOverideDelete())
            {
            deleteSubjectTreatmentRegimen(deleteID);
            }
         }
         // ############### after local deletions then do the cloud adds
         if ((addListTemplate!=null&&!addListTemplate.isEmpty())||
             (addListSubject!=null&&!addListSubject.isEmpty()))
         {
            // The full count is set before any request goes out, so an early callback cannot bring
            // it to zero too soon. For example, 2 templates and 3 subjects set it to 5, and onDone
            // follows the fifth settle.
            mCountCloudCall=mCountCloudCall+addListTemplate.size()+addListSubject.size();

            // Each template request settles through one of the callbacks above.
            for (String addID : addListTemplate)
            {
               getTreatmentRegimenTemplate(mStudyID,addID);
            }

            // Subject requests use the study ID together with each ID from the add list.
            for (String addID : addListSubject)
            {
               getSubjectTreatmentRegimen(mStudyID,addID);
            }
         }
         else
         {
            // With nothing to fetch, onDone is called directly and the counter is left untouched.
            onDone();
         }

      }

      /**
       * Performs no completion work, so a canceled comparison does not call onDone from here.
       */
      @Override
      public
      void canceled()
      {
      }
      //------------------------------------------------------------------------
      @Override
      public
      void finished()
      {

      }
   }

}
