/*
 * Covers the bridge module's toast method, its log line confirming the library is present, and the
 * constants map that RC exports. RC.getConstantsMap is expected to hold one entry for each public
 * field of RC, keyed by the field's name and holding its value.
 */
package com.zendevex.lib;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StubModuleTest {

    @Test
    public void showToastsWithTheExportedDuration() {
        StubModule module = new StubModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // Uses the duration exported to JavaScript rather than the Toast constant, which shows the
        // export matches Toast.LENGTH_LONG.
        int longDuration = (Integer) module.getConstants().get("LONG");
        module.show("hello", longDuration);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
    }

    @Test
    public void testLogsThatTheLibraryIsIncluded() {
        StubModule.test();
        // Reads the first entry logged under the StubModule tag.
        assertEquals("Library is successfully included.", ShadowLog.getLogsForTag("StubModule").get(0).msg);
    }

    @Test
    public void constantsMapExportsEachConstantUnderItsName() {
        Map<String, Object> constants = RC.getConstantsMap();
        assertEquals("ERROR_LOADING_MAIN_KEY", constants.get("ERROR_LOADING_KEY"));
        assertEquals("is_support_quickpass", constants.get("PROP_DEVICE_SUPPORT_QUCKPASS"));
        // A size equal to RC's public field count, inherited public fields included, means every
        // field is exported and nothing extra is added.
        assertEquals(RC.class.getFields().length, constants.size());
    }
}
