/*
 * Runs the player scenarios against FullscreenPlayerActivity_, which plays through an EMVideoView
 * instead of FullscreenVideoLayout. It reuses productFile, STREAM and dialogMessage from
 * FullscreenPlayerActivityTest. Rather than advancing a media clock, it drives the view through
 * its ShadowVideoView, calling the prepared and error listeners by hand.
 */
package com.welmenex.irib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenPlayerActivity_Test {

    @Test
    public void playsAProductFileOnTheExoMediaViewAndOffersTheSavedPosition() {
        // Nothing in the app starts this twin: it gets the intent a product file gives its twin
        Intent intent = FullscreenPlayerActivityTest.productFile(1003, 0)
                .setClass(RuntimeEnvironment.getApplication(), FullscreenPlayerActivity_.class);
        // A saved position of 45000 ms for product 1003 is written first, so the player offers to
        // resume from it.
        AppUtils.putIntPreference(RuntimeEnvironment.getApplication(), "1003", 45000);
        ActivityController<FullscreenPlayerActivity_> controller = Robolectric.buildActivity(FullscreenPlayerActivity_.class, intent).setup();
        FullscreenPlayerActivity_ player = controller.get();
        EMVideoView video = player.findViewById(R.id.videoview);
        ShadowVideoView shadow = shadowOf(video);
        // ShadowVideoView records the URI the view was given, which must be the file picked from
        // the product's list.
        assertEquals("http://live.example/media/1003-0-q2.mp4", shadow.getVideoURIString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());

        // onPrepared is fired by hand with a null player; playback starts and the loading view
        // hides.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        // 100 ms after the start the action bar has hidden itself.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(player.getSupportActionBar().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog calls its button listener through the looper
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button is the resume choice and seeks the view to the saved 45000 ms.
        assertEquals(45000, video.getCurrentPosition());
        controller.pause();
        // Pausing alone writes the current position back under the product key, so the value read
        // is still 45000.
        assertEquals(45000, AppUtils.getIntPreference(player, "1003"));
    }

    @Test
    public void aStreamThatFailsShowsAMessageInsteadOfTheLoadingView() {
        FullscreenPlayerActivity_ player = Robolectric.buildActivity(FullscreenPlayerActivity_.class,
                new Intent().putExtra("streamLink", FullscreenPlayerActivityTest.STREAM)).setup().get();
        // The error listener is called with what 1, which is MediaPlayer.MEDIA_ERROR_UNKNOWN, and
        // extra 0, so the same general unknown-error message appears.
        shadowOf((EMVideoView) player.findViewById(R.id.videoview)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        assertEquals(player.getString(R.string.stream_general_error_unknown), FullscreenPlayerActivityTest.dialogMessage());
    }
}
