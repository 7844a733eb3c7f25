package com.rallevel.talk.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import com.rallevel.talk.DuduTalkMyConfig;
import com.rallevel.talk.service.DuduTalkBleService;
import com.rallevel.talk.standin.TalkServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The host app's part of a run on Robolectric, shared by the start and the tests: it points the module at the talk
 * server stand-in on this machine, grants what a user grants, and registers the real Bluetooth service for binding,
 * as Android does on a phone (Robolectric does not create a bound service itself).
 */
public class TalkHost {

    public static final String SECRET = "local-test-secret";

    private static TalkServerStandIn server;

    /**
     * The server starts once per JVM and later calls reuse it. The config, permissions and service
     * registration are done again on every call, for the Application the call finds.
     */
    public static synchronized TalkServerStandIn prepare() throws IOException {
        if (server == null) {
            server = TalkServerStandIn.start(SECRET);
        }
        DuduTalkMyConfig.SECRET_KEY = SECRET;
        DuduTalkMyConfig.APP_HOST = "http://127.0.0.1:" + server.port() + "/";
        DuduTalkMyConfig.SEND_IP = "127.0.0.1";

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        registerBleService(app);
        return server;
    }

    /** Creates the real Bluetooth service and registers its binder, so that binding it reaches the service. */
    public static void registerBleService(Application app) {
        // onBind is called once, so every bind to this component gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DuduTalkBleService.class),
                Robolectric.setupService(DuduTalkBleService.class).onBind(null));
    }
}
