/*
 * Registration screen that prefills name and email from the stored applicant record and fills
 * email and code from a deep link passed in the "data" extra. The register button stays enabled
 * only while all four fields are non-empty. A click saves the fields, animates a "checking in"
 * label and calls APIClient.registerApplicant, finishing with RESULT_REGISTRATION_SUCCESS unless
 * the returned status says the interview was started on web or completed. Tapping the photo
 * launches the camera into fileUri, which is kept across recreation. The returned image is
 * downsampled, rotated if landscape, cropped, written back over the same file and shown.
 */
package com.qualator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.qualator.R;
import com.qualator.api.APIClient;
import com.qualator.api.models.KiraError;
import com.qualator.db.Applicant;
import com.qualator.util.Database;
import com.qualator.util.L;
import com.qualator.util.PhoneMediaUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationActivity extends BaseActivity implements TextWatcher {

    /**
     * Result code handed to the calling activity when the server accepts the check-in and the
     * applicant's status is neither "started on web" nor "interview completed".
     */
    public static final int RESULT_REGISTRATION_SUCCESS = 1;
    /**
     * Request code matched in onActivityResult to recognise the camera's reply.
     */
    private static final int CAPTURE_IMAGE = 10;
    /**
     * Size in dp; onActivityResult multiplies it by R.dimen.dp to get the pixel bound for decoding
     * and cropping.
     */
    private static final int PROFILE_WIDTH = 200;
    private static final int PROFILE_HEIGHT = 200;
    protected EditText firstName, lastName, emailInput, code;
    protected Button register;
    protected ImageView photoImage;
    /**
     * Target file given to the camera; onActivityResult reads the photo path from here, not from
     * the result intent.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        // Restores the camera target so a result arriving after the activity was recreated still
        // finds the file.
        if (savedInstanceState != null) fileUri = savedInstanceState.getParcelable("fileUri");
        register = (Button) findViewById(R.id.register);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        emailInput = (EditText) findViewById(R.id.email);
        code = (EditText) findViewById(R.id.code);
        photoImage = (ImageView) findViewById(R.id.photoImage);
        photoImage.setClickable(true);
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                takePicture();
            }
        });

        registerHandlers();

        // Prefills the form from the stored applicant so earlier input reappears on return.
        Applicant applicant = Database.getApplicant();
        firstName.setText(applicant.get("firstName").toString());
        lastName.setText(applicant.get("lastName").toString());
        emailInput.setText(applicant.get("email").toString());
        applicant.save();
        final String photo = applicant.get("photo").toString();
        // An empty string means no photo has been stored yet.
        if (!"".equals(photo)) {
            // Hidden while the file decodes off the UI thread, then shown again in onPostExecute
            // whether or not decoding worked.
            photoImage.setVisibility(View.INVISIBLE);

            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... photo) {
                    return BitmapFactory.decodeFile(photo[0]);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    Applicant applicant = Database.getApplicant();
                    // A null bitmap means the stored file could not be decoded, so the path is
                    // cleared and later launches skip the load.
                    if (bitmap == null) {
                        applicant.set("photo", "");
                        applicant.save();
                    } else {

                        photoImage.setImageBitmap(bitmap);
                    }
                    photoImage.setVisibility(View.VISIBLE);
                }
            }.execute(photo);
        }

        // Handle deep link.
        Intent intent = getIntent();
        Uri deeplink = intent.getParcelableExtra("data");
        // Needs at least three path segments; index 2 is checked for an email, and the code comes
        // from index 1 or 2.
        if(deeplink != null && deeplink.getPathSegments().size() > 2) {
            List<String> paths = deeplink.getPathSegments();
            if(Uri.decode(paths.get(2)).indexOf("@") > 0) {
                emailInput.setText(Uri.decode(paths.get(2)));
                // The code is cut to at most four characters and lowercased with a fixed English
                // locale, so device locale rules do not change the letters.
                code.setText(Uri.decode(paths.get(1).substring(0, Math.min(4, paths.get(1).length())).toLowerCase(Locale.ENGLISH)));
            } else {
                code.setText(Uri.decode(paths.get(2).substring(0, Math.min(4, paths.get(2).length())).toLowerCase(Locale.ENGLISH)));
            }
        }
        // Sets the button state once after prefilling, even if no setText above changed a field.
        afterTextChanged(null);
    }

    /**
     * Wires the register button, the photo tap and the text watchers; onCreate calls it before
     * prefilling, so those setText calls already reach afterTextChanged.
     */
    protected void registerHandlers() {
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Disabled at once so repeated taps cannot send several requests; both API
                // callbacks enable it again.
                register.setEnabled(false);

                // Only the two name fields are checked here; the button itself is enabled only
                // when all four fields hold text.
                if (firstName.getText().toString().length() != 0 && lastName.getText().toString().length() != 0) {
                    saveApplicantInfo();
                    final Handler handler = new Handler();
                    final CharSequence checkingIn = getResources().getText(R.string.checking_in);
                    // Each call shows one more dot, tracked by runs: run now gives the plain
                    // label, and the posts at 500, 1000 and 1500 ms add ".", ".." and "...". Calls
                    // after the fourth change nothing.
                    final Runnable method = new Runnable() {
                        private int runs = 0;

                        @Override
                        public void run() {
                            if (runs == 0) register.setText(checkingIn);
                            else if (runs == 1) register.setText(checkingIn + ".");
                            else if (runs == 2) register.setText(checkingIn + "..");
                            else if (runs == 3) register.setText(checkingIn + "...");
                            runs++;
                        }
                    };
                    method.run();
                    handler.postDelayed(method, 500);
                    handler.postDelayed(method, 1000);
                    handler.postDelayed(method, 1500);

                    // The code is sent with the request rather than stored. Both callbacks restore
                    // the label and remove pending animation steps so a late step cannot overwrite
                    // the reset text.
                    APIClient.registerApplicant(Database.getApplicant(), code.getText().toString(), new retrofit.Callback<com.qualator.api.models.Applicant>() {
                        @Override
                        public void failure(RetrofitError error) {
                            // With a response, its body is parsed as KiraError and its status is
                            // shown; any parse failure falls back to a generic message.
                            if (error.getResponse() != null) {
                                try {
                                    System.out.println(error.getResponse().getBody());
                                    System.out.println(error.getLocalizedMessage());
                                    KiraError kiraError = (KiraError) error.getBodyAs(KiraError.class);
                                    showHighToast(kiraError.status);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showHighToast("An unknown error occured");
                                }
                            } else {
                                // Without a response, network failures and other non-HTTP kinds
                                // both show the network error text.
                                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                    showHighToast(R.string.networkError);
                                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                                    if (error.getResponse().getStatus() == 404) {
                                        showHighToast(R.string.notFoundError);
                                    }
                                } else {
                                    showHighToast(R.string.networkError);
                                }
                            }
                            register.setEnabled(true);
                            register.setText(R.string.check_in);
                            handler.removeCallbacks(method);
                        }

                        @Override
                        public void success(com.qualator.api.models.Applicant applicant, Response response) {

                            // Logged before the status checks, so it is sent even when the
                            // interview cannot continue on this device.
                            APIClient.applicantLog("Logged in.", "info", null);
                            // Both statuses keep the user on this screen with a message instead of
                            // finishing.
                            if ("started on web".equals(applicant.status)) {
                                showHighToast(R.string.interview_already_started_on_web);
                            } else if ("interview completed".equals(applicant.status)) {
                                showHighToast(R.string.interview_already_completed);
                            } else {
                                getActivity().setResult(RESULT_REGISTRATION_SUCCESS);
                                getActivity().finish();
                            }
                            register.setEnabled(true);
                            register.setText(R.string.check_in);
                            handler.removeCallbacks(method);
                        }
                    });
                } else {
                    showHighToast(R.string.emptyInputError);
                }
            }
        });

        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                takePicture();
            }
        });
        firstName.addTextChangedListener(this);
        lastName.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        code.addTextChangedListener(this);
    }

    /**
     * A touch that reaches the activity itself hides the soft keyboard from whichever view has
     * focus; returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Only name and email are persisted; the code is read from its field when the request is made.
     */
    protected void saveApplicantInfo() {
        Applicant applicant = Database.getApplicant();
        applicant.set("firstName", firstName.getText().toString());
        applicant.set("lastName", lastName.getText().toString());
        applicant.set("email", emailInput.getText().toString());
        applicant.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores fileUri so the result path is not lost if the activity is recreated while the
        // camera is open.
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; its result still needs the path.
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Asks PhoneMediaUtils for a new jpg file, points the camera at it, and waits for
     * CAPTURE_IMAGE in onActivityResult.
     */
    public void takePicture() {

        // Launch intent to capture image and save to filesystem
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Kept in a field, and in the saved state, because the camera writes to this file and
        // onActivityResult reads the path from it rather than from the result intent.
        fileUri = Uri.fromFile(PhoneMediaUtils.getOutputMediaFile(this, "jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        startActivityForResult(intent, CAPTURE_IMAGE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The returned intent is ignored; the photo is read from the file given in fileUri.
        if (requestCode == CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            String photoPath = fileUri.getPath();
            Applicant applicant = Database.getApplicant();
            // The path is stored before processing, so it stays recorded even if decoding or
            // rewriting fails below.
            applicant.set("photo", photoPath);
            applicant.save();

            // A 270-degree rotation is applied only when the decoded image is wider than tall,
            // turning a landscape capture upright.
            Matrix mtx = new Matrix();
            mtx.setRotate(270);
            // Converts the 200 dp bound to pixels; with a dp value of 2.0 both bounds become 400.
            float dp = getResources().getDimension(R.dimen.dp);
            int maxWidth = (int) (PROFILE_WIDTH * dp);
            int maxHeight = (int) (PROFILE_HEIGHT  * dp);
            Bitmap bMap = decodeSampledBitmap(photoPath, maxWidth, maxHeight);
            if (bMap == null) return;

            int bmapWidth = bMap.getWidth();
            int bmapHeight = bMap.getHeight();


            if(bmapWidth > bmapHeight) {
                bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mtx, true);
            }

            // Clamps the crop to the bitmap's size. The crop keeps x from 0 and centres
            // vertically: a 400x600 bitmap with 400x400 bounds gives yOffset (600 - 400) / 2 =
            // 100.
            if (maxWidth > bMap.getWidth()) maxWidth = bMap.getWidth();
            if (maxHeight > bMap.getHeight()) maxHeight = bMap.getHeight();
            int yOffset = (bMap.getHeight() - maxHeight) / 2;
            bMap = Bitmap.createBitmap(bMap, 0, yOffset, maxWidth, maxHeight, null, false);


            // Overwrites the captured file with the cropped image at JPEG quality 100. On failure
            // the error is logged and the file is still loaded below.
            try (FileOutputStream fos = new FileOutputStream(photoPath)) {
                bMap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                L.e("bitmap rotate failed!!",e);
            }

            photoImage.setImageDrawable(Drawable.createFromPath(photoPath));
        }
    }

    /**
     * Two passes: the first reads only the dimensions, and the second decodes pixels with a sample
     * size so large photos are not loaded at full resolution.
     */
    private Bitmap decodeSampledBitmap(String photoPath,
                                       int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        // Calculate inSampleSize
        final int height = options.outHeight;
        final int width = options.outWidth;
        // If the bounds pass could not read the file, the dimensions are not positive, the size
        // stays 1, and the final decode returns null for the caller to handle.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else {
            options.inSampleSize = 1;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photoPath, options);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The editable argument is never read, which lets onCreate call this with null.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Enable register button if and only if all fields are filled in.
        if (firstName.getText().length() > 0
                && lastName.getText().length() > 0
                && emailInput.getText().length() > 0
                && code.getText().length() > 0) {
            register.setEnabled(true);
        } else {
            register.setEnabled(false);
        }
    }
}
