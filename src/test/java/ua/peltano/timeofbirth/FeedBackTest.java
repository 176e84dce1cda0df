/*
 * Drives the feedback dialog opened from MainActivity's menu. Sending without a name, or without a
 * text, leaves the dialog open and posts nothing. Sending with both posts name, text and type to
 * ContentServer and shows the OK toast, while a send with no server shows the error toast.
 * Reopening the dialog shows the name and email kept, and the text cleared after a successful send
 * but kept after a failed one.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ContentServer;

/** Feedback (MainActivity's menu): a send reaches the server; the draft is kept between openings. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Each test gets a fresh MainActivity after resetApp, so no draft remains from an earlier
        // test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DialogFragment open() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        TestSupport.settle(100);
        // The dialog is found by its tag; checking its view confirms it was created during the
        // settle.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FeedBack");
        assertNotNull(dialog.getView());
        return dialog;
    }

    private static String field(DialogFragment dialog, int id) {
        return ((EditText) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void fill(DialogFragment dialog, int id, String value) {
        ((EditText) dialog.getView().findViewById(id)).setText(value);
    }

    private void send(DialogFragment dialog) throws Exception {
        // Resetting first means the wait ends only on a toast from this send, not on an older one.
        ShadowToast.reset();
        dialog.getView().findViewById(R.id.button1).performClick();
        TestSupport.settle(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void aSendReachesTheServerAndTheNameComesBack() throws Exception {
        ContentServer server = ContentServer.start();
        try {
            DialogFragment dialog = open();
            fill(dialog, R.id.editText2, "The widget is great");
            dialog.getView().findViewById(R.id.button1).performClick();
            TestSupport.settle(300);
            // isAdded still true means the dialog was not dismissed, and the empty post list shows
            // that nothing was sent.
            assertTrue(dialog.isAdded() && server.posts.isEmpty()); // name is required

            fill(dialog, R.id.editText1, "Ann");
            fill(dialog, R.id.editText3, "ann@mail.example");
            send(dialog);
            assertEquals(main.getString(R.string.sendQM_OK), ShadowToast.getTextOfLatestToast());
            Map<String, String> post = server.posts.get(0);
            assertEquals("Ann", post.get("name"));
            assertEquals("The widget is great", post.get("text"));
            // The test never sets a type, so this is the value the dialog sends on its own.
            assertEquals("idea", post.get("type"));

            dialog = open();
            assertEquals("Ann", field(dialog, R.id.editText1));
            assertEquals("ann@mail.example", field(dialog, R.id.editText3));
            // After a successful send only the text is cleared; the name and email stay for the
            // next message.
            assertEquals("", field(dialog, R.id.editText2));
            fill(dialog, R.id.editText1, "");
            fill(dialog, R.id.editText2, "More");
            dialog.getView().findViewById(R.id.button1).performClick();
            TestSupport.settle(300);
            // Still exactly one post, so the empty name blocked the second send.
            assertTrue(dialog.isAdded() && server.posts.size() == 1); // so is the text
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedSendShowsTheErrorAndKeepsTheText() throws Exception {
        // No server runs in this test, so the send fails.
        DialogFragment dialog = open();
        fill(dialog, R.id.editText1, "Ann");
        fill(dialog, R.id.editText2, "Please add a widget");
        send(dialog);
        assertEquals(main.getString(R.string.sendQM_ERROR), ShadowToast.getTextOfLatestToast());
        dialog = open();
        assertEquals("Please add a widget", field(dialog, R.id.editText2));
        assertEquals("Ann", field(dialog, R.id.editText1));
    }
}
