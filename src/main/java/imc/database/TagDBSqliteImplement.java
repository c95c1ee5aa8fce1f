/*
 * Stores study subjects, scanned tag records and treatment regimen templates in a local SQLite
 * database, and guards each row with an HMAC-SHA256 digest of its fields that is kept in the same
 * row. Writers fill ContentValues and feed the same fields, in a fixed order, to one shared digest
 * object. They store the Base64 result and call replace. Verifying readers query the row,
 * recompute the digest from the cursor in that same order, and drop any row whose stored digest
 * differs; tag payloads and dose counts are also AES-encrypted before storage. Storing a
 * study-wide regimen template also prunes the study's saved notifications that no longer match its
 * compliance windows, and public methods are synchronized because each digest is one
 * start-update-finalize sequence on the shared object.
 */
package imc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.notification.IMCNotificationManagerDB;
import imc.notification.RegimenNotification;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.MessageLogging;
import imc.tag.security.AESEncryption;
import imc.tag.security.HMACSHA256Digest;
import imc.tag.security.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts both as the SQLiteOpenHelper that creates and upgrades the schema and as the
 * TagDBDBInterface implementation, so schema changes and every read and write path live in this
 * one class.
 */
public class TagDBSqliteImplement extends SQLiteOpenHelper implements TagDBDBInterface
{
    /**
     * Stored in the digest column instead of a digest whenever startDigest returns false, so the
     * row is still written without a real digest.
     */
    private static final String DIG_SIG_NOT_SET                     = "DIG_SIG_NOT_SET";
    /**
     * Encrypts the tag_data and doses_removed blobs on write and decrypts tag_data on read;
     * keyStoreChanged rebuilds it from new keys.
     */
    private AESEncryption mAESEncryption;
    /**
     * A single digest object shared by every reader and writer; each use runs startDigest, then
     * updateDigest calls, then finalizeDigestBase64, so two such sequences must never interleave
     * on it.
     */
    private HMACSHA256Digest mHMACSHA256Digest;
    /**
     * Opened writable once in the constructor and used by every query here; close() closes it.
     */
    private SQLiteDatabase mSQLiteDatabase;
    /**
     * Kept only to open the notification database inside adjustNotification.
     */
    private Context mContext;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old version on the next open,
     * and onUpgrade only has a step for starting versions 0 and 1.
     */
    protected static final int      DATABASE_VERSION        = 2;
    protected static final String   DATABASE_NAME           = "medic_app_data.db";

    protected static final String   SUBJECT_TABLE_NAME                      = "subject";
    protected static final String   TAG_DATA_TABLE_NAME                     = "tag_data";
    protected static final String   TREATMENT_REGIMEN_TABLE_NAME            = "treatment_regimen";
    protected static final String   SUBJECT_TREATMENT_REGIMEN_TABLE_NAME    = "subject_treatment_regimen";

    public static final String SD_COL_NAME_ID                       = "id";
    public static final String SD_COL_NAME_SUBJECT_ID               = "subject_id";
    public static final String SD_COL_NAME_STUDY_NAME               = "study_name";
    public static final String SD_COL_NAME_SITE_NAME                = "site_name";
    public static final String SD_COL_OVERRIDE_DELETION             = "override_deletion";
    public static final String SD_COL_NAME_RECORD_DIGEST            = "record_digest";
    public static final String SD_COL_NAME_STUDY_SUBJECT_NAME       = "study_subject_name";

    public static final String TD_COL_NAME_ID                       = "id";
    public static final String TD_COL_NAME_TAG_ID                   = "tag_id";
    public static final String TD_COL_NAME_PACKAGE_ID               = "package_id";
    public static final String TD_COL_NAME_KIT_ID                   = "kit_id";
    public static final String TD_COL_NAME_SUBJECT_ID               = "subject_id";
    public static final String TD_COL_NAME_SUBJECT_ID_FROM_TAG      = "subject_id_from_tag";
    public static final String TD_COL_NAME_STUDY_ID                 = "study_id";
    public static final String TD_COL_NAME_TAG_LABEL                = "tag_label";
    public static final String TD_COL_NAME_CONFIG_LABEL             = "config_label";
    public static final String TD_COL_NAME_ECM_LABEL                = "ecm_label";
    public static final String TD_COL_NAME_DOSES_REMOVED            = "doses_removed";
    public static final String TD_COL_NAME_TAG_MODE                 = "tag_mode";
    public static final String TD_COL_NAME_TAG_SANE                 = "tag_sane";
    public static final String TD_COL_NAME_FLAGS                    = "flags";
    public static final String TD_COL_NAME_SCAN_UTS                 = "scan_uts";
    public static final String TD_COL_NAME_STORAGE_UTS              = "storage_uts";
    public static final String TD_COL_NAME_TAG_TYPE                 = "tag_type";
    public static final String TD_COL_NAME_TAG_AGE_COUNT            = "tag_age_count";
    public static final String TD_COL_OVERRIDE_DELETION             = "override_deletion";
    public static final String TD_COL_NAME_TAG_DATA                 = "tag_data";
    public static final String TD_COL_NAME_RECORD_DIGEST            = "record_digest";

    public static final String TR_COL_NAME_ID                       = "id";
    public static final String TR_COL_NAME_STUDY_ID                 = "study_id";
    public static final String TR_COL_NAME_REGIMEN_ID               = "regimen_id";
    public static final String TR_COL_NAME_DATA_VERSION             = "data_version";
    public static final String TR_COL_NAME_JWS_DUMP                 = "jws_dump";
    public static final String TR_COL_NAME_FLAGS                    = "flags";
    public static final String TR_COL_NAME_OVERRIDE_DELETION        = "override_deletion";
    public static final String TR_COL_NAME_RECORD_DIGEST            = "digest";

    public static final String STR_COL_NAME_REGIMEN_DB_ID           = "regimen_db_id";
    public static final String STR_COL_NAME_SUBJECT_ID              = "subject_id";
    public static final String STR_COL_NAME_START_TS                = "start_ts";
    public static final String STR_COL_NAME_STOP_TS                 = "stop_ts";

    public static final int ECM_TAG_TYPE_UNKNOWN                    = 0;
    public static final int ECM_TAG_TYPE_MEDIC                      = 1;
    public static final int ECM_TAG_TYPE_ECAP                       = 2;

    /**
     * Cursor positions within TAG_DATA_COLUMN_NAMES; tag_data is the eighteenth entry of that
     * array, hence 17, so reordering the array means changing these constants too.
     */
    private static final int TD_TABLE_TAG_OVERRIDE_DELETION         = 16;
    private static final int TD_TABLE_TAG_DATA_INDEX                = 17;

    /**
     * Positions 1 to 4 of TAG_DATA_COLUMN_NAMES, copied out of a tag row after its digest has
     * matched.
     */
    private static final int TD_TABLE_PACKAGE_ID_INDEX              = 1;
    private static final int TD_TABLE_KIT_ID_INDEX                  = 2;
    private static final int TD_TABLE_SUBJECT_ID_INDEX              = 3;
    private static final int TD_TABLE_STUDY_ID_INDEX                = 4;

    /**
     * Projection for full tag reads: the readers hash positions 0 through 17 in this order and
     * compare the result with position 18, so this order, the write order in setTagData and the
     * index constants above must all agree. subject_id_from_tag is not part of this projection.
     */
    private static final String    TAG_DATA_COLUMN_NAMES[]             = {TD_COL_NAME_TAG_ID,
            TD_COL_NAME_PACKAGE_ID,
            TD_COL_NAME_KIT_ID,
            TD_COL_NAME_SUBJECT_ID,
            TD_COL_NAME_STUDY_ID,
            TD_COL_NAME_TAG_LABEL,
            TD_COL_NAME_CONFIG_LABEL,
            TD_COL_NAME_ECM_LABEL,
            TD_COL_NAME_DOSES_REMOVED,
            TD_COL_NAME_TAG_MODE,
            TD_COL_NAME_TAG_SANE,
            TD_COL_NAME_FLAGS,
            TD_COL_NAME_SCAN_UTS,
            TD_COL_NAME_STORAGE_UTS,
            TD_COL_NAME_TAG_TYPE,
            TD_COL_NAME_TAG_AGE_COUNT,
            TD_COL_OVERRIDE_DELETION,
            TD_COL_NAME_TAG_DATA,
            TD_COL_NAME_RECORD_DIGEST};

    /**
     * Schema step for version 2. It adds subject_id_from_tag with default 0, so rows written
     * before the step read as not taken from the tag. onUpgrade applies it, and so does onCreate
     * on a fresh database.
     */
    private static final String SUBJECT_ID_FROM_TAG_ADDED_DB_V2    = "ALTER TABLE " +
            TAG_DATA_TABLE_NAME +
            " ADD COLUMN " +
            TD_COL_NAME_SUBJECT_ID_FROM_TAG +
            " INTEGER DEFAULT 0";

    /**
     * The tag table is created without subject_id_from_tag, which the ALTER statement above adds.
     * tag_id is unique, so a replace with an existing tag ID overwrites that tag's row. id is an
     * INTEGER primary key that no writer sets, so SQLite assigns it.
     */
    private static final String TABLE_CREATE_TAG_DATA               = "CREATE TABLE " + TAG_DATA_TABLE_NAME + " (" +
                                                        String.format("%s INTEGER NOT NULL, ", TD_COL_NAME_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_TAG_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_PACKAGE_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_KIT_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_SUBJECT_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_STUDY_ID) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_TAG_LABEL) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_CONFIG_LABEL) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_ECM_LABEL) +
                                                        String.format("%s BLOB, ", TD_COL_NAME_DOSES_REMOVED) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_TAG_MODE) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_TAG_SANE) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_FLAGS) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_SCAN_UTS) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_STORAGE_UTS) +
                                                        String.format("%s INTEGER, ", TD_COL_NAME_TAG_TYPE) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_TAG_AGE_COUNT) +
                                                        String.format("%s INTEGER NOT NULL default 0, ", TD_COL_OVERRIDE_DELETION) +
                                                        String.format("%s BLOB, ", TD_COL_NAME_TAG_DATA) +
                                                        String.format("%s VARCHAR, ", TD_COL_NAME_RECORD_DIGEST) +
                                                        String.format("PRIMARY KEY (%s),", TD_COL_NAME_ID) +
                                                        String.format("UNIQUE (%s)", TD_COL_NAME_TAG_ID) +
            ")";


    /**
     * Projection for subject reads; getSubject hashes positions 0 to 3 and compares the result
     * with position 4.
     */
    private static final String SUBJECT_COLUMN_NAMES[]              =
            {SD_COL_NAME_SUBJECT_ID,
             SD_COL_NAME_STUDY_NAME,
             SD_COL_NAME_SITE_NAME,
             SD_COL_OVERRIDE_DELETION,
             SD_COL_NAME_RECORD_DIGEST };
    /**
     * A subject is unique per pair of study name and subject ID, so setSubject with the same pair
     * replaces the earlier row, site name included.
     */
    private static final String TABLE_CREATE_SUBJECT                = "CREATE TABLE " + SUBJECT_TABLE_NAME + " (" +
            String.format("%s INTEGER NOT NULL, ", SD_COL_NAME_ID) +
            String.format("%s VARCHAR, ", SD_COL_NAME_SUBJECT_ID) +
            String.format("%s VARCHAR, ", SD_COL_NAME_STUDY_NAME) +
            String.format("%s VARCHAR, ", SD_COL_NAME_SITE_NAME) +
            String.format("%s INTEGER, ", SD_COL_OVERRIDE_DELETION) +
            String.format("%s VARCHAR, ", SD_COL_NAME_RECORD_DIGEST) +
            String.format("PRIMARY KEY (%s),", SD_COL_NAME_ID) +
            String.format("CONSTRAINT %s UNIQUE (%s,%s)",
                    SD_COL_NAME_STUDY_SUBJECT_NAME,
                    SD_COL_NAME_STUDY_NAME,
                    SD_COL_NAME_SUBJECT_ID) +
            ")";

    /**
     * Positions read by getTreatmentRegimenRecord: 0 study, 1 regimen, 2 JSON dump, 3 data
     * version, 4 flags, 5 override flag, 6 digest.
     */
    private static final String TR_COLUMN_NAMES[]                  =
            { TR_COL_NAME_STUDY_ID,
                    TR_COL_NAME_REGIMEN_ID,
                    TR_COL_NAME_JWS_DUMP,
                    TR_COL_NAME_DATA_VERSION,
                    TR_COL_NAME_FLAGS,
                    TR_COL_NAME_OVERRIDE_DELETION,
                    TR_COL_NAME_RECORD_DIGEST };

    /**
     * Holds regimen templates that apply to a whole study; lookups and deletes select rows by
     * study ID together with regimen ID.
     */
    private static final String TABLE_CREATE_TREATMENT_REGIMEN      = "CREATE TABLE " + TREATMENT_REGIMEN_TABLE_NAME + " (" +
            String.format("%s INTEGER NOT NULL, ", TR_COL_NAME_ID) +
            String.format("%s VARCHAR, ", TR_COL_NAME_STUDY_ID) +
            String.format("%s VARCHAR, ", TR_COL_NAME_REGIMEN_ID) +
            String.format("%s INTEGER, ", TR_COL_NAME_DATA_VERSION) +
            String.format("%s VARCHAR, ", TR_COL_NAME_JWS_DUMP) +
            String.format("%s INTEGER, ", TR_COL_NAME_FLAGS) +
            String.format("%s INTEGER, ", TR_COL_NAME_OVERRIDE_DELETION) +
            String.format("%s VARCHAR, ", TR_COL_NAME_RECORD_DIGEST) +
            String.format("PRIMARY KEY (%s)", TR_COL_NAME_ID) +
            String.format("UNIQUE (%s,%s)",
                    TR_COL_NAME_REGIMEN_ID,
                    TR_COL_NAME_STUDY_ID) +
            ")";

    /**
     * Positions read by getSubjectTreatmentRegimenRecord: 0 regimen DB ID, 1 study, 2 subject, 3
     * regimen, 4 data version, 5 JSON dump, 6 flags, 7 start, 8 stop, 9 override flag, 10 digest.
     * This order differs from the CREATE statement's, and the reader follows this array.
     */
    private static final String STR_COLUMN_NAMES[]                  =
            { STR_COL_NAME_REGIMEN_DB_ID,
                    TR_COL_NAME_STUDY_ID,
                    STR_COL_NAME_SUBJECT_ID,
                    TR_COL_NAME_REGIMEN_ID,
                    TR_COL_NAME_DATA_VERSION,
                    TR_COL_NAME_JWS_DUMP,
                    TR_COL_NAME_FLAGS,
                    STR_COL_NAME_START_TS,
                    STR_COL_NAME_STOP_TS,
                    TR_COL_NAME_OVERRIDE_DELETION,
                    TR_COL_NAME_RECORD_DIGEST };

    /**
     * Per-subject copies of regimens with their start and stop timestamps; regimen_db_id is
     * unique, so a replace with a known regimen DB ID overwrites that row.
     */
    private static final String TABLE_CREATE_SUBJECT_TREATMENT_REGIMEN      = "CREATE TABLE " + SUBJECT_TREATMENT_REGIMEN_TABLE_NAME + " (" +
            String.format("%s INTEGER NOT NULL, ",  TR_COL_NAME_ID) +
            String.format("%s VARCHAR, ",           STR_COL_NAME_REGIMEN_DB_ID) +
            String.format("%s VARCHAR, ",           STR_COL_NAME_SUBJECT_ID) +
            String.format("%s INTEGER, ",           STR_COL_NAME_START_TS) +
            String.format("%s INTEGER, ",           STR_COL_NAME_STOP_TS) +
            String.format("%s VARCHAR, ",           TR_COL_NAME_STUDY_ID) +
            String.format("%s VARCHAR, ",           TR_COL_NAME_REGIMEN_ID) +
            String.format("%s INTEGER, ",           TR_COL_NAME_DATA_VERSION) +
            String.format("%s VARCHAR, ",           TR_COL_NAME_JWS_DUMP) +
            String.format("%s INTEGER, ",           TR_COL_NAME_FLAGS) +
            String.format("%s INTEGER, ",           TR_COL_NAME_OVERRIDE_DELETION) +
            String.format("%s VARCHAR, ",           TR_COL_NAME_RECORD_DIGEST) +
            String.format("PRIMARY KEY (%s)",       TR_COL_NAME_ID) +
            String.format("UNIQUE (%s)",            STR_COL_NAME_REGIMEN_DB_ID) +
            ")";

    /**
     * Stores a study-wide template; the null subject ID makes the notification pruning in
     * adjustNotification run.
     */
    @Override
    public synchronized void setTreatmentRegimenTemplate( TreatmentRegimenRecord trRecord )
    {
        setTreatmentRegimenTemplate(null, trRecord);
    }

    /**
     * Stores a per-subject regimen with a null subject argument, which lets the notification
     * pruning run for it.
     */
    @Override
    public synchronized void setSubjectTreatmentRegimenTemplate( SubjectTreatmentRegimenRecord strRecord )
    {
        setSubjectTreatmentRegimenTemplate(null, strRecord);
    }

    /**
     * The subjectID argument is never stored. It only decides whether notifications are pruned
     * afterwards: null prunes, any other value skips.
     */
    @Override
    public synchronized void setTreatmentRegimenTemplate(String subjectID, TreatmentRegimenRecord trRecord )
    {
        ContentValues values = new ContentValues();

        String  studyID         = trRecord.getStudy();
        String  regimenID       = trRecord.getRegimenID();
        String  jwsDump         = trRecord.getJsonDump();
        int     dataVersion     = trRecord.getDataVersion();
        int     flags           = trRecord.getFlags();
        int     overrideDelete  = trRecord.getOverideDelete() ? 1 : 0;

        Log.i("medic_debug_tr_is", "---------- [v:"+dataVersion+"]study_id("+studyID+") : regimen_id"+regimenID);

        values.put( TR_COL_NAME_STUDY_ID,           studyID );
        values.put( TR_COL_NAME_REGIMEN_ID,         regimenID );
        values.put( TR_COL_NAME_JWS_DUMP,           jwsDump );
        values.put( TR_COL_NAME_DATA_VERSION,       dataVersion );
        values.put( TR_COL_NAME_FLAGS,              flags );
        values.put( TR_COL_NAME_OVERRIDE_DELETION,  overrideDelete );

        // The digest covers the six stored fields in exactly this order, and
        // getTreatmentRegimenRecord repeats that order, so a change here must also be made there.
        if ( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( studyID );
            mHMACSHA256Digest.updateDigest( regimenID );
            mHMACSHA256Digest.updateDigest( jwsDump );
            mHMACSHA256Digest.updateDigest( dataVersion );
            mHMACSHA256Digest.updateDigest( flags );
            mHMACSHA256Digest.updateDigest( overrideDelete );

            values.put( TR_COL_NAME_RECORD_DIGEST, mHMACSHA256Digest.finalizeDigestBase64() );
        }
        else
        {
            // Without a working digest object the row is still saved, carrying the marker instead
            // of a digest.
            values.put( TR_COL_NAME_RECORD_DIGEST, DIG_SIG_NOT_SET );
        }

        // replace runs an INSERT OR REPLACE, so a row that collides on a unique constraint is
        // removed and the new one inserted with a fresh id.
        mSQLiteDatabase.replace( TREATMENT_REGIMEN_TABLE_NAME, null, values );

        // Pruning works from the in-memory record's generated windows, not from the row just
        // written.
        adjustNotification( subjectID, trRecord );
    }

    /**
     * The subject saved is the one inside strRecord. The subjectID argument only decides whether
     * notification pruning runs afterwards.
     */
    @Override
    public synchronized void setSubjectTreatmentRegimenTemplate( String subjectID, SubjectTreatmentRegimenRecord strRecord )
    {
        ContentValues values = new ContentValues();

        String  regimenDBID     = strRecord.getRegimenDBID();
        String  subjectIDTmp    = strRecord.getSubjectID();
        long    startTS         = strRecord.getRawStartTimeStamp();
        long    stopTS          = strRecord.getRawStopTimeStamp();
        String  studyID         = strRecord.getStudy();
        String  regimenID       = strRecord.getRegimenID();
        String  jwsDump         = strRecord.getJsonDump();
        int     dataVersion     = strRecord.getDataVersion();
        int     flags           = strRecord.getFlags();
        int     overrideDelete  = strRecord.getOverideDelete() ? 1 : 0;

        values.put( STR_COL_NAME_REGIMEN_DB_ID,  regimenDBID );
        values.put( STR_COL_NAME_SUBJECT_ID,     subjectIDTmp );
        values.put( STR_COL_NAME_START_TS,       startTS );
        values.put( STR_COL_NAME_STOP_TS,        stopTS );

        Log.i("medic_debug_tr_test","---------- setSubjectTreatmentRegimenTemplate TR_COL_NAME_STUDY_ID: "+studyID);
        values.put( TR_COL_NAME_STUDY_ID,           studyID );
        values.put( TR_COL_NAME_REGIMEN_ID,         regimenID );
        values.put( TR_COL_NAME_JWS_DUMP,           jwsDump );
        values.put( TR_COL_NAME_DATA_VERSION,       dataVersion );
        values.put( TR_COL_NAME_FLAGS,              flags );
        values.put( TR_COL_NAME_OVERRIDE_DELETION,  overrideDelete );

        // Ten fields are hashed in this order; getSubjectTreatmentRegimenRecord reads them from
        // different cursor positions but hashes them in this same order.
        if ( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( regimenDBID );
            mHMACSHA256Digest.updateDigest( subjectIDTmp );
            mHMACSHA256Digest.updateDigest( startTS );
            mHMACSHA256Digest.updateDigest( stopTS );
            mHMACSHA256Digest.updateDigest( studyID );
            mHMACSHA256Digest.updateDigest( regimenID );
            mHMACSHA256Digest.updateDigest( jwsDump );
            mHMACSHA256Digest.updateDigest( dataVersion );
            mHMACSHA256Digest.updateDigest( flags );
            mHMACSHA256Digest.updateDigest( overrideDelete );

            values.put( TR_COL_NAME_RECORD_DIGEST, mHMACSHA256Digest.finalizeDigestBase64() );
        }
        else
            values.put( TR_COL_NAME_RECORD_DIGEST, DIG_SIG_NOT_SET );

        // regimen_db_id is unique, so writing a regimen DB ID that already exists replaces that
        // subject row.
        mSQLiteDatabase.replace( SUBJECT_TREATMENT_REGIMEN_TABLE_NAME, null, values );

        adjustNotification( subjectID, strRecord );
    }

    /**
     * Removes stored notifications of the study that no longer correspond to a compliance window
     * generated from the template. It only runs for study-wide templates, that is, when subjectID
     * is null.
     */
    private void adjustNotification( String subjectID, TreatmentRegimenRecord trRecord )
    {
        if (subjectID != null)
        {
            return;
        }

        String studyID = trRecord.getStudy();

        // The notification database is opened for each call, and the finally block closes it even
        // if generating windows or removing a notification throws.
        IMCNotificationManagerDB imDB = new IMCNotificationManagerDB(mContext);

        // get the study's notifications
        try
        {
            // subjectID is always null at this point, so this asks for the study's notifications
            // that have no subject.
            ArrayList<RegimenNotification> notifyList = imDB.getAllNotifications(studyID, subjectID);
            // Generate the TRECS
            ArrayList<ComplianceWindow> trecList = trRecord.getTreatmentRegimen().generateComplianceWindows();

            // check if any notifications are outdated
            for (RegimenNotification notification : notifyList)
            {
                // is this trec still valid?
                int index = trecList.indexOf(notification);
                // indexOf calls notification.equals on each window, so RegimenNotification's
                // equals decides the match. A matched notification is kept only if
                // isMatchingComplianceWindow also agrees; otherwise, and when nothing matches, it
                // is removed from the database.
                if (index >= 0)
                {
                    if (!notification.isMatchingComplianceWindow(trecList.get(index)))
                    {
                        // not similar, delete
                        imDB.removeNotification(notification);
                    }
                }
                else // notification must be deleted
                {
                    imDB.removeNotification(notification);
                }
            }
        }
        finally
        {
            imDB.close();
        }
    }

    /**
     * Same pruning for a per-subject regimen record, using the compliance windows generated from
     * that record's own regimen.
     */
    private void adjustNotification( String subjectID, SubjectTreatmentRegimenRecord strRecord )
    {
        if (subjectID != null)
        {
            return;
        }

        String studyID = strRecord.getStudy();

        IMCNotificationManagerDB imDB = new IMCNotificationManagerDB(mContext);

        // get the study's notifications
        try
        {
            ArrayList<RegimenNotification> notifyList = imDB.getAllNotifications(studyID, subjectID);
            // Generate the TRECS
            ArrayList<ComplianceWindow> trecList = strRecord.getTreatmentRegimen().generateComplianceWindows();

            // check if any notifications are outdated
            for( RegimenNotification notification : notifyList )
            {
                // is this trec still valid?
                int index = trecList.indexOf( notification );
                if( index >= 0 )
                {
                    if (!notification.isMatchingComplianceWindow(trecList.get(index)))
                    {
                        // not similar, delete
                        imDB.removeNotification(notification);
                    }
                }
                else // notification must be deleted
                {
                    imDB.removeNotification(notification);
                }
            }
        }
        finally
        {
            imDB.close();
        }
    }

    /**
     * Rebuilds a template from a cursor already positioned on a row laid out as TR_COLUMN_NAMES.
     * It returns null when the digest cannot start or the recomputed digest differs from the
     * stored one.
     */
    private TreatmentRegimenRecord getTreatmentRegimenRecord( Cursor cursor )
    {
        String  studyID         = cursor.getString( 0 );
        String  regimenID       = cursor.getString( 1 );
        String  jsonDump        = cursor.getString( 2 );
        int     dataVersion     = cursor.getInt( 3 );
        int     flags           = cursor.getInt( 4 );
        int     overrideDelete  = cursor.getInt( 5 );
        String  digest          = cursor.getString( 6 );

        // Hashes in the same order as setTreatmentRegimenTemplate; data version, flags and
        // override flag are hashed as ints, exactly as they were written.
        if ( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( studyID );
            mHMACSHA256Digest.updateDigest( regimenID );
            mHMACSHA256Digest.updateDigest( jsonDump );
            mHMACSHA256Digest.updateDigest( dataVersion );
            mHMACSHA256Digest.updateDigest( flags );
            mHMACSHA256Digest.updateDigest( overrideDelete );

            if ( digest.equals( mHMACSHA256Digest.finalizeDigestBase64() ) == true )
            {
                TreatmentRegimenRecord trRecord = new TreatmentRegimenRecord( studyID, regimenID, jsonDump, dataVersion, flags, overrideDelete );

                return trRecord;
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * Reads by STR_COLUMN_NAMES positions, for example start timestamp at 7 and JSON dump at 5,
     * and returns null unless the stored digest matches.
     */
    private SubjectTreatmentRegimenRecord getSubjectTreatmentRegimenRecord( Cursor cursor )
    {
        String  regimenDBID     = cursor.getString( 0 );
        String  subjectID       = cursor.getString( 2 );
        long    startTS         = cursor.getLong( 7 );
        long    stopTS          = cursor.getLong( 8 );
        String  studyID         = cursor.getString( 1 );
        String  regimenID       = cursor.getString( 3 );
        String  jsonDump        = cursor.getString( 5 );
        int     dataVersion     = cursor.getInt( 4 );
        int     flags           = cursor.getInt( 6 );
        int     overrideDelete  = cursor.getInt( 9 );
        String  digest          = cursor.getString( 10 );

        // The hash order is regimen DB ID, subject, start, stop, study, regimen, dump, version,
        // flags, override, matching setSubjectTreatmentRegimenTemplate rather than cursor order.
        if ( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( regimenDBID );
            mHMACSHA256Digest.updateDigest( subjectID );
            mHMACSHA256Digest.updateDigest( startTS );
            mHMACSHA256Digest.updateDigest( stopTS );
            mHMACSHA256Digest.updateDigest( studyID );
            mHMACSHA256Digest.updateDigest( regimenID );
            mHMACSHA256Digest.updateDigest( jsonDump );
            mHMACSHA256Digest.updateDigest( dataVersion );
            mHMACSHA256Digest.updateDigest( flags );
            mHMACSHA256Digest.updateDigest( overrideDelete );

            if ( digest.equals( mHMACSHA256Digest.finalizeDigestBase64() ) == true )
            {
                SubjectTreatmentRegimenRecord strRecord = new SubjectTreatmentRegimenRecord( regimenDBID, studyID, subjectID, startTS, stopTS, regimenID, jsonDump, dataVersion, flags, overrideDelete, null );

                return strRecord;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the verified template for one study and regimen ID. It returns null when the query
     * fails, nothing matches or the digest check fails.
     */
    @Override
    public synchronized TreatmentRegimenRecord getTreatmentRegimenTemplate( String studyID, String regimenID )
    {
        String columnNames[] = TR_COLUMN_NAMES;

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                    TREATMENT_REGIMEN_TABLE_NAME,
                    columnNames,
                    TR_COL_NAME_STUDY_ID + " = ? AND " + TR_COL_NAME_REGIMEN_ID + " = ?",
                    new String[]{studyID, regimenID},
                    null,
                    null,
                    null);
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return null;
        }

        if ( cursor.getCount() == 0 )
        {
            cursor.close();

            return null;
        }

        // The query has no ORDER BY, so if several rows match, this takes whichever one SQLite
        // returns last.
        cursor.moveToLast();

        TreatmentRegimenRecord trRecord = getTreatmentRegimenRecord( cursor );

        cursor.close();

        return trRecord;
    }

    /**
     * Collects every verified template of the study. Rows that fail the check are skipped, so the
     * list can be shorter than the row count; a query failure yields an empty list.
     */
    @Override
    public synchronized ArrayList<TreatmentRegimenRecord> getTreatmentRegimenTemplate( String studyID )
    {
        ArrayList<TreatmentRegimenRecord> trList = new ArrayList<TreatmentRegimenRecord>();

        Cursor cursor;
        String columnNames[] = TR_COLUMN_NAMES;

        try
        {
            cursor = mSQLiteDatabase.query( TREATMENT_REGIMEN_TABLE_NAME, columnNames, TR_COL_NAME_STUDY_ID + " = ?", new String[]{ studyID }, null, null, null );
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return trList;
        }

        int cursorCount = cursor.getCount();

        if ( cursorCount == 0 )
        {
            cursor.close();

            return trList;
        }

        cursor.moveToFirst();

        // Each pass reads the row the cursor is on, and moveToNext then advances it for the
        // helper's next read.
        for ( int cursorIndex = 0; cursorIndex < cursor.getCount(); cursorIndex++ )
        {
            TreatmentRegimenRecord trRecord = getTreatmentRegimenRecord( cursor );

            if ( trRecord != null )
                trList.add( trRecord );

            cursor.moveToNext();
        }

        cursor.close();

        return trList;
    }

    /**
     * Returns the verified per-subject regimens for one study and subject, skipping rows that fail
     * the digest check; a query failure or no match yields an empty list.
     */
    @Override
    public synchronized ArrayList<SubjectTreatmentRegimenRecord> getSubjectsTreatmentRegimen( String studyID, String subjectID )
    {
        ArrayList<SubjectTreatmentRegimenRecord> strList = new ArrayList<SubjectTreatmentRegimenRecord>();

        Cursor cursor;
        String columnNames[] = STR_COLUMN_NAMES;

        try
        {
            cursor = mSQLiteDatabase.query( SUBJECT_TREATMENT_REGIMEN_TABLE_NAME, columnNames, TR_COL_NAME_STUDY_ID + " = ? AND " + STR_COL_NAME_SUBJECT_ID + " = ?", new String[]{ studyID, subjectID }, null, null, null );
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return strList;
        }

        int cursorCount = cursor.getCount();

        if ( cursorCount == 0 )
        {
            cursor.close();

            return strList;
        }

        cursor.moveToFirst();

        for (int cursorIndex = 0; cursorIndex < cursor.getCount(); cursorIndex++)
        {
            SubjectTreatmentRegimenRecord strRecord = getSubjectTreatmentRegimenRecord( cursor );

            if (strRecord != null)
                strList.add(strRecord);

            cursor.moveToNext();
        }

        cursor.close();

        return strList;
    }

    /**
     * Looks up one per-subject regimen by its unique regimen DB ID. String.valueOf turns a null ID
     * into the text null, so a null argument matches only a row holding that text.
     */
    @Override
    public synchronized SubjectTreatmentRegimenRecord getSubjectsTreatmentRegimen( String regimenDBID )
    {
        String columnNames[] = STR_COLUMN_NAMES;

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                                           SUBJECT_TREATMENT_REGIMEN_TABLE_NAME,
                                           columnNames,
                                           STR_COL_NAME_REGIMEN_DB_ID + " = ? ",
                                           new String[]{ String.valueOf( regimenDBID ) },
                                           null,
                                           null,
                                           null );
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return null;
        }

        if ( cursor.getCount() == 0 )
        {
            cursor.close();

            return null;
        }

        cursor.moveToLast();

        SubjectTreatmentRegimenRecord strRecord = getSubjectTreatmentRegimenRecord( cursor );

        cursor.close();

        return strRecord;
    }

    /**
     * Lists the regimen ID and data version of each template row for the study, without digest
     * verification. The study ID is quoted into the SQL by sqlEscapeString, so a null ID becomes
     * the literal 'null'.
     */
    @Override
    public synchronized TreatmentRegimenManifest getTreatmentRegimenManifest( String studyID )
    {
        String columnNames[]                = { TR_COL_NAME_REGIMEN_ID, TR_COL_NAME_DATA_VERSION };
        TreatmentRegimenManifest manifest   = new TreatmentRegimenManifest( studyID );

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                    TREATMENT_REGIMEN_TABLE_NAME,
                    columnNames,
                    TR_COL_NAME_STUDY_ID + " = " + DatabaseUtils.sqlEscapeString( String.valueOf( studyID ) ),
                    null,
                    null,
                    null,
                    null);
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );
            e.printStackTrace();

            return manifest;
        }

        int cursorCount = cursor.getCount();

        if ( cursorCount == 0 )
        {
            cursor.close();

            return manifest;
        }

        cursor.moveToFirst();

        String regimenID;
        int dataVersion;

        for (int cursorIndex = 0; cursorIndex < cursor.getCount(); cursorIndex++)
        {
            regimenID = cursor.getString( 0 );
            dataVersion = cursor.getInt( 1 );

            manifest.addManifestRow( regimenID, dataVersion );

            cursor.moveToNext();
        }

        cursor.close();

        return manifest;
    }

    /**
     * Builds the manifest from the study's rows for the listed subjects only, without
     * verification. Each row adds its subject ID (position 2), regimen DB ID and data version, and
     * an empty subject list produces IN (), which matches nothing.
     */
    @Override
    public synchronized SubjectsTreatmentRegimenManifest getSubjectTreatmentRegimenManifest( String studyID, ArrayList<String> subjectIDArray )
    {
        String columnNames[]                                = { STR_COL_NAME_REGIMEN_DB_ID, TR_COL_NAME_DATA_VERSION, STR_COL_NAME_SUBJECT_ID };
        SubjectsTreatmentRegimenManifest subjectsManifest   = new SubjectsTreatmentRegimenManifest( studyID );

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                    SUBJECT_TREATMENT_REGIMEN_TABLE_NAME,
                    columnNames,
                    TR_COL_NAME_STUDY_ID + " = " + DatabaseUtils.sqlEscapeString( String.valueOf( studyID ) ) + " AND " + listToClause(STR_COL_NAME_SUBJECT_ID, subjectIDArray),
                    null,
                    null,
                    null,
                    null);
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return subjectsManifest;
        }

        int cursorCount = cursor.getCount();

        if ( cursorCount == 0 )
        {
            cursor.close();

            return subjectsManifest;
        }

        cursor.moveToFirst();

        String  regimenDBID;
        int     dataVersion;

        for (int cursorIndex = 0; cursorIndex < cursor.getCount(); cursorIndex++)
        {
            regimenDBID = cursor.getString( 0 );
            dataVersion = cursor.getInt( 1 );

            subjectsManifest.addManifestRow( cursor.getString( 2 ), regimenDBID, dataVersion );

            cursor.moveToNext();
        }

        cursor.close();

        return subjectsManifest;
    }

    /**
     * Deletes only the template row; per-subject copies and stored notifications are left
     * untouched.
     */
    @Override
    public synchronized void deleteTreatmentRegimen( String studyID, String regimenID )
    {
        mSQLiteDatabase.delete( TREATMENT_REGIMEN_TABLE_NAME, TR_COL_NAME_STUDY_ID + " = ? AND " + TR_COL_NAME_REGIMEN_ID + " = ?", new String[]{ studyID, regimenID } );
    }

    /**
     * Removes the per-subject regimen with this regimen DB ID; at most one can exist because the
     * column is unique.
     */
    @Override
    public synchronized void deleteSubjectTreatmentRegimens( String regimenDBID )
    {
        mSQLiteDatabase.delete( SUBJECT_TREATMENT_REGIMEN_TABLE_NAME, STR_COL_NAME_REGIMEN_DB_ID + " = ?", new String[]{ String.valueOf( regimenDBID ) } );
    }

    /**
     * Opens the database at the current schema version.
     */
    public TagDBSqliteImplement( Context context, KeyStoreManager keyStoreManager )
    {
        this(context, keyStoreManager, DATABASE_VERSION);
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade before the keys below are loaded, so those
     * callbacks must not use the crypto fields. The AES key is passed as text, while its salt and
     * the digest key are passed as byte arrays.
     */
    protected TagDBSqliteImplement( Context context, KeyStoreManager keyStoreManager, int version )
    {
        super( context, DATABASE_NAME, null, version );

        mContext = context;
        mSQLiteDatabase = getWritableDatabase();

        mAESEncryption      = new AESEncryption( keyStoreManager.getKeyStore().getDBPrivateKey().toString(), keyStoreManager.getKeyStore().getDBPrivateKeySalt().toByteArray() );
        mHMACSHA256Digest   = new HMACSHA256Digest( keyStoreManager.getKeyStore().getDBDigestPrivateKey().toByteArray() );
    }

    /**
     * Closes the held database handle first, then lets the helper close its own.
     */
    @Override
    public synchronized void close()
    {
        mSQLiteDatabase.close();

        super.close();
    }

    /**
     * Creates all four tables, then runs the upgrade path from version 0, so a fresh database also
     * receives the columns that upgrade steps add.
     */
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL( TABLE_CREATE_SUBJECT );
        db.execSQL( TABLE_CREATE_TAG_DATA );
        db.execSQL( TABLE_CREATE_TREATMENT_REGIMEN );
        db.execSQL( TABLE_CREATE_SUBJECT_TREATMENT_REGIMEN );

        // Without this call a new install would lack subject_id_from_tag, which the tag manifest
        // query selects.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onOpen( SQLiteDatabase db )
    {
        super.onOpen( db );
    }

    /**
     * Steps are chosen by starting version: a database at 0 or 1 gains subject_id_from_tag. A
     * later schema version would need its own branch.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        if(oldVersion == 0 || oldVersion == 1)
        {
            db.execSQL(SUBJECT_ID_FROM_TAG_ADDED_DB_V2);
        }
    }

    /***
     * Get a manifest of the tags of the given study and subjects
     * @return The manifest
     */
    @Override
    public synchronized TagManifest getTagManifest( String studyID, ArrayList<String> subjectIDArray )
    {
        // Manifest rows are built, unverified, from these eight columns; position 3,
        // subject_id_from_tag, becomes true for any value of 1 or more.
        String columnNames[] = {
                TD_COL_NAME_TAG_ID,
                TD_COL_NAME_TAG_AGE_COUNT,
                TD_COL_NAME_SUBJECT_ID,
                TD_COL_NAME_SUBJECT_ID_FROM_TAG,
                TD_COL_NAME_PACKAGE_ID,
                TD_COL_NAME_KIT_ID,
                TD_COL_NAME_CONFIG_LABEL,
                TD_COL_NAME_ECM_LABEL,
        };

        // This query sits outside any try block, so a query error reaches the caller. An empty
        // subject list gives IN () and therefore an empty manifest.
        Cursor cursor = mSQLiteDatabase.query(
                TAG_DATA_TABLE_NAME,
                columnNames,
                TD_COL_NAME_STUDY_ID + " = " + DatabaseUtils.sqlEscapeString( String.valueOf( studyID ) ) + " AND " + listToClause(TD_COL_NAME_SUBJECT_ID, subjectIDArray),
                null,
                null,
                null,
                null );

        TagManifest manifest = new TagManifest( TagManifest.DATA_LOCATION.LOCAL );

        // On an empty result the loop does not run, so the manifest is returned with no rows.
        cursor.moveToFirst();

        for( int cursorLoop = 0; cursorLoop < cursor.getCount(); cursorLoop++ )
        {
            manifest.addManifestRow(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3)>=1,
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7) );

            cursor.moveToNext();
        }

        cursor.close();

        return manifest;
    }

    /**
     * Returns the decrypted, verified tags of one study subject. Rows whose digest over positions
     * 0 to 17 differs from position 18, or whose decrypted payload the storage factory cannot
     * parse, are left out without notice.
     */
    @Override
    public synchronized ArrayList<TagInfoRecord> getSubjectTags( String studyID, String subjectID )
    {
        ArrayList<TagInfoRecord> tagList = new ArrayList<TagInfoRecord>();

        Cursor cursor;
        String columnNames[] = TAG_DATA_COLUMN_NAMES;
        cursor = mSQLiteDatabase.query(
                TAG_DATA_TABLE_NAME,
                columnNames,
                TD_COL_NAME_STUDY_ID + " = ? AND " + TD_COL_NAME_SUBJECT_ID + " = ?",
                new String[]{ studyID, subjectID },
                null,
                null,
                null);

        cursor.moveToFirst();
        for (int cursorIndex = 0; cursorIndex < cursor.getCount(); cursorIndex++)
        {
            // If the digest cannot start, that row is skipped, but the cursor still advances and
            // the loop continues.
            if (mHMACSHA256Digest.startDigest() == true)
            {
                mHMACSHA256Digest.updateDigest(cursor.getString(0));
                mHMACSHA256Digest.updateDigest(cursor.getString(1));
                mHMACSHA256Digest.updateDigest(cursor.getString(2));
                mHMACSHA256Digest.updateDigest(cursor.getString(3));
                mHMACSHA256Digest.updateDigest(cursor.getString(4));
                mHMACSHA256Digest.updateDigest(cursor.getString(5));
                mHMACSHA256Digest.updateDigest(cursor.getString(6));
                mHMACSHA256Digest.updateDigest(cursor.getString(7));
                mHMACSHA256Digest.updateDigest(cursor.getBlob(8));
                mHMACSHA256Digest.updateDigest(cursor.getInt(9));
                mHMACSHA256Digest.updateDigest(cursor.getInt(10));
                mHMACSHA256Digest.updateDigest(cursor.getInt(11));
                mHMACSHA256Digest.updateDigest(cursor.getLong(12));
                mHMACSHA256Digest.updateDigest(cursor.getLong(13));
                mHMACSHA256Digest.updateDigest(cursor.getInt(14));
                mHMACSHA256Digest.updateDigest(cursor.getString(15));
                mHMACSHA256Digest.updateDigest(cursor.getInt(TD_TABLE_TAG_OVERRIDE_DELETION));

                mHMACSHA256Digest.updateDigest(cursor.getBlob(TD_TABLE_TAG_DATA_INDEX));

                // Only a matching digest lets the row be decrypted and added; the blob hashed at
                // position 17 is the encrypted form.
                if (cursor.getString(18).equals(mHMACSHA256Digest.finalizeDigestBase64()) == true)
                {
                    String packageID= cursor.getString(TD_TABLE_PACKAGE_ID_INDEX);
                    String kitID = cursor.getString(TD_TABLE_KIT_ID_INDEX);
                    String subjectIDFromDB = cursor.getString(TD_TABLE_SUBJECT_ID_INDEX);
                    String studyIDFromDB = cursor.getString(TD_TABLE_STUDY_ID_INDEX);
                    byte tagDataArray[] = cursor.getBlob(TD_TABLE_TAG_DATA_INDEX);
                    tagDataArray = mAESEncryption.decrypt(tagDataArray);
                    int overrideDelete = cursor.getInt(TD_TABLE_TAG_OVERRIDE_DELETION);

                    TagMessageStorage tagMsgStorage = TagStorageFactory.getTagMessageStorage(tagDataArray);

                    // A null result from the storage factory means the payload could not be turned
                    // into tag storage, so the row is dropped.
                    if(tagMsgStorage != null)
                    {
                        TagInfoRecord tagInfoRecord = new TagInfoRecord(studyIDFromDB, subjectIDFromDB, packageID, kitID, tagMsgStorage, overrideDelete != 0);
                        tagList.add(tagInfoRecord);
                    }
                }
            }
            cursor.moveToNext();
        }

        cursor.close();

        return tagList;
    }

    /**
     * Writes one scanned tag. It encrypts the serialized storage and the dose count, picks the
     * subject ID, and digests eighteen stored values in the order that getTagData and
     * getSubjectTags hash them back.
     */
    @Override
    public synchronized void setTagData(TagInfoRecord tagInfoRecord )
    {
        ECMMessage tagMessage = tagInfoRecord.getTagMessage();
        TagMessageStorage tagMsgStorage = tagInfoRecord.getTagMessageStorage();

        ContentValues values = new ContentValues();

        // The storage is serialized and encrypted before the message check below, so a null
        // storage fails here before that check is reached.
        byte tagDataArray[] = mAESEncryption.encrypt(tagMsgStorage.getSerializedBytes());

        if(tagMessage == null)
        {
            // A record without a tag message is rejected before any column is filled or written.
            throw new NullPointerException();
        }

        int tagType;

        // A missing dose count is stored as 0.
        Integer doses = tagMessage.getDoseCount();
        if(doses == null)
        {
            doses = 0;
        }
        // The count is packed as four big-endian bytes, for example 5 becomes 00 00 00 05, and
        // only the encrypted form is stored and hashed.
        byte[] intDosesArray = ByteBuffer.allocate(4).putInt(doses).array();

        byte dosesRemoved[] = mAESEncryption.encrypt(intDosesArray);

        // If both checks were true, the Medic type wins because it is tested first.
        if ( tagMessage.isMedicECM() )
        {
            tagType = ECM_TAG_TYPE_MEDIC;
        }
        else if( tagMessage.isECapECM() )
        {
            tagType = ECM_TAG_TYPE_ECAP;
        }
        else
        {
            tagType = ECM_TAG_TYPE_UNKNOWN;
        }

        String subjectID;
        boolean subjectIDFromTag;

        // A non-null, non-empty patient ID from the tag wins and sets the flag to 1. A null or
        // empty one falls back to the record's subject ID with the flag at 0.
        String tagSubjectID = tagInfoRecord.getTagMessage().getPatientID();
        if(tagSubjectID != null && (tagSubjectID == null || !tagSubjectID.isEmpty()))
        {
            subjectIDFromTag = true;
            subjectID = tagSubjectID;
        }
        else
        {
            subjectIDFromTag = false;
            subjectID = tagInfoRecord.getSubjectID();
        }

        // When RESTAPIG2.enabled is set, the record's subject ID is always used and the flag is 0,
        // whatever the tag carries.
        if(RESTAPIG2.enabled)
        {
            subjectIDFromTag = false;
            subjectID = tagInfoRecord.getSubjectID();
        }

        int overrideDelete = tagInfoRecord.getOverrideDelete() ? 1 : 0;

        values.put( TD_COL_NAME_TAG_ID,             tagMessage.getECMID() );
        values.put( TD_COL_NAME_PACKAGE_ID,         tagInfoRecord.getPackageID() );
        values.put( TD_COL_NAME_KIT_ID,             tagInfoRecord.getKitID() );
        values.put( TD_COL_NAME_SUBJECT_ID,         subjectID );
        values.put( TD_COL_NAME_SUBJECT_ID_FROM_TAG,subjectIDFromTag ? 1 : 0 );
        values.put( TD_COL_NAME_STUDY_ID,           tagInfoRecord.getStudyID() );
        values.put( TD_COL_NAME_TAG_LABEL,          tagMessage.getTagLabel() );
        values.put( TD_COL_NAME_CONFIG_LABEL,       tagMessage.getConfigLabel() );
        values.put( TD_COL_NAME_ECM_LABEL,          tagMessage.getECMLabel() );
        values.put( TD_COL_NAME_DOSES_REMOVED,      dosesRemoved );
        values.put( TD_COL_NAME_TAG_MODE,           tagMessage.getTagMode().getValue() );
        values.put( TD_COL_NAME_TAG_SANE,           tagMessage.isTagSane() ? 1 : 0   );
        // flags and storage_uts are always written as 0 here, and the digest below hashes those
        // same constants so that readers can verify them.
        values.put( TD_COL_NAME_FLAGS,              0   );
        values.put( TD_COL_NAME_SCAN_UTS,           tagMessage.getFinalizedTimestamp() );
        values.put( TD_COL_NAME_STORAGE_UTS,        0L );
        values.put( TD_COL_NAME_TAG_TYPE,           tagType );
        // The age count is stored as base-16 text, for example 255 becomes ff, and readers hash
        // that string as stored.
        values.put( TD_COL_NAME_TAG_AGE_COUNT,      tagMessage.getTagAgeCount().toString(16) );
        values.put( TD_COL_OVERRIDE_DELETION,       overrideDelete );
        values.put( TD_COL_NAME_TAG_DATA,           tagDataArray );

        // The hash takes the values that go into the row, in TAG_DATA_COLUMN_NAMES order.
        // subject_id_from_tag is stored but not hashed.
        if ( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( tagMessage.getECMID() );
            mHMACSHA256Digest.updateDigest( tagInfoRecord.getPackageID() );
            mHMACSHA256Digest.updateDigest( tagInfoRecord.getKitID() );
            mHMACSHA256Digest.updateDigest( subjectID );
            mHMACSHA256Digest.updateDigest( tagInfoRecord.getStudyID() );
            mHMACSHA256Digest.updateDigest( tagMessage.getTagLabel() );
            mHMACSHA256Digest.updateDigest( tagMessage.getConfigLabel() );
            mHMACSHA256Digest.updateDigest( tagMessage.getECMLabel() );
            mHMACSHA256Digest.updateDigest( dosesRemoved );
            mHMACSHA256Digest.updateDigest( tagMessage.getTagMode().getValue() );
            mHMACSHA256Digest.updateDigest( tagMessage.isTagSane() ? 1 : 0  );
            mHMACSHA256Digest.updateDigest( 0  );
            mHMACSHA256Digest.updateDigest( tagMessage.getFinalizedTimestamp()  );
            mHMACSHA256Digest.updateDigest( 0L  );
            mHMACSHA256Digest.updateDigest( tagType  );
            mHMACSHA256Digest.updateDigest( tagMessage.getTagAgeCount().toString(16)  );
            mHMACSHA256Digest.updateDigest( overrideDelete  );
            mHMACSHA256Digest.updateDigest( tagDataArray );

            values.put( TD_COL_NAME_RECORD_DIGEST, mHMACSHA256Digest.finalizeDigestBase64() );
        }
        else
            values.put( TD_COL_NAME_RECORD_DIGEST, DIG_SIG_NOT_SET );

        // tag_id is unique, so rewriting a known tag replaces its previous row.
        mSQLiteDatabase.replace( TAG_DATA_TABLE_NAME, null, values );
    }

    /**
     * Returns the verified, decrypted record for one tag ID. It returns null if the query fails,
     * nothing matches, the digest cannot start or does not match, or the payload cannot be parsed.
     */
    @Override
    public synchronized TagInfoRecord getTagData( String tagID )
    {
        String columnNames[] = TAG_DATA_COLUMN_NAMES;

        Cursor cursor;

        try
        {
            // Rows are sorted by scan time, so the last row is the latest scan; with tag_id unique
            // there is at most one row.
            cursor = mSQLiteDatabase.query(
                    TAG_DATA_TABLE_NAME,
                    columnNames,
                    TD_COL_NAME_TAG_ID + "=" + DatabaseUtils.sqlEscapeString( String.valueOf( tagID ) ),
                    null,
                    null,
                    null,
                    TD_COL_NAME_SCAN_UTS );
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return null;
        }

        int cursorCount = cursor.getCount();

        if( cursorCount == 0 )
        {
            cursor.close();

            return null;
        }

        cursor.moveToLast();

        // Verify the record
        if(mHMACSHA256Digest.startDigest() != true)
        {
            cursor.close();

            return null;
        }

        mHMACSHA256Digest.updateDigest( cursor.getString( 0 ) ); // tagIDDB
        mHMACSHA256Digest.updateDigest( cursor.getString( 1 ) ); // pkgIDDB
        mHMACSHA256Digest.updateDigest( cursor.getString( 2 ) ); // kitID
        mHMACSHA256Digest.updateDigest( cursor.getString( 3 ) ); // subjectID
        mHMACSHA256Digest.updateDigest( cursor.getString( 4 ) ); // studyID
        mHMACSHA256Digest.updateDigest( cursor.getString( 5 ) ); // tagLabel
        mHMACSHA256Digest.updateDigest( cursor.getString( 6 ) ); // configLabel
        mHMACSHA256Digest.updateDigest( cursor.getString( 7 ) ); // ecmLabel
        mHMACSHA256Digest.updateDigest( cursor.getBlob(   8 ) ); // dosesRemoved
        mHMACSHA256Digest.updateDigest( cursor.getInt(    9 ) ); // tagMode
        mHMACSHA256Digest.updateDigest( cursor.getInt(    10 )); // isTagSane
        mHMACSHA256Digest.updateDigest( cursor.getInt(    11 )); // flags
        mHMACSHA256Digest.updateDigest( cursor.getLong(   12 )); // tagScanUTS
        mHMACSHA256Digest.updateDigest( cursor.getLong(   13 )); // storageUTS
        mHMACSHA256Digest.updateDigest( cursor.getInt(    14 )); // tagType
        mHMACSHA256Digest.updateDigest( cursor.getString( 15 )); // tagAgeCount
        mHMACSHA256Digest.updateDigest( cursor.getInt(    16 )); // overrideDelete
        mHMACSHA256Digest.updateDigest( cursor.getBlob(   17 )); // tagData

        // A mismatch covers any change to the eighteen hashed columns, including the encrypted
        // payload.
        if( cursor.getString( 18 ).equals( mHMACSHA256Digest.finalizeDigestBase64() ) != true )
        {
            cursor.close();

            return null;
        }

        String  packageID       = cursor.getString( TD_TABLE_PACKAGE_ID_INDEX );
        String  kitID           = cursor.getString( TD_TABLE_KIT_ID_INDEX );
        String  subjectID       = cursor.getString( TD_TABLE_SUBJECT_ID_INDEX );
        String  studyID         = cursor.getString( TD_TABLE_STUDY_ID_INDEX );
        byte    tagDataArray[]  = cursor.getBlob( TD_TABLE_TAG_DATA_INDEX );
        tagDataArray            = mAESEncryption.decrypt( tagDataArray );
        int     overrideDelete  = cursor.getInt( TD_TABLE_TAG_OVERRIDE_DELETION );

        // Every needed value has been copied out, so the cursor is closed before decryption
        // results are parsed.
        cursor.close();

        TagMessageStorage tagMsgStorage = TagStorageFactory.getTagMessageStorage(tagDataArray);
        if(tagMsgStorage == null)
            return null;

        TagInfoRecord record = new TagInfoRecord(studyID, subjectID, packageID, kitID, tagMsgStorage, overrideDelete != 0);
        return record;
    }

    /**
     * Does nothing unless the record, its message and its ECM ID are all present; it deletes by
     * tag ID alone.
     */
    @Override
    public synchronized void deleteTagData( TagInfoRecord tagInfoRecord )
    {
        if( ( tagInfoRecord != null ) && ( tagInfoRecord.getTagMessage() != null ) && ( tagInfoRecord.getTagMessage().getECMID() != null ) )
        {
            mSQLiteDatabase.delete( TAG_DATA_TABLE_NAME, TD_COL_NAME_TAG_ID + " = ?", new String[]{ tagInfoRecord.getTagMessage().getECMID() } );
        }
    }

    /**
     * Returns the study and subject stored for a tag, without digest verification or decryption.
     */
    @Override
    public synchronized StudySubject getTagDataSubject( String tagID )
    {
        String columnNames[] =
                { TD_COL_NAME_STUDY_ID, TD_COL_NAME_SUBJECT_ID };

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                    TAG_DATA_TABLE_NAME,
                    columnNames,
                    TD_COL_NAME_TAG_ID + "=" + DatabaseUtils.sqlEscapeString( String.valueOf( tagID ) ),
                    null,
                    null,
                    null,
                    TD_COL_NAME_SCAN_UTS );
        }
        catch ( Exception e )
        {
            MessageLogging.logException( e );

            return null;
        }

        int cursorCount = cursor.getCount();

        if( cursorCount == 0 )
        {
            cursor.close();

            return null;
        }

        // With rows sorted by scan time, the last row is the most recent scan, as in getTagData.
        cursor.moveToLast();

        StudySubject StudySubject = new StudySubject( cursor.getString( 0 ), cursor.getString( 1 ) );

        cursor.close();

        return StudySubject;
    }

    /**
     * Java-serializes an object into a byte array and returns null if an I/O error occurs.
     */
    private byte[] serializableToBytes( Serializable s )
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();

            ObjectOutputStream o = new ObjectOutputStream( b );

            o.writeObject( s );

            return b.toByteArray();
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Reverses serializableToBytes; returns null if the bytes cannot be read or name a class that
     * cannot be found.
     */
    private Object bytesToSerializable( byte b[] )
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream( b );

            ObjectInputStream ois = new ObjectInputStream( bais );

            Object o = ois.readObject();

            return o;
        }
        catch ( ClassNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Orders dose events by descending index
     */
    Comparator mDoseComperator = new Comparator<MedicDoseEvent>()
    {
        // Returns -1 when d1 has the higher index, so sorting puts higher indexes first: for
        // example, indexes 3, 7, 5 sort to 7, 5, 3.
        @Override
        public int compare( MedicDoseEvent d1, MedicDoseEvent d2 )
        {
            if ( d1.getIndex() > d2.getIndex() ) { return -1; }
            else if( d1.getIndex() < d2.getIndex() ) { return 1; }
            else { return 0; }
        }
    };

    /**
     * Sorts the caller's list in place by descending index, then hashes each event's ID and
     * timestamp in that order into one Base64 string. It returns an empty string when the digest
     * cannot start; an empty list still yields the digest of no input.
     */
    private String convertEventListToEventIDString( ArrayList<MedicDoseEvent> list )
    {
        Collections.sort( list, mDoseComperator );

        String eventsIDString = "";

        if ( mHMACSHA256Digest.startDigest() == true )
        {
            for ( MedicDoseEvent mde : list )
            {
                mHMACSHA256Digest.updateDigest( mde.getEventId() );

                mHMACSHA256Digest.updateDigest( mde.getTimestamp() );
            }

            eventsIDString = mHMACSHA256Digest.finalizeDigestBase64();
        }

        return eventsIDString;
    }

    /**
     * A null study name or subject ID stores nothing. A null site name is still stored and passed
     * to the digest.
     */
    @Override
    public synchronized void setSubject(String studyName, String siteName, String subjectID, boolean overRideDelete)
    {
        if ((studyName == null) || (subjectID == null))
        {
            return;
        }

        ContentValues values = new ContentValues();

        values.put( SD_COL_NAME_SUBJECT_ID, subjectID );
        values.put( SD_COL_NAME_STUDY_NAME, studyName );
        values.put( SD_COL_NAME_SITE_NAME, siteName );
        values.put(SD_COL_OVERRIDE_DELETION, overRideDelete ? 1:0);

        // Hashes subject, study, site and override flag in the order that getSubject recomputes
        // them.
        if( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest(subjectID);
            mHMACSHA256Digest.updateDigest(studyName);
            mHMACSHA256Digest.updateDigest(siteName);
            mHMACSHA256Digest.updateDigest(overRideDelete ? 1 : 0);

            values.put( SD_COL_NAME_RECORD_DIGEST, mHMACSHA256Digest.finalizeDigestBase64() );
        }
        else
        {
            values.put( SD_COL_NAME_RECORD_DIGEST, DIG_SIG_NOT_SET );
        }
        mSQLiteDatabase.replace( SUBJECT_TABLE_NAME, null, values );
    }

    /**
     * Returns the verified subject, or null when either key is null, the query fails, no row
     * matches, or the digest cannot start or does not match.
     */
    @Override
    public synchronized StudySiteSubject getSubject(String studyName, String subjectID)
    {
        if( ( studyName == null ) || ( subjectID == null ) )
        {
            return null;
        }
        String tableName = SUBJECT_TABLE_NAME;

        String columnNames[] = SUBJECT_COLUMN_NAMES;

        Cursor cursor;

        try
        {
            cursor = mSQLiteDatabase.query(
                    tableName,
                    columnNames,
                    SD_COL_NAME_STUDY_NAME + " = ? AND " + SD_COL_NAME_SUBJECT_ID + " = ?",
                    new String[]{ studyName, subjectID },
                    null,
                    null,
                    null
            );
        }
        catch ( Exception e )
        {
            MessageLogging.logException(e);
            return null;
        }

        if( cursor.getCount() == 0 )
        {
            cursor.close();
            return null;
        }

        cursor.moveToLast();

        String      subjectIDTmp    = cursor.getString( 0 );
        String      studyNameTmp    = cursor.getString( 1 );
        String      siteName        = cursor.getString( 2 );
        // Only the value 1 counts as override, and the digest hashes this normalized 0 or 1,
        // matching what setSubject hashed.
        boolean     deleteOverride  = cursor.getInt( 3 ) == 1;
        String      digestSign      = cursor.getString( 4 );

        if( mHMACSHA256Digest.startDigest() == true )
        {
            mHMACSHA256Digest.updateDigest( subjectIDTmp );
            mHMACSHA256Digest.updateDigest( studyNameTmp );
            mHMACSHA256Digest.updateDigest( siteName );
            mHMACSHA256Digest.updateDigest( deleteOverride ? 1 : 0 );

            if ( digestSign.equals( mHMACSHA256Digest.finalizeDigestBase64() ) == true )
            {
                StudySiteSubject sd = new StudySiteSubject( studyNameTmp, siteName, subjectIDTmp, deleteOverride );

                cursor.close();

                return sd;
            }
            else
            {
                cursor.close();

                return null;
            }
        }

        cursor.close();

        return null;
    }

    /**
     * Lists the study's subjects whose site is in siteIDList, sorted by subject ID, without digest
     * checks. Any exception, including one from the query, is swallowed, and the rows gathered so
     * far are returned.
     */
    @Override
    public synchronized ArrayList<StudySiteSubject> getSubjectList(String studyName, IDList siteIDList)
    {
        String columnNames[] = SUBJECT_COLUMN_NAMES;

        ArrayList<StudySiteSubject> subjectList = new ArrayList<>();

        Cursor cursor;

        try
        {
            // Study name and every site ID are quoted into the SQL by sqlEscapeString; an empty
            // site list gives IN () and no subjects.
            String whereClause = SD_COL_NAME_STUDY_NAME + " = " + DatabaseUtils.sqlEscapeString( String.valueOf( studyName ) ) + " AND " + listToClause(SD_COL_NAME_SITE_NAME, siteIDList.getList());

            cursor = mSQLiteDatabase.query(
                    SUBJECT_TABLE_NAME,
                    columnNames,
                    whereClause,
                    null,
                    null,
                    null,
                    SD_COL_NAME_SUBJECT_ID + " ASC"
            );

            cursor.moveToFirst();

            for( int cursorLoop = 0; cursorLoop < cursor.getCount(); cursorLoop++ )
            {
                String  subjectIDTmp    = cursor.getString(0);
                String  studyNameTmp    = cursor.getString(1);
                String  siteName        = cursor.getString(2);
                int     deleteOverride  = cursor.getInt(3);

                // This constructor takes the override flag as the raw int from the column.
                StudySiteSubject sdSubject = new StudySiteSubject(studyNameTmp, siteName, subjectIDTmp, deleteOverride);
                subjectList.add(sdSubject);

                cursor.moveToNext();
            }

            cursor.close();
        }
        catch ( Exception e )

        {

        }

        return subjectList;
    }

    /**
     * Returns the subject IDs of the study at the listed sites, sorted ascending and without
     * verification. Errors are swallowed, and the IDs gathered so far are returned.
     */
    @Override
    public synchronized IDList getSubjectIDs(String study, IDList siteIDList)
    {

        String columnNames[] = {SD_COL_NAME_SUBJECT_ID};

        IDList subjectIDList = new IDList();

        Cursor cursor;

        try
        {
            String whereClause = SD_COL_NAME_STUDY_NAME + " = " + DatabaseUtils.sqlEscapeString( String.valueOf( study ) ) + " AND " + listToClause(SD_COL_NAME_SITE_NAME, siteIDList.getList());

            cursor = mSQLiteDatabase.query(
                    SUBJECT_TABLE_NAME,
                    columnNames,
                    whereClause,
                    null,
                    null,
                    null,
                    SD_COL_NAME_SUBJECT_ID + " ASC"
            );
            cursor.moveToFirst();

            for(int cursorLoop = 0; cursorLoop < cursor.getCount(); cursorLoop++)
            {
                String  subjectID = cursor.getString(0);
                subjectIDList.add(subjectID);

                cursor.moveToNext();
            }

            cursor.close();
        }
        catch ( Exception e )
        {

        }
        return subjectIDList;
    }

    /**
     * Removes only the subject row; the subject's tags and regimens remain.
     */
    @Override
    public synchronized void deleteSubject(String study, String subjectID)
    {
        if (study != null && subjectID != null)
        {
            mSQLiteDatabase.delete(SUBJECT_TABLE_NAME, SD_COL_NAME_STUDY_NAME + " = ? AND " + SD_COL_NAME_SUBJECT_ID + " = ?", new String[]{ study, subjectID });
        }
    }

    /**
     * Empties the tag table and leaves subjects and regimens in place.
     */
    @Override
    public synchronized void deleteAllTagData()
    {
        mSQLiteDatabase.delete(TAG_DATA_TABLE_NAME, null, null);
    }

    /**
     * Empties all four tables in turn; the schema stays, and notifications, which live in their
     * own database, are not touched.
     */
    @Override
    public synchronized void clearAll()
    {
        deleteAllTagData();

        // delete treatment regimens
        mSQLiteDatabase.delete(TREATMENT_REGIMEN_TABLE_NAME, null, null);
        mSQLiteDatabase.delete(SUBJECT_TREATMENT_REGIMEN_TABLE_NAME, null, null);
        // delete subjects
        mSQLiteDatabase.delete(SUBJECT_TABLE_NAME, null, null);
    }

    /**
     * Replaces both keys at once. Rows written earlier were digested and encrypted with the
     * previous keys, so unless the new keys are equal, those rows stop verifying on read.
     */
    @Override
    public void keyStoreChanged( KeyStoreManager keyStoreManager )
    {
        mAESEncryption      = new AESEncryption( keyStoreManager.getKeyStore().getDBPrivateKey().toString(), keyStoreManager.getKeyStore().getDBPrivateKeySalt().toByteArray() );
        mHMACSHA256Digest   = new HMACSHA256Digest( keyStoreManager.getKeyStore().getDBDigestPrivateKey().toByteArray() );
    }

    /**
     * Builds an IN clause with each value quoted by sqlEscapeString. For example, site_name with A
     * and B'C gives site_name IN ('A','B''C'). An empty list gives column IN (), and a null entry
     * becomes the text 'null'.
     */
    private String listToClause( String column, ArrayList<String> idList )
    {
        String clause = "(";
        int lastIndex = idList.size()-1;

        for(int i = 0; i <= lastIndex; i++)
        {
            clause += DatabaseUtils.sqlEscapeString( String.valueOf( idList.get(i) ) );
            if(i != lastIndex)
            {
                clause += ",";
            }
        }

        clause += ")";

        return column + " IN " + clause;
    }
}
