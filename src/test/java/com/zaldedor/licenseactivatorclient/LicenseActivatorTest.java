/*
 * Starts a local license server and sends it a GetLicense request with an activation key through
 * LicenseActivator. It then checks that the callback reports InvalidActivationkey with no result
 * data. The result arrives through the callback passed to the constructor, so the test polls an
 * AtomicReference while draining the main looper.
 */
package com.zaldedor.licenseactivatorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrator.identityGuard.mobilesc.stubs.license.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The plain Application class is configured, so the app's own application class is not created for
 * this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseActivatorTest {
    @Test
    public void licenceServerRefusesAnActivationKeyItDoesNotHold() throws Exception {
        AtomicReference<LicenseWebServiceResult> result = new AtomicReference<>();
        try (LicenseServerStandIn server = LicenseServerStandIn.start()) {
            LicenseActivator activator = new LicenseActivator(result::set);
            activator.setURL(server.url());
            LicenseData request = new LicenseData(LicenseWebServiceOperation.GetLicense);
            request.setLicenseActivationkey("K7Q2-9XTR-4LMN-8PWD");
            request.setLicenseRequestData("host-request");
            activator.Request(request);
            // Polls for up to 20 seconds, sleeping 20 ms and draining the main looper each round
            // in case the callback is posted there, and stops as soon as a result is set.
            for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // If no result arrived in time, result.get() is null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(LicenseActivationResult.InvalidActivationkey, result.get().getLicenseActivationResult());
        assertNull(result.get().getLicenseResultData());
    }
}
