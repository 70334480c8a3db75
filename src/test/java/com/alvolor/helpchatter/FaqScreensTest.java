/*
 * Robolectric tests for the FAQ list and page screens against the test server: loading items into
 * FaqCache, live search, helpful and not-helpful votes, the offline notice, and the support mail
 * dialog. Each test builds the activities directly and waits on visible state or server vote
 * counts before asserting. FaqCache and ServerApiHelper are singletons shared across screens and
 * tests, so the offline test restores the server URL in a finally block, and votes are compared
 * with counts read at the start of the test.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FaqScreensTest extends KitTestBase {

    /**
     * Waits until loading ends either way: the loading view hidden after a load, or the empty
     * notice shown after a failure.
     */
    private FaqMainActivity openList() {
        FaqMainActivity list = Robolectric.buildActivity(FaqMainActivity.class).setup().get();
        await(() -> list.loadingView.getVisibility() == View.GONE || list.emptyView.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Opens a page the way the list does, by its index in the full faqItems list passed as the
     * faqIndex extra.
     */
    private FaqContentActivity openPage(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaqContentActivity.class).putExtra("faqIndex", index);
        return Robolectric.buildActivity(FaqContentActivity.class, intent).setup().get();
    }

    /**
     * Each call takes the next recorded start off the queue, so a later call sees a newer start.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listComesFromTheServer() {
        FaqMainActivity list = openList();
        // The test server serves three items, and the list shows all of them.
        assertEquals(3, FaqCache.getInstance().faqItems.size());
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals("How do I restore purchases?", FaqCache.getInstance().faqItems.get(0).getTitle());
        // The contact button opens the chat screen.
        list.contactButton.performClick();
        assertEquals(HelpchatterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFiltersLiveAndOpensThePickedPage() {
        FaqMainActivity list = openList();
        list.searchIcon.performClick();
        // The query is stored in FaqCache in lower case and filters while it is typed, leaving one
        // match.
        list.searchInput.setText("PROGRESS");
        assertEquals("progress", FaqCache.getInstance().searchQuery);
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.clearButton.getVisibility());

        // The list needs measuring and laying out before it has a child row to click.
        list.recyclerView.measure(0, 0);
        list.recyclerView.layout(0, 0, 480, 800);
        list.recyclerView.getChildAt(0).performClick();
        Intent opened = nextStarted();
        assertEquals(FaqContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("faqIndex", -1)); // position in the full list

        // Clearing the query brings back all three items.
        list.clearButton.performClick();
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());

        list.searchInput.setText("progress");
        // Leaving with a query typed does not keep the filter: a newly opened list shows all three
        // items.
        list.onBackPressed(); // the system back, with the query still typed
        assertEquals(3, openList().recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void pageShowsTheItemAndHelpfulVoteReachesTheServer() {
        openList();
        FaqItem item = FaqCache.getInstance().faqItems.get(1);
        // Read before voting, so the check counts only this test's vote.
        int before = server.helpfulVotes(item.getId())[0];
        FaqContentActivity page = openPage(1);
        // The page loads the item's page from the server, built from the base URL and the item id.
        assertEquals(server.baseUrl() + "/faq/" + item.getId(), shadowOf(page.webView).getLastLoadedUrl());

        page.helpfulButton.performClick();
        // Index 0 of helpfulVotes counts helpful votes; index 1 counts not-helpful ones.
        await(() -> server.helpfulVotes(item.getId())[0] == before + 1);
        // The vote is stored locally as 1 under a key built from the item id, and both buttons
        // hide.
        assertEquals(1, UserDefaults.getInt("hcFaqState" + item.getId()));
        assertEquals(View.GONE, page.helpfulButton.getVisibility());
        assertEquals(View.GONE, page.notHelpfulButton.getVisibility());

        FaqContentActivity again = openPage(1); // the vote is remembered
        assertEquals(1, again.voteState);
        assertEquals(View.GONE, again.helpfulButton.getVisibility());
    }

    @Test
    public void notHelpfulVoteTurnsHelpfulIntoContactSupport() {
        openList();
        FaqItem item = FaqCache.getInstance().faqItems.get(2);
        int before = server.helpfulVotes(item.getId())[1];
        FaqContentActivity page = openPage(2);
        page.notHelpfulButton.performClick();
        await(() -> server.helpfulVotes(item.getId())[1] == before + 1);
        // A not-helpful vote sets voteState to -1 and relabels the helpful button as contact
        // support.
        assertEquals(-1, page.voteState);
        Button helpful = page.helpfulButton;
        assertEquals(page.getString(R.string.hc_contact_support), helpful.getText().toString());

        // Drains any earlier recorded start, so the next call returns the one made by this click.
        nextStarted();
        helpful.performClick();
        assertEquals(HelpchatterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(-1, page.voteState); // no second vote
    }

    @Test
    public void noConnectionShowsTheNoticeInsteadOfTheSpinner() throws Exception {
        // Binds a free port and closes it at once, so nothing is listening at that address.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ServerApiHelper.getInstance().setCustomServerUrl("http://127.0.0.1:" + port + "/api");
        // Initialised again with the test server's bundle id and key after the URL is changed.
        ServerApiHelper.getInstance().init(RuntimeEnvironment.getApplication(), server.bundleId(), server.privateKey(), "Player");
        try {
            FaqMainActivity list = openList();
            // With no server reachable, the empty notice shows, the spinner hides, and no items
            // are cached.
            assertEquals(View.VISIBLE, list.emptyView.getVisibility());
            assertEquals(View.GONE, list.loadingView.getVisibility());
            assertFalse(ServerApiHelper.getInstance().isConnected());
            assertTrue(FaqCache.getInstance().faqItems.isEmpty());
        } finally {
            // Puts the test server's URL back for later tests.
            ServerApiHelper.getInstance().setCustomServerUrl(server.apiUrl());
        }
    }

    @Test
    public void supportDialogSendsAPlainTextMail() {
        FaqMainActivity screen = Robolectric.buildActivity(FaqMainActivity.class).setup().get();
        LocalizationManager.getInstance().showSupportDialog(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog runs its button listener from a message
        // The positive button sends a plain-text mail whose body includes this device's UDID.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UDID: " + udid()));
    }
}
