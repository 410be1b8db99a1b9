/*
 * Manages floating windows kept in a SparseArray by id. show and sendData send intents that start
 * the service if needed and reach onStartCommand, which either shows a window or hands data to
 * onMessage. showWindow creates or re-attaches a view; hide animates it out and removes it later
 * through a handler message tagged with the view; close removes it for good. The last close
 * cancels the running notification and stops the service. Subclasses supply titles, texts, icons,
 * layout, flags and content.
 */
package com.welmenex.irib.floating.window;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.welmenex.irib.floating.window.view.FloatingWindowView;

import java.util.HashSet;
import java.util.Set;

/**
 * A service that shows windows floating over other apps in the WindowManager, each under its own
 * id. A subclass fills a window (onCreateContent) and takes the data sent to it (onMessage). While
 * windows exist a notification offers a new one; a hidden window gets a notification that restores
 * it; closing the last window stops the service.
 */
public abstract class FloatingWindow extends Service {

    static final String ACTION_SHOW = "SHOW";
    static final String ACTION_SEND_DATA = "SEND_DATA";
    /** The message type that data sent with sendData arrives under. */
    protected static final int MESSAGE_DATA = 1;
    private static final String CHANNEL = "floating_windows";
    private static final String HIDDEN = "hidden";
    /**
     * The running notification has no tag and id 0, while hidden ones are tagged HIDDEN with the
     * window's id, so a window with id 0 does not replace it.
     */
    private static final int RUNNING_NOTIFICATION = 0;

    private final SparseArray<FloatingWindowView> windows = new SparseArray<FloatingWindowView>();
    /**
     * Runs the delayed removals of hide; each is posted with its view as token, so it can be
     * cancelled per window.
     */
    private final Handler handler = new Handler();
    private WindowManager windowManager;
    private NotificationManager notificationManager;

    public static void show(Context context, Class<? extends FloatingWindow> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    public static void sendData(Context context, Class<? extends FloatingWindow> cls, int id, Bundle data) {
        // The bundle reaches onMessage as a MESSAGE_DATA message for that id, whether or not a
        // window with that id exists.
        context.startService(getIntent(context, cls, ACTION_SEND_DATA, id).putExtra("data", data));
    }

    public static Intent getShowIntent(Context context, Class<? extends FloatingWindow> cls, int id) {
        return getIntent(context, cls, ACTION_SHOW, id);
    }

    private static Intent getIntent(Context context, Class<? extends FloatingWindow> cls, String action, int id) {
        // The data URI keeps the intents of different windows apart in their PendingIntents
        return new Intent(context, cls).setAction(action).putExtra("id", id)
                .setData(Uri.parse("floating://" + cls.getName() + "/" + id));
    }

    public abstract String getWindowTitle();

    public abstract String getWindowTitleFor(int id);

    public abstract int getIconRes();

    public abstract int getNotificationIconRes();

    /**
     * The window's view calls this while it is being built, before the view joins the window list.
     */
    public abstract WindowParams createLayoutParams(int id);

    public abstract int getWindowFlags();

    public abstract void onCreateContent(FrameLayout layout);

    public abstract String getRunningText();

    public abstract String getRestoreText(int id);

    public abstract String getAddText();

    public abstract String getHiddenText();

    public abstract Intent getRestoreIntent(int id);

    public abstract Intent getNewWindowIntent();

    public void onMessage(int id, int type, Bundle data) {
    }

    public void onSizeChanged(int id) {
    }

    public int getThemeRes() {
        return getApplicationInfo().theme;
    }

    public Animation getShowAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    public Animation getHideAnimation() {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    public final FloatingWindowView getWindowView(int id) {
        return windows.get(id);
    }

    public final boolean isExistingId(int id) {
        return windows.get(id) != null;
    }

    public final Set<Integer> getExistingIds() {
        // Returns a new set of the current ids, so changing it does not touch the windows.
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < windows.size(); i++) {
            ids.add(windows.keyAt(i));
        }
        return ids;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the builder in notify names this
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, getWindowTitle(), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent with no id extra addresses window 0.
            int id = intent.getIntExtra("id", 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                showWindow(id);
            } else if (ACTION_SEND_DATA.equals(intent.getAction())) {
                onMessage(id, MESSAGE_DATA, intent.getBundleExtra("data"));
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows a new window under the id, or restores the hidden one it names.
     */
    public final void showWindow(int id) {
        FloatingWindowView view = windows.get(id);
        // Asked before a new window is kept, so that it can tell a restore from a new window
        Animation animation = getShowAnimation(id);
        if (view == null) {
            view = new FloatingWindowView(this, id);
            // Creating the view already asked the subclass for layout and content; the window list
            // counts the view only from here.
            windows.put(id, view);
        }
        // Calls off a hide still under way
        handler.removeCallbacksAndMessages(view);
        // A restored window no longer needs its restore notification; for a new window this cancel
        // finds nothing.
        notificationManager.cancel(HIDDEN, id);
        // A window whose hide had not yet removed it is still attached, so it is not added twice.
        if (view.getParent() == null) {
            windowManager.addView(view, view.getLayoutParams());
        }
        view.getChildAt(0).startAnimation(animation);
        // Posted again on every show, which keeps one running notification that offers a new
        // window.
        notify(null, RUNNING_NOTIFICATION, getRunningText(), getAddText(), getNewWindowIntent());
    }

    /**
     * Takes the window off the screen and offers to restore it in a notification.
     */
    public final void hide(int id) {
        final FloatingWindowView view = windows.get(id);
        Animation animation = getHideAnimation();
        view.getChildAt(0).startAnimation(animation);
        // Removes the view once the hide animation's duration has passed, e.g. 300 ms from now for
        // a 300 ms fade. The view stays in the list, so showWindow can restore it.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(view);
            }
        }, view, SystemClock.uptimeMillis() + animation.getDuration());
        notify(HIDDEN, id, getHiddenText(), getRestoreText(id), getRestoreIntent(id));
    }

    public final void close(int id) {
        FloatingWindowView view = windows.get(id);
        // Otherwise a hide still pending would try to remove the view again later.
        handler.removeCallbacksAndMessages(view);
        windowManager.removeView(view);
        windows.remove(id);
        if (windows.size() == 0) {
            notificationManager.cancel(RUNNING_NOTIFICATION);
            stopSelf();
        }
    }

    public final void updateWindow(FloatingWindowView view) {
        windowManager.updateViewLayout(view, view.getLayoutParams());
    }

    private void notify(String tag, int id, String title, String text, Intent intent) {
        // FLAG_IMMUTABLE exists only from Android M on; FLAG_UPDATE_CURRENT lets a later notify
        // with the same intent identity replace the extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        notificationManager.notify(tag, id, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getNotificationIconRes())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getService(this, 0, intent, flags))
                .build());
    }

    /**
     * Layout of a floating window over other apps. Integer.MIN_VALUE for x or y places it
     * automatically: centred, each further window a step lower and to the right.
     */
    public class WindowParams extends WindowManager.LayoutParams {

        /**
         * Defaults to a square half the screen width wide, placed automatically.
         */
        public WindowParams(int id) {
            this(id, getResources().getDisplayMetrics().widthPixels / 2,
                    getResources().getDisplayMetrics().widthPixels / 2, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        @SuppressWarnings("deprecation")
        public WindowParams(int id, int width, int height, int x, int y) {
            // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before
            // it; FLAG_NOT_FOCUSABLE leaves key input to the app behind.
            super(width, height, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            DisplayMetrics screen = getResources().getDisplayMetrics();
            // step grows with the number of windows already shown. On a 1080 by 1920 screen, a 540
            // square gets x 270, y 690 as the first window, and x 324, y 744 with one other open
            // (step 54).
            int step = windows.size() * screen.widthPixels / 20;
            gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x != Integer.MIN_VALUE ? x : (screen.widthPixels - width) / 2 + step;
            this.y = y != Integer.MIN_VALUE ? y : (screen.heightPixels - height) / 2 + step;
            setTitle(getWindowTitleFor(id));
        }
    }
}
