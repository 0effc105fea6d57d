package in.lantalor.weltelio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.stub.server.BackendServer;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.core.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Issue 4: SessionManager's Gson path and SecureApiClient's OkHttp multipart upload, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class ServedLibrariesTest {

    @Test
    public void accountsRoundTripThroughGsonAndAProfilePictureUploadsAsMultipart() throws Exception {
        String msisdn = RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<BankAccount> accounts = SessionManager.getInstance(app).getAccounts();
        assertEquals(1, accounts.size());
        assertEquals(RegisteredUser.BANK, accounts.get(0).getBankSymbol());

        File picture = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        JSONObject reply = new JSONObject(UserApi.uploadProfilePic(app, msisdn, picture));
        String uuid = new JSONObject(BackendServer.user(msisdn)).getString("uuid");
        assertEquals(reply.toString(), "success", reply.getString("status"));
        assertTrue(reply.getString("url").contains("/users/" + uuid + "/images/"));
    }
}
