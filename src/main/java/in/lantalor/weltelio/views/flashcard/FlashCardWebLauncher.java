/*
 * Shows a web page inside a dialog fragment and routes every link that the page tries to open. The
 * launcher stores a context, a fragment manager and a URL, and show hands the URL to a new
 * WebFlashCardDialog through its arguments. The dialog loads that URL into a WebView and hides a
 * progress wheel when a page finishes. Links with the app's own scheme go to CoreActivity, and all
 * other links go to an outside app through a VIEW intent.
 */
package in.lantalor.weltelio.views.flashcard;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.CoreActivity;

public class FlashCardWebLauncher {

    private String url;
    private Context context;
    private FragmentManager fragmentManager;

    public FlashCardWebLauncher(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public FlashCardWebLauncher setUrl(String url) {
        this.url = url;
        return this;
    }

    public void show() {
        // The URL is taken at show time, so setUrl must be called first. It goes in the arguments,
        // so a dialog that the system recreates still has it.
        WebFlashCardDialog dialog = new WebFlashCardDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "ABC");
    }


    /**
     * This is a static nested class so that the system can recreate it through a no-argument
     * constructor, and its only input is the url argument.
     */
    public static class WebFlashCardDialog extends DialogFragment {

        WebView webView;

        private ProgressWheel progressWheel;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

            View view = inflater.inflate(R.layout.dialog_flash_card_webview, container, false);

            webView = (WebView) view.findViewById(R.id.web_view);
            progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

            webView.loadUrl(getArguments().getString("url"));
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Returning true stops the WebView from loading the link itself. Both branches
                    // end up true, since handleUrl always returns true, so clicked links never
                    // navigate the WebView away from the page that loadUrl opened.
                    boolean intercept = false;

                    if (url.startsWith("weltelio://")) {

                        intercept = handleUrl(url);

                    } else {

                        // Any other scheme, including http and https, leaves the app as a VIEW
                        // intent.
                        Intent browse = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // Nothing is opened if no app can handle the URL.
                        try {
                            startActivity(browse);
                        } catch (ActivityNotFoundException e) {
                        }
                        intercept = true;
                    }

                    return intercept;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // This fires for each finished page load, and INVISIBLE keeps the wheel's
                    // space in the layout.
                    progressWheel.setVisibility(View.INVISIBLE);

                }
            });


            return view;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The feature has to be requested before the fragment attaches the view from
            // onCreateView to this dialog, which happens after this method returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }

        private boolean handleUrl(String url) {
            Context context = getActivity();
            // The invite link opens CoreActivity with the invite action and closes this dialog;
            // any other app-scheme link passes the whole URI as intent data and leaves the dialog
            // open.
            if (TextUtils.equals(url, "weltelio://invite_friends")) {
                Intent intent = new Intent(context, CoreActivity.class);
                intent.setAction("intent_action_show_invite");
                // SINGLE_TOP reuses a CoreActivity already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                dismiss();
            } else if (url.startsWith("weltelio://")) {
                Intent intent = new Intent(context, CoreActivity.class);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
            // The link is always reported as handled, even when it matched neither branch.
            return true;
        }

    }

}
