package com.raltebex.portsiplib;

import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.evvitix.denwaphone.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.portsip.PortSipSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app joined as Android and React Native join it: MainApplication's packages create the module,
 * the module is resumed with MainActivity, and SIPService is created and bound. The SDK is a spy on
 * the stand-in, so that what reaches it can be checked.
 */
class PhoneHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> callbacks = new ArrayList<>();
    final List<MediaPlayer> players = new ArrayList<>();
    final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    final PortSipSdk sdk;
    final RNPortsipLibModule module;
    final SIPService service;
    final CallSession call;

    PhoneHarness() throws Exception {
        // Must run first, so the PhoneApp and configuration below are built fresh.
        Singletons.reset();
        // the device plays any sound for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { // and throws on a call in a wrong state, as Android does
            // Kept so ringbackTone can read the state of the newest player.
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        PhoneApp phoneApp = PhoneApp.getInstance(app);
        // PhoneApp's sdk field is replaced by reflection with a spy on the same object, so calls
        // still go through and can be verified.
        Field field = PhoneApp.class.getDeclaredField("sdk");
        field.setAccessible(true);
        sdk = spy(phoneApp.getSDK());
        field.set(phoneApp, sdk);
        call = phoneApp.getCurrentCall();

        RNPortsipLibModule created = null;
        // The module is made by the package MainApplication lists, so without that registration
        // module stays null and every test fails.
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof RNPortsipLibPackage) {
                created = (RNPortsipLibModule) reactPackage.createNativeModules(reactContext).get(0);
            }
        }
        module = created;
        // The service is created directly, and binding any intent for SIPService returns its
        // binder, so the module talks to this instance.
        service = Robolectric.buildService(SIPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SIPService.class),
                new ComponentName(app, SIPService.class), service.onBind(null));
        // Resuming the host is what starts and binds the service, as SIPServiceTest checks.
        reactContext.onHostResume(activity);
        listen();
        // Runs the service connection callback before a test begins.
        idle();
    }

    /** Sets every JavaScript callback of the module, each recording "name:argument". */
    void listen() {
        module.onRegisterSuccess(record("onRegisterSuccess"));
        module.onRegisterFailed(record("onRegisterFailed"));
        module.onInviteTrying(record("onInviteTrying"));
        module.onInviteFailed(record("onInviteFailed"));
        module.onInviteAnswered(record("onInviteAnswered"));
        module.onInviteClosed(record("onInviteClosed"));
        module.onInviteIncoming(record("onInviteIncoming"));
        module.onStatusChecked(record("onStatusChecked"));
    }

    /**
     * Only the first argument is recorded.
     */
    Callback record(String name) {
        return args -> callbacks.add(name + ":" + args[0]);
    }

    /** Runs what is queued for the main thread: messages both ways, broadcasts. */
    void idle() {
        // The ringer threads have their own loopers, which this does not run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loopers of the ringback tone's threads that still run. */
    private static List<Looper> ringers() {
        List<Looper> ringers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matched by thread name, and only live threads, so a stopped ringer is not advanced.
            if (looper.getThread().getName().equals("RingerThread") && looper.getThread().isAlive()) ringers.add(looper);
        }
        return ringers;
    }

    /** Lets the ringback tone's thread run, then tells the state of its player. */
    String ringbackTone() {
        // 100 ms lets a pending tick run; the last player created is taken as the tone's, or none
        // if no player was made.
        for (Looper looper : ringers()) shadowOf(looper).idleFor(Duration.ofMillis(100));
        return players.isEmpty() ? "none" : shadowOf(players.get(players.size() - 1)).getState().name();
    }

    /** The tone plays to its end while the ringer's thread is held, so that its next tick comes first. */
    void playToneToItsEnd() {
        for (Looper looper : ringers()) shadowOf(looper).pause();
        // One second matches the media duration set above, so the tone completes while the ringers
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Looper looper : ringers()) shadowOf(looper).unPause();
    }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Every broadcast the app sent, in order, as action names.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
