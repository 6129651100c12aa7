/*
 * The phone that hosts the app in Robolectric, for the start command and the tests: the stub
 * server up, a SIM, the manifest's permissions granted (a targetSdk-22 app gets them at install),
 * the phone's contacts and call log, and the system's part in starting what the app starts.
 */
package stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.ui.RoamingRegisterService;
import com.selrorix.voipclient.VoipService;
import com.welsalia.corraleta.protocol.netse.BinderSE;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import stub.phone.CallLogProviderStub;
import stub.phone.ContactsProviderStub;
import stub.server.StubServer;

public final class PhoneHost {
    public static final String IMSI = "214070000000001";

    /** The VoIP register services started here and the IAX2 services they made, until the next setUp. */
    private static final List<RoamingRegisterService> registerServices = new ArrayList<>();
    private static final List<VoipService> voipServices = new ArrayList<>();

    private PhoneHost() {
    }

    /** Starts the server (once per JVM, state reset) and gives the device its SIM, permissions and providers. */
    public static StubServer setUp() throws Exception {
        StubServer server = StubServer.start();
        endVoip();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // r7's LocalBroadcastManager is a singleton of the JVM, where each test has its own
        // Application: it hands broadcasts on with the Application of this test.
        ReflectionHelpers.setField(LocalBroadcastManager.getInstance(app), "mAppContext", app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setSimOperator("21407");
        shadowOf(tm).setSimCountryIso("es");
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
        return server;
    }

    /** A SIM verified for +34 number, with the token already synced. */
    public static LocalUserPreferences verified(StubServer server, String number) {
        LocalUserPreferences prefs = verifiedNumber(server, number);
        prefs.setDoneEnforcedReset(true);
        prefs.setTokenSynced(true);
        return prefs;
    }

    /** A SIM verified for +34 number that the app knows, before its first-start reset and token sync. */
    public static LocalUserPreferences verifiedNumber(StubServer server, String number) {
        server.verifySim(IMSI, "34", number);
        LocalUserPreferences prefs = new LocalUserPreferences(RuntimeEnvironment.getApplication());
        prefs.setCountryCode("34");
        prefs.setOriginalNumber(number);
        return prefs;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets pending background work settle for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Starts, as the system would, each activity and service that the app has asked for, in turn,
     * and returns the last activity started (or the given one when nothing was started).
     */
    public static Activity follow(Activity current) {
        Application app = RuntimeEnvironment.getApplication();
        settle(300);
        while (true) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Unlike the system, an intent without a component is not resolved to one: following
            // stops there and returns the current activity.
            if (next == null || next.getComponent() == null) {
                return current;
            }
            // The activity left behind is not paused or stopped as the system would do, so it
            // stays resumed.
            current = launch(next);
            settle(300);
        }
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new instance with flags 0 and start id 1. The system instead
            // reuses a running service and counts its start ids up.
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            if (service instanceof RoamingRegisterService) {
                registerServices.add((RoamingRegisterService) service);
                voipServices.add(IAX2Service.getInstance());
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the VoIP that earlier tests left running, as a new process starts without it: a register
     * service's watchdog would register again through the current service (stopping its binder in
     * a call), and an IAX2 binder would refresh an old registration and take the PBX's calls.
     */
    private static void endVoip() {
        for (RoamingRegisterService service : registerServices) {
            service.stop();
        }
        for (VoipService voip : voipServices) {
            BinderSE binder = ReflectionHelpers.getField(voip, "iaxBinder");
            if (binder != null) {
                binder.stop();
            }
        }
        registerServices.clear();
        voipServices.clear();
        ReflectionHelpers.setStaticField(IAX2Service.class, "instance", null);
        ReflectionHelpers.setStaticField(RoamingRegisterService.class, "mVoipService", null);
        RoamingRegisterService.mNotificationStatus = 0;
    }

    /** The texts of the views that show on the activity's screen, one a line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG and writes its visible texts beside it. */
    public static void screenshot(Activity activity, File png, File texts) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(texts.toPath(), (activity.getClass().getName() + "\n" + visibleTexts(activity)).getBytes(StandardCharsets.UTF_8));
    }

    /** How many subscribers the app's event hub holds for the event. */
    public static int subscribers(String event) {
        Map<String, List<?>> map = ReflectionHelpers.getField(EventAggregator.getInstance(), "EventNameSubscribersMap");
        return map.containsKey(event) ? map.get(event).size() : 0;
    }
}
