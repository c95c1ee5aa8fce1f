/*
 * Stores regimen reminder rows in a local SQLite "alarm" table and keeps that table in step with
 * alarms set through RegimenAlarmBroadcastReceiver. scheduleNotification inserts or updates a row
 * keyed by study, user, regimen, window, medication type and dose. It then schedules the matching
 * alarm, or removes the row and its alarm when it cannot. Rows are read back through
 * getRegimenNotificationFromTable, which depends on the column order of ALARM_RETURN_COLL. A study
 * and user pair is kept in private SharedPreferences: addAlarmsForUser saves it and the clear
 * methods erase it. The database is opened once in the constructor and shared by every query until
 * close.
 */
package imc.notification;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.notification.RegimenNotification.NOTIFICATION_PREFERENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/** Sets up messaging between the app and android alarm manager */
public class IMCNotificationManagerDB extends SQLiteOpenHelper
{
	/**
	 * Context used to reach SharedPreferences and passed to RegimenAlarmBroadcastReceiver whenever
	 * an alarm is scheduled or removed.
	 */
	private Context                        mContext;
	/**
	 * Name of the private SharedPreferences file holding the stored study and user; clearUser
	 * wipes this whole file.
	 */
	private static final String            SAVED_NOTIFICATION_METADATA_KEY = "imc_stored_notification_metadata";
	private static final String            STORED_USER_ID_KEY              = "user_id";
	private static final String            STORED_STUDY_ID_KEY             = "study_id";

	private static final int DATABASE_VERSION             = 1;
	/**
	 * Lowest notification ID that scheduleNotification draws; random IDs start here, and an ID
	 * below it is not inserted.
	 */
	private static final int ALARM_ID_BEGINING_BUFFER     = 10;

	private static final String DATABASE_NAME             = "imc_alarm_1.db";
	private static final String ALARM_TABLE_NAME          = "alarm";

	public static final String ALARM_COL_NAME_STUDY                        = "study";
	public static final String ALARM_COL_NAME_USER_ID                      = "user_id";
	public static final String ALARM_COL_NAME_ID                           = "id";
	public static final String ALARM_COL_NAME_REGIMEN_ID                   = "regimen_id";
	public static final String ALARM_COL_NAME_WINDOW_INDEX                 = "window_index";
	public static final String ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR    = "medication_type_indicator";
	public static final String ALARM_COL_NAME_DOSE_INDEX                   = "dose_index";
	public static final String ALARM_COL_NAME_ALARM_ID                     = "alarm_id";
	public static final String ALARM_COL_NAME_INTERVAL                     = "interval";
	public static final String ALARM_COL_NAME_TOLERANCE                    = "tolerance";
	public static final String ALARM_COL_NAME_NOTIFICATION_PREFERENCE      = "notification_preference";
	public static final String ALARM_COL_NAME_LAUNCHER                     = "launcher";
	public static final String ALARM_COL_REMINDER_ATTRIBUTES               = "reminder_attributes";

	/**
	 * The composite UNIQUE constraint ties each study, user, regimen, window, medication type and
	 * dose combination to one row, which is why lookups use those six values; alarm_id is also
	 * unique, so two rows cannot share an alarm.
	 */
	private static final String TABLE_CREATE_ALARM =
			"CREATE TABLE " + ALARM_TABLE_NAME + " ("
					+ String.format("%s INTEGER NOT NULL, ", ALARM_COL_NAME_ID)
					+ String.format("%s VARCHAR NOT NULL, ", ALARM_COL_NAME_STUDY)
					+ String.format("%s VARCHAR NOT NULL, ", ALARM_COL_NAME_USER_ID)
					+ String.format("%s VARCHAR NOT NULL, ", ALARM_COL_NAME_REGIMEN_ID)
					+ String.format("%s INTEGER NOT NULL, ", ALARM_COL_NAME_WINDOW_INDEX)
					+ String.format("%s VARCHAR NOT NULL, ", ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR)
					+ String.format("%s INTEGER NOT NULL, ", ALARM_COL_NAME_DOSE_INDEX)
					+ String.format("%s INTEGER UNIQUE, ", ALARM_COL_NAME_ALARM_ID)
					+ String.format("%s INTEGER NOT NULL, ", ALARM_COL_NAME_INTERVAL)
					+ String.format("%s INTEGER NOT NULL, ", ALARM_COL_NAME_TOLERANCE)
					+ String.format("%s BLOB, ", ALARM_COL_NAME_NOTIFICATION_PREFERENCE)
					+ String.format("%s BLOB, ", ALARM_COL_NAME_LAUNCHER)
					+ String.format("%s VARCHAR, ", ALARM_COL_REMINDER_ATTRIBUTES)
					+ String.format("PRIMARY KEY (%s)", ALARM_COL_NAME_ID)
					+ String.format("UNIQUE (%s,%s,%s,%s,%s,%s)", ALARM_COL_NAME_STUDY, ALARM_COL_NAME_USER_ID, ALARM_COL_NAME_REGIMEN_ID, ALARM_COL_NAME_WINDOW_INDEX, ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR, ALARM_COL_NAME_DOSE_INDEX)
					+ ")";
	/**
	 * Projection used by every full-row query; its order must match the sequential reads in
	 * getRegimenNotificationFromTable, so adding or moving a column here needs the same change
	 * there.
	 */
	private static final String[] ALARM_RETURN_COLL = new String[]
			{
					ALARM_COL_NAME_ID,
					ALARM_COL_NAME_STUDY,
					ALARM_COL_NAME_USER_ID,
					ALARM_COL_NAME_REGIMEN_ID,
					ALARM_COL_NAME_WINDOW_INDEX,
					ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR,
					ALARM_COL_NAME_DOSE_INDEX,
					ALARM_COL_NAME_ALARM_ID,
					ALARM_COL_NAME_INTERVAL,
					ALARM_COL_NAME_TOLERANCE,
					ALARM_COL_NAME_NOTIFICATION_PREFERENCE,
					ALARM_COL_NAME_LAUNCHER,
					ALARM_COL_REMINDER_ATTRIBUTES
			};

	/**
	 * Writable handle opened in the constructor and reused by every query, insert, update and
	 * delete until close.
	 */
	private SQLiteDatabase mSQLiteDatabase;

	/**
	 * Closes the shared handle first, then lets the helper release its own reference.
	 */
	@Override
	public synchronized void close()
	{
		mSQLiteDatabase.close();
		super.close();
	}

	/** Utility method for parsing primitives out of a cursor */
	public RegimenNotification getRegimenNotificationFromTable(Cursor cursor)
	{
		// The index advances after each read, so values are taken strictly in ALARM_RETURN_COLL
		// order; the cursor must already be positioned on a row.
		int cursorI = 0;
		long dbTableID = cursor.getLong(cursorI++);

		String study    = cursor.getString(cursorI++);
		String userID   = cursor.getString(cursorI++);
		String regimen  = cursor.getString(cursorI++);

		int windowIndex                     = cursor.getInt(cursorI++);
		String medicationTypeIndicator      = cursor.getString(cursorI++);
		int doseIndex                       = cursor.getInt(cursorI++);
		int notificationID                  = cursor.getInt(cursorI++);
		int timeInterval                    = cursor.getInt(cursorI++);
		int tolerance                       = cursor.getInt(cursorI++);

		// The blob is decoded by the byte[] overload; a null or undecodable blob yields null,
		// which falls back to ON_TIME below.
		Object notificationPreferenceObj = classToBytes(cursor.getBlob(cursorI++));
		NOTIFICATION_PREFERENCE notificationPreference = notificationPreferenceObj instanceof NOTIFICATION_PREFERENCE ? (NOTIFICATION_PREFERENCE) notificationPreferenceObj : NOTIFICATION_PREFERENCE.ON_TIME;

		// A launcher that cannot be decoded, for example because its class can no longer be
		// loaded, becomes null instead of failing the read.
		Object launcherObj = classToBytes(cursor.getBlob(cursorI++));
		Class launcher = launcherObj instanceof Class ? (Class) launcherObj : null;

		// Stays null when the row was saved without reminder attributes.
		String attributeString              = cursor.getString(cursorI++);

		return new RegimenNotification(dbTableID, notificationID, study, userID, regimen, windowIndex, medicationTypeIndicator, doseIndex, timeInterval, tolerance, notificationPreference, launcher, attributeString);
	}

	/** Handles communication between app and android alarm manager */
	public IMCNotificationManagerDB(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
		// Opening here runs onCreate on first use, so the table exists before any method queries
		// it.
		mSQLiteDatabase = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(TABLE_CREATE_ALARM);
		// Runs onUpgrade from version 0 so a fresh database goes through the same steps as an
		// upgraded one; those steps are currently empty.
		onUpgrade(db, 0, DATABASE_VERSION);
	}


	@Override
	public void onUpgrade(SQLiteDatabase oldVersion, int currentVersion, int newVersion)
	{
	}

	/**
	 * Attempt to schedule a regimen notification with the given attributes
	 * @param study The study ID that this reminder should have
	 * @param userID The user ID that this reminder should have
	 * @param regimenID The regimen ID that this reminder should have
	 * @param windowIndexI The compliance window this reminder represents
	 * @param medicationTypeIndicator The medication type ID that this reminder should have
	 * @param doseIndex the doseIndex this reminder should have
	 * @param timeInterval The time interval from certain events this reminder should fire
	 * @param activeTolerance  The amount of leniency
	 * @param notificationPreference The conditions that this alarm should go off under
	 * @param launcher The activity opened when notification is pressed
	 * @param attributes reminder attributes used for text, picture, and audio enhancements
	 * @return null if notification unable to be scheduled, notification object otherwise
	 */
	public RegimenNotification scheduleNotification(String study, String userID, String regimenID, int windowIndexI, String medicationTypeIndicator, int doseIndex, int timeInterval, int activeTolerance, NOTIFICATION_PREFERENCE notificationPreference, Class<?> launcher, RegimenNotification.ReminderAttributes attributes)
	{
		// Locks on the instance so the lookup, the ID draw and the insert or update happen as one
		// step for this manager.
		synchronized (IMCNotificationManagerDB.this)
		{
			// A null or empty user returns null before any database work.
			if(userID == null || userID.isEmpty()) return null;

			ContentValues values = new ContentValues();
			values.put(ALARM_COL_NAME_STUDY, study);
			values.put(ALARM_COL_NAME_USER_ID, userID);
			values.put(ALARM_COL_NAME_REGIMEN_ID, regimenID);
			values.put(ALARM_COL_NAME_WINDOW_INDEX, windowIndexI);
			values.put(ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR, medicationTypeIndicator);
			values.put(ALARM_COL_NAME_DOSE_INDEX, doseIndex);
			values.put(ALARM_COL_NAME_INTERVAL, timeInterval);
			values.put(ALARM_COL_NAME_TOLERANCE, activeTolerance);
			// Serialized enum; a null preference is stored as a null blob and sends the call to
			// the removal branch below.
			values.put(ALARM_COL_NAME_NOTIFICATION_PREFERENCE, classToBytes(notificationPreference));

			String attributeString = null;
			if(attributes != null)
			{
				attributeString = attributes.getJsonString();
				values.put(ALARM_COL_REMINDER_ATTRIBUTES, attributeString);
			}

			// The existing row, if any, decides between an insert with a new ID and an update that
			// keeps the old table row and ID.
			RegimenNotification originalAlarm = getNotification(study, userID, regimenID, windowIndexI, medicationTypeIndicator, doseIndex);

			long rowID;
			int notificationID;
			if (originalAlarm == null)
			{
				// A new row needs a launcher, since there is no stored one to fall back on.
				if(launcher == null) throw new NullPointerException();
				Random rand = new Random(); //This will produce a positive, 10 - 2147482 integer as required for alarm id

				int numberOfBufferedIDs = 0;
				// nextInt(2147473) returns 0 to 2147472, so adding 10 gives 10 to 2147482. The
				// loop draws at most 13 times, redrawing while the ID is taken and stopping once
				// the counter passes 12. If the last draw still collides, the UNIQUE alarm_id
				// column makes the insert fail.
				do notificationID = rand.nextInt(2147473) + ALARM_ID_BEGINING_BUFFER;
				while (doseNotificationIDExist(notificationID) && ++numberOfBufferedIDs <= 12);

				values.put(ALARM_COL_NAME_ALARM_ID, notificationID);
				values.put(ALARM_COL_NAME_LAUNCHER, classToBytes(launcher));
				// insert returns the new row ID, or -1 on a constraint error; -1 routes to the
				// removal branch.
				rowID = notificationID >= ALARM_ID_BEGINING_BUFFER ? mSQLiteDatabase.insert(ALARM_TABLE_NAME, null, values) : -1;
			}
			else
			{
				rowID = originalAlarm.getTableId();
				notificationID = originalAlarm.getNotificationId();
				values.put(ALARM_COL_NAME_ALARM_ID, notificationID);
				// A null launcher on update keeps the launcher already stored for this row.
				if(launcher == null) launcher = originalAlarm.getLauncher();
				values.put(ALARM_COL_NAME_LAUNCHER, classToBytes(launcher));
				// Matches the same six key columns as getNotification; the table ID and alarm ID
				// are reused, so the scheduled alarm keeps its identity.
				if (notificationID >= 0) mSQLiteDatabase.update(ALARM_TABLE_NAME, values, "study = ? AND user_id = ? AND regimen_id = ? AND window_index = ? AND medication_type_indicator = ? AND dose_index = ?", new String[]{study, userID, regimenID, String.valueOf(windowIndexI), medicationTypeIndicator, String.valueOf(doseIndex)});
			}

			// A row ID and a preference are both needed to build and schedule the notification;
			// otherwise the entry is dropped.
			if (rowID >= 0 && notificationPreference != null)
			{
				RegimenNotification notification = new RegimenNotification(rowID, notificationID, study, userID, regimenID, windowIndexI, medicationTypeIndicator, doseIndex, timeInterval, activeTolerance, notificationPreference, launcher, attributeString);
				RegimenAlarmBroadcastReceiver.scheduleAlarm(mContext, notification);
				return notification;
			}
			else
			{
				// Reads the row again by key instead of using originalAlarm, so an existing row
				// updated with a null preference is deleted and its alarm cancelled; when nothing
				// is stored, getNotification returns null and removeNotification does nothing.
				removeNotification(getNotification(study, userID, regimenID, windowIndexI, medicationTypeIndicator, doseIndex));
				return null;
			}
		}
	}

	/** Encodes a class object to byte[] */
	private byte[] classToBytes(Serializable classObj)
	{
		// Null in gives null out, which ContentValues stores as SQL NULL.
		if(classObj == null) return null;
		byte[] encoded = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput output = null;
		try
		{
			output = new ObjectOutputStream(bos);
			output.writeObject(classObj);
			output.flush();
			encoded = bos.toByteArray();
		}
		catch (IOException e) { }
		finally
		{
			try
			{
				bos.close();
			}
			catch (IOException ex)
			{
			}
		}
		// On an IOException, encoded is still null, so the column is written as NULL.
		return encoded;
	}

	/** Decodes a class object from a byte[] */
	private Object classToBytes(byte[] encodedSerializable)
	{
		// Same name as the encoder but decodes; read errors and missing classes return null, and
		// callers check the result with instanceof.
		if(encodedSerializable == null) return null;
		Object decoded = null;
		ByteArrayInputStream in = new ByteArrayInputStream(encodedSerializable);
		ObjectInput is = null;
		try
		{
			is = new ObjectInputStream(in);
			decoded = is.readObject();
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException ex)
			{
			}
		}
		return decoded;
	}

	/** Returns true if a notification stored in the database has the same notification id */
	protected boolean doseNotificationIDExist(int notificationID)
	{
		boolean dosenotificationIDExist = false;
		Cursor cursor;

		try
		{
			// Only the id column is fetched because just the row count matters.
			cursor = mSQLiteDatabase.query(ALARM_TABLE_NAME, new String[]{ALARM_COL_NAME_ID}, ALARM_COL_NAME_ALARM_ID + " = ?", new String[]{String.valueOf(notificationID)}, null, null, null);
		}
		catch (Exception exception)
		{
			// A failed query reports the ID as free.
			return dosenotificationIDExist;
		}

		int numResults = cursor.getCount();
		cursor.close();

		if( numResults > 0 ) dosenotificationIDExist = true;
		return dosenotificationIDExist;
	}

	/** Removes an alarm from the database */
	public void removeNotification(RegimenNotification alarm)
	{
		if(alarm == null) return;
		// Cancels the scheduled alarm before deleting the row; the delete matches by table ID, so
		// the notification must have been read from this table.
		RegimenAlarmBroadcastReceiver.removeAlarm(mContext, alarm);
		mSQLiteDatabase.delete(ALARM_TABLE_NAME, ALARM_COL_NAME_ID + " = ?", new String[]{String.valueOf(alarm.getTableId())});
	}

	/** Destroys all running alarms */
	public void clearAlarmsOfStoredUser()
	{
		// Without both stored IDs there is nothing to look up, and the stored data is left as is.
		if(!isUserDataPresent(mContext)) return;
		ArrayList<RegimenNotification> reminders = getAllNotifications(getUserStudyId(mContext), getUserId(mContext));
		// Only the alarms are cancelled; the rows stay in the table, so addAlarmsForUser can
		// schedule them again later.
		for (RegimenNotification alarm : reminders) RegimenAlarmBroadcastReceiver.removeAlarm(mContext, alarm);
		// Erases the stored study and user, so isUserDataPresent returns false until
		// addAlarmsForUser saves a user again.
		clearUser();
	}
	/** Destroys all running alarms */
	public void clearAlarms(String studyID, String userID)
	{
		ArrayList<RegimenNotification> reminders = getAllNotifications(studyID, userID);
		for (RegimenNotification alarm : reminders) RegimenAlarmBroadcastReceiver.removeAlarm(mContext, alarm);
		// Clears whatever user is stored, whether or not it matches the IDs passed in.
		clearUser();
	}

	/** Removes all alarms and stored notifications of the stored user */
	public void clearAllAlarmsAndNotifications(String studyID, String uderID)
	{
		// The lookup uses the stored study and user rather than the arguments; removeNotification
		// cancels each alarm and deletes its row, while the stored user entry stays.
		ArrayList<RegimenNotification> reminders = getAllNotifications(getUserStudyId(mContext), getUserId(mContext));
		for (RegimenNotification alarm : reminders) removeNotification(alarm);
	}

	/** Clears the alarms of a different stored user and reschedules the alarms for a user */
	public void addAlarmsForUser(String studyID, String userID, ArrayList<ComplianceWindow> complianceWindows)
	{
		// Rows for the new user are read before any clearing; clearAlarms below only cancels
		// alarms and keeps rows, so this list is still valid.
		ArrayList<RegimenNotification> reminders = getAllNotifications(studyID, userID);
		if(isUserDataPresent(mContext))
		{
			String storedStudyID = getUserStudyId(mContext);
			String storedUserID = getUserId(mContext);
			// A different stored user has its alarms cancelled and its stored entry erased before
			// the new user is saved.
			if (              (storedStudyID != null && !storedStudyID.equals(studyID))        || (storedUserID != null && !storedUserID.equals(userID))       ) clearAlarms(storedStudyID, storedUserID);
		}
		// Saved in every case, making this the user that the stored-user methods act on.
		saveUser(studyID, userID);

		for(RegimenNotification alarm : reminders)
		{
			// indexOf calls the notification's equals against each window, so a match depends on
			// how RegimenNotification compares itself to a ComplianceWindow.
			int compWindowIndex = complianceWindows.indexOf(alarm);
			// A row is scheduled again only when a window matches and still agrees with its
			// settings; otherwise both the alarm and the row are removed.
			if(compWindowIndex >= 0 && alarm.isMatchingComplianceWindow(complianceWindows.get(compWindowIndex)))
			{
				RegimenAlarmBroadcastReceiver.scheduleAlarm(mContext, alarm);
			}
			else removeNotification(alarm);
		}
	}

	/** Saves a user ID so that getUserID will not fail */
	private void saveUser(String studyID, String userID)
	{
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(SAVED_NOTIFICATION_METADATA_KEY, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(STORED_STUDY_ID_KEY, studyID);
		editor.putString(STORED_USER_ID_KEY, userID);
		// commit writes synchronously, so the static getters see the new values as soon as this
		// returns.
		editor.commit();
	}

	/** Clears out saved user info */
	private void clearUser()
	{
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(SAVED_NOTIFICATION_METADATA_KEY, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		// Removes every key in this preferences file, not only the two IDs.
		editor.clear();
		editor.commit();
	}

	/** Retrieve saved user ID. IMPORTANT: This ID is saved when adding alarms for a user and deleted when the alarms are cleared */
	public static String getUserId(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(SAVED_NOTIFICATION_METADATA_KEY, Context.MODE_PRIVATE);
		// Null when no user has been saved or after clearUser.
		return sharedPreferences.getString(STORED_USER_ID_KEY, null);
	}

	/** Retrieve saved user Study ID. IMPORTANT: This ID is saved when adding alarms for a user and deleted when the alarms are cleared */
	public static String getUserStudyId(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(SAVED_NOTIFICATION_METADATA_KEY, Context.MODE_PRIVATE);
		return sharedPreferences.getString(STORED_STUDY_ID_KEY, null);
	}

	/** Checks to see if user and studyID have been scheduled */
	public static boolean isUserDataPresent(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(SAVED_NOTIFICATION_METADATA_KEY, Context.MODE_PRIVATE);
		// True only when both IDs are present and non-null.
		return (
						         sharedPreferences.contains(STORED_STUDY_ID_KEY)
						&&       sharedPreferences.contains(STORED_USER_ID_KEY)
						&& sharedPreferences.getString(STORED_STUDY_ID_KEY, null) != null
						&& sharedPreferences.getString(STORED_USER_ID_KEY, null) != null
		);
	}

	/**
	 * Retrieve all RegimenReminders associated with a study, user, regimen, window index and medication type
	 * Returns empty Array if no notifications found
	 */
	public ArrayList<RegimenNotification> getNotifications(String study, String userID, String regimenID, int windowIndex, String medicationTypeIndicator)
	{
		ArrayList<RegimenNotification> notifications = new ArrayList<RegimenNotification>();
		Cursor cursor;

		try
		{
			// Matches five key columns without dose, so it returns one row per dose index of that
			// window.
			cursor = mSQLiteDatabase.query(ALARM_TABLE_NAME, ALARM_RETURN_COLL, ALARM_COL_NAME_STUDY + " = ? AND " + ALARM_COL_NAME_USER_ID + " = ? AND " + ALARM_COL_NAME_REGIMEN_ID + " = ? AND " + ALARM_COL_NAME_WINDOW_INDEX + " = ? AND " + ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR + " = ?", new String[]{study, userID, regimenID, String.valueOf(windowIndex), medicationTypeIndicator}, null, null, null);
		}
		catch (Exception exception)
		{
			// A failed query gives an empty list, the same as finding no rows.
			return notifications;
		}

		int numResults = cursor.getCount();

		if( numResults == 0 )
		{
			cursor.close();
			return notifications;
		}
		// Rows are read in cursor order, each through getRegimenNotificationFromTable, moving
		// forward once per row.
		cursor.moveToFirst();
		for( int i = 0; i < cursor.getCount(); i++ )
		{
			notifications.add(getRegimenNotificationFromTable(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return notifications;
	}

	/**
	 * Retrieve a specific RegimenReminder by a unique id
	 * Returns null if no notification found
	 */
	public RegimenNotification getNotification(String study, String userID, String regimenID, int windowIndex, String medicationTypeIndicator, int doseIndex)
	{
		Cursor cursor;

		try
		{
			// Matches all six columns of the composite UNIQUE key, so at most one row is expected.
			cursor = mSQLiteDatabase.query(ALARM_TABLE_NAME, ALARM_RETURN_COLL, ALARM_COL_NAME_STUDY + " = ? AND " + ALARM_COL_NAME_USER_ID + " = ? AND " + ALARM_COL_NAME_REGIMEN_ID + " = ? AND " + ALARM_COL_NAME_WINDOW_INDEX + " = ? AND " + ALARM_COL_NAME_MEDICATION_TYPE_INDICATOR + " = ? AND " + ALARM_COL_NAME_DOSE_INDEX + " = ?", new String[]{study, userID, regimenID, String.valueOf(windowIndex), medicationTypeIndicator, String.valueOf(doseIndex)}, null, null, null);
		}
		catch (Exception exception)
		{
			return null;
		}

		int numResults = cursor.getCount();
		if( numResults == 0 )
		{
			cursor.close();
			return null;
		}
		// With more than one match, the last row is the one returned.
		cursor.moveToLast();
		RegimenNotification notification = getRegimenNotificationFromTable(cursor);
		cursor.close();

		return notification;
	}

	/**
	 * Retrieve a specific RegimenReminder by its table id
	 * Returns null if no notification found
	 */
	public RegimenNotification getNotification(long tableId)
	{
		Cursor cursor;

		try
		{
			// Looks up by primary key, the value each RegimenNotification carries as its table ID.
			cursor = mSQLiteDatabase.query(ALARM_TABLE_NAME, ALARM_RETURN_COLL, ALARM_COL_NAME_ID + " = ?", new String[]{String.valueOf(tableId)}, null, null, null);
		}
		catch (Exception exception)
		{
			return null;
		}

		int numResults = cursor.getCount();
		if( numResults == 0 )
		{
			cursor.close();
			return null;
		}
		cursor.moveToLast();
		RegimenNotification notification = getRegimenNotificationFromTable(cursor);
		cursor.close();

		return notification;
	}

	/**
	 * Retrieve all RegimenReminders associated with a study and user
	 * Returns empty Array if no alarms found
	 */
	public ArrayList<RegimenNotification> getAllNotifications(String study, String userID)
	{
		ArrayList<RegimenNotification> alarms = new ArrayList<RegimenNotification>();
		Cursor cursor;

		try
		{
			// Returns every row of the study and user across all regimens, windows and doses; the
			// clear and add methods build on this list.
			cursor = mSQLiteDatabase.query(ALARM_TABLE_NAME, ALARM_RETURN_COLL, ALARM_COL_NAME_STUDY + " = ? AND " + ALARM_COL_NAME_USER_ID + " = ?", new String[]{study, userID}, null, null, null);
		}
		catch (Exception exception)
		{
			// Query errors give an empty list, so callers can loop without a null check.
			return new ArrayList<RegimenNotification>();
		}

		int numResults = cursor.getCount();

		if( numResults == 0 )
		{
			cursor.close();
			return new ArrayList<RegimenNotification>();
		}
		cursor.moveToFirst();
		for( int i = 0; i < cursor.getCount(); i++ )
		{
			alarms.add(getRegimenNotificationFromTable(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return alarms;
	}
}
