/*
 * The start command (README): runs the app in Robolectric as a phone would and writes a screenshot
 * and the visible texts of the screen it lands on to target/start/.
 */
import android.app.Activity;

import java.io.File;

import net.zenrevia.ripdialer.ui.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.phone.ContactsProviderStub;
import stub.start.PhoneHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        PhoneHost.setUp();
        ContactsProviderStub.addContact(org.robolectric.RuntimeEnvironment.getApplication(), "Ana Lopez", "+34600111222", 2, "Family");
        ContactsProviderStub.addContact(org.robolectric.RuntimeEnvironment.getApplication(), "Ben Stone", "+34600333444", 3, "Work");
        // Unlike a launcher tap, the activity gets no MAIN action or LAUNCHER category in its
        // intent.
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Activity landed = PhoneHost.follow(first);
        File dir = new File("target/start");
        PhoneHost.screenshot(landed, new File(dir, "screen.png"), new File(dir, "screen.txt"));
        System.out.println("Landed on " + landed.getClass().getName() + "; screenshot and texts in " + dir.getAbsolutePath());
    }
}
