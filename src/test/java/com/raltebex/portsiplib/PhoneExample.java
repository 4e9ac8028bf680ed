/*
 * Each step prints its label, runs one action, drains the main looper and prints the module
 * callbacks that arrived since the last step, then sets the callbacks again. System properties can
 * override the account, port, callee and caller, each with a default. The run registers, checks
 * status, places and ends an outgoing call, then accepts and hangs up an incoming one. At the end
 * it prints the history getCdrs returns.
 */
package com.raltebex.portsiplib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and calls RNPortsipLib as the JavaScript "Phone" component
 * would, playing the SIP server and the remote party through the SDK's event interface. It prints
 * each callback, the call screens shown and the call history. Not a test: it asserts nothing.
 * Run: mvn -q test -Dtest=PhoneExample [-Dphone.user=alice -Dphone.server=sip.example.org ...]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {
    private PhoneHarness phone;
    /**
     * Index of the first callback not yet printed; callbacks only grows, so each is printed once.
     */
    private int printed = 0;

    private void step(String what, Runnable action) {
        System.out.println("> " + what);
        action.run();
        phone.idle();
        while (printed < phone.callbacks.size()) {
            System.out.println("  callback " + phone.callbacks.get(printed++));
        }
        phone.listen(); // the JavaScript sets its callbacks again
    }

    private CallActivity screen() {
        // The intent is printed with the screen, so the call type and display name the service put
        // in it show in the output.
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        phone.idle();
        System.out.println("  screen CallActivity (" + intent.getStringExtra("type") + ", "
                + intent.getStringExtra("displayName") + "):" + buttons(screen));
        return screen;
    }

    private static String buttons(CallActivity screen) {
        String shown = "";
        // Only the three call buttons are reported, by their text, and only when visible; an
        // incoming screen lists accept and reject, a connected one hang-up.
        for (int id : new int[] {R.id.btnAccept, R.id.btnReject, R.id.btnHangUp}) {
            Button button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) shown += " [" + button.getText() + "]";
        }
        return shown;
    }

    @Test
    public void run() throws Exception {
        String user = System.getProperty("phone.user", "alice");
        String server = System.getProperty("phone.server", "sip.example.org");
        // Integer.getInteger reads the property as a number and falls back to 5060 when it is
        // unset or not a number.
        int port = Integer.getInteger("phone.port", 5060);
        String callee = System.getProperty("phone.callee", "1002");
        String caller = System.getProperty("phone.caller", "1003");

        phone = new PhoneHarness();
        System.out.println("app " + phone.app.getClass().getName() + ", activity "
                + phone.activity.getClass().getName() + ", module " + phone.module.getName() + ", service bound");

        // The map holds the keys registerClient reads; the port goes in as a number, the rest as
        // strings.
        step("registerClient " + user + "@" + server + ":" + port, () -> phone.module.registerClient(JavaOnlyMap.of(
                "userName", user, "displayName", user, "authName", user, "password", System.getProperty("phone.password", "secret"),
                "userDomain", server, "SIPServer", server, "SIPServerPort", port)));
        // Played as the server's answer; the module reports it through onRegisterSuccess.
        step("SIP server: 200 OK", () -> phone.service.onRegisterSuccess("OK", 200));
        step("checkStatus", phone.module::checkStatus);

        step("placeCall " + callee, () -> phone.module.placeCall(callee, false));
        // placeCall opened the screen by intent; building it here keeps the call running with its
        // screen up.
        screen();
        step("remote party: ringing", () -> phone.service.onInviteRinging(phone.call.getSessionId()));
        step("remote party: answers", () -> phone.service.onInviteAnswered(phone.call.getSessionId()));
        step("sendDtmf 5", () -> phone.module.sendDtmf("5"));
        step("setHold true", () -> phone.module.setHold(true));
        System.out.println("  on hold: " + phone.call.isOnHold());
        step("hangUp", phone.module::hangUp);

        // Session 500 from Bob, audio only.
        step("remote party " + caller + " calls", () -> phone.service.onInviteIncoming(500, "Bob", caller, false));
        CallActivity screen = screen();
        step("call screen: Accept", () -> screen.findViewById(R.id.btnAccept).performClick());
        System.out.println("  screen CallActivity:" + buttons(screen));
        step("call screen: Hang up", () -> screen.findViewById(R.id.btnHangUp).performClick());
        System.out.println("  screen closed: " + screen.isFinishing());

        // Called directly rather than as a step, so no looper drain follows; the first callback
        // gets an error, the second the history string.
        phone.module.getCdrs(error -> System.out.println("getCdrs error " + error[0]),
                history -> System.out.println("getCdrs " + history[0]));
    }
}
