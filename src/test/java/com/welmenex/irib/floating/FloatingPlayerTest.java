/*
 * Robolectric tests for the floating player. FloatingPlayerActivity is launched from a channel or
 * from AppUtils.openFloatingPlayer, checks the overlay permission and passes its request as
 * service intents to PlayerWindow, which keeps overlay windows keyed by id. run drains every
 * service intent the activity started and delivers each to one ServiceController, so repeated
 * openings reach the same service instance. The tests cover the permission redirect, the caption
 * and playback, per-id windows with hide and restore notifications and the stop after the last
 * close, and the limits on dragging and resizing.
 */
package com.welmenex.irib.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.channel.ChannelActivity;
import com.welmenex.irib.floating.window.view.FloatingWindowView;
import com.welmenex.irib.player.FullscreenPlayerActivityTest;
import com.welmenex.irib.ui.widgets.ProgressWheel;
import com.welmenex.irib.ui.widgets.ResizeableVideoView;
import com.welmenex.mobiletv.Saramad.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

    /**
     * Shared with the fullscreen tests, so both check the stream of the same channel.
     */
    private static final String STREAM = FullscreenPlayerActivityTest.STREAM;

    /** Presses the channel's floating-player button and runs the activity it opens. */
    static FloatingPlayerActivity pressFloatingButton(ChannelActivity channel) {
        channel.findViewById(R.id.channel_launch_stream_btn).performClick();
        return Robolectric.buildActivity(FloatingPlayerActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
    }

    @Test
    public void withoutTheOverlayPermissionItSendsTheUserToThatSetting() {
        // The overlay flag is static shadow state, so each test sets it before launching.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingPlayerActivity activity = pressFloatingButton(FullscreenPlayerActivityTest.openChannel());
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), setting.getData());
        assertEquals(activity.getString(R.string.toast_floating_window_permission),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertTrue(activity.isFinishing());
        // Without the permission, no service intent is sent at all.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    /** Runs the service intents the activity sent, in order, on one PlayerWindow. */
    static PlayerWindow run(ServiceController<PlayerWindow> controller, FloatingPlayerActivity activity) {
        // getNextStartedService pops one intent per call and returns null once the queue is empty.
        // Each intent becomes one onStartCommand with flags 0 and start id 0.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; )
            controller.withIntent(intent).startCommand(0, 0);
        return controller.get();
    }

    @Test
    public void channelButtonShowsAPlayerWindowWithTheCaptionThatPlaysOncePrepared() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatingPlayerActivity activity = pressFloatingButton(FullscreenPlayerActivityTest.openChannel());
        assertTrue(activity.isFinishing());
        PlayerWindow window = run(Robolectric.buildService(PlayerWindow.class).create(), activity);

        // Type 0, channel 1
        FloatingWindowView view = window.getWindowView(1);
        assertNotNull(view.getParent());
        assertEquals("Channel One", ((TextView) view.findViewById(R.id.title)).getText().toString());
        ResizeableVideoView video = view.findViewById(R.id.floating_video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(STREAM, shadow.getVideoPath());
        ProgressWheel wheel = view.findViewById(R.id.floating_video_loading);
        // The loading wheel stays visible until the video reports it is prepared.
        assertEquals(View.VISIBLE, wheel.getVisibility());

        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, wheel.getVisibility());
    }

    @Test
    public void windowsByIdHideToARestoreNotificationAndTheLastCloseStopsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PlayerWindow> controller = Robolectric.buildService(PlayerWindow.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Window 0 is sent another stream after window 3 is made
        String[][] opened = {{"0", "A", STREAM}, {"3", "B", STREAM}, {"0", "C", "http://live.example/live/tv-2.m3u8"}};
        for (String[] o : opened) {
            // The arguments are the window id, the title and the stream, taken from each row of
            // opened.
            AppUtils.openFloatingPlayer(app, Integer.parseInt(o[0]), o[1], o[2]);
            // Each opening passes through a new FloatingPlayerActivity, but its service intents
            // all run on the same controller, so window 0 is reused for "C".
            run(controller, Robolectric.buildActivity(FloatingPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        }
        PlayerWindow window = controller.get();
        assertEquals("C", ((TextView) window.getWindowView(0).findViewById(R.id.title)).getText().toString());
        assertEquals(opened[2][2], shadowOf((VideoView) window.getWindowView(0).findViewById(R.id.floating_video_view)).getVideoPath());
        assertEquals("B", ((TextView) window.getWindowView(3).findViewById(R.id.title)).getText().toString());
        assertEquals(STREAM, shadowOf((VideoView) window.getWindowView(3).findViewById(R.id.floating_video_view)).getVideoPath());
        NotificationManager notifications = window.getSystemService(NotificationManager.class);
        // The notification with no tag and id 0 is the running-service one. Its contentIntent
        // carries the id that a new window would get.
        Notification running = shadowOf(notifications).getNotification(null, 0);
        // A new window gets the id after the highest one
        assertEquals(4, shadowOf(running.contentIntent).getSavedIntent().getIntExtra("id", -1));

        FloatingWindowView view = window.getWindowView(3);
        view.findViewById(R.id.floating_window_hide).performClick();
        // Hiding is not complete until the main looper runs its pending work, so one second is
        // idled before the parent is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(view.getParent());
        // Hidden windows get a notification tagged "hidden" whose id is the window id.
        Notification hidden = shadowOf(notifications).getNotification("hidden", 3);
        assertEquals("Click to restore #3", shadowOf(hidden).getContentText().toString());

        // Delivering the notification's saved intent to the service puts window 3 back on screen
        // and removes that notification.
        controller.withIntent(shadowOf(hidden.contentIntent).getSavedIntent()).startCommand(0, 0);
        assertNotNull(view.getParent());
        assertNull(shadowOf(notifications).getNotification("hidden", 3));

        view.findViewById(R.id.floating_window_close).performClick();
        assertNull(view.getParent());
        // Closing window 3 leaves window 0 open, so the service is still running.
        assertTrue(window.isExistingId(0));
        window.getWindowView(0).findViewById(R.id.floating_window_close).performClick();
        // Closing the last window stops the service and removes all of its notifications.
        assertTrue(shadowOf(window).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    private static void drag(View handle, int dx, int dy) {
        // A DOWN followed by a MOVE on the same handle at (100, 100) plus the offset is enough to
        // drag it. The arguments are downTime, eventTime, action, x, y and meta state.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void dragsKeepTheWindowOnScreenAndSquareAndTheVideoTakesItsSize() {
        ServiceController<PlayerWindow> controller = Robolectric.buildService(PlayerWindow.class).create();
        PlayerWindow window = controller.get();
        // With a single new-window intent and no other windows, the window gets id 0.
        controller.withIntent(window.getNewWindowIntent()).startCommand(0, 0);
        FloatingWindowView view = window.getWindowView(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int screenWidth = window.getResources().getDisplayMetrics().widthPixels;
        // A square of 480dp asked for: as wide as the screen, and square
        assertEquals(screenWidth, params.width);
        assertEquals(params.width, params.height);

        drag(view.findViewById(R.id.floating_window_titlebar), -5000, 5000);
        // A drag of -5000 and +5000 pushes the window past the screen edge. x stops at 0 and y
        // stops at the screen height minus the window height.
        assertEquals(0, params.x);
        assertEquals(window.getResources().getDisplayMetrics().heightPixels - params.height, params.y);
        drag(view.findViewById(R.id.floating_window_corner), -100, 30);
        // Dragging the corner 100 pixels left shrinks the width by 100. The 30 pixels down are
        // ignored, because the height follows the width.
        assertEquals(screenWidth - 100, params.width);
        assertEquals(params.width, params.height);

        // The new size only reaches the video after the posted layout work runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View video = view.findViewById(R.id.floating_video_view);
        // PlayerWindow sizes the video to the window
        assertEquals(view.getWidth(), video.getWidth());
        assertEquals(view.getHeight(), video.getHeight());
    }
}
