package in.lantalor.weltelio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import in.lantalor.weltelio.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: UserApi through SecureApiClient against the running replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class UserApiBackendTest {

    @Test
    public void registersConfirmsAndFetchesTheProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String msisdn = "8" + (100000000 + new java.util.Random().nextInt(900000000));
        UserApi.provisionUser(app, msisdn, "en");
        String otp = BackendServer.otpFor(msisdn);
        JSONObject confirmed = new JSONObject(UserApi.confirmOtp(app, msisdn, false, otp));
        UserApi.updateAccount(app, msisdn, new JSONObject().put("account_details", new JSONObject().put("name", "Asha Rao")));

        JSONObject profile = new JSONObject(UserApi.fetchProfile(app, msisdn));
        JSONObject held = new JSONObject(BackendServer.user(msisdn));
        assertEquals("success", profile.getString("status"));
        assertTrue(profile.toString().contains("Asha Rao"));
        assertEquals(confirmed.getString("uuid"), held.getString("uuid"));
        assertTrue(held.getBoolean("confirmed"));
        assertEquals("Asha Rao", held.getString("name"));
    }

    @Test
    public void aWrongOtpIsRefusedWithTheServersMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String msisdn = "7" + (100000000 + new java.util.Random().nextInt(900000000));
        UserApi.provisionUser(app, msisdn, "en");
        String otp = BackendServer.otpFor(msisdn);
        try {
            UserApi.confirmOtp(app, msisdn, false, otp.equals("000000") ? "111111" : "000000");
            fail();
        } catch (ApiException e) {
            assertEquals("The OTP you entered is not correct", e.getErrorMessage());
        }
        assertTrue(!new JSONObject(BackendServer.user(msisdn)).getBoolean("confirmed"));
    }
}
