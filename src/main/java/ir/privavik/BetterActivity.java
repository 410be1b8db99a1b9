package ir.privavik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.mobiletv.Saramad.R;

import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This class is the base implementation for all other activities.
 * It is best to inherit all activities from this one.
 */
public abstract class BetterActivity extends AppCompatActivity {

    /**
     * Set in every onCreate below, so it holds the class name of the most recently created
     * activity in the process, which is not necessarily the one in front.
     */
    public static String activityName;
    
    public Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply fonts to every view inflated through
        // this activity; it has to happen here, before onCreate inflates anything.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * @return Return full class name of current activity.
     */
    public static String getActivityName() {
        return activityName;
    }

    /**
     * Sets direction of View and its children to left-to-right.
     * Includes compatibility check.
     *
     * @param view The View and its children that need to be redirected.
     */

    public void correctViewDirection(View view) {
        // Layout direction only exists from API 17; on older devices the view keeps its default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = getClass().getName();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getBaseContext().getResources().getConfiguration();

        // Falls back to "fa" when no preference is stored; a stored empty string keeps the system
        // locale.
        String lang = sharedPreferences.getString("locale", "fa");
        // The configuration is updated only when the language actually differs, so an activity
        // already in the right locale is left alone.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            // This changes the process-wide default, so number and date formatting follow the
            // chosen language too.
            Locale.setDefault(locale);
            config.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Layout direction follows the locale, so a right-to-left language flips the
                // layout.
                config.setLayoutDirection(locale);
            }
            // Only views inflated after this call see the new locale, so subclasses must call
            // super.onCreate before setContentView.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in setContentView when a toolbar is present.
        if (item.getItemId() == android.R.id.home) {
            // navigate up to the parent activity, rebuilding the task stack when needed
            try {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder taskStack = TaskStackBuilder.create(this);
                    // An intent without an explicit component is resolved first, so addParentStack
                    // can add the parent's declared ancestors; if it cannot be resolved, only the
                    // up intent is started.
                    ComponentName component = upIntent.getComponent();
                    if (component == null) {
                        component = upIntent.resolveActivity(getPackageManager());
                    }
                    if (component != null) {
                        taskStack.addParentStack(component);
                    }
                    taskStack.addNextIntent(upIntent);
                    taskStack.startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            } catch (Exception e) {
                // Any failure while finding or starting the parent falls back to a plain back
                // press, and the item then goes on to the default handling.
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows a toast message.
     *
     * @param resourceId The string with given ID will be shown.
     * @param type       The type of the toast. This will decide which image should be displayed in the Toast. Must be one of ToastType values.
     */

    public final void showToast(int resourceId, int type) {
        // This overload always uses the short duration; the CharSequence overload without a
        // duration uses the long one.
        showToast(BetterActivity.this, getText(resourceId), Toast.LENGTH_SHORT, type);
    }


    public final void showMessageDialog(int titleId, int messageId, int okButtonId, int noButtonId,
                                           int cancelButtonId, DialogInterface.OnClickListener onClickOK,
                                           DialogInterface.OnClickListener onClickNo,
                                           DialogInterface.OnClickListener onClickCancel,
                                           boolean cancelable) {
        showMessageDialog(this, titleId, messageId, okButtonId, noButtonId, cancelButtonId, onClickOK,
                onClickNo, onClickCancel, cancelable);

    }


    /**
     * Toast icon kinds as plain int constants; showToast treats any value other than NONE, ERROR
     * or WARNING as INFO.
     */
    public static final class ToastType {
        protected ToastType() {
        }

        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
        public static final int NONE = 4;

        private static final int[] ALL_TYPES = new int[]{
                INFO,
                WARNING,
                ERROR,
                NONE
        };

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return ALL_TYPES.clone();
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // The toolbar can only be looked up after the layout is inflated. Only this overload of
        // setContentView sets up the toolbar.
        super.setContentView(layoutResId);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // use the toolbar as action bar and show the up button
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }



    /**
     * Sets direction of View and its children.
     * Includes compatibility check.
     *
     * @param view      The View and its children that need to be redirected.
     * @param direction 0 for left-to-right, 1 for right-to-left; any other value toggles the current direction.
     */
    public static void setViewDirection(View view, int direction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // && binds tighter than ||: 0 gives LTR and 1 gives RTL; any other value flips the
            // current direction, so 2 on an LTR view gives RTL, and on any other view gives LTR.
            if (direction == 0 || direction != 1 && view.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
    }


    /**
     * Shows a simple Alert dialog.
     *
     * @param title         Dialog's title.
     * @param view          The view that will be set as dialogs content.
     * @param onClickOK     The click listener for "Ok" button.
     */
    public final void showAlertDialog(String title, View view, DialogInterface.OnClickListener onClickOK) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setTitle(title);
        dialog.setView(view);
        dialog.setPositiveButton(getText(R.string.dialog_ok), onClickOK);

        AlertDialog alertDialog = dialog.create();

        // Unlike showMessageDialog, this dialog can always be closed by back or by touching
        // outside.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();
    }

    /**
     * Shows a simple Alert dialog. This should only be called from the UI thread.
     *
     * @param contxt           Current context.
     * @param titleId          Dialog's title.
     * @param messageId        Dialog's message.
     * @param okButtonId       The string that will show on "Ok" button.
     * @param noButtonId       The string that will show on "No" button.
     * @param cancelButtonId   The string that will show on "Cancel" button.
     * @param onClickOK        The click listener for "Ok" button.
     * @param onClickNo        The click listener for "No" button.
     * @param onClickCancel    The click listener for "Cancel" button.
     * @param dismissOnTouchUp True to make the dialog cancelable and dismiss it when the user touches outside of the dialog's window bounds.
     */
    public static void showMessageDialog(Context contxt, int titleId, int messageId, int okButtonId,
                                         int noButtonId, int cancelButtonId, DialogInterface.OnClickListener onClickOK,
                                         DialogInterface.OnClickListener onClickNo, DialogInterface.OnClickListener onClickCancel,
                                         boolean dismissOnTouchUp) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(contxt, R.style.DialogTheme);
        // An id of 0 leaves that part out; a button without a text id is not added, so its
        // listener is never called.
        if (titleId != 0) dialog.setTitle(contxt.getText(titleId));
        if (messageId != 0) dialog.setMessage(contxt.getText(messageId));
        if (okButtonId != 0) dialog.setPositiveButton(contxt.getText(okButtonId), onClickOK);
        if (noButtonId != 0) {
            dialog.setNegativeButton(contxt.getText(noButtonId), onClickNo);
        }
        if (cancelButtonId != 0) {
            dialog.setNeutralButton(contxt.getText(cancelButtonId), onClickCancel);
        }

        AlertDialog alertDialog = dialog.create();

        // One flag controls both closing by back and closing by touching outside.
        alertDialog.setCancelable(dismissOnTouchUp);
        alertDialog.setCanceledOnTouchOutside(dismissOnTouchUp);

        alertDialog.show();
    }

    /**
     * Shows a toast message.
     *
     * @param context    Current context.
     * @param resourceId The string with given ID will be shown.
     * @param duration   Duration of the toast. Must be one of the Toast class's constants.
     * @param type       The type of the toast. Must be one of ToastType values.
     */
    public static void showToast(Context context, int resourceId, int duration, int type) {
        showToast(context, context.getText(resourceId), duration, type);
    }

    public static void showToast(Context context, CharSequence message, int type) {
        showToast(context, message, Toast.LENGTH_LONG, type);
    }

    /**
     * Shows a toast message.
     *
     * @param context  Current context.
     * @param message  The string to be shown.
     * @param duration Duration of the toast. Must be one of the Toast class's constants.
     * @param type     The type of the toast. This will decide which image should be displayed in the Toast. Must be one of ToastType values.
     */
    public static void showToast(Context context, CharSequence message, int duration, int type) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout's root layout parameters are not applied.
        View toastView = inflater.inflate(R.layout.toast, null);

        TextView text = (TextView) toastView.findViewById(R.id.toast_text);
        text.setText(message);
        // With NONE the image view is left as the layout defines it.
        if (type != ToastType.NONE) {
            ImageView image = (ImageView) toastView.findViewById(R.id.toast_image);

            int imageId;
            switch (type) {
                case ToastType.ERROR:
                    imageId = R.drawable.ic_error_red_24dp;
                    break;
                case ToastType.WARNING:
                    imageId = R.drawable.ic_warning_amber_24dp;
                    break;
                case ToastType.INFO:
                default:
                    imageId = R.drawable.ic_info_white_24dp;
                    break;
            }

            image.setImageResource(imageId);
        }

        Toast toast = new Toast(context);
        // Always centred on screen, whatever the platform's default toast position.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Does nothing when visibility is false; otherwise shows a circular highlight.
     */
    public final void showShowcase(Activity activity, View target, int viewContentId, String showcaseId, boolean visibility) {
        if (visibility){
            showShowcase(activity, target, viewContentId, false, showcaseId);
        }
    }

    public final void showShowcase(Activity activity, View target, int viewContentId, boolean rectangle, String showcaseId) {

        MaterialShowcaseView showcaseView = new MaterialShowcaseView(activity);

        int showcase_overlay = getResources().getColor(R.color.theme_main_shadow_trans);

        showcaseView.setMaskColour(showcase_overlay);
        showcaseView.setTarget(target);

        // dismiss button caption, content text and the key that makes it single-use
        String buttonCaption = activity.getString(R.string.showcase_got_it_btn_caption);
        showcaseView.setDismissText(buttonCaption);
        String contentText = activity.getString(viewContentId);
        showcaseView.setContentText(contentText);
        // The showcase id is the key for showing it only once, so each distinct hint needs its own
        // id.
        showcaseView.singleUse(showcaseId);

        if (rectangle) {
            showcaseView.setShapeRectangle(true);
        }

        // a showcase marked as single-use is shown only once
        showcaseView.show(activity);
    }

}
