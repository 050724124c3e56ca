/*
 * Runs IdCardAuth against a local AuthServerStub for each auth type and watches two things: the
 * requests the stub records and the callback events in the order they arrive. The Screen subclass
 * records the step it was sent to instead of showing it. run, recognize and start wait for the
 * worker thread, and await idles the main looper while it polls so that posted callbacks are
 * delivered. setUp clears the AuthBuilder statics and starts a new stub; tests that loop call it
 * again themselves.
 */
package com.lorritor.verify;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorritor.api.AuthBuilder;
import com.lorritor.http.ApiRequest;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.server.AuthServerStub;
import com.lorritor.ui.SuperActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IdCardAuthTest {

    /**
     * Each override records the step name and its data, replacing the screen's own handling; the
     * tests then read step and data.
     */
    public static class Screen extends SuperActivity {
        String step;
        String data;

        @Override
        public void showConfirm(IDResponse idResult) {
            step = "confirm";
            data = new Gson().toJson(idResult);
        }

        @Override
        public void startNextStep(String authType) {
            step = "next";
            data = authType;
        }

        @Override
        public void finishWithResult(String json) {
            step = "finish";
            data = json;
        }
    }

    /**
     * Events in the order they arrive. A result adds " ok" or " failed", and an event raised off
     * the main thread gets a prefix, so the list comparisons fail in that case.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The most recent result that any callback received.
     */
    private BaseResponse last;
    private final IdCardAuth.AuthCallback callback = new IdCardAuth.AuthCallback() {
        public void showLoading(boolean show) { log("loading " + show, null); }
        public void onRecognizeSuccess(BaseResponse result) { log("front", result); }
        public void onBackRecognized(BaseResponse result) { log("back", result); }
        public void onConfigLoaded(BaseResponse result) { log("config", result); }
        public void onAuthFailed(BaseResponse result) { log("authFailed", result); }
        public void onUploadFailed(BaseResponse result) { log("uploadFailed", result); }
    };
    private AuthServerStub stub;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // Public static fields of AuthBuilder are set to false if they are boolean and to null
        // otherwise, because a primitive cannot take null; a field of another primitive type would
        // make set throw.
        for (Field field : AuthBuilder.class.getFields()) {
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        AuthBuilder.OUT_ORDER_ID = "no1";
        // When a test loops and calls setUp again, the previous stub is stopped before a new one
        // starts.
        if (stub != null) {
            stub.stop();
        }
        stub = AuthServerStub.start();
        // The identity the stub returns from recognition; a null identity makes recognition fail.
        stub.setIdentity("110101199001011234", "Li Lei", "Beijing PSB", "2020.01.01-2030.01.01");
        ApiRequest.INSTANCE.setBaseUrl(stub.url());
        // The activity is constructed but taken through no lifecycle step; only its overridden
        // methods are used.
        screen = Robolectric.buildActivity(Screen.class).get();
        events.clear();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void recognizeInEachAuthTypeSendsBothImagesAndKeepsTheFirstSuccess() throws Exception {
        // Each auth type is paired with the type_order value it should send; idcardsingleocr goes
        // to ocr/single and sends none.
        String[][] types = {{"auth", "1008"}, {"single_auth", "1007"}, {"auth_simple", "1012"},
                {"recognize", "1022"}, {"idcardsingleocr", null}};
        for (String[] type : types) {
            // Each type starts from a fresh stub and cleared AuthBuilder fields.
            setUp();
            boolean single = type[1] == null;
            IdCardAuth auth = new IdCardAuth(callback, screen, type[0]);
            recognize(auth, "front ok");
            // A front and back recognition makes two uploads.
            assertEquals(2, stub.calls("file/upload").size());
            List<JsonObject> ocr = stub.calls(single ? "ocr/single" : "ocr/front");
            assertEquals(1, ocr.size());
            String front = field(ocr.get(0), single ? "photo_card" : "front_card");
            // The two images are sent as different references.
            assertNotEquals(front, field(ocr.get(0), "photo_get"));
            assertEquals(type[1], field(ocr.get(0), "type_order"));
            // The token from the last response is stored in AuthBuilder, and so is oid_authorder,
            // except for auth_simple, which leaves it null.
            assertEquals(field(last.toJson(), "token"), AuthBuilder.token);
            assertEquals(type[0].equals("auth_simple") ? null : field(last.toJson(), "oid_authorder"),
                    AuthBuilder.OID_AUTHORDER);
            // A second recognition that returns another identity must not replace the identity
            // kept from the first success.
            stub.setIdentity("2", "Han Meimei", "x", "y");
            recognize(auth, "front ok");
            assertEquals("110101199001011234 Li Lei", AuthBuilder.ID_NO + " " + AuthBuilder.ID_NAME);
            run(() -> auth.recognizeBack(card()), "back ok");
            JsonObject back = sent(single ? "ocr/single" : "ocr/back");
            // The single type marks the back with side_card "back"; the other types repeat their
            // type_order.
            assertEquals(single ? "back" : type[1], field(back, single ? "side_card" : "type_order"));
        }
    }

    @Test
    public void proceedTakesTheStepOfEachAuthTypeWithTheBackMerged() throws Exception {
        // With SHOW_CONFIRM set, auth and single_auth go to the confirm screen, and its JSON holds
        // the back's branch_issued and the mode.
        AuthBuilder.SHOW_CONFIRM = true;
        assertEquals("Beijing PSB", field(proceed("auth", "confirm"), "branch_issued"));
        assertEquals("single_auth", field(proceed("single_auth", "confirm"), "mode"));
        AuthBuilder.SHOW_CONFIRM = false;
        // Without it, they go on to the next step, which is named after the auth type.
        assertEquals("auth", proceed("auth", "next"));
        assertEquals("single_auth", proceed("single_auth", "next"));
        // These two types finish at once with JSON that merges the front, the back and a back
        // image URL.
        for (String type : asList("recognize", "idcardsingleocr")) {
            String result = proceed(type, "finish");
            assertEquals("Li Lei", field(result, "id_name"));
            assertEquals("Beijing PSB", field(result, "branch_issued"));
            assertEquals("2020.01.01-2030.01.01", field(result, "start_card"));
            String image = field(sent(type.equals("recognize") ? "ocr/back" : "ocr/single"),
                    type.equals("recognize") ? "back_card" : "photo_card");
            // The URL is the stub address, then "files/", then the reference sent for the back
            // image.
            assertEquals(stub.url() + "files/" + image, field(result, "url_backcard"));
        }
    }

    @Test
    public void simpleAuthFinishesWithTheAnswerOrReportsTheFailure() throws Exception {
        // The order id is set beforehand and is expected to come back in the finish JSON.
        AuthBuilder.OID_AUTHORDER = "order7";
        IdCardAuth auth = new IdCardAuth(callback, screen, "auth_simple");
        recognize(auth, "front ok");
        recognize(auth, "front ok"); // the photos retaken
        // Proceeding shows and hides loading with no callback outcome, then finishes the screen.
        run(auth::proceed, null);
        assertEquals("finish", screen.step);
        assertEquals("order7 Li Lei", field(screen.data, "oid_authorder") + " " + field(screen.data, "id_name"));
        screen.step = null;
        // With a forged token the simple auth is expected to report authFailed and to leave the
        // screen untouched.
        AuthBuilder.token = "forged";
        run(auth::simpleAuth, "authFailed failed");
        assertNull(screen.step);
    }

    @Test
    public void fetchConfigDeliversTheAnswerWhateverItIs() throws Exception {
        IdCardAuth auth = new IdCardAuth(callback, screen, "auth");
        AuthBuilder.AUTH_KEY = "key1";
        // Loading is not expected here: the only event is the config result. Whether it succeeds
        // or fails, it arrives through onConfigLoaded.
        auth.fetchConfig();
        assertEquals(asList("config ok"), take(1));
        assertEquals(Build.MODEL, field(last.toJson(), "config_key"));
        AuthBuilder.AUTH_KEY = null;
        auth.fetchConfig();
        assertEquals(asList("config failed"), take(1));
    }

    @Test
    public void aSupersededRequestDeliversNothingAndIsNotCounted() throws Exception {
        // The null identity makes every recognition fail.
        stub.setIdentity(null, null, null, null);
        IdCardAuth auth = new IdCardAuth(callback, screen, "auth");
        Thread superseded;
        synchronized (stub) { // the stub answers nothing until the block ends
            // The first job is held by the stub lock while the second one replaces it.
            start(auth, () -> auth.recognizeFrontAndBack(card(), card()));
            superseded = auth.worker;
            start(auth, () -> auth.recognizeBack(card()));
        }
        // Both jobs show loading, but only the newer one hides it and reports its failure.
        assertEquals(asList("loading true", "loading true", "loading false", "back failed"), take(4));
        // After the replaced thread has ended and the main looper has run, no late event has
        // arrived from it.
        await(() -> !superseded.isAlive());
        ShadowLooper.idleMainLooper();
        assertEquals(asList(), events);
        // The replaced request did reach ocr/front, yet its failure is not counted below.
        assertEquals(1, stub.calls("ocr/front").size());
        stub.setIdentity("2", "Han Meimei", "x", "y");
        recognize(auth, "front ok");
        assertEquals("0", field(sent("ocr/front"), "numocr_frontfail"));
    }

    @Test
    public void anUploadFailureEndsTheJob() throws Exception {
        AuthBuilder.OUT_ORDER_ID = null; // the stub refuses uploads without no_order
        IdCardAuth auth = new IdCardAuth(callback, screen, "auth");
        recognize(auth, "uploadFailed failed");
        assertEquals(1, stub.calls("file/upload").size());
        assertTrue(stub.calls("ocr/front").isEmpty());
        // A stub that is started and then stopped leaves a base URL with nothing listening, so the
        // back upload fails on connecting.
        AuthServerStub gone = AuthServerStub.start();
        ApiRequest.INSTANCE.setBaseUrl(gone.url());
        gone.stop();
        run(() -> auth.recognizeBack(card()), "uploadFailed failed");
        // The test expects ret_msg "700002" for this failed connection.
        assertEquals("700002", last.getRet_msg());
    }

    @Test
    public void onlyFailedRecognitionsAreCounted() throws Exception {
        IdCardAuth auth = new IdCardAuth(callback, screen, "auth");
        stub.setIdentity(null, null, null, null);
        // One failed front and one failed back come first, then two successful rounds.
        recognize(auth, "front failed");
        run(() -> auth.recognizeBack(card()), "back failed");
        stub.setIdentity("2", "Han Meimei", "x", "y");
        for (int i = 0; i < 2; i++) {
            recognize(auth, "front ok");
            run(() -> auth.recognizeBack(card()), "back ok");
        }
        // Only the one failure per side is counted in the requests; the successes add nothing.
        assertEquals("1", field(sent("ocr/front"), "numocr_frontfail"));
        assertEquals("1", field(sent("ocr/back"), "numocr_backfail"));
        assertEquals(1, auth.getOcrBackFailCount());
    }

    /** Recognizes both sides in authType, proceeds, checks the screen's step and returns its data. */
    private String proceed(String authType, String step) throws Exception {
        IdCardAuth auth = new IdCardAuth(callback, screen, authType);
        recognize(auth, "front ok");
        run(() -> auth.recognizeBack(card()), "back ok");
        auth.proceed();
        assertEquals(step, screen.step);
        return screen.data;
    }

    /** Runs a job: loading shown, then hidden, then the outcome (if any) on the main thread. */
    private void run(Runnable job, String outcome) throws Exception {
        job.run();
        // The outcome is checked after the loading events, and take gathers exactly that many
        // events or more.
        List<String> expected = new ArrayList<>(asList("loading true", "loading false"));
        if (outcome != null) {
            expected.add(outcome);
        }
        assertEquals(expected, take(expected.size()));
    }

    /**
     * Recognizes both sides and waits for the worker to end: on this JVM, unlike on Android,
     * the next call's cancelWorker really stops the thread, even while it is ending.
     */
    private void recognize(IdCardAuth auth, String outcome) throws Exception {
        run(() -> auth.recognizeFrontAndBack(card(), card()), outcome);
        // The worker is kept before waiting, because a later call may replace the field.
        Thread job = auth.worker;
        await(() -> !job.isAlive());
    }

    /** Starts a job and waits until it has taken its own, later request time. */
    private static void start(IdCardAuth auth, Runnable job) throws Exception {
        // Sleeps until the clock passes the last request time, so the new job records a different
        // time: with a before of 1000, the loop waits until the clock reads 1001.
        long before = auth.lastRequestTime;
        while (System.currentTimeMillis() <= before) {
            Thread.sleep(1);
        }
        job.run();
        // Waits until the job has stored its own request time.
        await(() -> auth.lastRequestTime != before);
    }

    private List<String> take(int count) throws Exception {
        // Every event recorded is returned, not only count of them, so an extra event makes the
        // caller's comparison fail; the list is cleared for the next step.
        await(() -> events.size() >= count);
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for up to 10 seconds and runs the main looper each time; on timeout it
        // returns quietly and leaves the caller's assertion to fail.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    private void log(String event, BaseResponse result) {
        if (result != null) {
            last = result;
            event += result.isSuccess() ? " ok" : " failed";
        }
        // Callbacks are expected on the main looper; anything else is marked so that it cannot
        // match.
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main: " + event);
    }

    private JsonObject sent(String path) {
        List<JsonObject> calls = stub.calls(path);
        // The request last recorded for that path.
        return calls.get(calls.size() - 1);
    }

    private static String field(Object json, String key) {
        // Parses the object's toString as a JSON object; a missing key or a JSON null gives null.
        JsonElement value = JsonParser.parseString(json.toString()).getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Bitmap card() {
        // A blank 4x4 bitmap serves as a card image.
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }
}
