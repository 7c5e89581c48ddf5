/*
 * Checks that UnityParams.parse survives truncated JSON and returns an empty object whose getters
 * fall back to their defaults.
 */
package com.lorrafen.unity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class UnityParamsTest extends AppTestBase {

    @Test
    public void badJsonGivesEmptyParams() {
        // The JSON is cut off after the key, and the second argument is passed along with it as a
        // label.
        UnityParams params = UnityParams.parse("{\"unityObject\":", "bad params");
        assertFalse(params.has("unityObject"));
        assertNull(params.getString("unityObject"));
        // A missing boolean key reads as false.
        assertFalse(params.getBoolean("logs"));
        assertTrue(params.getStringParams().isEmpty());
    }
}
