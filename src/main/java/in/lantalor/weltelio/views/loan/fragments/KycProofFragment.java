/*
 * Collects loan KYC documents and agreement consent, then lets the user confirm the loan. Each of
 * three image tiles opens a camera-or-gallery chooser that starts an activity with its own request
 * code: 100/200 for the primary tile, 500/600 for the secondary tile and 300/400 for the
 * additional tile. onActivityResult decodes the returned image to about 600x600, recompresses it
 * to JPEG at a size-dependent quality and hands it to uploadProof, which maps the code to a proof
 * type and posts it on a background task. Successful uploads set the idProofAttached and
 * addressProofAttached flags, which validateProofs checks along with the agreement checkbox before
 * loanActivity.submitLoan(false) runs. The agreement HTML is fetched on demand, cached in
 * agreementHtml and shown in a WebView dialog whose buttons set the checkbox.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.loan.LoanActivity;
import in.lantalor.weltelio.views.loan.LoanView;
import in.lantalor.weltelio.views.widgets.WeltelioTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KycProofFragment extends BaseLoanFragment {

    /**
     * Kept as a field because validateProofs and onActivityResult anchor their Snackbars on it.
     */
    private View rootView;
    WeltelioTextView readMoreView;
    WeltelioTextView agreeText;
    WeltelioTextView confirmButton;
    ImageView primaryProofImage;
    ImageView additionalProofImage;
    ImageView secondaryProofImage;
    LinearLayout primaryUploadLayout;
    LinearLayout additionalUploadLayout;
    AppCompatCheckBox agreeCheckbox;
    /**
     * Set true only by a successful upload with request code 100 or 200 in uploadProof; nothing in
     * this class sets it back to false, so a later failed re-upload leaves it true.
     */
    boolean idProofAttached = false;
    /**
     * Set true by a successful upload with any code other than 100 or 200, which covers the
     * additional tile's 300 and 400 as well as 500 and 600; the first such success also shows
     * additionalUploadLayout.
     */
    boolean addressProofAttached = false;
    /**
     * Cached agreement body; while it is empty, a read-more tap fetches it from the server instead
     * of opening the dialog.
     */
    private String agreementHtml;
    /**
     * Path the camera is told to write to, assigned just before each capture is launched and read
     * back in onActivityResult for codes 100, 300 and 500; while it is still empty, new File("")
     * does not exist, so such a result is skipped.
     */
    private String pendingImagePath = "";
    /**
     * Together with proofFile, holds the latest gallery pick: the content URI first, then the
     * recompressed cache copy that is uploaded.
     */
    private Uri proofUri;
    private File proofFile;
    /**
     * Set in onAttach and cleared in onDetach; listeners, dialogs and task callbacks all read this
     * field rather than calling getActivity().
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loan_kyc_proof, container, false);
        // bindViews must run before bindClickListeners, which dereferences every view field that
        // bindViews fills.
        bindViews(rootView);
        bindClickListeners();
        return rootView;
    }

    private void bindClickListeners() {
        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only a check restores the normal text colour; the red colour is applied by
                // validateProofs when a confirm is tried while unchecked, and unchecking leaves
                // the current colour.
                if (checked)
                    agreeText.setTextColor(context.getResources().getColor(R.color.main_text_black));
            }
        });

        readMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent on every tap, whether the agreement comes from the cache or
                // must first be fetched.
                loanActivity.sendEvent("loans_kyc_read_agreement",null);
                // The first tap fetches the agreement, and fetchAgreement opens the dialog itself
                // on success; later taps reuse the cached HTML.
                if(TextUtils.isEmpty(agreementHtml))
                    fetchAgreement();
                else
                    showAgreementDialog();
            }
        });
        primaryProofImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true selects the camera/gallery codes 100/200, which uploadProof labels
                // id_proof.
                showProofChooser(true);
            }
        });
        secondaryProofImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false selects the codes 500/600, which uploadProof labels address_proof.
                showProofChooser(false);
            }
        });
        additionalProofImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The additional tile uses fixed codes 300/400, so its uploads are labelled
                // additional_proof.
                showAdditionalProofChooser();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateProofs shows its own messages, so nothing is reported here when it
                // fails.
                if (validateProofs())
                    loanActivity.submitLoan(false);
            }
        });
    }

    /**
     * Builds a new dialog on every call from agreementHtml, which must already hold the agreement;
     * the WebView is created in code and wrapped in a vertical LinearLayout so that the margins
     * can be applied.
     */
    private void showAgreementDialog() {
        AlertDialog.Builder agreement = new AlertDialog.Builder(context);
        LinearLayout layoutName = new LinearLayout(context);
        layoutName.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(12, 10, 12, 0);
        WebView view = new WebView(context);
        // The HTML is rendered directly from the string as UTF-8 with a null base URL, so no page
        // is requested by URL.
        view.loadDataWithBaseURL(null, agreementHtml, "text/html", "UTF-8", null);
        view.getSettings().setJavaScriptEnabled(true);
        layoutName.addView(view, layoutParams);
        agreement.setView(layoutName);
        // Accept checks the box, which also fires the checkbox listener and restores the text
        // colour; Decline unchecks it, and both buttons close the dialog.
        agreement.setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                agreeCheckbox.setChecked(true);
                dialog.dismiss();
            }
        });
        agreement.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                agreeCheckbox.setChecked(false);
                dialog.dismiss();
            }
        });
        agreement.show();
    }

    /**
     * A missing ID proof is reported before a missing address proof, so at most one toast appears;
     * the checkbox is checked separately. For example, with the ID attached, the address missing
     * and the box unchecked, the address toast, the Snackbar and the red text all appear, and the
     * method returns false.
     */
    private boolean validateProofs() {
        boolean result = true;
        if(!idProofAttached) {
            Toast.makeText(context, R.string.upload_id_proof, Toast.LENGTH_SHORT).show();
            result = false;
        }
        else if(!addressProofAttached) {
            Toast.makeText(context,R.string.upload_address_proof,Toast.LENGTH_SHORT).show();
            result = false;
        }
        // This test is independent of the proof checks above, so an unchecked box fails validation
        // even when both proofs are attached.
        if(!agreeCheckbox.isChecked()) {
            result = false;
            Snackbar.make(rootView,R.string.please_accept_the_T_and_c, Snackbar.LENGTH_SHORT).show();
            agreeText.setTextColor(context.getResources().getColor(R.color.weltelio_red));
        }
        return result;
    }


    /**
     * Caches the views used by the listeners and result handlers; each id must exist in
     * fragment_loan_kyc_proof for the casts and the listener setup that follows.
     */
    private void bindViews(View view) {
        readMoreView = (WeltelioTextView) view.findViewById(R.id.loan_agreement_read_more);
        confirmButton = (WeltelioTextView) view.findViewById(R.id.loan_kyc_confirm);
        primaryProofImage = (ImageView) view.findViewById(R.id.loan_proof_placeholder_primary);
        secondaryProofImage = (ImageView) view.findViewById(R.id.loan_proof_placeholder_secondary);
        additionalProofImage = (ImageView) view.findViewById(R.id.loan_proof_placeholder_additional);
        primaryUploadLayout = (LinearLayout) view.findViewById(R.id.loan_upload_primary);
        additionalUploadLayout = (LinearLayout) view.findViewById(R.id.loan_upload_additional);
        agreeCheckbox = (AppCompatCheckBox) view.findViewById(R.id.loan_agree_checkbox);
        agreeText = (WeltelioTextView) view.findViewById(R.id.loan_agree_text_one);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored entirely when the fragment is detached or hosted by anything other
        // than LoanActivity.
        if (getActivity() != null && getActivity() instanceof LoanActivity) {
            Activity activity = getActivity();
            // RESULT_OK is a static constant reached through the activity instance; any other
            // result code, including a cancel, takes the Snackbar branch below.
            if (resultCode == activity.RESULT_OK) {
                switch (requestCode) {
                    // Camera shot for the primary tile. The camera wrote the full image to
                    // pendingImagePath, so data is not read. For example, an 800 KB photo falls in
                    // the middle tier, is recompressed at quality 70, written back over the same
                    // file and uploaded with code 100, which becomes id_proof.
                    case 100:
                        final File file = new File(pendingImagePath);
                        if (file.exists()) {
                            long fileSize = GeneralUtils.getFolderSizeKb(file);
                            // Files of 10*1024 KB (10 MB) or more are rejected before any
                            // decoding; the 500 and 1024 cut-offs below are in KB too.
                            if(fileSize >= 10*1024) {
                                Toast.makeText(context,"File size should be less than 10 MB",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // The camera quality tiers drop as the file grows: under 500 KB
                                // gives 80, 500 to 1024 KB gives 70, and above 1024 KB (but under
                                // 10240) gives 40.
                                if(fileSize < 500) {
                                    // Like the gallery path, this samples down to about 600x600,
                                    // so a camera photo is not decoded at full resolution.
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file, 600, 600);
                                    primaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                                    try {
                                        // The recompressed bytes overwrite the captured file in
                                        // place, so the upload sends the smaller JPEG; if the
                                        // write throws, the stack trace is printed and the upload
                                        // still goes ahead with whatever the file holds.
                                        file.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    GeneralUtils.getFileSizeBytes(file);
                                    // Code 100 tells uploadProof to send this as id_proof and, on
                                    // success, set idProofAttached.
                                    uploadProof(primaryProofImage, file, 100);
                                }
                                else if(fileSize >= 500 && fileSize <= 1024) {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file, 600, 600);
                                    primaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    GeneralUtils.getFileSizeBytes(file);
                                    uploadProof(primaryProofImage, file, 100);
                                }
                                else {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file, 600, 600);
                                    primaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                                    try {
                                        file.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    uploadProof(primaryProofImage, file, 100);
                                }
                            }
                        }
                        break;
                    case 200:
                        // A gallery pick for the primary tile is read through the returned URI in
                        // handleGalleryResult, with code 200 also mapping to id_proof.
                        handleGalleryResult(primaryProofImage, data, 200);
                        break;
                    // Camera shot for the additional tile; the size tiers and the in-place
                    // overwrite match case 100, and code 300 uploads as additional_proof.
                    case 300:
                        final File file2 = new File(pendingImagePath);
                        if (file2.exists()) {
                            long fileSize = GeneralUtils.getFolderSizeKb(file2);
                            if(fileSize >= 10*1024) {
                                Toast.makeText(context,"File size should be less than 10 MB",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                                if(fileSize < 500) {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file2, 600, 600);
                                    // The preview is set before the compression and upload, so the
                                    // tile shows the image even if the upload later fails.
                                    additionalProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                                    try {
                                        file2.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file2);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    GeneralUtils.getFileSizeBytes(file2);
                                    // A success for code 300 falls into the default branch of
                                    // uploadProof's result switch, which sets
                                    // addressProofAttached.
                                    uploadProof(additionalProofImage, file2, 300);
                                }

                                else if(fileSize >= 500 && fileSize <= 1024) {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file2, 600, 600);
                                    additionalProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                    try {
                                        file2.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file2);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    GeneralUtils.getFileSizeBytes(file2);
                                    uploadProof(additionalProofImage, file2,  300);
                                }

                                else {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file2, 600, 600);
                                    additionalProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                                    try {
                                        file2.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file2);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    uploadProof(additionalProofImage, file2,  300);
                                }
                            }
                        }
                        break;
                    case 400:
                        // Gallery pick for the additional tile; code 400 also maps to
                        // additional_proof.
                        handleGalleryResult(additionalProofImage, data, 400);
                        break;
                    // Camera shot for the secondary tile; same tiers as case 100, and code 500
                    // uploads as address_proof and sets addressProofAttached on success.
                    case 500:
                        File file3 = new File(pendingImagePath);
                        if (file3.exists()) {
                            long fileSize = GeneralUtils.getFolderSizeKb(file3);
                            if(fileSize >= 10*1024) {
                                Toast.makeText(context,"File size should be less than 10 MB",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                if (fileSize < 500) {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file3, 600, 600);
                                    secondaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                                    try {
                                        file3.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file3);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    GeneralUtils.getFileSizeBytes(file3);
                                    uploadProof(secondaryProofImage, file3, 500);
                                } else if (fileSize >= 500 && fileSize <= 1024) {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file3, 600, 600);
                                    secondaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                                    try {
                                        file3.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file3);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    GeneralUtils.getFileSizeBytes(file3);
                                    uploadProof(secondaryProofImage, file3, 500);
                                } else {
                                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(file3, 600, 600);
                                    secondaryProofImage.setImageBitmap(bitmap);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                                    try {
                                        file3.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file3);
                                        fos.write(byteArrayOutputStream.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    uploadProof(secondaryProofImage, file3, 500);
                                }
                            }
                        }
                        break;
                    case 600:
                        // Gallery pick for the secondary tile; code 600 maps to address_proof.
                        handleGalleryResult(secondaryProofImage, data, 600);
                        break;
                }
            } else {
                // Shown for any non-OK result, including when the user backs out of the camera or
                // the gallery.
                Snackbar.make(rootView,R.string.unable_to_fetch_you_attachment,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a title-less camera/gallery chooser; primary picks between the code pairs 100/200 and
     * 500/600 that onActivityResult and uploadProof switch on.
     */
    private void showProofChooser(final boolean primary) {
        final Dialog uploadType = new Dialog(context);
        uploadType.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadType.setContentView(R.layout.dialog_media_chooser);
        TextView cameraButton = (TextView) uploadType
                .findViewById(R.id.button_camera);
        TextView galleryButton = (TextView) uploadType
                .findViewById(R.id.button_gallery);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name has one-second resolution, so two captures within the same second share
                // a path and the later one overwrites the earlier.
                String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date()) + ".jpg";
                File dir = getProofImageDirectory();
                // Stored in the field before the launch because onActivityResult can only find the
                // photo through this path.
                pendingImagePath = dir.getAbsolutePath() + "/" + imageName;
                Uri imageUri = Uri.fromFile(new File(pendingImagePath));
                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                int result = (primary) ? 100 : 500;
                // With EXTRA_OUTPUT the camera writes the full-size image to this URI instead of
                // returning a thumbnail in the result intent, which is why the camera cases read
                // the file.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, result);
                uploadType.dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gallery codes 200 and 600 make onActivityResult call handleGalleryResult with
                // the matching tile.
                int result = (primary) ? 200 : 600;

                Intent intent = null;
                intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The pick intent is wrapped in a system chooser titled "Select File" so the user
                // can pick which app supplies the image.
                startActivityForResult(
                        Intent.createChooser(intent, "Select File"), result);

                uploadType.dismiss();
            }
        });
        uploadType.show();
    }

    /**
     * Same dialog as showProofChooser, but with the fixed codes 300 for the camera and 400 for the
     * gallery.
     */
    private void showAdditionalProofChooser() {
        final Dialog uploadType = new Dialog(context);
        uploadType.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadType.setContentView(R.layout.dialog_media_chooser);
        TextView cameraButton = (TextView) uploadType
                .findViewById(R.id.button_camera);
        TextView galleryButton = (TextView) uploadType
                .findViewById(R.id.button_gallery);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date()) + ".jpg";
                File dir = getProofImageDirectory();
                // As in showProofChooser, the path must be stored before the launch so that case
                // 300 can find the photo.
                pendingImagePath = dir.getAbsolutePath() + "/" + imageName;
                Uri imageUri = Uri.fromFile(new File(pendingImagePath));
                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, 300);
                uploadType.dismiss();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(
                        Intent.createChooser(intent, "Select File"), 400);

                uploadType.dismiss();
            }
        });
        uploadType.show();
    }
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the app's internal
     * files directory is used instead and a path can always be built.
     */
    private File getProofImageDirectory() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Resolves the picked URI to a file path through the DATA column, decodes it, writes a
     * recompressed copy to the cache directory and uploads that copy with the given request code.
     */
    private void handleGalleryResult(ImageView imageView, Intent data, final int requestCode) {

        proofUri = data.getData();
        String[] filePath = { MediaStore.Images.Media.DATA };
        Cursor c = context.getContentResolver().query(proofUri,
                filePath, null, null, null);

        // Only the first row is read; the query asks for a single URI, so one row is expected.
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePath[0]);
        String fileUrl = c.getString(columnIndex);
        // An empty path means nothing is shown or uploaded, and the user gets no message.
        if (!TextUtils.isEmpty(fileUrl)) {


            proofFile = new File(fileUrl);
            long fileSize = GeneralUtils.getFolderSizeKb(proofFile);
            // Uses the same 10 MB limit as the camera path, with the message taken from a string
            // resource instead.
            if(fileSize >= 10*1024) {
                Toast.makeText(context,R.string.file_size_should_be_less_than_10mb,Toast.LENGTH_SHORT).show();
            }
            else {
                // As on the camera path, the image is decoded to about 600x600 before it is shown
                // or compressed.
                Bitmap bitmap = CoreUtils.decodeSampledBitmap(proofFile,600, 600);
                // With a null imageView nothing is previewed, written or uploaded.
                if(imageView != null) {
                    imageView.setImageBitmap(bitmap);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The gallery tiers differ from the camera ones: under 500 KB gives 100, 500
                    // to 1024 KB gives 80, and above 1024 KB gives 90. For example, a 2048 KB pick
                    // is compressed at quality 90.
                    if(fileSize >= 500 && fileSize <= 1024) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    }
                    else if(fileSize > 1024) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                    }
                    else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    }
                    // The millisecond-stamped copy goes to the cache directory, so the gallery
                    // original is never modified, unlike the camera file; proofFile now refers to
                    // this copy.
                    String fileName = "loan_proof" + System.currentTimeMillis() + ".jpeg";
                    proofFile = new File(context.getCacheDir(),fileName);
                    try {
                        proofFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(proofFile);
                        fos.write(byteArrayOutputStream.toByteArray());
                        fos.close();
                    } catch (IOException e) {
                        // A failed write only prints the trace, and the upload below still runs.
                        e.printStackTrace();
                    }

                    uploadProof(imageView,proofFile,requestCode);
                }
            }
        }
    }
    /**
     * Runs the upload on an AsyncTask; view is used only to reset its background on failure, and
     * requestCode decides both the proof type sent and which flag is set on success.
     */
    private void uploadProof(final ImageView view, final File file,final int requestCode) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Without a network, the no-internet dialog is shown instead of the progress
                // indicator, but doInBackground still runs.
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                } else {
                    loanActivity.showProgress(getString(R.string.updating_kyc_proof));
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                String responseString = "";
                try {
                    String proofType = "";
                    // Maps the request code to a proof type: 100 and 200 give id_proof, 500 and
                    // 600 give address_proof, and anything else, in practice 300 and 400, gives
                    // additional_proof.
                    switch (requestCode) {
                        case 100: case 200:
                            proofType = "id_proof";
                            break;
                        case 500: case 600:
                            proofType = "address_proof";
                            break;
                        default:
                            proofType = "additional_proof";
                            break;
                    }
                    // The session token is read on the background thread at the moment of the
                    // upload.
                    responseString = UserApi.uploadLoanKycProof(context, SessionManager
                            .getInstance(context).getSessionToken(), file,proofType);
                } catch (ApiException error) {

                }
                // After an ApiException the response stays empty, so onPostExecute fails to parse
                // it and shows the JSON-format error.
                return responseString;
            }

            @Override
            protected void onPostExecute(String responseString) {
                // Called on every completion, including when onPreExecute showed the no-internet
                // dialog instead of the progress indicator.
                loanActivity.hideProgress();
                try {
                    JSONObject response = new JSONObject(responseString);
                    // getString throws JSONException when status is missing, so a response without
                    // it is handled like a parse failure.
                    if ("success".equals(response.getString("status"))) {
                        loanActivity.sendEvent("loans_attach_image",null);
                        // 100 and 200 set the ID flag; every other code, including 300 and 400,
                        // goes to the default branch.
                        switch (requestCode) {
                            case 100: case 200:
                                if(!idProofAttached) {
                                    idProofAttached = true;
                                }
                                break;
                            default:
                                // The guard makes the additional upload row appear only on the
                                // first non-ID success.
                                if(!addressProofAttached) {
                                    addressProofAttached = true;
                                    additionalUploadLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                    } else {
                        // On a rejected upload the tile background is reset and the server's
                        // message is shown, or an empty message if it sent none.
                        resetBackground();
                        String errorMessage = response.optString("message",
                                "");
                        CoreUtils.showErrorDialog(context, errorMessage);
                    }
                } catch (JSONException jsonParseException) {
                    resetBackground();
                    AnalyticsTracker.getInstance(context).sendException(jsonParseException);
                    CoreUtils.showErrorDialog(context,
                            ErrorMessages.jsonFormatErrorMessage);
                    Log.e("WELTELIO", "Exception while accessing user details.",
                            jsonParseException);
                }
            }

            // Restores the tile to a fixed translucent background colour; with a null view it does
            // nothing.
            private void resetBackground() {
                if (view != null)
                    view.setBackgroundColor(Color
                            .parseColor("#08000000"));
            }

        }.execute();
    }

    private void fetchAgreement() {
        // The token is read on the calling thread before the task starts, so the background work
        // only uses this captured value.
        final String sessionId = SessionManager.getInstance(getActivity()).getSessionToken();
        new AsyncTask<String, Void, String>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
            // order, so the value is seen on the UI thread.
            ApiException apiError;

            @Override
            protected void onPreExecute() {
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context,
                            context.getResources().getString(R.string.no_internet_message));
                } else if(context != null && context instanceof LoanView){
                    ((LoanView) context).showProgress(getString(R.string.fetching_loan_agreement));
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String response = "";
                try {
                    response = UserApi.fetchLoanAgreement(getActivity(),
                            sessionId);
                } catch (ApiException error) {
                    apiError = error;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String responseJson) {
                if(context != null && context instanceof LoanView){
                    ((LoanView) context).hideProgress();
                }
                // The response goes to parseAgreement whatever happened, and the result is decided
                // there from apiError and the body.
                parseAgreement(responseJson);
            }

            private void parseAgreement(String responseJson) {
                // An ApiException or an empty body both fall through to showError. With an empty
                // body and no exception, showError gets the JSON-format error.
                if (apiError == null && !TextUtils.isEmpty(responseJson)) {
                    try {
                        JSONObject json = new JSONObject(responseJson);
                        String status = json.optString("status", "");
                        if (TextUtils.equals(status, "success")) {
                            // The agreement is cached here, so later read-more taps open the
                            // dialog without another request.
                            agreementHtml = json.optString("agreement_content","");
                            // The same HTML is also passed to setToken on the details held by
                            // loanActivity's session.
                            loanActivity.getSession().getDetails().setToken(agreementHtml);
                            showAgreementDialog();
                        } else {
                            String errorMessage = json.optString(
                                    "message", "");
                            CoreUtils.showErrorDialog(context, errorMessage);
                        }
                    } catch (JSONException jsonParseException) {
                        Log.e("WELTELIO",
                                "Exception while parsing bank list.",
                                jsonParseException);
                        // A malformed body is turned into an ApiException with the JSON-format
                        // message and code 3, so it is reported the same way as a network error.
                        showError(new ApiException(
                                ErrorMessages.jsonFormatErrorMessage,
                                3));
                    }
                } else {
                    showError(apiError != null ? apiError : new ApiException(
                            ErrorMessages.jsonFormatErrorMessage,
                            3));
                }
            }

            // Does nothing once the fragment is detached; otherwise it reports the exception to
            // AnalyticsTracker and shows its message in an error dialog.
            private void showError(ApiException error) {
                if (getActivity() != null) {
                    AnalyticsTracker.getInstance(getActivity()).sendException(error);
                    CoreUtils.showErrorDialog(getActivity(),
                            error.getErrorMessage());
                }
            }

        }.execute();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept until onDetach so that dialogs and task callbacks can use it; callbacks that run
        // after detach find it null.
        this.context = context;
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call, so nothing reached from the detach sequence can read
        // a stale context.
        context = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
