/*
 * Checks that StringRequest reports an answer from the test server that is not a success as an
 * error with no value.
 */
package com.lorrafen.web.request;

import android.app.Application;

import com.lorrafen.web.ConnectionManager;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class StringRequestTest extends AppTestBase {

    @Test
    public void nonSuccessAnswerIsAnError() {
        Application app = RuntimeEnvironment.getApplication();
        // The request is built over the shared ConnectionManager client and a DeviceInfo
        // serializer, as the modules build it.
        StringRequest request = new StringRequest(app, ConnectionManager.getInstance(app).getClient(),
                new DeviceInfoSerializer(new DeviceInfo(app)));
        // The server replacement answers 404 to an action it doesn't know: a plain Throwable, not an I/O failure.
        request.exec(Map.of("action", "no_such_action")).test().assertNoValues()
                .assertError(e -> e.getClass() == Throwable.class);
    }
}
