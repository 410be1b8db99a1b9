package com.welmenex.irib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FullscreenPlayerActivity_Test {

    @Test
    public void playsTheStreamOnTheExoMediaViewAndOffersTheSavedPosition() {
        ActivityController<FullscreenPlayerActivity_> controller =
                FullscreenPlayerActivityTest.openProduct(FullscreenPlayerActivity_.class, 0);
        FullscreenPlayerActivity_ player = controller.get();
        AppUtils.putIntPreference(player, "1001", 45000);
        EMVideoView video = player.findViewById(R.id.videoview);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(FullscreenPlayerActivityTest.TEASER, shadow.getVideoURIString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());

        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(player.getSupportActionBar().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog calls its button listener through the looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, video.getCurrentPosition());
        controller.pause();
        assertEquals(45000, AppUtils.getIntPreference(player, "1001"));
    }
}
