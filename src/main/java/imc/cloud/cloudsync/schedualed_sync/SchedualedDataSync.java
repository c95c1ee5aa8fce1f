/*
 * Runs a background cloud registration each time a repeating alarm fires, and sets, cancels or
 * checks that alarm. setAlarm registers a PendingIntent aimed at this receiver. Each firing calls
 * onReceive, which holds a partial wake lock and checks for a network. It then connects to the
 * cloud API and, when the stored credentials need no login or password prompt, registers the
 * subject member with them. setAlarm, removeAlarm and isAlarmRunning all build the same intent
 * with the same request code, so they address one alarm.
 */
package imc.cloud.cloudsync.schedualed_sync;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import imc.cloud.R;
import imc.cloud.api.CloudCredentials;
import imc.cloud.api.ConnectionInfo;
import imc.cloud.api.MedicRestAPIHTTP;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RESTAPIInterface;
import imc.cloud.exceptions.CloudAPIException;
import imc.tag.security.KeyStoreManager;

/**
 * <p>Listener for scheduled data sync using alarm</p>
 */
public class SchedualedDataSync extends BroadcastReceiver
{
    /**
     * Shared by every PendingIntent built here; together with the same target class, it makes the
     * three static methods refer to one alarm.
     */
    private static final int SCHEDUALED_DATA_SYNC_REQUEST_CODE = 0;
    /**
     * Hours between syncs; setAlarm multiplies it by AlarmManager.INTERVAL_HOUR.
     */
    private static final int INTERVAL = 3;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while onReceive does its network work after
        // the alarm has woken the device.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "regimen_notification_alarm:");
        wakeLock.acquire();
        if(isNetworkAvailable(context))
        {
            KeyStoreManager keyStoreManager = new KeyStoreManager(context);
            CloudCredentials credentials = new CloudCredentials(context, keyStoreManager);
            ConnectionInfo ci = new ConnectionInfo();
            RESTAPIInterface api = RESTAPIG2.getInstance();
            MedicRestAPIHTTP http = new MedicRestAPIHTTP();
            String base_url = context.getString(R.string.cloud_url);
            try
            {
                // Connecting first fills ci, which the registration call below then uses.
                api.connect(http,base_url,ci);
                // Registers only when the credentials can be used without asking the user;
                // otherwise this firing does nothing beyond connecting.
                if (!credentials.isLoginNeeded() && !credentials.isPromptForPasswordNeeded())
                {
                    String emailAddress = credentials.getEmailAddress();
                    String password = credentials.getPassword();
                    if(emailAddress != null && password != null)
                    {
                        Bundle bundle = new Bundle();
                        // The bundle receives the call's response but is not read here.
                        api.registerSubjectMemberWithAPIID(http,base_url, emailAddress, RESTAPIG2.getIDTokenSub(), password,bundle, ci);
                    }
                }
            }
            catch (CloudAPIException e)
            {
                // A failed call is only logged; the next alarm firing tries again.
                e.printStackTrace();
            }
            // Reached both after success and after a caught CloudAPIException.
            credentials.close();
        }
        wakeLock.release();
    }
    /**
     * Returns false only when both the Wi-Fi-state and the network-state permissions are missing.
     * With either one granted, it reports whether ConnectivityManager has any active network,
     * without checking that the network is connected.
     */
    public boolean isNetworkAvailable(Context context)
    {

        if((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED))

        {
            return false;
    }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }
    /** Repeats the sync every INTERVAL hours, the first one INTERVAL hours from now; setting it again replaces it. */
    public static void setAlarm(Context ctx) {
        Intent intent = new Intent(ctx, SchedualedDataSync.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, SCHEDUALED_DATA_SYNC_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // With INTERVAL 3 this is 3 × 3,600,000 = 10,800,000 ms.
        long interval = INTERVAL * AlarmManager.INTERVAL_HOUR;
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; inexact repeating
        // lets the system batch the firings with other alarms.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pIntent);
    }
    public static void removeAlarm(Context ctx) {
        Intent intent = new Intent(ctx, SchedualedDataSync.class);
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so removing never creates a
        // new one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(ctx, SCHEDUALED_DATA_SYNC_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // No pending intent means no alarm is scheduled
        if (pIntent != null)
        {
            alarm.cancel(pIntent);
        }
    }

    /**
     * Only logs whether a matching PendingIntent exists; it returns nothing, so callers cannot
     * branch on the result.
     */
    public static void isAlarmRunning(Context ctx)
    {
        Intent intent = new Intent(ctx, SchedualedDataSync.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, SCHEDUALED_DATA_SYNC_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pIntent == null)
        {
            Log.i("medic_debug_data_sync","-------------------- ALARM NOT RUNNING!!!");
        }
        else
        {
            Log.i("medic_debug_data_sync","-------------------- ALARM IS RUNNING...");
        }
    }
}
