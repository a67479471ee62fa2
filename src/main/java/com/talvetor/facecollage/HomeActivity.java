/*
 * Main screen of a photo collage: the user picks one face image and a set of tile images, tunes
 * the layout with seek bars, and saves or shares the result drawn by DrawView. Every face source
 * (gallery, camera, web search, or an image shared in from another app) first lands in the single
 * file tempFile. It is then sent to the crop activity, and loadTempImage decodes it into
 * faceBitmap once the crop returns. So the order is always write tempFile, crop, then reload.
 * onActivityResult routes each returning activity by request code, and most user actions re-arm
 * the two-press exit guard in onBackPressed.
 */
package com.talvetor.facecollage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talvetor.facecollage.util.ImageUtils;
import com.talvetor.facecollage.polypicker.ImagePickerActivity;

import eu.janmuller.android.simplecropimage.CropImage;
import quick.action.popup.ActionItem;
import quick.action.popup.ActionPopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to decide
     * whether to copy, crop, reload the face or rebuild the tiles.
     */
    private static final int CAMERA_EVENT = 1;
    private static final int GALLERY_EVENT = 2;
    private static final int CROP_EVENT = 3;
    private static final int POLYPICKER_INTENT = 13;

    /**
     * Lowest tolerance the tolerance bar applies to the view. A released value of 0 is raised to
     * this.
     */
    private static final int MIN_TOLERANCE = 1;

    /**
     * Working file shared by all face sources. Gallery, camera, web search and shared-in images
     * are written here before cropping, and loadTempImage decodes it afterwards. onCreate chooses
     * it under the app's external data folder when storage is mounted, otherwise in the internal
     * files directory.
     */
    private File tempFile;

    // GUI components
    private AdView adView;
    private InterstitialAd interstitialAd;
    private com.facebook.ads.InterstitialAd facebookAd;
    private ImageButton pickPicturesButton;
    private DrawView drawView;
    private SeekBar toleranceSeekBar;
    /**
     * Set only by the Facebook listener's onAdLoaded. showInterstitialAd checks it before showing
     * that ad.
     */
    private boolean facebookAdLoaded;

    private SeekBar tileSizeSeekBar;
    /**
     * Holds the path returned by the last save or share render.
     */
    private String shareImagePath = "shared.png";

    /**
     * Side length in pixels of the square draw buffer and of the crop output. onCreate sets it to
     * the screen size, but never below 720.
     */
    private int size;
    private int screenSize;
    /**
     * Current face bitmap. loadTempImage recycles the old one before decoding, so callers must
     * hand the new bitmap to drawView afterwards.
     */
    private Bitmap faceBitmap;
    private SharedPreferences prefs;
    private boolean initialFlag = true;
    /**
     * When true, the next back press only shows a warning and clears this flag. Most UI actions
     * set it back to true, so exiting takes two presses with no other interaction in between.
     */
    private boolean backPressArmed = true;
    /**
     * Reused for each slide animation. Every listener captures its own animation, so overwriting
     * this field does not affect one already started.
     */
    private Animation animation;
    private LinearLayout sizeControlGroup, opacityControlGroup;
    private RelativeLayout sizeControl;
    private RelativeLayout opacityControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_home);

        this.prefs = getSharedPreferences("facecollage", Context.MODE_PRIVATE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Popup item ids 1, 2 and 3 are the values the click listener below switches on: device
        // content, camera, web search.
        ActionItem galleryItem = new ActionItem(1, getResources().getString(R.string.face),
                ContextCompat.getDrawable(this, R.drawable.m_gallery));
        ActionItem cameraItem = new ActionItem(2, getResources().getString(R.string.camera),
                ContextCompat.getDrawable(this, R.drawable.m_camera));
        ActionItem webItem = new ActionItem(3, getResources().getString(R.string.web),
                ContextCompat.getDrawable(this, R.drawable.m_net));
        final ActionPopup listDialog = new ActionPopup(this, 1);
        listDialog.addActionItem(galleryItem);
        listDialog.addActionItem(cameraItem);
        listDialog.addActionItem(webItem);

        listDialog.setOnActionItemClickListener(new ActionPopup.OnActionItemClickListener() {

            @Override
            public void onItemClick(final ActionPopup dialog, final int position,
                                    final int id) {
                listDialog.getActionItem(position);
                if (id == 1) {
                    HomeActivity.this.backPressArmed = true;
                    try {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // ACTION_GET_CONTENT with an image MIME type. The chosen URI comes back
                        // under GALLERY_EVENT, where it is copied into tempFile.
                        HomeActivity.this.startActivityForResult(intent, HomeActivity.GALLERY_EVENT);
                    } catch (final ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (id == 2) {
                    HomeActivity.this.backPressArmed = true;
                    launchCamera();
                } else if (id == 3) {
                    HomeActivity.this.backPressArmed = true;
                    final FragmentManager fm = getSupportFragmentManager();
                    // Looks up the dialog by tag and creates one only if none is showing, so
                    // repeated taps never stack two search dialogs.
                    final Fragment dialogFragment = fm.findFragmentByTag("ImageSeachDialogFragment");
                    if (dialogFragment == null) {
                        final ImageSearchDialogFragment fragment = new ImageSearchDialogFragment();
                        fragment.setOnImageSelectedListener(new ImageSearchDialogFragment.ImageSelectedListener() {

                            @Override
                            public void onImageSelected(final Bitmap bitmap) {
                                Log.d(TAG, "bitmapToFile=" + HomeActivity.this.tempFile);
                                // tempFile ends in ".png", so saveBitmap writes PNG. The crop then
                                // starts from this file, like every other face source.
                                HomeActivity.this.saveBitmap(HomeActivity.this.tempFile, bitmap);
                                cropTempImage();
                            }
                        });
                        fragment.setArguments(new Bundle());
                        fragment.show(fm, "ImageSeachDialogFragment");
                    }
                }
            }
        }
        );

        this.sizeControl = (RelativeLayout) findViewById(R.id.sizeControl);
        this.opacityControl = (RelativeLayout) findViewById(R.id.opacityControl);
        this.sizeControlGroup = (LinearLayout) findViewById(R.id.sizeControlGroup);
        this.opacityControlGroup = (LinearLayout) findViewById(R.id.opacityControlGroup);

        final ImageButton opacityButton = (ImageButton) findViewById(R.id.setOpacity);
        opacityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                toggleControls();
            }
        }
        );

        final SeekBar opacityBar = (SeekBar) findViewById(R.id.opacity);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Latest bar position, applied to the view only when the finger is lifted, so dragging
            // does not redraw on every step.
            int opacity = 255;

            public void onStopTrackingTouch(final SeekBar seekBar) {
                HomeActivity.this.backPressArmed = true;
                HomeActivity.this.drawView.setOpacity(this.opacity);
                HomeActivity.this.drawView.invalidate();
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                this.opacity = progress;
            }
        }
        );

        // The banner and the AdMob interstitial share one request. Both start loading here, and
        // the interstitial is only shown from showInterstitialAd.
        this.adView = (AdView) findViewById(R.id.adView);
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        this.adView.loadAd(adRequest);
        this.interstitialAd.loadAd(adRequest);

        // The Facebook interstitial loads once here. The listener only records that loading
        // succeeded and ignores every other event.
        this.facebookAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        this.facebookAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                facebookAdLoaded = true;
            }
        }
        );
        facebookAd.loadAd();

        this.drawView = (DrawView) findViewById(R.id.drawView);

        // Scale max image size to screen size
        this.screenSize = ImageUtils.getScreenSize(this);
        // Enforces a floor of 720. For example, a screen size of 480 gives size 720, while 1080
        // keeps 1080.
        if (this.screenSize <= 720) {
            this.screenSize = 720;
            this.size = this.screenSize;
        } else {
            this.size = this.screenSize;
        }
        this.drawView.setBufferSize(this.size, this.size);

        this.pickPicturesButton = (ImageButton) findViewById(R.id.pickPictures);
        this.pickPicturesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                HomeActivity.this.backPressArmed = true;
                final Intent intent = new Intent(HomeActivity.this, ImagePickerActivity.class);
                HomeActivity.this.startActivityForResult(intent, POLYPICKER_INTENT);
            }
        }
        );

        final ImageButton faceButton = (ImageButton) findViewById(R.id.pickFace);
        faceButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                HomeActivity.this.backPressArmed = true;
                listDialog.show(v);
                listDialog.setAnimStyle(4);

            }
        }
        );

        this.tileSizeSeekBar = (SeekBar) findViewById(R.id.tileSize);
        // Starts the bar at the view's current tile size so the two agree before any drag.
        this.tileSizeSeekBar.setProgress(this.drawView.getTileImageSize());
        this.tileSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // progress mirrors the bar. lastValid remembers the last size sent to the view,
            // starting at 0.
            private int progress = 5;
            private int lastValid;

            public void onStopTrackingTouch(final SeekBar seekBar) {
                HomeActivity.this.backPressArmed = true;
                // Sizes below 10 are clamped to 10, and the clamp is sent only once in a row.
                // Releasing at 7 sets 10 (lastValid was 0), and releasing at 3 next does nothing
                // because lastValid is already 10. Only the view changes, and the bar thumb stays
                // where it was released.
                if (this.progress >= 10) {
                    this.lastValid = this.progress;
                    HomeActivity.this.drawView.setTileImageSize(this.progress);
                    HomeActivity.this.drawView.layoutTiles();
                    HomeActivity.this.drawView.invalidate();
                } else {
                    if (this.lastValid != 10) {
                        this.lastValid = 10;
                        HomeActivity.this.drawView.setTileImageSize(this.lastValid);
                        HomeActivity.this.drawView.layoutTiles();
                        HomeActivity.this.drawView.invalidate();
                    }
                }
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                this.progress = progress;
            }
        }
        );

        this.toleranceSeekBar = (SeekBar) findViewById(R.id.toleranceSize);
        this.toleranceSeekBar.setProgress(this.drawView.getTolerance());
        this.toleranceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int progress = 1;
            private int lastValid;

            public void onStopTrackingTouch(final SeekBar seekBar) {
                HomeActivity.this.backPressArmed = true;
                // Same release-time clamp as the tile bar, with MIN_TOLERANCE as the floor. A
                // release at 0 sends 1 once. A release at 4 sends 4 and re-lays the tiles, since
                // tolerance affects layout.
                if (this.progress >= MIN_TOLERANCE) {
                    this.lastValid = this.progress;
                    HomeActivity.this.drawView.setTolerance(this.progress);
                    HomeActivity.this.drawView.layoutTiles();
                    HomeActivity.this.drawView.invalidate();
                } else {
                    if (this.lastValid != MIN_TOLERANCE) {
                        this.lastValid = MIN_TOLERANCE;
                        HomeActivity.this.drawView.setTolerance(this.lastValid);
                        HomeActivity.this.drawView.layoutTiles();
                        HomeActivity.this.drawView.invalidate();
                    }
                }
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                this.progress = progress;
            }
        }
        );

        final String state = Environment.getExternalStorageState();

        final Intent intent = getIntent();

        final String action = intent.getAction();
        final String type = intent.getType();

        // An image shared into the app is copied into tempFile and sent to crop. The shared face is
        // shown only after the crop result returns; until then, or if the crop is cancelled, the
        // default image is the face.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Loads the default image as the face and only tile before the crop starts, so the
            // view has content if the crop never returns RESULT_OK.
            this.faceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
            this.drawView.addImage(this.faceBitmap);
            this.drawView.setFace(this.faceBitmap);
            this.drawView.layoutTiles();
            // The shared URI's content is copied byte for byte into tempFile, then cropped. I/O
            // failures are only logged and leave the default face in place.
            if (type.startsWith("image/")) {
                final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                try {
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // Same location rule as the other branch: the app's folder under external
                        // storage, with the directory created on first use.
                        final String path = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                                + "data" + File.separator + getPackageName() + File.separator + "temp";
                        final File dir = new File(path);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        this.tempFile = new File(dir, "temp_facecollage.png");
                    } else {
                        this.tempFile = new File(getFilesDir(), "temp_facecollage.png");
                    }

                    final InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    final FileOutputStream outputStream = new FileOutputStream(this.tempFile);
                    copyStream(inputStream, outputStream);
                    outputStream.close();
                    assert inputStream != null;
                    inputStream.close();
                    cropTempImage();
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                final String path = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data"
                        + File.separator + getPackageName() + File.separator + "temp";
                final File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                this.tempFile = new File(dir, "temp_facecollage.png");
            } else {
                this.tempFile = new File(getFilesDir(), "temp_facecollage.png");
            }

            // A temp file left from an earlier session becomes the face again at startup.
            // Otherwise the bundled default image is used.
            if (this.tempFile.exists()) {
                loadTempImage();
            } else {
                // keep default image
                this.faceBitmap = BitmapFactory
                        .decodeResource(getResources(), R.drawable.default_image);
                Log.d(TAG, "face=" + this.faceBitmap);
            }

            // faceBitmap can be null if every decode attempt in loadTempImage failed, so the view
            // is reset only when there is a bitmap.
            if (this.faceBitmap != null) {
                // Clearing before adding makes the face the only tile image until the picker
                // supplies others.
                this.drawView.clearImages();
                this.drawView.addImage(this.faceBitmap);
                this.drawView.setFace(this.faceBitmap);
                this.drawView.layoutTiles();
                this.drawView.invalidate();
            }
        }
    }

    /**
     * Decodes tempFile at full size in ARGB_8888 into faceBitmap. After an OutOfMemoryError it
     * runs GC and retries once. After a second one it runs GC again and decodes with inSampleSize
     * 3 to cut memory use. If nothing succeeds, faceBitmap stays null.
     */
    private void loadTempImage() {
        Log.d(TAG, "loadTempImage" + this.tempFile.getPath());
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        // The previous face is recycled first to free its pixels before the large decode.
        if (this.faceBitmap != null) {
            this.faceBitmap.recycle();
            this.faceBitmap = null;
        }
        try {
            this.faceBitmap = BitmapFactory.decodeFile(this.tempFile.getPath(), options);
        } catch (final OutOfMemoryError out) {
            System.gc();
            try {
                this.faceBitmap = BitmapFactory.decodeFile(this.tempFile.getPath(), options);
            } catch (final OutOfMemoryError out2) {
                System.gc();
                options.inSampleSize = 3;
                try {
                    this.faceBitmap = BitmapFactory.decodeFile(this.tempFile.getPath(), options);
                } catch (final Exception ex) {
                }
            }
        }
    }

    /**
     * The size group's visibility serves as the toggle state. Visible means the size controls are
     * showing, so the tap switches to opacity.
     */
    private void toggleControls() {
        if (this.sizeControlGroup.getVisibility() == View.VISIBLE) {
            showOpacityControls();
        } else {
            showSizeControls();
        }
    }

    /**
     * Slides the size panel out and the opacity panel in. Visibility flips only when each
     * animation ends, so a tap before then still sees the size group as visible and replays this
     * transition.
     */
    private void showOpacityControls() {
        if (this.sizeControlGroup.getVisibility() == View.VISIBLE) {
            this.animation = AnimationUtils.loadAnimation(this, R.anim.holder_bottom_back);
            this.animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden at the end so the panel stays on screen while sliding out.
                    HomeActivity.this.sizeControlGroup.setVisibility(View.INVISIBLE);

                }
            });
            this.sizeControl.startAnimation(this.animation);

            this.animation = AnimationUtils.loadAnimation(this, R.anim.holder_bottom);
            this.animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    HomeActivity.this.opacityControlGroup.setVisibility(View.VISIBLE);
                    // Raised above the size panel so it receives touches where the panels overlap.
                    HomeActivity.this.opacityControl.bringToFront();
                }
            });

            this.opacityControl.startAnimation(this.animation);
        }
    }

    /**
     * Reverse of showOpacityControls. Here the size group turns visible when its slide starts
     * rather than when it ends, so the next toggle already sees it as shown.
     */
    private void showSizeControls() {
        if (this.sizeControlGroup.getVisibility() != View.VISIBLE) {

            this.animation = AnimationUtils.loadAnimation(this, R.anim.holder_bottom);
            this.animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    HomeActivity.this.sizeControlGroup.setVisibility(View.VISIBLE);
                    HomeActivity.this.sizeControl.bringToFront();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            this.sizeControl.startAnimation(this.animation);
            this.animation = AnimationUtils.loadAnimation(this, R.anim.holder_bottom_back);
            this.animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    HomeActivity.this.opacityControlGroup.setVisibility(View.INVISIBLE);

                }
            });
            this.opacityControl.startAnimation(this.animation);


        }
    }

    /**
     * Asks a camera app to capture a photo. When storage is mounted, the photo is written to
     * tempFile through a FileProvider content URI. CAMERA_EVENT then crops tempFile directly, so
     * the crop works on whatever the camera left there.
     */
    private void launchCamera() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri photoURI = null;

        try {
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                photoURI = FileProvider.getUriForFile(this, "com.talvetor.facecollage.provider", this.tempFile);
            }

            // Grants the camera app read and write access to the content URI. Without the grant it
            // could not write into the app's file.
            takePictureIntent
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (photoURI != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, CAMERA_EVENT);
        } catch (final Throwable e) {

            com.error.reporting.ErrorReporter.logException(e);
            Log.d(TAG, "cannot take picture", e);
        }
    }

    /**
     * Saves Bitmap to {@link File}.
     *
     * @param file   Destination {@link File}.
     * @param bitmap {@link Bitmap}.
     * @return Saved file absolute path.
     */
    public String saveBitmap(final File file, final Bitmap bitmap) {
        // Stays null unless the write completes, so a null return means the file could not be
        // opened or written.
        String result = null;
        try {
            final OutputStream stream = new FileOutputStream(file);
            try {
                // The format follows the file name: ".png" gives lossless PNG, and anything else
                // gives JPEG at quality 100.
                if (file.getName().endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                stream.flush();
            } finally {
                // Closed in finally so the file handle is released even if compress or flush
                // throws.
                stream.close();
            }
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            return result;
        } catch (final IOException e) {
            return result;
        }
        result = file.getAbsolutePath();
        return result;
    }

    /**
     * Start crop image activity for given image.
     *
     * @param file {@link File} to be cropped
     */
    private void cropImage(final File file) {
        // Requests a square crop, aspect 1:1, scaled to size by size pixels and scaled up when the
        // selection is smaller. CROP_EVENT then reloads tempFile, so the face becomes whatever is
        // at this path when the crop returns.
        final Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", file.getPath());
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", this.size);
        intent.putExtra("outputY", this.size);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, CROP_EVENT);
    }

    /**
     * Start crop image activity for temp image file.
     */
    private void cropTempImage() {
        cropImage(this.tempFile);
    }

    /**
     * Copies one stream into another.
     *
     * @param is InputStream to be copied
     * @param os OutputStream to be copied
     * @throws IOException If streams cannot be read or written
     */
    public static void copyStream(final InputStream is, final OutputStream os) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Empty input writes nothing. Neither
        // stream is closed here, so callers must close both.
        final byte[] bytes = new byte[1024];
        while (true) {
            final int count = is.read(bytes);
            if (count == -1) {
                break;
            }
            os.write(bytes, 0, count);
        }
    }

    /**
     * <pre>
     * Calculate downsample size based on image capacity size.
     * </pre>
     *
     * @param options   Bitmap options
     * @param reqWidth  requested image width
     * @param reqHeight requested image height
     * @return calculated sample size
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Returns a power of two: the largest one whose halved image is still larger than both
        // requested sides. For 4000 by 3000 with 200 by 200 requested, halves are 2000 by 1500,
        // and the loop goes 1, 2, 4, 8 and stops because 1500/16 = 93 is not above 200. The result
        // is 8, giving 500 by 375. An image that already fits returns 1.
        int inSampleSize = 1;

        // Needs outWidth and outHeight filled in by a bounds-only decode. Without them both are 0
        // and the result is 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * <pre>
     * Decode downsampled bitmap.
     * </pre>
     *
     * @param path      Bitmap path
     * @param reqWidth  Request width
     * @param reqHeight Request height
     * @return {@link Bitmap}
     */
    public static Bitmap decodeSampledBitmap(final String path, final int reqWidth, final int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Second pass decodes at the computed sample size. decodeFile returns null if the path
        // cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is handled. A cancelled picker, camera or crop leaves the current face
        // and tiles unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GALLERY_EVENT:
                    try {
                        if (intent != null) {
                            // create/copy temp file
                            final InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                            final FileOutputStream outStream = new FileOutputStream(this.tempFile);
                            copyStream(inputStream, outStream);
                            outStream.close();
                            inputStream.close();
                            cropTempImage();
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }
                    break;
                case CAMERA_EVENT:
                    cropTempImage();
                    break;
                case CROP_EVENT:
                    if (intent == null) {
                        Log.d(TAG, "Null data, but RESULT_OK, from image picker!");
                        return;
                    } else {
                        // use bundle to get data
                        final Bundle extras = intent.getExtras();
                        if (extras != null) {
                            // Reloads tempFile, which by now holds the crop result. The face and
                            // tile list are then rebuilt so the cropped face is the only tile
                            // source.
                            loadTempImage();

                            this.drawView.setFace(this.faceBitmap);
                            this.drawView.clearImages();
                            this.drawView.addImage(this.faceBitmap);
                            this.drawView.layoutTiles();
                            this.drawView.invalidate();
                        }
                    }
                    break;
                case POLYPICKER_INTENT:
                    // The picker returns its selection as a Parcelable array under this extra key.
                    final Parcelable[] parcelableUris = intent.getParcelableArrayExtra("com.talvetor.picker.extra.selected_image_uris");
                    if (parcelableUris != null) {

                        // Java doesn't allow array casting, this is a little hack
                        final Uri[] uris = new Uri[parcelableUris.length];
                        // arraycopy checks each element's runtime type, so the untyped array
                        // becomes a Uri[] without a cast on the array itself.
                        System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
                        if (uris != null) {
                            // The picked images replace the current tile set. Each one is decoded
                            // down toward 200 by 200 using the sample-size halving above.
                            this.drawView.clearImages();
                            for (final Uri uri : uris) {
                                final Bitmap image = decodeSampledBitmap(uri.toString(), 200, 200);
                                this.drawView.addImage(image);
                            }
                            this.drawView.layoutTiles();
                            this.drawView.invalidate();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // Inflate menu resource file.
        menuInflater.inflate(R.menu.facecollage, menu);
        // Locate MenuItem with ShareActionProvider
        final MenuItem item = menu.findItem(R.id.share);

        // Fetch and store ShareActionProvider
        final ShareActionProvider mShareActionProvider = (ShareActionProvider) android.support.v4.view.MenuItemCompat
                .getActionProvider(item);
        mShareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

        // Renders the collage to the share file when the user picks a target. Returning false lets
        // the provider go on and launch that target with the intent below.
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(final ShareActionProvider shareActionProvider, final Intent shareIntent) {
                HomeActivity.this.shareImage();
                return false;
            }
        }
        );
        // Set an intent for the target app.
        final File sharedFile = this.drawView.getOutputFile("share");
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + sharedFile.getAbsolutePath()));
        mShareActionProvider.setShareIntent(shareIntent);
        return true;
    }

    private void shareImage() {
        // Writes the current collage under the name "share" and keeps the returned path.
        this.shareImagePath = this.drawView.saveImage("share");
        Log.d(TAG, "saveImageToSD " + this.shareImagePath);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        final Tracker t = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerType.APP_TRACKER);

        t.setScreenName(TAG);

        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save:
                // A random UUID names each save, so repeated saves never overwrite one another.
                final String picture = UUID.randomUUID().toString();

                this.shareImagePath = this.drawView.saveImage(picture);
                // Asks the media scanner to index the new PNG so gallery apps can see it.
                MediaScannerConnection.scanFile(this, new String[]{this.shareImagePath}, new String[]{"image/png"}, null);

                Toast.makeText(this, "File saved " + this.shareImagePath, Toast.LENGTH_SHORT).show();
                break;
        }
        // Returns true for every item, including ones that no case handles.
        return true;
    }

    @Override
    protected void onResume() {
        this.adView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        this.adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.adView.destroy();
        // Releases the bitmaps the view holds when the screen is destroyed.
        this.drawView.recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Uses the clock's remainder mod 4 to pick an ad. A remainder of 0 shows AdMob if it is
     * loaded, and otherwise requests a new one and falls back to Facebook. A remainder of 1 shows
     * Facebook if it has loaded. Remainders 2 and 3 show nothing. For example, time 1001 gives 1,
     * the Facebook case.
     */
    private void showInterstitialAd() {
        final long now = System.currentTimeMillis();
        if (now % 4 == 0) {
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            } else {
                final AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                this.interstitialAd.loadAd(adRequest);
                if (this.facebookAdLoaded) {
                    this.facebookAd.show();
                }
            }
        } else if (now % 4 == 1) {
            if (this.facebookAdLoaded) {
                this.facebookAd.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // First press warns and disarms the guard. A second press with no action in between may
        // show an interstitial and then leaves through the default back handling.
        if (this.backPressArmed) {
            this.backPressArmed = false;
            Toast.makeText(this, R.string.warn_exit, Toast.LENGTH_SHORT).show();
        } else {
            showInterstitialAd();
            super.onBackPressed();
        }
    }
}
