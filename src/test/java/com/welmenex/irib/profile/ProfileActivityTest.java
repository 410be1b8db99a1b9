/*
 * Drives ProfileActivity under Robolectric against a live server: the intents
 * ProfileHelper.startProfileActivity builds for each login reason, the deep links the screen
 * resolves, and the login, register and forgotten-password pages. page polls with Await until the
 * wanted fragment fills the container, has its view and is resumed; tests call it before touching
 * any view because pages arrive through fragment transactions and server answers. logIn types an
 * account and waits for a new toast, which the tests take as the server's answer.
 */
package com.welmenex.irib.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.billing.IabActivity;
import com.welmenex.irib.profile.ProfileHelper.LoginReason;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.mobiletv.Saramad.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Starting the profile screen, its deep links, and the login, register and password-reset pages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static Activity host() {
        // A bare activity used as the caller, so its shadow records the intents the profile screen
        // is started with.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static ProfileActivity launch(Intent intent) {
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static ActivityController<ProfileActivity> linkController(String uri) {
        // Builds the screen from an ACTION_VIEW intent for the URI and runs it to resumed; the
        // controller is returned so a test can recreate the activity.
        return Robolectric.buildActivity(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    private static ProfileActivity link(String uri) {
        return linkController(uri).get();
    }

    private static <T extends Fragment> T page(ProfileActivity a, Class<T> type) {
        // Returns only when the container holds a resumed fragment of the given type with a view,
        // so callers can find views in it at once.
        Await.until(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(f) && f.getView() != null && f.isResumed();
        });
        return type.cast(a.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private static EditText field(Fragment f, int id, String text) {
        // Sets the text of an EditText on the page and returns it, so its error or its cleaned-up
        // text can be checked later.
        EditText edit = (EditText) f.getView().findViewById(id);
        edit.setText(text);
        return edit;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Types the account into the login page and waits for the server's answer. */
    private static void logIn(ProfileActivity a, String email, String password) {
        LoginFragment login = page(a, LoginFragment.class);
        field(login, R.id.login_edit_email, email);
        field(login, R.id.login_edit_password, password);
        // The toast count is read before the click, so the wait ends on the first toast after it,
        // whether success or error.
        int shown = ShadowToast.shownToastCount();
        login.getView().findViewById(R.id.login_login_btn).performClick();
        Await.until(() -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void eachReasonOpensTheLoginPageWithItsTextOrTheProfileRequest() {
        Activity caller = host();
        // BUY_PRODUCT with request code 100 is started for a result, and the login page then shows
        // the buy-product hint.
        ProfileHelper.startProfileActivity(caller, LoginReason.BUY_PRODUCT, 100);
        IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(100, forResult.requestCode);
        ProfileActivity a = launch(forResult.intent);
        LoginFragment login = page(a, LoginFragment.class);
        assertEquals(a.getString(R.string.profile_login_title), a.getTitle().toString());
        assertEquals(a.getString(R.string.profile_login_reason_buy_product),
                ((TextView) login.getView().findViewById(R.id.login_reason_hint)).getText().toString());

        // Each reason carries a hint string id in the loginReasonResId extra; GENERIC and OTHER
        // give 0.
        int[] reasons = {LoginReason.REVIEW, LoginReason.LIKE_PERSON, LoginReason.FAV_PRODUCT, LoginReason.GENERIC, LoginReason.OTHER};
        int[] texts = {R.string.profile_login_reason_review, R.string.profile_login_reason_like_person,
                R.string.profile_login_reason_fav_product, 0, 0};
        for (int i = 0; i < reasons.length; i++) {
            ProfileHelper.startProfileActivity(caller, reasons[i], 0);
            assertEquals(texts[i], shadowOf(caller).getNextStartedActivity().getIntExtra("loginReasonResId", 0));
        }

        // A logged-out profile request shows the login page, recorded as the profile page.
        ProfileHelper.startProfileActivity(caller, LoginReason.PROFILE, 0);
        a = launch(shadowOf(caller).getNextStartedActivity());
        login = page(a, LoginFragment.class);
        // The recorded page stays PAGE_PROFILE while the login fragment is shown, and the hint
        // text is empty.
        assertEquals(ProfilePage.PAGE_PROFILE, a.page);
        assertEquals("", ((TextView) login.getView().findViewById(R.id.login_reason_hint)).getText().toString());
    }

    @Test
    public void deepLinksOpenTheirPages() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("saramad://register"));
        assertEquals(ProfileActivity.class.getName(),
                host().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        page(launch(view), RegisterFragment.class);
        page(link("saramad://login"), LoginFragment.class);

        ActivityController<ProfileActivity> controller = linkController("saramad://fsub");
        ProfileActivity fsub = controller.get();
        page(fsub, LoginFragment.class);
        IntentForResult purchase = shadowOf(fsub).getNextStartedActivityForResult();
        assertEquals(IabActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(0, purchase.intent.getIntExtra("providerID", -1));
        // a recreated screen does not start the purchase again
        ProfileActivity again = controller.recreate().get();
        page(again, LoginFragment.class);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void addCreditLinkOpensTheProfileAndStartsTheCreditPurchaseOnce() {
        // The test first logs in through the login link; a successful login there finishes that
        // screen.
        ProfileActivity login = link("saramad://login");
        logIn(login, "test@example.com", "secret");
        assertTrue(login.isFinishing());

        ActivityController<ProfileActivity> controller = linkController("saramad://profile/addcredit");
        ProfileActivity a = controller.get();
        page(a, ProfileFragment.class);
        IntentForResult[] started = new IntentForResult[1];
        // The purchase is started after the profile page appears, so the wait polls for it, and
        // the assignment inside the condition keeps the intent found.
        Await.until(() -> (started[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        assertEquals(IabActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // The credit purchase uses providerID -1 and request code 100, where the fsub link used
        // providerID 0.
        assertEquals(-1, started[0].intent.getIntExtra("providerID", 0));
        assertEquals(100, started[0].requestCode);

        // A bought credit recreates the screen to reload it; the restored page must not buy again.
        shadowOf(a).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        // After RESULT_OK the intent's initialProfilePage extra holds PAGE_PROFILE, so the
        // recreated screen comes back on the profile page.
        assertEquals(ProfilePage.PAGE_PROFILE, a.getIntent().getSerializableExtra("initialProfilePage"));
        ProfileActivity again = controller.recreate().get();
        assertNotEquals(a, again);
        // The profile field is filled once the profile has loaded, so the check for a second
        // purchase runs only after loading is done.
        Await.until(() -> page(again, ProfileFragment.class).profile != null);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        ProfileActivity a = link("saramad://login");
        LoginFragment login = page(a, LoginFragment.class);
        // An empty email with a password set flags only the email field.
        EditText email = field(login, R.id.login_edit_email, "");
        EditText password = field(login, R.id.login_edit_password, "secret");
        login.getView().findViewById(R.id.login_login_btn).performClick();
        assertEquals(a.getString(R.string.profile_field_empty_error), email.getError().toString());
        assertNull(password.getError());

        // The space inside the email is dropped from the field and its error cleared, and now the
        // empty password is flagged.
        field(login, R.id.login_edit_email, "test @example.com");
        field(login, R.id.login_edit_password, "");
        login.getView().findViewById(R.id.login_login_btn).performClick();
        assertEquals("test@example.com", email.getText().toString());
        assertNull(email.getError());
        assertEquals(a.getString(R.string.profile_field_empty_error), password.getError().toString());
        Await.until(() -> true);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void goodLoginSavesTheProfileAndOpensItForAProfileRequest() {
        Activity caller = host();
        // With the PROFILE reason a good login replaces the login page with the profile page
        // instead of finishing.
        ProfileHelper.startProfileActivity(caller, LoginReason.PROFILE, 0);
        ProfileActivity a = launch(shadowOf(caller).getNextStartedActivity());
        logIn(a, "test@example.com", "secret");
        page(a, ProfileFragment.class);
        SharedPreferences user = a.getSharedPreferences("user", 0);
        // The account's id is 1, a non-empty token is stored in the "user" preferences, and the
        // saved profile carries the account's name.
        assertEquals("1", user.getString("id", "0"));
        assertFalse(user.getString("token", "").isEmpty());
        assertEquals("Test User", ProfileHelper.getProfile(a).name);
        assertFalse(a.isFinishing());
    }

    @Test
    public void goodLoginForAnotherReasonReturnsResultOne() {
        Activity caller = host();
        ProfileHelper.startProfileActivity(caller, LoginReason.REVIEW, 100);
        ProfileActivity a = launch(shadowOf(caller).getNextStartedActivityForResult().intent);
        // A login for another reason, here a phone number typed in the email field, finishes the
        // screen with result code 1.
        logIn(a, "09120000001", "secret");
        Await.until(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(ProfileHelper.isLoggedIn(a));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysLoggedOut() {
        ProfileActivity a = link("saramad://login");
        // A refused login toasts the server's own message, keeps the login page and stores no
        // login.
        logIn(a, "test@example.com", "wrong");
        assertEquals("Wrong email or password", toast());
        assertFalse(ProfileHelper.isLoggedIn(a));
        assertFalse(a.isFinishing());
        page(a, LoginFragment.class);
    }

    @Test
    public void registerChecksFieldsAndGenderThenSendsTheYearAndOpensLogin() {
        ProfileActivity a = link("saramad://login");
        // The register button on the login page switches to the register fragment and its title.
        page(a, LoginFragment.class).getView().findViewById(R.id.login_reg_btn).performClick();
        RegisterFragment reg = page(a, RegisterFragment.class);
        assertEquals(a.getString(R.string.profile_reg_title), a.getTitle().toString());

        EditText name = field(reg, R.id.register_edit_name, "");
        reg.getView().findViewById(R.id.register_reg_btn).performClick();
        assertEquals(a.getString(R.string.profile_field_empty_error), name.getError().toString());

        // A fresh email built from System.nanoTime keeps repeated runs from registering the same
        // address twice.
        String email = "reg" + System.nanoTime() + "@example.com";
        field(reg, R.id.register_edit_email, email);
        field(reg, R.id.register_edit_password, "pass1");
        field(reg, R.id.register_edit_name, "New Member");
        field(reg, R.id.register_edit_phonenumber, "09121112233");
        NumberPicker year = (NumberPicker) reg.getView().findViewById(R.id.profile_birthyear_picker);
        // The birth-year picker spans 100 steps from min to max; the test picks min + 70 and
        // expects that year in the stored profile after login.
        assertEquals(100, year.getMaxValue() - year.getMinValue());
        year.setValue(year.getMinValue() + 70);
        int chosen = year.getValue();
        // With no gender chosen a toast asks for it, and the page stays on register.
        reg.getView().findViewById(R.id.register_reg_btn).performClick();
        assertEquals(a.getString(R.string.profile_reg_gender_error), toast());
        Await.until(() -> true);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment);

        ((RadioButton) reg.getView().findViewById(R.id.profile_gender_female)).setChecked(true);
        // After choosing female the registration is sent and the login page follows, with page set
        // to PAGE_LOGIN.
        reg.getView().findViewById(R.id.register_reg_btn).performClick();
        page(a, LoginFragment.class);
        assertEquals(ProfilePage.PAGE_LOGIN, a.page);

        // Logging in as the new account finishes the screen, and the stored profile shows the
        // name, year and gender that were sent.
        logIn(a, email, "pass1");
        Await.until(a::isFinishing);
        UserProfile stored = ProfileHelper.getProfile(a);
        assertEquals("New Member", stored.name);
        assertEquals(chosen, stored.birthyear);
        assertTrue(stored.isFemale());
    }

    @Test
    public void forgottenPasswordLoadsCaptchaByKeyReloadsAndSendsThenReturnsToLogin() throws Exception {
        ProfileActivity a = link("saramad://login");
        page(a, LoginFragment.class).getView().findViewById(R.id.login_forgetpass_link).performClick();
        ForgetPassFragment forget = page(a, ForgetPassFragment.class);
        ImageView image = (ImageView) forget.getView().findViewById(R.id.forgetpass_captcha_image);
        // The captcha image loads asynchronously, so the test waits for a drawable.
        Await.until(() -> image.getDrawable() != null);

        // captchaKey is private, so it is read through reflection; reloading must choose a new key
        // and load a new image, which the cleared drawable lets the test detect.
        Field keyField = ForgetPassFragment.class.getDeclaredField("captchaKey");
        keyField.setAccessible(true);
        int firstKey = keyField.getInt(forget);
        image.setImageDrawable(null);
        forget.getView().findViewById(R.id.forgetpass_reload_captcha_btn).performClick();
        int key = keyField.getInt(forget);
        assertNotEquals(firstKey, key);
        Await.until(() -> image.getDrawable() != null);

        String code;
        // The test endpoint returns the code for a key as plain text, read here so the right
        // captcha can be typed.
        try (InputStream in = new URL("http://127.0.0.1/test/captcha?captkey=" + key).openStream()) {
            code = new String(in.readAllBytes()).trim();
        }
        field(forget, R.id.forgetpass_edit_email, "test@example.com");
        field(forget, R.id.forgetpass_edit_captcha, code);
        // Submitting returns to the login page, and the toast mentions the email that was entered.
        forget.getView().findViewById(R.id.forgetpass_submit_btn).performClick();
        page(a, LoginFragment.class);
        assertTrue(toast().contains("test@example.com"));
    }
}
