/*
 * Tests the static toast helper and the message dialog that BetterActivity provides, using a
 * set-up ShareActivity as the BetterActivity instance. Toasts are read back through ShadowToast
 * and the dialog through ShadowDialog and the main looper.
 */
package ir.privavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.irib.ShareActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BetterActivityTest {

    /**
     * ShareActivity is created only to have a running BetterActivity; the tests call nothing of
     * its own.
     */
    private final BetterActivity activity = Robolectric.setupActivity(ShareActivity.class);

    @Test
    public void toastShowsTheTextWithTheImageOfItsType() {
        BetterActivity.showToast(activity, R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.ToastType.ERROR);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(activity.getString(R.string.toast_no_internet),
                ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        // The ERROR type puts ic_error_red_24dp into the toast's image view.
        assertEquals(R.drawable.ic_error_red_24dp,
                shadowOf(((ImageView) toast.getView().findViewById(R.id.toast_image)).getDrawable()).getCreatedFromResId());

        // The overload without a duration shows the toast long, and the NONE type leaves the image
        // view without a drawable.
        BetterActivity.showToast(activity, "plain", BetterActivity.ToastType.NONE);
        assertNull(((ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_image)).getDrawable());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void messageDialogShowsItsTextsAndCallsTheChosenButton() {
        final int[] clicked = new int[1];
        // Passes the title, message, positive and negative texts and a listener that stores which
        // button was clicked; with these arguments the dialog must also refuse cancelling.
        activity.showMessageDialog(R.string.dialog_subscription_info_title, R.string.profile_logout_prompt,
                R.string.dialog_yes, R.string.dialog_no, 0,
                (DialogInterface dialog, int which) -> clicked[0] = which, null, null, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.profile_logout_prompt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's button handling, which AlertDialog posts through a
        // handler, has run before clicked is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }
}
