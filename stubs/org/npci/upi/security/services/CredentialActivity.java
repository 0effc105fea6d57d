// Stands in for NPCI's UPI common library (not served): the screen that asks for the PIN/OTP.
package org.npci.upi.security.services;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CredentialActivity extends Activity {
    private ResultReceiver receiver;
    private final List<EditText> fields = new ArrayList<EditText>();
    private JSONArray controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = getIntent().getParcelableExtra("receiver");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        try {
            controls = new JSONArray(getIntent().getStringExtra("controls"));
            for (int i = 0; i < controls.length(); i++) {
                JSONObject control = controls.getJSONObject(i);
                TextView label = new TextView(this);
                label.setText(control.optString("label", "Enter " + control.getString("subType")));
                EditText field = new EditText(this);
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                field.setTag(control.getString("subType"));
                root.addView(label);
                root.addView(field);
                fields.add(field);
            }
        } catch (Exception e) {
            finishWith(RESULT_CANCELED, null);
            return;
        }
        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setTag("submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(submit);
        setContentView(root);
    }

    void submit() {
        try {
            JSONObject blocks = new JSONObject();
            String salt = getIntent().getStringExtra("salt");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(getIntent().getStringExtra("keyHex")), "AES"));
            for (int i = 0; i < fields.size(); i++) {
                JSONObject control = controls.getJSONObject(i);
                String value = fields.get(i).getText().toString();
                if (value.length() != control.optInt("length", value.length()) || value.isEmpty()) {
                    fields.get(i).setError("Enter " + control.optInt("length") + " digits");
                    return;
                }
                String data = Base64.encodeToString(cipher.doFinal((salt + "|" + value).getBytes("UTF-8")), Base64.NO_WRAP);
                blocks.put(control.getString("subType"), new JSONObject().put("type", control.getString("type"))
                        .put("subType", control.getString("subType")).put("code", "NPCI").put("ki", "CL01").put("data", data));
            }
            Bundle result = new Bundle();
            result.putString(CLServices.CRED_BLOCKS, blocks.toString());
            finishWith(RESULT_OK, result);
        } catch (Exception e) {
            Bundle error = new Bundle();
            error.putString(CLServices.ERROR, String.valueOf(e.getMessage()));
            finishWith(RESULT_CANCELED, error);
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, null);
    }

    private void finishWith(int code, Bundle data) {
        if (receiver != null) receiver.send(code, data);
        receiver = null;
        finish();
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
