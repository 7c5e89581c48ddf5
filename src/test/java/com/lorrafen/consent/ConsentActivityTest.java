/*
 * Starts ConsentActivity on its own twice. The first run shows the easy page and finishes on
 * accept. The second finds consent already held and finishes during setup.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.click;
import static com.lorrafen.consent.ConsentScreens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** ConsentActivity as an app's first screen: runs the flow itself, finishes once consent is held. */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest extends AppTestBase {

    @Test
    public void plainScreenRunsTheFlowAndFinishesAtOnceWhenConsentIsHeld() throws Exception {
        // The test server places this address in the US, so only the easy page is needed and one
        // accept completes the flow.
        server.setCountry("127.0.0.1", "US");
        ConsentActivity first = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        ConsentScreens.waitFor(() -> page(first) != null);
        assertEquals("CONSENT_PAGE_EASY", page(first));
        assertFalse(first.isFinishing());
        click(first, R.id.btnPositive);
        assertTrue(first.isFinishing());

        // App state is kept between the two screens, so the consent stored by the first makes the
        // second finish straight out of setup.
        ConsentActivity second = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(second.isFinishing());
    }
}
