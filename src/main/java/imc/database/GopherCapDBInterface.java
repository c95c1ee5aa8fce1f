/*
 * Saves, deletes and reads MedicationNotification rows in the encrypted gopher Realm that
 * RealmDBManager opens. One instance is made lazily under the class lock and keeps only the
 * application context. Every method opens its own Realm through getDB and closes it before
 * returning, so a managed object leaves this class only as a detached copy.
 */
package imc.database;

import android.content.Context;
import android.util.Log;

import imc.database.model.gopher.MedicationNotification;

import io.realm.Realm;

public class GopherCapDBInterface {

    private final static String Tag="GopherCapDB";
    private static GopherCapDBInterface instance = null;
    /**
     * The lock covers both the null check and the creation, so concurrent first calls still build
     * one instance; the context passed by later calls is ignored.
     */
    public static GopherCapDBInterface getInstance(Context mContext){

            synchronized (GopherCapDBInterface.class){

                if(instance == null){

                    instance = new GopherCapDBInterface(mContext);
                }
                return instance;
            }
    }


    private Context mContext;

    private GopherCapDBInterface(Context mContext){
        this.mContext = mContext.getApplicationContext();
    }



    private Realm getDB(){
        return RealmDBManager.getGopherRealmDB(mContext);
    }










    public void saveMedicationNotification(MedicationNotification notification){
        Realm realm = getDB();
        // The lookup runs before the transaction opens. Inside the transaction any old row is
        // deleted and the new object copied in, so saving ID 7 twice leaves only the second
        // version.
        MedicationNotification old_notification = realm.where(MedicationNotification.class).equalTo("notificationID",notification.getNotificationID()).findFirst();

        Log.i(Tag,"saveToDB old_notification="+old_notification);
        realm.beginTransaction();
        if(old_notification == null){

            realm.copyToRealm(notification);
        }
        else{

            old_notification.deleteFromRealm();
            realm.copyToRealm(notification);

        }
        realm.commitTransaction();
        realm.close();

    }

    public void deleteMedicationNotificationByID(String id){
        Realm realm = getDB();
        realm.beginTransaction();
        // id must be a decimal integer string, since it is parsed to match the integer
        // notificationID; "12" deletes the row with ID 12, and a missing row just commits an empty
        // transaction.
        MedicationNotification old_notification = realm.where(MedicationNotification.class).equalTo("notificationID",Integer.valueOf(id)).findFirst();
        if(old_notification != null){
            old_notification.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();

    }






    public MedicationNotification getMedicationNotificationByID(int id){
        Realm realm = getDB();
        MedicationNotification notification = null;
        try {
             notification = realm.where(MedicationNotification.class).equalTo("notificationID", id).findFirst();
            Log.i(Tag, "getByID notification=" + notification);

            if (notification == null) {

                return null;
            }
            // The copy is taken before the finally block closes the Realm, after which the managed
            // object could no longer be read.
            MedicationNotification _notification = notification.getOneCopy();
            return _notification;

        }
        finally {
            realm.close();

        }

    }

















}
