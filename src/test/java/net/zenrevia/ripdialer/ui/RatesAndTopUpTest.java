/*
 * One Robolectric test checks that the top-up and rates pages load the addresses the stub server
 * gave. It starts FirstActivity, follows it to RipPortActivity and waits for the top-up address to
 * be stored. It then opens TopUpActivity from the credit widget and RatesActivity through
 * settings, and compares each WebView's last loaded URL.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selrorix.riphub.ui.RipPortActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.start.PhoneHost;

/** Job 19: the rates (menu, Mivmo) and top-up pages show the addresses the server gave. */
@RunWith(RobolectricTestRunner.class)
public class RatesAndTopUpTest {
    /**
     * Drains the queue until an intent for cls appears; with no null check, it throws
     * NullPointerException if cls was never started.
     */
    private static Intent next(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(cls.getName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private static String loadedUrl(Activity page) {
        // The WebView must be the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void topUpFromTheCreditWidgetAndRatesFromTheSettingsMenuShowTheServersPages() throws Exception {
        LocalUserPreferences prefs = PhoneHost.verified(PhoneHost.setUp(), "600000001");
        // As after the branding retrieval for the default (Mivmo) profile.
        prefs.setRipDialerCustomBrandingRetrieved(true);
        prefs.setIsMivmo(true);
        prefs.setVerticalTemplate("ripport");
        Robolectric.buildActivity(FirstActivity.class).setup();
        ActivityController<RipPortActivity> ripPort = Robolectric.buildActivity(RipPortActivity.class, next(RipPortActivity.class)).setup();
        // The stored top-up address stops being empty once the credit answer has been handled.
        assertTrue(PhoneHost.waitFor(() -> !prefs.getRipDialerTopupUrl().isEmpty()));

        // The credit widget's button takes the address stored by the last credit answer.
        ripPort.pause().resume();
        ripPort.get().findViewById(R.id.account_button).performClick();
        Activity topUp = PhoneHost.launch(next(TopUpActivity.class));
        assertEquals("https://api.dialer.example:42089/v13/topup?number=34600000001", loadedUrl(topUp));

        // Settings are reached through RipPort's menu, which starts this package's MainActivity.
        shadowOf(ripPort.get()).clickMenuItem(R.id.action_settings);
        Activity settings = PhoneHost.launch(next(MainActivity.class));
        shadowOf(settings).clickMenuItem(R.id.action_rates);
        Activity rates = PhoneHost.launch(next(RatesActivity.class));
        assertEquals("https://api.dialer.example:42089/v13/rates?number=34600000001", loadedUrl(rates));
    }
}
