/*
 * Robolectric tests of first-launch consent and the rating prompt, checked against the app's
 * default SharedPreferences. The first test accepts the privacy policy and checks that consent and
 * the analytics flag are stored and the drawer then opens. It then checks that the drawer's
 * crashlytics and analytics switches write their flags and App's runtime state immediately. The
 * second test sets up consent and 50 earlier launches, gives three stars, and checks the stored
 * rating, the feedback dialog that follows and the counter.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.RatingDialogFragment;
import de.brivavel.android.wolmanager.util.AppSettings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * The same default preference file in which the AppSettings keys below are looked up.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

    @Test
    public void acceptingThePolicyStoresConsentAndAnalyticsAndTheSwitchesStoreTheirFlags() throws Exception {
        App.getInstance().getDaoSession().getOrmDeviceDao()
                .insert(new OrmDevice(null, "NAS", "127.0.0.1", "00:11:22:33:44:55", 9, 0, false));
        MainActivity main = Screen.start();
        // a stored device keeps the list from opening the drawer; the draw pass drives its slide
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Runs a second of main-looper time so that any pending drawer opening would already have
        // happened before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy policy", Screen.dialog().get(0));
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A default of -1 makes a missing consent key fail the check; the stored value must be
        // positive.
        assertTrue(preferences.getLong(AppSettings.ANALYTICS_CONSENT_KEY, -1) > 0);
        assertTrue(preferences.getBoolean(AppSettings.ANALYTICS_KEY, false));
        assertTrue(App.getInstance().getAnalyticsEnabled());
        // Each poll advances the slide by one step, and the drawer counts as open only once it has
        // fully slid in.
        Screen.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5);

        ((Switch) main.findViewById(R.id.switch_crashlytics)).setChecked(true);
        // Toggling the switch stores the flag and a consent value at once, with no save step.
        assertTrue(preferences.getBoolean(AppSettings.CRASHLYTICS_KEY, false));
        assertTrue(preferences.getLong(AppSettings.CRASHLYTICS_CONSENT_KEY, -1) > 0);
        assertTrue(App.getInstance().getCrashlyticsEnabled());
        ((Switch) main.findViewById(R.id.switch_analytics)).setChecked(false);
        // A default of true makes a missing key fail; turning analytics off clears both the stored
        // flag and App's runtime flag.
        assertFalse(preferences.getBoolean(AppSettings.ANALYTICS_KEY, true));
        assertFalse(App.getInstance().getAnalyticsEnabled());
    }

    @Test
    public void fiftyFirstLaunchAsksForARatingAndThreeStarsLeadToFeedback() throws Exception {
        // commit writes synchronously, so the activity started next already sees consent given and
        // a counter of 50.
        preferences.edit().putLong(AppSettings.ANALYTICS_CONSENT_KEY, 1L)
                .putLong(AppSettings.LAUNCH_COUNTER_KEY, 50).commit();
        MainActivity main = Screen.start();
        // The rating prompt is a DialogFragment, found by its tag, whose dialog is an AppCompat
        // AlertDialog.
        DialogFragment rating = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) rating.getDialog();
        assertEquals("Rate this app", Screen.dialog().get(0));

        dialog.findViewById(R.id.star_3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, preferences.getInt(AppSettings.RATING_KEY, 0));
        assertEquals("Feedback", Screen.dialog().get(0));
        // The launch counter rose by one for this start, from 50 to 51.
        assertEquals(51, preferences.getLong(AppSettings.LAUNCH_COUNTER_KEY, 0));
    }
}
