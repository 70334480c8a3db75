/*
 * Drives the consent plugin's request, show and revocation calls, and checks the callbacks it
 * sends to Unity for two device regions and for an offline device. Every call that posts work to
 * the main looper is followed by idle() so the resulting messages exist before the asserts. The
 * consent form is answered by clicking a button on the latest AlertDialog.
 */
package com.alvolor.hcframework.cmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alvolor.hcframework.HcTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmpPluginTest extends HcTestBase {
    /**
     * The prefix of every receiver message checked here.
     */
    private static final String R = "HCFrameworkReceiver.";

    /**
     * Consent is reset before the request so an answer stored by an earlier call cannot change the
     * loaded status. The log is cleared so it holds only this request's results.
     */
    private void request() {
        launch();
        CmpPlugin.resetConsent();
        UnityPlayer.sentMessages.clear();
        CmpPlugin.requestConsent();
        idle();
    }

    /**
     * Runs every task already queued on the paused main looper.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Fails if the latest dialog is not showing, then clicks the given button and lets the
     * follow-up callbacks run.
     */
    private static void answerForm(int button) {
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        idle();
    }

    @Test
    public void outsideTheEeaNoFormIsNeeded() {
        request();
        assertEquals(R + "OnConsentLoaded(1)", lastMessage()); // NOT_REQUIRED
        assertTrue(CmpPlugin.canRequestAds());
        assertFalse(CmpPlugin.isPrivacyOptionsRequired());
        CmpPlugin.showConsent();
        idle();
        // The full list shows that outside the EEA showConsent sends OnConsentReceived with no
        // OnConsentShown before it.
        assertEquals(List.of(R + "OnConsentLoaded(1)", R + "OnConsentReceived()"), UnityPlayer.sentMessages);
        CmpPlugin.showConsentRevocation();
        idle();
        // Revocation sends nothing here, so the count stays at 2.
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertEquals("", CmpPlugin.fetchConsent());
    }

    /**
     * The de-rDE qualifier runs this test under a German locale for Germany, where the request
     * loads status 2.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaTheFormGathersConsentAndCanRevokeIt() {
        request();
        assertEquals(R + "OnConsentLoaded(2)", lastMessage()); // REQUIRED
        assertFalse(CmpPlugin.canRequestAds());

        CmpPlugin.showConsent();
        idle();
        assertEquals(R + "OnConsentShown()", lastMessage());
        // Accepting the form fills both consent strings and marks the status as obtained.
        answerForm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R + "OnConsentReceived()", lastMessage());
        assertEquals("11111111111", CmpPlugin.fetchConsent());
        assertEquals("2~89.2072.2253~dv.", CmpPlugin.fetchAdditionalConsent());
        assertEquals(3, CmpPlugin.getCachedConsentStatus()); // OBTAINED
        assertTrue(CmpPlugin.canRequestAds());
        assertTrue(CmpPlugin.isPrivacyOptionsRequired());

        // Cleared so the list comparison below covers the revocation flow only.
        UnityPlayer.sentMessages.clear();
        CmpPlugin.showConsentRevocation();
        idle();
        // Declining during revocation replaces the earlier answer with the all-zero string
        // asserted below.
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(R + "OnConsentShown()", R + "OnConsentReceived()"), UnityPlayer.sentMessages);
        assertEquals("00000000000", CmpPlugin.fetchConsent());
    }

    @Test
    public void offlineRequestFails() {
        launch();
        // With no active network the request fails with code 2 instead of loading a status.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UnityPlayer.sentMessages.clear();
        CmpPlugin.requestConsent();
        idle();
        assertEquals(R + "OnConsentFailed(2)", lastMessage()); // INTERNET_ERROR
    }
}
