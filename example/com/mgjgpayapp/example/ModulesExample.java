/*
 * Calls each native module the app registers once, as JavaScript would, with Robolectric as the
 * host, and prints what each call answered. The context and its resumed activity come first, since
 * the screens the modules open are then found on that activity's shadow. A call that opens a
 * screen for a result stays pending until runScreen plays that screen and passes its result back
 * through the context. The card reader's promises are awaited instead.
 */
package com.mgjgpayapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.caldavex.RNBBHSDKModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mgjgpayapp.NativeModulesPackage;
import com.mgjgpayapp.testing.TestPromise;
import com.quatelin.QuateLinModule;
import com.rallero.lib.UPPaySDKModule;
import com.zaldalia.P84.lib.model.BlueManager;
import com.zaldalia.ZaldaliaSdkModule;
import com.zendevex.lib.StubModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * What JavaScript would do, with React Native's host played by Robolectric: the modules come from
 * the app's ReactPackage, the context has a current activity, and each module is called once.
 * Run with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesExample {
    /**
     * Set in callEachModuleOnce and read again by runScreen, which reports each screen's result
     * against this same context and activity.
     */
    private ReactApplicationContext context;
    private Activity activity;

    @Test
    public void callEachModuleOnce() throws Exception {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        Map<String, NativeModule> modules = new HashMap<>();
        // Keyed by what getName reports, not by class name, which is why the lookups below use
        // BBHSDKModule and ZaldaliaSDKModule; two modules with one name would leave only the later
        // one in the map.
        for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }

        StubModule stub = (StubModule) modules.get("StubModule");
        stub.show("Hello from StubModule", (Integer) stub.getConstants().get("SHORT"));
        // Robolectric keeps the text of the latest toast, here the one show put up.
        print("StubModule.show", "toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        TestPromise pay = new TestPromise();
        ((UPPaySDKModule) modules.get("UPPaySDKModule")).startPay("201912170001", true, pay);
        // Must follow startPay and come before the print, or pay would still print as pending.
        runScreen();
        print("UPPaySDKModule.startPay", pay);

        ((RNBBHSDKModule) modules.get("BBHSDKModule"))
                .startBBH("6222020200112233445", "app-1", "sign-key", "token-1", false, "#1E88E5");
        // startBBH takes no promise, so the page it opened is only inspected, not run.
        Intent page = shadowOf(activity).getNextStartedActivity();
        print("BBHSDKModule.startBBH", "opened " + page.getComponent().getShortClassName()
                + " with " + new TreeSet<>(page.getExtras().keySet()));

        // The OCR engine's licence has run out: the module says so and its screen reads no card.
        TestPromise card = new TestPromise();
        ((QuateLinModule) modules.get("QuateLinModule")).captureBankCard(card);
        // Read before runScreen, since the toast comes from the call itself.
        print("QuateLinModule.captureBankCard", "toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        runScreen();
        print("QuateLinModule.captureBankCard", card);

        // A P84 reader bonded to the phone, and a magnetic card swiped through it.
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("P84-0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        BlueManager.presentCard(BlueManager.SWIPED,
                Collections.singletonMap("TRACK2", "6222020200112233445=25121010000012300000"));
        ZaldaliaSdkModule zaldalia = (ZaldaliaSdkModule) modules.get("ZaldaliaSDKModule");
        TestPromise connect = new TestPromise();
        zaldalia.connect("00:11:22:33:44:55", connect);
        // The boolean that await returns is not checked, so a reader that does not answer within
        // five seconds just prints as pending.
        connect.await(5000);
        print("ZaldaliaSDKModule.connect", connect);
        TestPromise swipe = new TestPromise();
        zaldalia.fetchCardInfo("12.00", swipe);
        swipe.await(5000);
        print("ZaldaliaSDKModule.fetchCardInfo", swipe);
    }

    /** Runs the screen the last call opened for result, and hands its result to the modules. */
    private void runScreen() throws ClassNotFoundException {
        // Takes the next screen started for a result from the activity's shadow; when the last
        // call opened none this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Built with the intent the module sent, so the screen sees its extras; setup runs it
        // through create, start and resume, and the result it holds afterwards is what is handed
        // on.
        Activity done = Robolectric.buildActivity(screen, started.intent).setup().get();
        context.onActivityResult(activity, started.requestCode, shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
    }

    private static void print(String call, Object answer) {
        if (answer instanceof TestPromise) {
            TestPromise promise = (TestPromise) answer;
            // A settled count of zero means no resolve or reject has happened yet; a non-null
            // rejected is checked before resolved, so a rejection always prints as one.
            answer = promise.settled.get() == 0 ? "pending"
                    : promise.rejected != null ? "rejected: " + promise.message()
                    : "resolved: " + promise.resolved;
        }
        System.out.println(call + " -> " + answer);
    }
}
