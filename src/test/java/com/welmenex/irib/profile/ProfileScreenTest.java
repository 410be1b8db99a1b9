/*
 * Drives ProfileActivity through deep links under Robolectric, logging in or registering and then
 * checking the profile page, its four pager tabs, the password change, editing and logout. Each
 * test starts from link, which builds and resumes the activity. Then page and tab wait until the
 * wanted fragment is attached and has a view (page also waits for it to be resumed), because
 * fragment transactions and server answers arrive after the triggering call returns. register
 * gives each account a fresh email, and profileOf logs in with the given credentials and returns
 * only once the profile has loaded. Toasts, dialogs and started activities are read back through
 * Robolectric's shadows.
 */
package com.welmenex.irib.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.billing.IabActivity;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.market.subscription.SubscriptionsFragment;
import com.welmenex.mobiletv.Saramad.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile page of a logged-in user: credit, tabs, password change, edit, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    /**
     * Builds the activity from an ACTION_VIEW intent carrying the given URI; setup() takes it
     * through create, start and resume, so the link has been handled by onCreate before the caller
     * waits on any page.
     */
    private static ProfileActivity link(String uri) {
        return Robolectric.buildActivity(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    /**
     * Looked up afresh on each call, so the waits that call it repeatedly see a replaced fragment
     * as soon as the transaction runs.
     */
    private static Fragment current(ProfileActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends Fragment> T page(ProfileActivity a, Class<T> type) {
        // The class check alone could return a fragment whose getView() is still null, and every
        // caller dereferences that view; current(a) is re-read in each clause because the fragment
        // can change between them.
        Await.until(() -> type.isInstance(current(a)) && current(a).getView() != null && current(a).isResumed());
        return type.cast(current(a));
    }

    /**
     * Returns the EditText as well as filling it, so a caller can later read the error the screen
     * sets on that field.
     */
    private static EditText field(Fragment f, int id, String text) {
        EditText edit = (EditText) f.getView().findViewById(id);
        edit.setText(text);
        return edit;
    }

    private static String toast() {
        // Reads the text of the app's custom toast layout from its toast_text view, so a toast
        // must already have been shown when this is called.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Opens saramad://profile, logs in on its login page and waits for the loaded profile. */
    private static ProfileFragment profileOf(String email, String password) {
        // Without a stored session the profile link opens the login page first, which is why
        // LoginFragment is awaited next.
        ProfileActivity a = link("saramad://profile");
        LoginFragment login = page(a, LoginFragment.class);
        field(login, R.id.login_edit_email, email);
        field(login, R.id.login_edit_password, password);
        login.getView().findViewById(R.id.login_login_btn).performClick();
        // The profile fragment can be showing before its profile field is filled, so this waits
        // for both; the title and credit checks in the tests read that loaded data.
        Await.until(() -> current(a) instanceof ProfileFragment && ((ProfileFragment) current(a)).profile != null);
        return page(a, ProfileFragment.class);
    }

    private static String register(String name, int birthYear, boolean male) {
        // nanoTime gives each call a new address, so repeated runs never try to register an email
        // that already exists.
        String email = "p" + System.nanoTime() + "@example.com";
        ProfileActivity a = link("saramad://register");
        page(a, RegisterFragment.class);
        // Calls the activity's register method directly with the fixed password pass1 and a phone
        // number, skipping the form; the tests later log in with pass1.
        a.register(email, "pass1", name, "09121234567", birthYear, male);
        // A successful registration ends on the login page, which is what this waits for before
        // returning the email.
        Await.until(() -> current(a) instanceof LoginFragment);
        return email;
    }

    private static <T extends Fragment> T tab(ProfileFragment profile, int position, Class<T> type) {
        // One-element array so the lambda can keep the fragment it found, since locals captured by
        // a lambda must be effectively final.
        Fragment[] f = new Fragment[1];
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so the tab at position 2 under pager id P is found as android:switcher:P:2 once the
        // pager has created it.
        Await.until(() -> (f[0] = profile.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)) != null && f[0].getView() != null);
        return type.cast(f[0]);
    }

    private static RecyclerView listOf(Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.base_list);
    }

    @Test
    public void profileShowsTheCreditInLocalDigitsAndItsButtonBuysCredit() {
        ProfileFragment profile = profileOf("vip@example.com", "secret");
        ProfileActivity a = (ProfileActivity) profile.getActivity();
        // The activity title is the logged-in user's name.
        assertEquals("Vip User", a.getTitle().toString());
        StringBuilder digits = new StringBuilder();
        for (char c : String.format(Locale.US, "%,d", ProfileHelper.getProfile(a).credit).toCharArray())
            digits.append(Character.isDigit(c) ? (char) ('\u06f0' + c - '0') : c);
        // The whole text is compared: amount label, a space, the converted number, a space, the
        // currency word.
        assertEquals(a.getString(R.string.profile_credit_amount) + " " + digits + " " + a.getString(R.string.currency_coins),
                ((TextView) profile.getView().findViewById(R.id.profile_credit)).getText().toString());

        profile.getView().findViewById(R.id.profile_credit_btn).performClick();
        // The credit button must start IabActivity for a result, not with a plain start, or
        // getNextStartedActivityForResult would not see it.
        IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IabActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // The default 0 differs from the expected -1, so a missing providerID extra fails instead
        // of passing by accident.
        assertEquals(-1, purchase.intent.getIntExtra("providerID", 0));
        assertEquals(100, purchase.requestCode);
    }

    @Test
    public void tabsShowInfoPurchasesSubscriptionsAndFavourites() {
        ProfileFragment profile = profileOf("test@example.com", "secret");
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.pager);
        int[] titles = {R.string.profile_section_info, R.string.profile_section_purchases,
                R.string.profile_section_subscriptions, R.string.profile_section_favorites};
        // Exactly four pages, titled in this order; the tab helper calls below rely on the same
        // positions.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(profile.getString(titles[i]), pager.getAdapter().getPageTitle(i).toString());

        ProfileInfoFragment info = tab(profile, 0, ProfileInfoFragment.class);
        assertEquals("test@example.com", ((TextView) info.getView().findViewById(R.id.profile_email)).getText().toString());

        ProductsFragment purchases = tab(profile, 1, ProductsFragment.class);
        // Purchases and favourites are both ProductsFragment instances, told apart only by the
        // owned or favorite field of their ProductsParams argument.
        assertEquals("1", ((ProductsParams) purchases.getArguments().getParcelable("productsParams")).owned);
        // Waits for an adapter with at least one row, so the account used here must own products
        // for the test to finish.
        Await.until(() -> listOf(purchases).getAdapter() != null && listOf(purchases).getAdapter().getItemCount() > 0);

        // The test user has no subscription: the server's empty answer shows the empty text and
        // the full-subscription offer.
        SubscriptionsFragment subs = tab(profile, 2, SubscriptionsFragment.class);
        Await.until(() -> subs.getView().findViewById(R.id.list_empty_info).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, subs.getView().findViewById(R.id.user_full_sub_layout).getVisibility());

        ProductsFragment favourites = tab(profile, 3, ProductsFragment.class);
        assertEquals("1", ((ProductsParams) favourites.getArguments().getParcelable("productsParams")).favorite);
        Await.until(() -> listOf(favourites).getAdapter() != null && listOf(favourites).getAdapter().getItemCount() > 0);
    }

    @Test
    public void subscriptionsTabListsProvidersAndSellsTheFullSubscription() {
        ProfileFragment profile = profileOf("vip@example.com", "secret");
        SubscriptionsFragment subs = tab(profile, 2, SubscriptionsFragment.class);
        RecyclerView list = listOf(subs);
        // getChildCount counts laid-out row views, so this waits for a row that can be clicked,
        // not only for data in the adapter.
        Await.until(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Example Media", ((TextView) row.findViewById(R.id.provider_name)).getText().toString());
        // The end date is expected exactly as these escapes, in the same digit set used for the
        // credit.
        assertEquals("Until \u06f2\u06f0\u06f3\u06f0-\u06f1\u06f2-\u06f3\u06f1",
                ((TextView) row.findViewById(R.id.sub_end_date)).getText().toString());
        assertEquals(View.VISIBLE, subs.getView().findViewById(R.id.user_full_sub_layout).getVisibility());

        ProfileActivity a = (ProfileActivity) profile.getActivity();
        row.performClick();
        // A row click starts ProviderActivity with that row's provider id as the providerID extra.
        Intent provider = shadowOf(a).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), provider.getComponent().getClassName());
        assertEquals(43629, provider.getIntExtra("providerID", 0));

        subs.getView().findViewById(R.id.user_full_sub_purchase_btn).performClick();
        IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IabActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // Expected 0 with default -1, the reverse of the credit button's check, so a missing extra
        // still fails; the request code 101 also differs from the credit purchase's 100.
        assertEquals(0, purchase.intent.getIntExtra("providerID", -1));
        assertEquals(101, purchase.requestCode);
    }

    @Test
    public void onlyAFailedProfileRequestFallsBackToTheStoredProfile() {
        ProfileFragment profile = profileOf("test@example.com", "secret");
        TextView credit = (TextView) profile.getView().findViewById(R.id.profile_credit);
        profile.getActivity().getSharedPreferences("user", 0).edit().putInt("credit", 1234).commit();

        // handleFailure(3) must leave the credit text without the stored value, while
        // handleFailure(2) must redraw it from storage.
        profile.handleFailure(3);
        assertFalse(credit.getText().toString().contains("\u06f1,\u06f2\u06f3\u06f4"));
        profile.handleFailure(2);
        assertTrue(credit.getText().toString().contains("\u06f1,\u06f2\u06f3\u06f4"));
    }

    @Test
    public void needloginAnswerLogsOutAndShowsLogin() {
        // Plants an id and an expired token, so the activity treats the user as logged in and asks
        // for the profile, and gets a needlogin answer that logs the user out.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                .putString("id", "1").putString("token", "expired").commit();
        ProfileActivity a = link("saramad://profile");
        // The toast comes with the server's answer, so it is awaited before its text is read.
        Await.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please log in first", toast());
        page(a, LoginFragment.class);
        assertFalse(ProfileHelper.isLoggedIn(a));
        // After the logout the title switches to the login page's title.
        assertEquals(a.getString(R.string.profile_login_title), a.getTitle().toString());
    }

    @Test
    public void passwordChangeChecksTheRepeatAndTheOldPasswordThenShowsLogin() {
        // A fresh account keeps the password change from altering the passwords of the shared test
        // users.
        String email = register("Pass Changer", 1990, true);
        ProfileFragment profile = profileOf(email, "pass1");
        ProfileActivity a = (ProfileActivity) profile.getActivity();
        ProfileInfoFragment info = tab(profile, 0, ProfileInfoFragment.class);
        View form = info.getView().findViewById(R.id.profile_changepass_layout);
        // The change form starts hidden; its button reveals it and hides itself.
        assertEquals(View.GONE, form.getVisibility());
        info.getView().findViewById(R.id.profile_changepass_btn).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.profile_changepass_btn).getVisibility());

        field(info, R.id.profile_oldpass_edit, "pass1");
        field(info, R.id.profile_newpass_edit, "pass2");
        EditText repeat = field(info, R.id.profile_newpass_repeat_edit, "pass3");
        info.getView().findViewById(R.id.profile_newpass_save_btn).performClick();
        // The new password and its repeat differ, so the repeat field carries the sameness error.
        assertEquals(a.getString(R.string.profile_newpass_sameness_error), repeat.getError().toString());

        field(info, R.id.profile_oldpass_edit, "wrong");
        // With the repeat now matching pass2, the check passes and the wrong old password reaches
        // the server.
        field(info, R.id.profile_newpass_repeat_edit, "pass2");
        // the login's welcome was shown before: wait for the answer's own toast
        int shown = ShadowToast.shownToastCount();
        info.getView().findViewById(R.id.profile_newpass_save_btn).performClick();
        Await.until(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("The current password is wrong", toast());
        // A rejected old password keeps the profile page.
        assertTrue(current(a) instanceof ProfileFragment);

        // The new password and its repeat still hold pass2 from the steps above; only the old
        // password changes, to the right one.
        field(info, R.id.profile_oldpass_edit, "pass1");
        info.getView().findViewById(R.id.profile_newpass_save_btn).performClick();
        page(a, LoginFragment.class);
        // A successful change ends on the login page and records PAGE_LOGIN as the activity's
        // page.
        assertEquals(ProfileHelper.ProfilePage.PAGE_LOGIN, a.page);
    }

    @Test
    public void editIsPrefilledNeedsAGenderAndSavesBackToTheProfile() {
        // Registering with a known name, year and gender lets the edit form's prefilled values be
        // checked.
        String email = register("Edit Me", 1990, true);
        ProfileFragment profile = profileOf(email, "pass1");
        ProfileActivity a = (ProfileActivity) profile.getActivity();
        tab(profile, 0, ProfileInfoFragment.class).getView().findViewById(R.id.profile_edit_btn).performClick();
        EditProfileFragment edit = page(a, EditProfileFragment.class);
        assertEquals(a.getString(R.string.profile_edit_title), a.getTitle().toString());
        EditText name = (EditText) edit.getView().findViewById(R.id.profile_edit_name);
        NumberPicker year = (NumberPicker) edit.getView().findViewById(R.id.profile_birthyear_picker);
        RadioButton male = (RadioButton) edit.getView().findViewById(R.id.profile_gender_male);
        assertEquals("Edit Me", name.getText().toString());
        assertEquals(1990, year.getValue());
        assertTrue(male.isChecked());

        ((RadioGroup) male.getParent()).clearCheck();
        edit.getView().findViewById(R.id.profile_edit_submit_btn).performClick();
        assertEquals(a.getString(R.string.profile_reg_gender_error), toast());
        // Runs any posted main-thread work, so a page change queued by the refused submit would
        // already have happened before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(a) instanceof EditProfileFragment);

        name.setText("Edited Name");
        year.setValue(1985);
        ((RadioButton) edit.getView().findViewById(R.id.profile_gender_female)).setChecked(true);
        edit.getView().findViewById(R.id.profile_edit_submit_btn).performClick();
        // The title shows the user's name, so the new name in it marks that the save's answer has
        // arrived.
        Await.until(() -> a.getTitle().toString().equals("Edited Name"));
        page(a, ProfileFragment.class);
        // The stored profile must hold the edited year and gender after the save.
        UserProfile stored = ProfileHelper.getProfile(a);
        assertEquals(1985, stored.birthyear);
        assertTrue(stored.isFemale());
    }

    @Test
    public void logoutFromTheMenuAsksFirstThenShowsLogin() {
        ProfileFragment profile = profileOf("test@example.com", "secret");
        ProfileActivity a = (ProfileActivity) profile.getActivity();
        // clickMenuItem returns true when the activity handles the logout item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_logout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.profile_logout_prompt),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The menu's dialog has "Yes" and "No" (its other two buttons); "No" keeps the session.
        assertEquals(a.getString(R.string.dialog_no), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dialog's click handling run before checking that the session is still there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileHelper.isLoggedIn(a));

        shadowOf(a).clickMenuItem(R.id.action_logout);
        // Yes is on the negative button, not the positive one.
        Button yes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.dialog_yes), yes.getText().toString());
        yes.performClick();
        page(a, LoginFragment.class);
        assertFalse(ProfileHelper.isLoggedIn(a));
        // Unlike the password change, logout leaves the activity's page at PAGE_PROFILE while the
        // login fragment is shown.
        assertEquals(ProfileHelper.ProfilePage.PAGE_PROFILE, a.page);
    }
}
