/*
 * Checks that the default uncaught-exception handler posts a crash report to the stub server and
 * then exits with status 1. A real exit would end the test JVM. A temporary SecurityManager
 * therefore turns the exit into a SecurityException carrying the status, and the previous manager
 * is put back in finally.
 */
package net.zenrevia.ripdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Permission;

import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 33: an uncaught exception is reported to the crash receiver before the app exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionPostsDeviceDetailsAndStackTraceThenExits() throws Exception {
        StubServer server = PhoneHost.setUp();
        LocalUserPreferences prefs = new LocalUserPreferences(RuntimeEnvironment.getApplication());
        prefs.setCountryCode("34");
        prefs.setOriginalNumber("600000001");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every permission is granted and only the exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in the dialer"));
            // Reached only if the handler returns without trying to exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        assertEquals(1, server.crashReports.size());
        String report = server.crashReports.get(0);
        // The report has a device header, the IMSI on the line after "(35)", and the number joined
        // from country code 34 and 600000001. It ends with the exception text and a stack frame
        // from this class, where the exception was created.
        assertTrue(report, report.startsWith("Device:\t\t "));
        assertTrue(report, report.contains("(35)\nIMSI:\t\t " + PhoneHost.IMSI));
        assertTrue(report, report.contains("Num:\t\t 34600000001"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom in the dialer"));
        assertTrue(report, report.contains("at " + CrashReportTest.class.getName()));
    }
}
