/*
 * Checks that purchase verification posts action=inapp with the token, the signature as
 * sku_details, and the old-user flag. The result is INVALID by default, VALID once the server is
 * told to accept, and FAILED when the server is stopped. sendPurchase has no callback, so its post
 * is found by polling the server's request log.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;

import com.lorrafen.ads.purchase.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppTestBase;
import okhttp3.mockwebserver.RecordedRequest;

/** Purchases: verifyPurchase, sendPurchase and setPartnerData post action=inapp; the answers give INVALID, VALID or FAILED. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestBase {

    /**
     * Capacity 1: each verify call waits for exactly one answer before the next call.
     */
    private final BlockingQueue<PurchaseState> answers = new ArrayBlockingQueue<>(1);

    @Test
    public void purchasesAreInvalidUnlessTheServerSaysValidAndFailWithoutAnAnswer() throws Exception {
        AdScreens.startGame();

        assertEquals(PurchaseState.INVALID, verify("token-1"));
        RecordedRequest request = lastPurchase();
        assertEquals("inapp", field(request, "action"));
        assertEquals("token-1", field(request, "purchase"));
        assertEquals("signature", field(request, "sku_details"));
        // The flag is 0 until setPartnerData marks the user; after that call it is 1.
        assertEquals("0", field(request, "is_old_user"));

        EBAds.setPartnerData("partner", true);
        server.setPurchasesValid(true);
        assertEquals(PurchaseState.VALID, verify("token-2"));
        assertEquals("1", field(lastPurchase(), "is_old_user"));

        EBAds.sendPurchase("order-3", "{\"sku\":\"coins\"}");
        // Polls the recorded requests for up to 10 s until the newest inapp post carries order-3.
        for (int i = 0; i < 100 && !"order-3".equals(field(lastPurchase(), "purchase")); i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"sku\":\"coins\"}", field(lastPurchase(), "sku_details"));

        server.stop();
        // With the server stopped, no answer arrives and the callback gets FAILED.
        assertEquals(PurchaseState.FAILED, verify("token-4"));
    }

    private PurchaseState verify(String token) throws InterruptedException {
        EBAds.verifyPurchase(token, "signature", answers::add);
        // poll returns null after 10 s without an answer, which fails the caller's assert.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    private static RecordedRequest lastPurchase() {
        RecordedRequest last = null;
        // Scans every recorded request and keeps the last one whose action is inapp, or null if
        // there is none.
        for (RecordedRequest request : server.requests) {
            last = "inapp".equals(field(request, "action")) ? request : last;
        }
        return last;
    }

    private static String field(RecordedRequest request, String name) {
        // Reads a multipart field: after the line holding name="…", it skips any further header
        // lines and the blank line, then captures the value up to the next CR.
        Matcher value = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n")
                .matcher(request.getBody().clone().readUtf8());
        return value.find() ? value.group(1) : null;
    }
}
