/*
 * Checks the launcher's routing. On a first start it performs an enforced reset and opens the
 * setup wizard. Once the reset is done, it routes by whether a number is verified and by the
 * vertical template preference. Each launch builds FirstActivity anew and reads the one intent it
 * started.
 */
package net.zenrevia.ripdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.selrorix.riphub.ui.RipPortActivity;
import com.selrorix.riphub.ui.VerticalActivity;

import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.ui.FirstActivity;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.start.PhoneHost;

/** Job 1: the launcher's enforced reset and its routing. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRoutingTest {
    private Application app;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // The preferences are on the same application the activity uses, so the values set here
        // are the ones it reads.
        prefs = new LocalUserPreferences(app);
    }

    /**
     * Each call builds a new FirstActivity and takes its intent, so a test can launch several
     * times in a row.
     */
    private Intent launchFirst() {
        Robolectric.buildActivity(FirstActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartResetsAllButTheGreyListsAndOpensTheWizard() {
        prefs.setCountryCode("34");
        prefs.setOriginalNumber("600000001");
        // Seeds one row in each of three tables, so the counts afterwards show which tables the
        // reset keeps.
        SQLiteDatabase db = new DialerDbHelper(app).getWritableDatabase();
        ContentValues white = new ContentValues();
        white.put("contact_key", "white-key");
        db.insert("white_list", null, white);
        ContentValues grey = new ContentValues();
        grey.put("group_id", "7");
        db.insert("group_grey_list", null, grey);
        ContentValues blue = new ContentValues();
        blue.put("id_caller_id", 3);
        blue.put("contact_key", "blue-key");
        db.insert("blue_list", null, blue);
        db.close();

        Intent next = launchFirst();

        assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reset", false));
        // The reset marks itself done and clears the original number. Of the three tables,
        // white_list and group_grey_list keep their row and blue_list is emptied.
        assertTrue(prefs.getDoneEnforcedReset());
        assertEquals("", prefs.getOriginalNumber());
        db = new DialerDbHelper(app).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "white_list"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "group_grey_list"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "blue_list"));
        db.close();
    }

    @Test
    public void unverifiedNumberOpensTheWizard() {
        // With the reset flag set but no number or synced token stored, the launcher still opens
        // the wizard.
        prefs.setDoneEnforcedReset(true);

        assertEquals(SetupWizardActivity.class.getName(), launchFirst().getComponent().getClassName());
    }

    @Test
    public void verifiedNumberOpensRipPortOrTheVerticalScreenByTemplate() {
        // A synced token together with a country code and number make up a verified number here.
        prefs.setDoneEnforcedReset(true);
        prefs.setTokenSynced(true);
        prefs.setCountryCode("34");
        prefs.setOriginalNumber("600000001");

        // "ripport" and the unlisted template "9" both open RipPort, while "7", "10" and "14" open
        // the vertical screen.
        prefs.setVerticalTemplate("ripport");
        assertEquals(RipPortActivity.class.getName(), launchFirst().getComponent().getClassName());
        for (String template : new String[] {"7", "10", "14"}) {
            prefs.setVerticalTemplate(template);
            assertEquals(VerticalActivity.class.getName(), launchFirst().getComponent().getClassName());
        }
        prefs.setVerticalTemplate("9");
        assertEquals(RipPortActivity.class.getName(), launchFirst().getComponent().getClassName());
    }
}
