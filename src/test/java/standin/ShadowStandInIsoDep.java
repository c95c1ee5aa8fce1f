package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Robolectric shadow of IsoDep (use with @Config(shadows = ShadowStandInIsoDep.class)) whose
 * transceive hands the reader's frame to the stand-in tag in the field. One tag is in the field
 * at a time; while none is, connect and transceive fail as with a lost tag.
 */
@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowBasicTagTechnology {

    private static volatile StandInTag sTagInField;

    private boolean mConnected;
    private int mTimeout = 300;

    /** Gives the phone an NFC controller, switched on; call before the activity is created. */
    public static void nfcOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** Holds the tag to the phone and returns the Tag Android makes of it (NfcA and IsoDep). */
    public static Tag bring(StandInTag tag) {
        sTagInField = tag;
        Bundle isoDep = new Bundle();
        isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, tag.getIdBytes());
        return Tag.createMockTag(tag.getIdBytes(), new int[] { 1, 3 }, // NFC_A, ISO_DEP
                new Bundle[] { new Bundle(), isoDep }, 0);
    }

    public static void takeAway() {
        sTagInField = null;
    }

    /**
     * Holds the tag to the phone while the activity is in front: the NFC service fills the
     * activity's foreground-dispatch PendingIntent with the tag and delivers it; as on a phone,
     * the activity is paused before the new intent and resumed after it.
     */
    public static void tap(ActivityController<? extends Activity> controller, StandInTag tag) {
        Activity activity = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (shadowOf(adapter).getEnabledActivity() != activity) {
            throw new IllegalStateException("foreground dispatch is not enabled");
        }
        Tag androidTag = bring(tag);
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, androidTag)
                .putExtra(NfcAdapter.EXTRA_ID, androidTag.getId());
        controller.pause().newIntent(intent).resume();
    }

    @Implementation
    protected void connect() throws IOException {
        if (sTagInField == null) {
            throw new TagLostException("Tag was lost.");
        }
        mConnected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return mConnected && sTagInField != null;
    }

    @Implementation
    protected void close() {
        mConnected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        StandInTag tag = sTagInField;
        if (tag == null || !mConnected) {
            throw new TagLostException("Tag was lost.");
        }
        return tag.transceive(data);
    }

    @Implementation
    protected void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return mTimeout;
    }
}
