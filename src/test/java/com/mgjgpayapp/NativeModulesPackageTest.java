/*
 * Checks that NativeModulesPackage creates its native modules under the exact names given, in that
 * order, and that it creates no view managers.
 */
package com.mgjgpayapp;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesPackageTest {

    @Test
    public void givesEachModuleUnderTheNameJavaScriptUses() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
            names.add(module.getName());
        }
        // The comparison is ordered, so adding, removing or reordering a module breaks it.
        assertEquals(Arrays.asList("StubModule", "UPPaySDKModule", "BBHSDKModule", "QuateLinModule",
                "ZaldaliaSDKModule"), names);
        // The package is expected to supply no view managers.
        assertEquals(0, new NativeModulesPackage().createViewManagers(context).size());
    }
}
