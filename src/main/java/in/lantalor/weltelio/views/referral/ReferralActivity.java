package in.lantalor.weltelio.views.referral;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.BaseActivity;

/**
 * Invite friends: shows the user's referral code and shares the invitation message.
 */
public class ReferralActivity extends BaseActivity {

    private TextView codeText;
    private TextView messageText;
    private ReferralInfo referralInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        codeText = (TextView) findViewById(R.id.referral_code);
        messageText = (TextView) findViewById(R.id.referral_message);
        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        GeneralUtils.fetchReferralInfo(this, new GeneralUtils.ResultCallback<ReferralInfo>() {
            @Override
            public void onResult(ReferralInfo info) {
                referralInfo = info;
                codeText.setText(info.getCode());
                messageText.setText(info.getMessage());
            }
        });
    }

    private void share() {
        if (referralInfo == null) {
            return;
        }
        EventLogger.getInstance(this).logEvent("referral_share_clicked");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, referralInfo.getMessage());
        startActivity(Intent.createChooser(send, getString(R.string.invite_your_friends)));
    }
}
