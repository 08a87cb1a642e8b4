/*
 * Runs an app screen that lets a user pick a photo, erase its background by hand or with on-device
 * selfie segmentation, lay the cut-out over a chosen color, and then either save it as a JPEG or
 * hand the edit back to a calling app. Five screens share one layout and the show*Screen methods
 * show them one at a time, each pushing its number onto screenStack so back presses and state
 * restore can return to earlier screens. The editor's bitmaps and matrices are written to app
 * files and the DataSave preferences in onStop, and are read back when the same caller id returns.
 * A backup copy of that state is kept so a discarded edit can be rolled back. Work on large
 * bitmaps runs on short-lived HandlerThreads that post results to mainHandler, while consent, ad
 * loading, remote config and the rate prompt run alongside and decide when an ad interrupts the
 * flow.
 */
package jp.gr.java_conf.siranet.backgroundedit;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.iabtcf.decoder.TCString;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class MainActivity extends BaseAdActivity {

    /**
     * One assist setting per edit mode: index 0 for erase and index 1 for read. onCreate sets it,
     * onSaveInstanceState saves it, and prepareEditScreen and the toggle listeners read it.
     */
    boolean[] assistModes;

    /**
     * The background color that is actually painted and returned to a caller, as an ARGB int.
     * backgroundColorRes names the swatch it came from when a swatch was picked.
     */
    private int backgroundColorArgb;

    /**
     * Working copies of the touch view's three layers, taken by the stick button. The segmentation
     * call receives these copies, and once the result is applied they replace the view's layers.
     */
    Bitmap diffBitmap;
    Bitmap eraseBitmap;
    Bitmap readBitmap;

    /**
     * Number of the visible screen, 1 to 5 for g01 to g05. It is stored in onStop and used by
     * onRestoreInstanceState and onKeyDown.
     */
    private int currentScreen = 0;
    /**
     * Navigation history with the most recent entry first. Each show method pushes its number, and
     * goToPreviousScreen pops back through it.
     */
    private Deque<Integer> screenStack = new ArrayDeque<>();

    /**
     * The upright, size-limited source photo. Every editor bitmap is created at its width and
     * height, so it must be set before the editor is built.
     */
    private Bitmap orgBitmap;

    /**
     * Default swatch. A fresh main launch may replace it from the background_color remote config
     * value.
     */
    private int defaultBgColorRes = R.color.bgGray;
    private String defaultBgColorName = "bgGray";
    private int backgroundColorRes = R.color.bgGray;
    private String backgroundColorName = "bgGray";

    /**
     * Chooses the free color picker over the five-swatch dialog. onCreate clears it for callers
     * with versionCode 108 or below.
     */
    private boolean newBgDialog = true;

    /**
     * Assist threshold, 0 to 100 from the seek bar, with a default of 10. It is saved as
     * mThresholdValue with the editor state.
     */
    int threshold = 10;

    /**
     * The item id sent by the caller and the id stored by the previous launch. Equal ids let the
     * saved edit be restored instead of starting blank.
     */
    private long currentId, previousId;

    /**
     * True when started from the launcher and false when another app sent an item to edit. It
     * selects the finish button's label and action, and whether editor backups are kept.
     */
    boolean isMainLaunch = true;

    /**
     * Whether a caller exchanges files through Uris in EXTRA_STREAM. onCreate turns it off for
     * versionCode 173 or below, and then paths or MediaStore entries are used instead.
     */
    boolean fileProviderMode = true;

    /**
     * Edit mode held for saving and for prepareEditScreen, either modeErase or modeRead. It starts
     * in erase mode.
     */
    int transparentMode = 1;

    /**
     * Set by a back press that rolled the editor back to its backup, so that saveActivityState in
     * onStop does not overwrite the rollback with the screen's current state.
     */
    boolean skipSaveValues = false;

    /**
     * Source and result locations a caller provides. In any given launch, either these Uris or the
     * paths below are used.
     */
    private Uri orgBitmapUri;
    private Uri eraseBitmapUri;
    private Uri imageUri;

    private String orgBitmapPath;
    private String eraseBitmapPath;

    /**
     * Folder under external storage that a caller's result path must lie inside before anything is
     * written to it.
     */
    final String idPhotoDirPath = "/IdPhoto/";

    /**
     * Last tutorial page shown, 0 to 3. It is saved across launches as mPagePosition.
     */
    private int pagePosition = 0;
    /**
     * Set once the tutorial's start button finds a usable photo. Until then, a picked image and a
     * caller launch both show the tutorial first.
     */
    private boolean sawExplanation = false;
    /**
     * Time of the last full-screen ad, in milliseconds since the epoch. shouldShowInterstitial
     * measures its interval from it.
     */
    private long lastAdShownTime = 0;
    /**
     * True while a rewarded load is in flight. Both load callbacks clear it.
     */
    boolean rewardLoading = false;
    /**
     * When true, a segmentation result is applied to the editor as soon as it is ready instead of
     * waiting for the reward ad to close.
     */
    boolean autoBgEnabled = false;

    /**
     * Main-thread handler created in onCreate. Background tasks post all view work through it.
     */
    Handler mainHandler;

    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    private boolean interstitialEnabled;
    private boolean showInterstitialG03;
    private long interstitialInterval;
    private AdRequest.Builder adRequestBuilder;
    private ConsentInformation consentInfo;

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    /**
     * Edit modes for the touch view. modeErase selects assistModes index 0, and any other mode
     * selects index 1.
     */
    private final int modeNone = 0;
    private final int modeErase = 1;
    private final int modeRead = 2;

    /**
     * 0 while segmentation runs or after it failed, 1 when a result is ready but not yet applied,
     * and 2 once applySegmentation has applied it.
     */
    int segmentationStage = 0;

    /**
     * Reward and rate settings. Remote config replaces them when its values load.
     */
    private boolean rewardEnabled = false;
    private int rewardFreqHours = 24;
    private boolean rateControlEnabled = true;
    private boolean ratePending = false;
    private boolean rewardShownThisSession = false;

    AdSize adSize = AdSize.BANNER;

    /**
     * Set by the Unity Ads load callbacks and checked before a Unity show.
     */
    private boolean unityInterstitialReady = false;
    private boolean unityRewardReady = false;

    /**
     * Becomes false once the user denies a storage permission requested in onCreate. The pick and
     * tutorial start buttons then only show a dialog.
     */
    private boolean permissionsGranted;

    /**
     * Receives the segmenter's mask and passes its buffer, orgBitmap and the three copied layers
     * to the native setSegmentationResult, then marks stage 1: a result is ready but not yet in
     * the editor. If autoBgEnabled is already set, the copies are moved into the touch view at
     * once. Otherwise only the progress overlay is cleared, and finishAutoBackground can apply the
     * stage 1 result later. All view work is posted to mainHandler so it runs on the main thread.
     */
    private void applySegmentation(SegmentationMask result) {
        ByteBuffer mask = result.getBuffer();
        int maskWidth = result.getWidth();
        int maskHeight = result.getHeight();
        setSegmentationResult(mask, orgBitmap,eraseBitmap,diffBitmap,readBitmap);
        segmentationStage = 1;

        // Stage 2 marks the result as applied here. finishAutoBackground acts only on stage 1, so
        // it will not apply the same result a second time.
        if (autoBgEnabled) {
            segmentationStage = 2;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("autoBG UIthread");

                    View g02 = findViewById(R.id.g02);
                    BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                    // The copies replace the touch view's layers. setHasAlpha keeps the alpha
                    // channel in use on the erase and read layers, and the view's saveState runs
                    // after the refresh, the same sequence finishAutoBackground uses.
                    bgEditTouchView.setDiffBitmap(diffBitmap);
                    bgEditTouchView.setEraseBitmap(eraseBitmap);
                    bgEditTouchView.getEraseBitmap().setHasAlpha(true);
                    bgEditTouchView.setReadBitmap(readBitmap);
                    bgEditTouchView.getReadBitmap().setHasAlpha(true);
                    bgEditTouchView.refreshEditView();

                    bgEditTouchView.saveState();

                    findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Starts one AdMob rewarded load. The guard skips the call only when an ad is already held and
     * a load is already running. rewardLoading is set before the request and cleared in both
     * callbacks, and a failed load leaves rewardedAd null, so shouldShowRewardAd reports that no
     * ad is ready.
     */
    private void loadRewardedAd() {
        DebugLog.log("check1", "loadRewardedAd");
        if (rewardedAd == null || !rewardLoading) {
            AdRequest adRequest = new AdRequest.Builder().build();
            rewardLoading = true;
            RewardedAd.load(MainActivity.this, getString(R.string.reward_ad_unit_id),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            rewardLoading = false;
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardLoading = false;
                            rewardedAd = ad;
                        }
                    });
        }
    }

    /**
     * Shows the reward ad of whichever network initAdSdk chose; with no network, nothing happens.
     * The AdMob branch needs a non-null rewardedAd, which shouldShowRewardAd checks before the
     * stick button calls this. Both branches end in finishAutoBackground, which applies a result
     * waiting at stage 1, and then start loading the next reward ad.
     */
    final void showRewardAd() {
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            // Dismissal, not the reward event, triggers finishAutoBackground, so the editor
            // changes only once the ad is off screen. A failed show only logs and shows a toast,
            // and applySegmentation still clears the overlay when the result arrives.
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() { // The ad was dismissed.
                    DebugLog.log("check1", "onAdDismissedFullScreenContent");
                    finishAutoBackground();
                    loadRewardedAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) { // The ad failed to show.
                    DebugLog.log("check1", "onAdFailedToShowFullScreenContent");
                    Toast.makeText(MainActivity.this, "onRewardedAdFailedToShow", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DebugLog.log("check1", "onAdShowedFullScreenContent");
                }
            });
            // The reward callback goes through markRewardShown, which sets autoBgEnabled. The
            // dismissal callback above then finds that flag set and applies the result.
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    DebugLog.log("check1", "onUserEarnedReward");
                    DebugLog.log("check1", "reward getAmount " + rewardItem.getAmount());
                    logAnalyticsEvent("earn", "earn", "reward");

                    markRewardShown();
                }
            });
        }else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            UnityAds.show(this, getString(R.string.unity_ads_rewarded_id), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    Log.d("check1", "onUnityAdsShowFailure " + message);
                }
                @Override
                public void onUnityAdsShowStart(String placementId) {
                    Log.d("check1", "onUnityAdsShowStart");
                }
                @Override
                public void onUnityAdsShowClick(String placementId) {
                    Log.d("check1", "onUnityAdsShowClick");
                }
                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    Log.d("check1", "onUnityAdsShowComplete " + state.toString());
                    // Only a COMPLETED view counts as earning the reward. A skipped view still
                    // reaches finishAutoBackground, which then applies a result only if
                    // autoBgEnabled was already set.
                    if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                        markRewardShown();
                    }
                    finishAutoBackground();

                    // pre load ad
                    loadUnityRewarded();
                }
            });
        }

    }

    /**
     * Image-only photo picker. The picked Uri, or null when the user backs out, goes to
     * loadImageFromUri, which also hides the progress overlay that the pick button showed.
     */
    ActivityResultLauncher photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> loadImageFromUri(uri));

    /**
     * Called from the ad callbacks on the main thread. With autoBgEnabled and a result at stage 1,
     * it moves the copied layers into the touch view, the same steps applySegmentation takes for
     * stage 2. At stage 0, segmentation is still running, and applySegmentation will apply the
     * result itself because the flag is now set; at stage 2, the result is already applied.
     * Without the flag, only the overlay is hidden and the copies are left unused.
     */
    private void finishAutoBackground() {
        if (autoBgEnabled) {
            if (segmentationStage == 1) {
                View g02 = findViewById(R.id.g02);
                BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                bgEditTouchView.setDiffBitmap(diffBitmap);
                bgEditTouchView.setEraseBitmap(eraseBitmap);
                bgEditTouchView.getEraseBitmap().setHasAlpha(true);
                bgEditTouchView.setReadBitmap(readBitmap);
                bgEditTouchView.getReadBitmap().setHasAlpha(true);
                bgEditTouchView.refreshEditView();

                bgEditTouchView.saveState();

                findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Writes the current time as yyyyMMddHHmmss under lastShowRewardDateString, the key and
     * pattern shouldShowRewardAd parses, so the next reward ad is held back for rewardFreqHours.
     * It also sets autoBgEnabled, and sets rewardShownThisSession so shouldShowRateDialog can pass
     * its ratePending check. lastAdShownTime is stamped so the interstitial interval counts from
     * this ad.
     */
    private void markRewardShown() {
        rewardShownThisSession = true;
        autoBgEnabled = true;
        Date now = new Date();
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor dateEditor = dataStore.edit();
        String nowStr = (String) DateFormat.format("yyyyMMddHHmmss", now);
        dateEditor.putString("lastShowRewardDateString", nowStr);
        dateEditor.apply();

        lastAdShownTime = new Date().getTime();
    }

    /**
     * Handles the photo picker result. A null Uri means nothing was picked, so the method only
     * hides the overlay. Otherwise the image is decoded at a bounded size and turned upright from
     * its EXIF orientation. It then either goes to a worker that builds the editor, or, when the
     * tutorial has not been seen, the tutorial is shown first with orgBitmap kept for its start
     * button.
     */
    private void loadImageFromUri(Uri uri) {
        if (uri != null) {
            imageUri = uri;
            orgBitmap = decodeSampledBitmap(uri);
            // The EXIF orientation is read from a fresh stream because decodeSampledBitmap has
            // already closed its own streams. On versions below N this step is skipped and the
            // image keeps its stored orientation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                if (orgBitmap != null) {
                    InputStream in;
                    try {
                        in = getContentResolver().openInputStream(imageUri);
                        if (in != null) {
                            ExifInterface exif = new ExifInterface(in);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            in.close();
                            // Rotations go through rotateBitmap, and mirror cases build a Matrix.
                            // For TRANSPOSE the image is mirrored left to right and then turned
                            // 270 degrees; for TRANSVERSE it is mirrored and then turned 90
                            // degrees. A normal or undefined orientation matches no case and
                            // leaves orgBitmap as decoded.
                            Matrix matrix = new Matrix();
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    orgBitmap = BitmapUtils.rotateBitmap(orgBitmap,90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    orgBitmap = BitmapUtils.rotateBitmap(orgBitmap,180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    orgBitmap = BitmapUtils.rotateBitmap(orgBitmap,270);
                                    break;
                                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                    matrix.postScale(-1, 1);
                                    orgBitmap = BitmapUtils.transformBitmap(orgBitmap, matrix);
                                    break;
                                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                    matrix.postScale(1, -1);
                                    orgBitmap = BitmapUtils.transformBitmap(orgBitmap, matrix);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSPOSE:
                                    matrix.postScale(-1, 1);
                                    matrix.postRotate(270);
                                    orgBitmap = BitmapUtils.transformBitmap(orgBitmap, matrix);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSVERSE:
                                    matrix.postScale(-1, 1);
                                    matrix.postRotate(90);
                                    orgBitmap = BitmapUtils.transformBitmap(orgBitmap, matrix);
                                    break;
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            // orgBitmap is null when decoding failed or threw. For an IOException or
            // OutOfMemoryError, decodeSampledBitmap has already shown its own dialog, so two
            // dialogs can appear.
            if (orgBitmap == null) {
                new AlertDialog.Builder(MainActivity.this)
                        .setPositiveButton(R.string.close, null)
                        .setMessage(getResources().getString(R.string.create_bitmap_failed))
                        .show();
                findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
            } else { // orgBitmap != null
                if (sawExplanation) {
                    findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);

                    // initEditorViews allocates five bitmaps of the photo's size, so it runs on a
                    // worker. PickedImageInitCallback then runs on the main thread.
                    runInitOnWorker(new PickedImageInitCallback());

                } else {
                    showTutorialScreen();
                    findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Finishes the picked-image path on the main thread. In caller mode, the fresh blank editor
     * state is saved and copied to the backup, so a later back press rolls back to this starting
     * point. Then the edit screen's matrices and controls are set up and the screen is shown.
     */
    class PickedImageInitCallback implements MainActivity.InitCallback {
        @Override
        public void call() {
            if (!isMainLaunch) {
                saveEditorState();
                backupEditorState();
            }
            prepareEditScreen();
            showEditScreen();
        }
    }

    /**
     * Loads an AdMob interstitial with adRequestBuilder, which initInterstitialAd creates before
     * the first call. Once an ad is loaded, its callbacks keep another one coming: a new load
     * starts when the ad is shown, when it is dismissed, or when showing fails with code 1, 2 or
     * 3, while code 4 only logs. A failed load leaves interstitialAd null, so showInterstitialAd
     * skips the AdMob show until a later load succeeds.
     */
    public void loadInterstitialAd() {
        DebugLog.log("loadInterstitialAd");
        logAnalyticsEvent("loadInterstitialAd", "loadInterstitialAd", "screen");

        InterstitialAd.load(this,
                getString(R.string.interstitial_ad_unit_id),
                adRequestBuilder.build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                switch (adError.getCode()) {
                                    case 1:
                                    case 3:
                                    case 2:
                                        loadInterstitialAd();
                                        break;
                                    case 4:
                                        DebugLog.log("check1", "ERROR_CODE_MEDIATION_SHOW_ERROR " + adError.getMessage().toString());
                                        break;
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                loadInterstitialAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Clears the ready flag before loading, so showUnityInterstitial refuses to show until
     * onUnityAdsAdLoaded sets it again.
     */
    public void loadUnityInterstitial() {
        unityInterstitialReady = false;
        UnityAds.load(getString(R.string.unity_ads_interstitial_id), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                Log.d("check1", "onUnityAdsAdLoaded " + placementId);
                unityInterstitialReady = true;
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.d("check1", "onUnityAdsFailedToLoad " + message);
                unityInterstitialReady = false;
            }
        });
    }

    /**
     * Unlike the interstitial loader, this one does not clear the ready flag first. The flag keeps
     * its last value until one of the two callbacks runs, and shouldShowRewardAd reads it.
     */
    public void loadUnityRewarded() {
        UnityAds.load(getString(R.string.unity_ads_rewarded_id), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                Log.d("check1", "onUnityAdsAdLoaded");
                unityRewardReady = true;
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                Log.d("check1", "onUnityAdsFailedToLoad");
                unityRewardReady = false;
            }
        });
    }

    /**
     * Opens this app's store page through a market: Uri. As with every external launch in this
     * class, the app-open suppression flag is set just before leaving.
     */
    public void openStoreListing() {
        String packageName = getPackageName();
        Intent playIntent =
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
        suppressAppOpenAd();
        startActivity(playIntent);
    }

    /**
     * Writes the current edit to the working slot. Each view's bitmap goes to an app file named by
     * its key, and the two matrices and the history stack go to DataSave. The color and threshold
     * go to DataSave under the keys that restoreEditorState and backupEditorState read. Each view
     * is null-checked, so a missing view only skips its own part. commit writes the editor
     * synchronously before the method returns.
     */
    protected void saveEditorState() {
        DebugLog.log("MainActivity overwriteSaveValues start");

        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor dataSave = dataStore.edit();

        View g02 = findViewById(R.id.g02);
        BitmapView bgEditBitmapView = g02.findViewById(R.id.bgEditBitmapView);
        if (bgEditBitmapView != null) {
            BitmapUtils.saveBitmap(this, "bgEditBitmapViewBitmap", bgEditBitmapView.getBitmap());
            BitmapUtils.saveMatrix(dataStore, "bgEditBitmapViewMatrix", bgEditBitmapView.getBitmapViewMatrix());
        }
        BitmapView bgEditEditBitmapView = g02.findViewById(R.id.bgEditEditBitmapView);
        if (bgEditEditBitmapView != null) {
            BitmapUtils.saveBitmap(this, "bgEditEditBitmapViewBitmap", bgEditEditBitmapView.getBitmap());
        }
        BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
        if (bgEditTouchView != null) {
            BitmapUtils.saveBitmap(this, "bgEditTouchViewDiffBitmap", bgEditTouchView.getDiffBitmap());
            BitmapUtils.saveBitmap(this, "bgEditTouchViewEraseBitmap", bgEditTouchView.getEraseBitmap());
            BitmapUtils.saveBitmap(this, "bgEditTouchViewReadBitmap", bgEditTouchView.getReadBitmap());
            if (bgEditTouchView.history != null) {
                bgEditTouchView.history.saveToPreferences(this, dataSave, "BgEditBitmapHistoryStack");
            }
        }

        View g03 = findViewById(R.id.g03);
        PhotoView photoView = g03.findViewById(R.id.photoView);
        if (photoView != null) {
            BitmapUtils.saveBitmap(this, "photoViewBitmap", photoView.getBitmap());
            BitmapUtils.saveMatrix(dataStore, "photoViewMatrix", photoView.getBitmapViewMatrix());
        }

        // mBackgroundColor holds a color resource id and mBackgroundColorARGB the actual color.
        // backupEditorState and restoreFromBackup derive the ARGB from the resource when the ARGB
        // key is missing.
        dataSave.putInt("mBackgroundColor", backgroundColorRes);
        dataSave.putInt("mBackgroundColorARGB", backgroundColorArgb);
        dataSave.putInt("mThresholdValue", threshold);
        dataSave.commit();

        DebugLog.log("MainActivity overwriteSaveValues end");
    }

    /**
     * Sets a static flag on the application class before this activity starts another app, store
     * page or picker.
     */
    public void suppressAppOpenAd() {
        DebugLog.log("check1", "pauseShowAppOpenAd");
        MyApplication.isAppOpenAdSuppressed = Boolean.TRUE;
    }

    /**
     * Every show*Screen method calls this first and then makes its own screen and ad area visible,
     * so normally only one of g01 to g05 is visible; showTutorialScreen is the exception and keeps
     * g02 under the tutorial. Hiding the progress overlay here also means a screen change ends any
     * loading display.
     */
    public void hideAllScreens() {
        findViewById(R.id.iroenpitsu).setVisibility(View.GONE);
        findViewById(R.id.g01).setVisibility(View.GONE);
        findViewById(R.id.g02).setVisibility(View.GONE);
        findViewById(R.id.g03).setVisibility(View.GONE);
        findViewById(R.id.g04).setVisibility(View.GONE);
        findViewById(R.id.g05).setVisibility(View.GONE);
        findViewById(R.id.progressBarLayout).setVisibility(View.GONE);

        findViewById(R.id.ad_area).setVisibility(View.GONE);
        findViewById(R.id.ad_area2).setVisibility(View.GONE);
    }

    /**
     * Rolls the working slot back to the copy that backupEditorState made; it is used when a
     * caller-mode edit is abandoned. For each bitmap, the .bak file replaces the working file, and
     * a missing .bak deletes the working file, so the two sets never mix old and new images.
     * Underscore-prefixed preference keys are copied back to the plain keys, and history filenames
     * are copied index by index up to the saved size.
     */
    protected void restoreFromBackup() {
        DebugLog.log("MainActivity restoreSaveValues start");
        File dir = new File(getFilesDir().getPath());
        String[] names = {
                "bgEditBitmapViewBitmap",
                "bgEditEditBitmapViewBitmap",
                "bgEditTouchViewDiffBitmap",
                "bgEditTouchViewEraseBitmap",
                "bgEditTouchViewReadBitmap",
                "photoViewBitmap"
        };
        // Example: for photoViewBitmap, photoViewBitmap.bak is copied over photoViewBitmap; if
        // only photoViewBitmap exists, it is deleted. A failed copy is ignored and the loop moves
        // on to the next name.
        for (String name : names) {
            File src = new File(dir + "/" + name + ".bak");
            File dst = new File(dir + "/" + name);
            try {
                if (src.exists()) {
                    BitmapUtils.copyFile(src, dst);
                } else {
                    if (dst.exists()) {
                        dst.delete();
                    }
                }
            } catch (IOException ignored) {
            }
        }
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor dataSave = dataStore.edit();
        // Defaults cover a backup that was never written: the default color resource, the ARGB
        // value derived from it, threshold 10 and an empty history.
        int colorRes = dataStore.getInt("_mBackgroundColor", defaultBgColorRes);
        dataSave.putInt("mBackgroundColor", colorRes);
        dataSave.putInt("mBackgroundColorARGB",
                dataStore.getInt("_mBackgroundColorARGB",
                        BitmapUtils.getColor(this, colorRes)));
        dataSave.putInt("mThresholdValue", dataStore.getInt("_mThresholdValue", 10));

        BitmapUtils.saveMatrix(dataStore, "bgEditBitmapViewMatrix",
                BitmapUtils.loadMatrix(dataStore, "_bgEditBitmapViewMatrix"));

        // Example: a backup size of 3 copies history filenames 0, 1 and 2 back to the working
        // keys. Working filename keys at index 3 or above are left in place, and the size key now
        // says 3.
        int historyStackSize = dataStore.getInt("_BgEditBitmapHistoryStack_size", 0);
        dataSave.putInt("BgEditBitmapHistoryStack_size", historyStackSize);
        for (int i = 0; i < historyStackSize; i++) {
            dataSave.putString("BgEditBitmapHistoryStack_bitmapItem_" + i + "_mFname",
                    dataStore.getString("_BgEditBitmapHistoryStack_bitmapItem_" + i + "_mFname", ""));
        }

        BitmapUtils.saveMatrix(dataStore, "photoViewMatrix",
                BitmapUtils.loadMatrix(dataStore, "_photoViewMatrix"));

        dataSave.apply();
        DebugLog.log("MainActivity restoreSaveValues end");
    }

    /**
     * Copies the working slot to the backup slot, the exact reverse of restoreFromBackup: each
     * file to name.bak and each key to the underscore-prefixed key. It reads what saveEditorState
     * last wrote, which is why callers that want the backup to match the screen run
     * saveEditorState first.
     */
    protected void backupEditorState() {
        DebugLog.log("MainActivity backupSaveValues start");
        File dir = new File(getFilesDir().getPath());
        String[] names = {
                "bgEditBitmapViewBitmap",
                "bgEditEditBitmapViewBitmap",
                "bgEditTouchViewDiffBitmap",
                "bgEditTouchViewEraseBitmap",
                "bgEditTouchViewReadBitmap",
                "photoViewBitmap"
        };
        for (String name : names) {
            File src = new File(dir + "/" + name);
            File dst = new File(dir + "/" + name + ".bak");
            try {
                if (src.exists()) {
                    BitmapUtils.copyFile(src, dst);
                } else {
                    if (dst.exists()) {
                        dst.delete();
                    }
                }
            } catch (IOException ignored) {
            }
        }
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor dataSave = dataStore.edit();
        int colorRes = dataStore.getInt("mBackgroundColor", defaultBgColorRes);
        dataSave.putInt("_mBackgroundColor", colorRes);
        dataSave.putInt("_mBackgroundColorARGB",
                dataStore.getInt("mBackgroundColorARGB",
                        BitmapUtils.getColor(this, colorRes)));
        dataSave.putInt("_mThresholdValue", dataStore.getInt("mThresholdValue", 10));

        BitmapUtils.saveMatrix(dataStore, "_bgEditBitmapViewMatrix",
                BitmapUtils.loadMatrix(dataStore, "bgEditBitmapViewMatrix"));

        int historyStackSize = dataStore.getInt("BgEditBitmapHistoryStack_size", 0);
        dataSave.putInt("_BgEditBitmapHistoryStack_size", historyStackSize);
        for (int i = 0; i < historyStackSize; i++) {
            dataSave.putString("_BgEditBitmapHistoryStack_bitmapItem_" + i + "_mFname",
                    dataStore.getString("BgEditBitmapHistoryStack_bitmapItem_" + i + "_mFname", ""));
        }

        BitmapUtils.saveMatrix(dataStore, "_photoViewMatrix",
                BitmapUtils.loadMatrix(dataStore, "photoViewMatrix"));

        dataSave.apply();
        DebugLog.log("MainActivity backupSaveValues end");
    }

    /**
     * Loads the saved working slot into the edit screen's views. It is used when a caller reopens
     * the same item id and when the activity is recreated. It returns false as soon as any of the
     * five editor bitmaps is missing, so callers fall back to blank layers; views filled before
     * that point keep what was loaded. The preview bitmap comes last and is not required, so a
     * missing file does not make this return false.
     */
    protected boolean restoreEditorState() {
        DebugLog.log("MainActivity restoreValues");
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        pagePosition = dataStore.getInt("mPagePosition", 0);
        View g02 = findViewById(R.id.g02);
        threshold = dataStore.getInt("mThresholdValue", 10);

        Bitmap bgEditBitmap = BitmapUtils.loadBitmap(this, "bgEditBitmapViewBitmap");
        if (bgEditBitmap == null) {
            return false;
        }
        Matrix matrix = BitmapUtils.loadMatrix(dataStore, "bgEditBitmapViewMatrix");
        BitmapView bgEditBitmapView = g02.findViewById(R.id.bgEditBitmapView);
        if (bgEditBitmapView != null) {
            bgEditBitmapView.setBitmap(bgEditBitmap);
            bgEditBitmapView.setBitmapViewMatrix(matrix);
        }

        Bitmap bgEditEditBitmap = BitmapUtils.loadBitmap(this, "bgEditEditBitmapViewBitmap");
        if (bgEditEditBitmap == null) {
            return false;
        }
        BitmapView bgEditEditBitmapView = g02.findViewById(R.id.bgEditEditBitmapView);
        if (bgEditEditBitmapView != null) {
            bgEditEditBitmapView.setBitmap(bgEditEditBitmap);
            // The bitmap view takes the loaded matrix itself, and the other two views get copies.
            // The pan and zoom buttons post each move to every view's matrix, so if the views
            // shared one Matrix object, each move would be applied several times over.
            bgEditEditBitmapView.setBitmapViewMatrix(new Matrix(matrix));
        }

        Bitmap restoredDiffBitmap = BitmapUtils.loadBitmap(this, "bgEditTouchViewDiffBitmap");
        if (restoredDiffBitmap == null) {
            return false;
        }
        Bitmap restoredEraseBitmap = BitmapUtils.loadBitmap(this, "bgEditTouchViewEraseBitmap");
        if (restoredEraseBitmap == null) {
            return false;
        }
        Bitmap restoredReadBitmap = BitmapUtils.loadBitmap(this, "bgEditTouchViewReadBitmap");
        if (restoredReadBitmap == null) {
            return false;
        }
        // The touch view also needs orgBitmap, which must already be decoded when this runs. Its
        // history stack is rebuilt from the DataSave entries under the BgEditBitmapHistoryStack
        // prefix and linked to the undo button.
        BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
        if (bgEditTouchView != null) {
            bgEditTouchView.setOrgBitmap(orgBitmap);
            bgEditTouchView.setBitmapViewMatrix(new Matrix(matrix));
            bgEditTouchView.setDiffBitmap(restoredDiffBitmap);
            bgEditTouchView.setEraseBitmap(restoredEraseBitmap);
            bgEditTouchView.setReadBitmap(restoredReadBitmap);
            Button undoButton = g02.findViewById(R.id.undoButton);
            bgEditTouchView.history = new BitmapHistoryStack(this, undoButton, dataStore,
                    "BgEditBitmapHistoryStack");
        }

        View g03 = findViewById(R.id.g03);
        Bitmap photoViewBitmap = BitmapUtils.loadBitmap(this, "photoViewBitmap");
        Matrix photoViewMatrix = BitmapUtils.loadMatrix(dataStore, "photoViewMatrix");
        PhotoView photoView = g03.findViewById(R.id.photoView);
        if (photoView != null) {
            photoView.setBitmap(photoViewBitmap);
            photoView.setBitmapViewMatrix(photoViewMatrix);
        }
        return true;
    }

    /**
     * Called from onStop, so navigation, the source photo, tutorial progress and the ad touch
     * count are saved every time the activity leaves the screen, for onRestoreInstanceState and
     * the next onCreate. The editor state is saved too, unless a back press just rolled it back to
     * the backup and set skipSaveValues; saving here would overwrite that rollback.
     */
    protected void saveActivityState() {
        DebugLog.log("MainActivity saveValues");
        SharedPreferences.Editor dataSave = getSharedPreferences("DataSave", MODE_PRIVATE).edit();
        dataSave.putInt("mCurrentGamen", currentScreen);
        // The stack is stored as JSON, and onRestoreInstanceState reads it back with a TypeToken
        // for Deque<Integer>.
        dataSave.putString("mGamenStack", gson.toJson(screenStack));
        BitmapUtils.saveBitmap(this, "mOrgBitmap", orgBitmap);
        DebugLog.log("MainActivity saveValues check1");
        dataSave.putInt("mPagePosition", pagePosition);
        dataSave.putBoolean("mSawExplaination", sawExplanation);
        // The ad area's daily touch count, which onCreate reads back.
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        dataSave.putString("adTouchLastDate", ad_area.getLastDate());
        dataSave.putInt("adTouchNum", ad_area.getTouchNum());
        if (!skipSaveValues) {
            saveEditorState();
        }
        dataSave.apply();
    }

    /**
     * Passes the mode to the touch view and sets the brush radius: 90 for mode 12, which callers
     * use when assist is on, and 60 for mode 15, used when it is off. Any other mode leaves the
     * radius as it was.
     */
    protected void setAutoMode(int autoMode) {
        BgEditTouchView bgEditTouchView = findViewById(R.id.g02).findViewById(R.id.bgEditTouchView);
        bgEditTouchView.setAutoMode(autoMode);
        if (autoMode == 12) {
            bgEditTouchView.setRadius(90.0f);
        } else if (autoMode == 15) {
            bgEditTouchView.setRadius(60.0f);
        }
    }

    /**
     * Resets all four tutorial dots to gray, then marks the one at position in blue. A position
     * outside 0 to 3 leaves them all gray.
     */
    protected void updateIndicators(int position) {
        View g04 = findViewById(R.id.g04);
        ImageButton indicatorImageButton0 = g04.findViewById(R.id.indicatorImageButton0);
        ImageButton indicatorImageButton1 = g04.findViewById(R.id.indicatorImageButton1);
        ImageButton indicatorImageButton2 = g04.findViewById(R.id.indicatorImageButton2);
        ImageButton indicatorImageButton3 = g04.findViewById(R.id.indicatorImageButton3);
        indicatorImageButton0.setImageResource(R.drawable.indicate_circle_gray);
        indicatorImageButton1.setImageResource(R.drawable.indicate_circle_gray);
        indicatorImageButton2.setImageResource(R.drawable.indicate_circle_gray);
        indicatorImageButton3.setImageResource(R.drawable.indicate_circle_gray);
        switch (position) {
            case 0:
                indicatorImageButton0.setImageResource(R.drawable.indicate_circle_blue);
                break;
            case 1:
                indicatorImageButton1.setImageResource(R.drawable.indicate_circle_blue);
                break;
            case 2:
                indicatorImageButton2.setImageResource(R.drawable.indicate_circle_blue);
                break;
            case 3:
                indicatorImageButton3.setImageResource(R.drawable.indicate_circle_blue);
                break;
        }
    }

    /**
     * The touch view holds the live mode. The transparentMode field is a copy kept for saving and
     * for prepareEditScreen, and the erase toggle syncs it by reading back through
     * getTransparentMode.
     */
    protected void setTransparentMode(int mode) {
        BgEditTouchView bgEditTouchView = findViewById(R.id.g02).findViewById(R.id.bgEditTouchView);
        bgEditTouchView.setTransparentMode(mode);
    }

    protected int getTransparentMode() {
        BgEditTouchView bgEditTouchView = findViewById(R.id.g02).findViewById(R.id.bgEditTouchView);
        return bgEditTouchView.getTransparentMode();
    }

    /**
     * Shows an interstitial from the chosen network if one is ready, and otherwise does nothing.
     * For AdMob, lastAdShownTime is stamped here; for Unity Ads it is stamped inside
     * showUnityInterstitial. Either way, shouldShowInterstitial measures its interval from the
     * last show.
     */
    public void showInterstitialAd() {
        DebugLog.log("showInterstitialAd");
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            if (interstitialAd != null) {
                logAnalyticsEvent("showInterstitialAd", "showInterstitialAd", "screen");
                interstitialAd.show(this);
                lastAdShownTime = new Date().getTime();
            }
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            showUnityInterstitial();
        }
    }

    /**
     * Shows the rate prompt as a custom dialog. Rate Us and No Thanks both store ratedUs, after
     * which shouldShowRateDialog always returns false. Later and the close button only dismiss the
     * dialog, leaving the next decision to shouldShowRateDialog's day and count rules.
     */
    public void showRateDialog() {
        View rateView = LayoutInflater.from(this).inflate(R.layout.rate_dialog_layout, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(rateView)
                .show();

        Button rateUsButton = rateView.findViewById(R.id.rateUsButton);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for 800 ms after a tap, so a quick second tap cannot run
                // the handler again. The same pattern guards most buttons in this class.
                rateUsButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateUsButton.setEnabled(true);
                    }
                }, 800);
                DebugLog.log("alertDialog onClick");
                openStoreListing();
                SharedPreferences.Editor dataSave = getSharedPreferences("DataSave", MODE_PRIVATE).edit();
                dataSave.putBoolean("ratedUs", true);
                dataSave.apply();
                alertDialog.dismiss();
            }
        });

        Button rateNoThanksButton = rateView.findViewById(R.id.rateNoThanksButton);
        rateNoThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateNoThanksButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateNoThanksButton.setEnabled(true);
                    }
                }, 800);
                DebugLog.log("alertDialog onClick");
                SharedPreferences.Editor dataSave = getSharedPreferences("DataSave", MODE_PRIVATE).edit();
                dataSave.putBoolean("ratedUs", true);
                dataSave.apply();
                alertDialog.dismiss();
            }
        });

        Button rateLaterButton = rateView.findViewById(R.id.rateLaterButton);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateLaterButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateLaterButton.setEnabled(true);
                    }
                }, 800);
                DebugLog.log("alertDialog onClick");
                alertDialog.dismiss();
            }
        });

        ImageButton closeButton = rateView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Returns at once unless a load has finished. The ready flag is cleared before showing, so a
     * second call during the ad does nothing. The next ad is loaded only when this one completes;
     * a show failure only logs, so the flag stays cleared and no new load starts.
     */
    public void showUnityInterstitial() {
        if (!unityInterstitialReady) {
            return;
        }
        unityInterstitialReady = false;
        lastAdShownTime = new Date().getTime();
        UnityAds.show(this, getString(R.string.unity_ads_interstitial_id), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                Log.d("check1", "onUnityAdsShowFailure " + message);
            }
            @Override
            public void onUnityAdsShowStart(String placementId) {
                Log.d("check1", "onUnityAdsShowStart " + placementId);
            }
            @Override
            public void onUnityAdsShowClick(String placementId) {
                Log.d("check1", "onUnityAdsShowClick " + placementId);
            }
            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                Log.d("check1", "onUnityAdsShowComplete " + placementId);
                loadUnityInterstitial();
            }
        });
    }

    /**
     * Runs the selfie segmenter on orgBitmap at rotation 0, with its own single-thread executor.
     * Success goes to applySegmentation. Failure hides the progress overlay and leaves
     * segmentationStage at 0, so finishAutoBackground later applies nothing.
     */
    public void startSegmentation() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Segmentation.getClient(new SelfieSegmenterOptions.Builder().setDetectorMode(2).setExecutor(executor).build())
                .process(InputImage.fromBitmap(orgBitmap, 0))
                .addOnSuccessListener(new OnSuccessListener<SegmentationMask>() {
                    @Override
                    public void onSuccess(SegmentationMask result) {
                        applySegmentation(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Aligns the edit screen's controls and views with the current settings before showEditScreen
     * makes the screen visible: threshold, the mode toggles, assist mode and brush radius, and the
     * background fill. The three view matrices are set after the next layout pass, once the views
     * have their real sizes, so that orgBitmap is scaled to fit and centered. Each listener
     * removes itself, so this happens once per call.
     */
    public void prepareEditScreen() {
        DebugLog.log("MainActivity beforeG02");
        View g02 = findViewById(R.id.g02);
        BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
        bgEditTouchView.setThreshold(threshold);

        SeekBar thresholdSeekBar = g02.findViewById(R.id.thresholdSeekBar);
        thresholdSeekBar.setMax(100);
        thresholdSeekBar.setProgress(threshold);

        setTransparentMode(transparentMode);

        ToggleButton assistToggleButton = g02.findViewById(R.id.assistToggleButton);
        // assistModes keeps one assist setting per mode. Example: transparentMode 1 equals
        // modeErase, so index 0 is used; onCreate sets it to true, which gives auto mode 12,
        // radius 90 and a checked assist toggle.
        int i = transparentMode == modeErase ? 0 : 1;
        setAutoMode(assistModes[i] ? 12 : 15);
        assistToggleButton.setChecked(assistModes[i]);

        ToggleButton eraseToggleButton = g02.findViewById(R.id.eraseToggleButton);
        eraseToggleButton.setChecked(transparentMode == modeErase);

        // fillBackground paints bgEditBitmapView's own bitmap, so initEditorViews or
        // restoreEditorState must have set that bitmap before this call.
        fillBackground(backgroundColorArgb);
        bgEditTouchView.refreshEditView();

        BitmapView bgEditBitmapView = g02.findViewById(R.id.bgEditBitmapView);
        DebugLog.log("bgEditBitmapView Width " + bgEditBitmapView.getWidth() + " Height "
                + bgEditBitmapView.getHeight());
        DebugLog.log("bgEditBitmapView Matrix " + bgEditBitmapView.getBitmapViewMatrix());
        // Example: if getFitScale returns 0.25 for a 1000 by 2000 photo in a 500 by 500 view, the
        // photo is drawn at 250 by 500. It is then moved (500 - 250) / 2 = 125 pixels right and 0
        // down, which centers it.
        bgEditBitmapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float rate = BitmapUtils.getFitScale(new Size(orgBitmap.getWidth(), orgBitmap.getHeight()),
                        new Size(bgEditBitmapView.getWidth(), bgEditBitmapView.getHeight()));
                bgEditBitmapView.setBitmapViewMatrix(new Matrix());
                bgEditBitmapView.getBitmapViewMatrix().postScale(rate, rate);
                bgEditBitmapView.getBitmapViewMatrix().postTranslate(
                        (bgEditBitmapView.getWidth() - orgBitmap.getWidth() * rate) / 2,
                        (bgEditBitmapView.getHeight() - orgBitmap.getHeight() * rate) / 2);
                bgEditBitmapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        BitmapView bgEditEditBitmapView = g02.findViewById(R.id.bgEditEditBitmapView);
        bgEditEditBitmapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float rate = BitmapUtils.getFitScale(new Size(orgBitmap.getWidth(), orgBitmap.getHeight()),
                        new Size(bgEditEditBitmapView.getWidth(), bgEditEditBitmapView.getHeight()));
                bgEditEditBitmapView.setBitmapViewMatrix(new Matrix());
                bgEditEditBitmapView.getBitmapViewMatrix().postScale(rate, rate);
                bgEditEditBitmapView.getBitmapViewMatrix().postTranslate(
                        (bgEditEditBitmapView.getWidth() - orgBitmap.getWidth() * rate) / 2,
                        (bgEditEditBitmapView.getHeight() - orgBitmap.getHeight() * rate) / 2);
                bgEditEditBitmapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        bgEditTouchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float rate = BitmapUtils.getFitScale(new Size(orgBitmap.getWidth(), orgBitmap.getHeight()),
                        new Size(bgEditTouchView.getWidth(), bgEditTouchView.getHeight()));
                bgEditTouchView.setBitmapViewMatrix(new Matrix());
                bgEditTouchView.getBitmapViewMatrix().postScale(rate, rate);
                bgEditTouchView.getBitmapViewMatrix().postTranslate(
                        (bgEditBitmapView.getWidth() - orgBitmap.getWidth() * rate) / 2,
                        (bgEditBitmapView.getHeight() - orgBitmap.getHeight() * rate) / 2);
                bgEditTouchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // Cuts the mask out of the source bitmap and lays the result over a filled background
    protected Bitmap composeWithBackground(Bitmap srcBitmap, Bitmap maskBitmap, int color) {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The source is copied as a mutable ARGB_8888 bitmap, so cutting the mask out does not
        // touch srcBitmap, which the next button passes as orgBitmap.
        Bitmap cutBitmap = srcBitmap.copy(config, true);
        cutBitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(cutBitmap);
        Paint paint = new Paint();
        if (maskBitmap != null) {
            // DST_OUT keeps a source pixel only where the mask is transparent. A mask pixel with
            // alpha 255 clears it, alpha 128 roughly halves its alpha, and alpha 0 leaves it
            // alone. With a null mask this step is skipped and the whole source is kept.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, new Matrix(), paint);
        }
        paint.reset();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        // The cut copy is drawn over a rectangle filled with the chosen color, so cleared pixels
        // show that color and partly cleared pixels blend with it. The result has no transparent
        // areas.
        Bitmap composedBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), config);
        Canvas composedCanvas = new Canvas(composedBitmap);
        composedCanvas.drawRect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), paint);
        paint.reset();
        composedCanvas.drawBitmap(cutBitmap, new Matrix(), paint);
        return composedBitmap;
    }

    /**
     * Builds a timestamped JPEG path in the public Pictures/ID Photo folder for devices without
     * scoped storage, creating the folder if needed. The name has the form
     * editPhoto_yyyyMMdd_HHmmss.jpg, so two saves within the same second get the same name.
     */
    public File createOutputFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ID Photo");
        dir.mkdirs();
        String fileName = new SimpleDateFormat("'editPhoto_'yyyyMMdd'_'HHmmss'.jpg'", Locale.US).format(new Date());
        return new File(dir, fileName);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check. A
     * separator is appended so that a sibling such as /IdPhotoOther does not pass as inside
     * /IdPhoto. A null path, or a failure to resolve either path, returns false.
     */
    private boolean isPathInsideDir(File dir, String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fills the whole background layer with one color. The rectangle uses orgBitmap's size, which
     * initEditorViews also gave this bitmap, so orgBitmap must not be null.
     */
    protected void fillBackground(int color) {
        BitmapView bgEditBitmapView = findViewById(R.id.g02).findViewById(R.id.bgEditBitmapView);
        Canvas canvas = new Canvas(bgEditBitmapView.getBitmap());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        canvas.drawRect(0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), paint);
    }

    /**
     * analytics is created on a background thread in onCreate, so the null check drops events
     * logged before that finishes. Every event goes out as select_content carrying the three given
     * strings.
     */
    protected void logAnalyticsEvent(String itemId, String itemName, String contentType) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", itemId);
            bundle.putString("item_name", itemName);
            bundle.putString("content_type", contentType);
            analytics.logEvent("select_content", bundle);
        }
    }

    /**
     * Decodes the image in two passes so a large photo is never loaded at full size. The first
     * pass reads only the dimensions; the second decodes with a power-of-two sample size, and the
     * result is scaled to fit a square of getMaxImageSize pixels. Each pass opens its own stream
     * because the first pass consumes the stream. IOException and OutOfMemoryError show a dialog
     * and return null, and both streams are closed in every case.
     */
    protected Bitmap decodeSampledBitmap(Uri uri) {
        InputStream in = null;
        InputStream in2 = null;
        Bitmap bitmap = null;
        try {
            try  {
                in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options firstPassOptions = new BitmapFactory.Options();
                firstPassOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, firstPassOptions);

                int imageWidth = firstPassOptions.outWidth;
                int imageHeight = firstPassOptions.outHeight;
                int maxSide = BitmapUtils.getMaxImageSize(MainActivity.this);
                Size destImageSize = new Size(maxSide, maxSide);
                Size imageSize = new Size(imageWidth, imageHeight);
                float rate = BitmapUtils.getFitScale(imageSize, destImageSize);
                BitmapFactory.Options secondPassOptions = new BitmapFactory.Options();
                secondPassOptions.inJustDecodeBounds = false;
                in2 = getContentResolver().openInputStream(uri);
                // A rate above 1 means the image already fits inside maxSide, so it is decoded at
                // full size and never enlarged. A stream that holds no image has no size and a
                // rate below 0; it goes to the plain decode, which fails.
                if (rate > 0 && rate <= 1) {
                    int inSampleSize = 1;
                    // Picks the largest power of two whose reduction, 1 / inSampleSize, stays at
                    // or above rate. Example: for rate 0.3, 1/2 = 0.5 is above 0.3, so the size
                    // doubles to 2; 1/4 = 0.25 is not above 0.3, so the loop stops at 2 and the
                    // image is decoded at half size.
                    while (1.0f / (inSampleSize * 2) > rate) {
                        inSampleSize *= 2;
                    }
                    secondPassOptions.inSampleSize = inSampleSize;
                    bitmap = BitmapFactory.decodeStream(in2, null, secondPassOptions);
                    // Sampling only reduces by halves, so scaleToFit brings the sampled image down
                    // to the exact square limit.
                    bitmap = BitmapUtils.scaleToFit(bitmap, destImageSize);
                } else {
                    bitmap = BitmapFactory.decodeStream(in2, null, secondPassOptions);
                }
            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(MainActivity.this)
                        .setPositiveButton(R.string.close, null)
                        .setMessage(R.string.read_failed_msg_io)
                        .show();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                new AlertDialog.Builder(MainActivity.this)
                        .setPositiveButton(R.string.close, null)
                        .setMessage(R.string.read_failed_msg_out_of_memory)
                        .show();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // ignore if stream can't be closed
                }
            }
            if (in2 != null) {
                try {
                    in2.close();
                } catch (IOException ignored) {
                    // ignore if stream can't be closed
                }
            }
        }
        return bitmap;
    }

    /**
     * Shows the start screen, pushes 1 and wires its three buttons. Choose picture checks
     * permissionsGranted, launches the image-only picker and shows the progress overlay, which
     * loadImageFromUri later hides. The second button opens the companion app if installed, or its
     * store page if not, and the third opens the privacy policy in WebViewActivity. Listeners are
     * set again on each call and replace the earlier ones.
     */
    public void showStartScreen() {
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("g01");
        DebugLog.log("MainActivity goG01");
        currentScreen = 1;
        screenStack.push(1);
        hideAllScreens();
        View g01 = findViewById(R.id.g01);
        g01.setVisibility(View.VISIBLE);

        findViewById(R.id.ad_area).setVisibility(View.VISIBLE);

        Button choosePictureButton = g01.findViewById(R.id.choosePictureButton);
        choosePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePictureButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        choosePictureButton.setEnabled(true);
                    }
                }, 800);

                logAnalyticsEvent("g01_choosePicture", "g01_choosePicture", "screen");

                if (!permissionsGranted) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setPositiveButton(R.string.close, null)
                            .setMessage(getResources().getString(R.string.permission_denied_msg))
                            .show();
                } else {
                    suppressAppOpenAd();
                    photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());

                    findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        Button startIdPhotoButton = g01.findViewById(R.id.startIDPhotoButton);
        startIdPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startIdPhotoButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startIdPhotoButton.setEnabled(true);
                    }
                }, 800);

                logAnalyticsEvent("g01_startIDPhoto", "g01_startIDPhoto", "screen");

                String IdPhotoPackageName = getResources().getString(R.string.idphoto_package_name);
                String IdPhotoClassName = getResources().getString(R.string.idphoto_class_name);
                // getLaunchIntentForPackage returns null when the package is not installed, and
                // that decides between launching it and opening its store page. The launch itself
                // uses an explicit class name from resources, not the returned intent.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(IdPhotoPackageName);

                if (launchIntent != null) {
                    Intent intent = new Intent();
                    intent.setClassName(IdPhotoPackageName, IdPhotoClassName);
                    suppressAppOpenAd();
                    startActivity(intent);
                } else {
                    Intent playIntent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + IdPhotoPackageName));
                    suppressAppOpenAd();
                    startActivity(playIntent);
                }
            }
        });

        Button privacyPolicyButton = g01.findViewById(R.id.privacyPolicyButton);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.privacy_policy_url));
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the edit screen, pushes 2 and installs every control's listener. Pan and zoom apply
     * the same move to all three stacked views so they stay aligned. The threshold, assist and
     * erase controls feed the touch view, the color button repaints the background layer, and next
     * builds the preview and moves to showPreviewScreen. prepareEditScreen must run first so the
     * views have bitmaps and matrices.
     */
    public void showEditScreen() {
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("g02");

        DebugLog.log("MainActivity goG02");
        currentScreen = 2;
        screenStack.push(2);
        hideAllScreens();
        findViewById(R.id.ad_area).setVisibility(View.VISIBLE);

        View g02 = findViewById(R.id.g02);
        g02.setVisibility(View.VISIBLE);

        BitmapView bgEditBitmapView = g02.findViewById(R.id.bgEditBitmapView);
        bgEditBitmapView.invalidate();

        BitmapView bgEditEditBitmapView = g02.findViewById(R.id.bgEditEditBitmapView);
        bgEditEditBitmapView.invalidate();

        BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
        bgEditTouchView.invalidate();

        DebugLog.log("bgEditBitmapView visibity" + bgEditBitmapView.getVisibility());

        logAnalyticsEvent("g02", "g02", "reward");
        ImageButton stickButton = g02.findViewById(R.id.stickButton);
        // The stick button's work lives in StickButtonListener, which copies the layers, starts
        // segmentation and may show a reward ad.
        stickButton.setOnClickListener(new StickButtonListener(stickButton, bgEditTouchView));

        ImageButton upButton = g02.findViewById(R.id.upButton);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        upButton.setEnabled(true);
                    }
                }, 100);
                // Each tap moves all three layers by a fifth of the bitmap view's height. Example:
                // a view 1500 pixels tall moves 300 pixels up.
                int height = bgEditBitmapView.getHeight();
                bgEditBitmapView.getBitmapViewMatrix().postTranslate(0, -1.0f * height / 5);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postTranslate(0, -1.0f * height / 5);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postTranslate(0, -1.0f * height / 5);
                bgEditTouchView.invalidate();
            }
        });

        ImageButton downButton = g02.findViewById(R.id.downButton);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downButton.setEnabled(true);
                    }
                }, 100);
                int height = bgEditBitmapView.getHeight();
                bgEditBitmapView.getBitmapViewMatrix().postTranslate(0, 1.0f * height / 5);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postTranslate(0, 1.0f * height / 5);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postTranslate(0, 1.0f * height / 5);
                bgEditTouchView.invalidate();
            }
        });

        ImageButton leftButton = g02.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        leftButton.setEnabled(true);
                    }
                }, 100);
                int width = bgEditBitmapView.getWidth();
                bgEditBitmapView.getBitmapViewMatrix().postTranslate(-1.0f * width / 5, 0);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postTranslate(-1.0f * width / 5, 0);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postTranslate(-1.0f * width / 5, 0);
                bgEditTouchView.invalidate();
            }
        });

        ImageButton rightButton = g02.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rightButton.setEnabled(true);
                    }
                }, 100);
                int width = bgEditBitmapView.getWidth();
                bgEditBitmapView.getBitmapViewMatrix().postTranslate(1.0f * width / 5, 0);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postTranslate(1.0f * width / 5, 0);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postTranslate(1.0f * width / 5, 0);
                bgEditTouchView.invalidate();
            }
        });

        ImageButton zoomInButton = g02.findViewById(R.id.zoomInButton);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomInButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomInButton.setEnabled(true);
                    }
                }, 100);
                // Zoom in scales by 1.2 around the view's center, and zoom out uses 1 / 1.2, so
                // one tap of each returns to the starting scale. The center uses integer division,
                // so an odd width such as 1081 gives a center of 540.
                bgEditBitmapView.getBitmapViewMatrix().postScale(1.2f, 1.2f, bgEditBitmapView.getWidth() / 2, bgEditBitmapView.getHeight() / 2);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postScale(1.2f, 1.2f, bgEditEditBitmapView.getWidth() / 2, bgEditEditBitmapView.getHeight() / 2);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postScale(1.2f, 1.2f, bgEditTouchView.getWidth() / 2, bgEditTouchView.getHeight() / 2);
                bgEditTouchView.invalidate();
            }
        });

        ImageButton zoomOutButton = g02.findViewById(R.id.zoomOutButton);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOutButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomOutButton.setEnabled(true);
                    }
                }, 100);
                bgEditBitmapView.getBitmapViewMatrix().postScale(1f / 1.2f, 1f / 1.2f, bgEditBitmapView.getWidth() / 2, bgEditBitmapView.getHeight() / 2);
                bgEditBitmapView.invalidate();
                bgEditEditBitmapView.getBitmapViewMatrix().postScale(1f / 1.2f, 1f / 1.2f, bgEditEditBitmapView.getWidth() / 2, bgEditEditBitmapView.getHeight() / 2);
                bgEditEditBitmapView.invalidate();
                bgEditTouchView.getBitmapViewMatrix().postScale(1f / 1.2f, 1f / 1.2f, bgEditTouchView.getWidth() / 2, bgEditTouchView.getHeight() / 2);
                bgEditTouchView.invalidate();
            }
        });

        SeekBar thresholdSeekBar = g02.findViewById(R.id.thresholdSeekBar);
        // Progress runs from 0 to 100, the maximum prepareEditScreen sets, and goes straight to
        // threshold and the touch view. threshold is then saved with the editor state.
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                threshold = progress;
                bgEditTouchView.setThreshold(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ToggleButton assistToggleButton = g02.findViewById(R.id.assistToggleButton);
        // The assist toggle changes only the current mode's setting. Its index comes from the
        // touch view's mode: 0 for erase and 1 for read. Turning assist off also disables the
        // threshold bar, and turning it on enables the bar again.
        assistToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int i = getTransparentMode() == modeErase ? 0 : 1;
                assistModes[i] = isChecked;
                if(isChecked) {
                    setAutoMode(12);
                    thresholdSeekBar.setEnabled(true);
                } else {
                    setAutoMode(15);
                    thresholdSeekBar.setEnabled(false);
                }
            }
        });

        ToggleButton eraseToggleButton = g02.findViewById(R.id.eraseToggleButton);
        eraseToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setTransparentMode(modeErase);
                } else {
                    setTransparentMode(modeRead);
                }

                // The mode is read back from the view, not taken from isChecked, and then that mode's
                // stored assist setting is applied again.
                transparentMode = getTransparentMode();
                int i = transparentMode == modeErase ? 0 : 1;
                setAutoMode(assistModes[i] ? 12 : 15);
                // setChecked runs the assist listener above only when the checked state actually
                // changes, and that listener enables or disables the threshold bar to match.
                assistToggleButton.setChecked(assistModes[i]);

            }
        });

        Button undoButton = g02.findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgEditTouchView.undo();
            }
        });

        // newBgDialog selects between two pickers. The free color picker stores only the ARGB
        // value. The five fixed swatches store the color resource id and set backgroundColorArgb
        // from it. Both repaint the background layer, tint the confirm view and close the dialog
        // after one choice. The editor created on this tap is shared by the dialog's callbacks,
        // and commit writes each choice at once.
        Button bgColorButton = g02.findViewById(R.id.bgColorButton);
        bgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgColorButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgColorButton.setEnabled(true);
                    }
                }, 800);
                ConfirmButtonTextView confirmButtonTextView = findViewById(R.id.g02).findViewById(R.id.confirmButtonTextView);
                SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
                SharedPreferences.Editor dataSave = dataStore.edit();
                if (newBgDialog) {
                    View gridLayout = LayoutInflater.from(MainActivity.this).inflate(R.layout.bg_picker_dialog_layout, null, false);
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setView(gridLayout)
                            .show();
                    ColorPickerView colorPickerView = gridLayout.findViewById(R.id.colorPickerView);
                    colorPickerView.setColor(backgroundColorArgb);
                    colorPickerView.listener = new ColorPickerView.ColorChangeListener() {
                        @Override
                        public void onColorChanged(int color) {
                            DebugLog.log("check1", "colorChanged");
                            backgroundColorArgb = color;
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColorARGB", backgroundColorArgb);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    };
                } else {
                    View gridLayout = LayoutInflater.from(MainActivity.this).inflate(R.layout.bg_dialog_layout, null, false);
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setView(gridLayout)
                            .show();
                    ImageButton whiteImageButton = gridLayout.findViewById(R.id.whiteImageButton);
                    whiteImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backgroundColorRes = R.color.bgWhite;
                            // backgroundColorRes is kept alongside the ARGB value because the
                            // finish button logs analytics by resource id. A color from the free
                            // picker leaves it unchanged.
                            backgroundColorArgb = BitmapUtils.getColor(MainActivity.this, backgroundColorRes);
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColor", backgroundColorRes);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    });
                    ImageButton greyImageButton = gridLayout.findViewById(R.id.greyImageButton);
                    greyImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backgroundColorRes = R.color.bgGray;
                            backgroundColorArgb = BitmapUtils.getColor(MainActivity.this, backgroundColorRes);
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColor", backgroundColorRes);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    });
                    ImageButton waterImageButton = gridLayout.findViewById(R.id.waterImageButton);
                    waterImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backgroundColorRes = R.color.bgWater;
                            backgroundColorArgb = BitmapUtils.getColor(MainActivity.this, backgroundColorRes);
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColor", backgroundColorRes);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    });
                    ImageButton pinkImageButton = gridLayout.findViewById(R.id.pinkImageButton);
                    pinkImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backgroundColorRes = R.color.bgPink;
                            backgroundColorArgb = BitmapUtils.getColor(MainActivity.this, backgroundColorRes);
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColor", backgroundColorRes);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    });
                    ImageButton redImageButton = gridLayout.findViewById(R.id.redImageButton);
                    redImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            backgroundColorRes = R.color.bgRed;
                            backgroundColorArgb = BitmapUtils.getColor(MainActivity.this, backgroundColorRes);
                            fillBackground(backgroundColorArgb);
                            confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                            dataSave.putInt("mBackgroundColor", backgroundColorRes);
                            dataSave.commit();
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });

        // Builds the preview. First the native blur is called on the touch view's three layers.
        // Then the erase layer is used as the mask in composeWithBackground over orgBitmap with
        // the current background color, and the result is placed in the preview view. saveState,
        // refreshEditView and undo then run on the touch view in that order before the screen
        // changes.
        Button nextButton = g02.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g02_next", "g02_next", "screen");

                View g02 = findViewById(R.id.g02);
                BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);

                blur(
                        bgEditTouchView.getEraseBitmap(),
                        bgEditTouchView.getDiffBitmap(),
                        bgEditTouchView.getReadBitmap()
                );

                bgEditTouchView.saveState();

                fillBackground(backgroundColorArgb);

                ConfirmButtonTextView confirmButtonTextView = g02.findViewById(R.id.confirmButtonTextView);
                confirmButtonTextView.transparentBackground(
                        bgEditTouchView.getEraseBitmap(),
                        bgEditTouchView.getDiffBitmap(),
                        bgEditTouchView.getReadBitmap()
                );

                Bitmap editBitmap = bgEditTouchView.getEraseBitmap();
                Bitmap composedBitmap = composeWithBackground(orgBitmap, editBitmap, backgroundColorArgb);

                View g03 = findViewById(R.id.g03);
                PhotoView photoView = g03.findViewById(R.id.photoView);
                photoView.setBitmap(composedBitmap);

                bgEditTouchView.saveState();
                bgEditTouchView.refreshEditView();
                bgEditTouchView.undo();

                // Fits and centers the preview the same way prepareEditScreen fits the editor. The
                // composed bitmap has orgBitmap's size, so the same scale results when the views
                // are the same size.
                ViewTreeObserver viewTreeObserver = photoView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Bitmap bitmap = photoView.getBitmap();
                        Size destSize = new Size(photoView.getWidth(), photoView.getHeight());
                        Size bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                        float rate = BitmapUtils.getFitScale(bitmapSize, destSize);

                        photoView.setBitmapViewMatrix(new Matrix());
                        photoView.getBitmapViewMatrix().postScale(rate, rate);
                        photoView.getBitmapViewMatrix().postTranslate((photoView.getWidth() - bitmap.getWidth() * rate) / 2,
                                (photoView.getHeight() - bitmap.getHeight() * rate) / 2);

                        photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                showPreviewScreen();
            }
        });

        // Resets the tutorial to its first page. The stack then has 2 directly beneath 4, so the
        // tutorial keeps the editor visible behind it and never shows its start button.
        ImageButton question = g02.findViewById(R.id.questionButton);
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g02_question", "g02_question", "g02_question");
                pagePosition = 0;
                showTutorialScreen();
            }
        });
    }

    /**
     * Shows the composed result, pushes 3 and sets up the finish button, labelled Save for a main
     * launch and Finish when another app started this one. Saving writes a JPEG in the background
     * and then shows the rate screen. Finishing writes the edit layer where the caller can read
     * it, returns the colors and location through setResult, and closes.
     */
    public void showPreviewScreen() {
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("g03");
        DebugLog.log("MainActivity goG03");
        currentScreen = 3;
        screenStack.push(3);
        hideAllScreens();
        findViewById(R.id.ad_area).setVisibility(View.VISIBLE);

        View g03 = findViewById(R.id.g03);
        g03.setVisibility(View.VISIBLE);

        PhotoView photoView = g03.findViewById(R.id.photoView);
        photoView.invalidate();

        Button finishButton = g03.findViewById(R.id.finishButton);
        if (isMainLaunch) {
            finishButton.setText(R.string.save);
        } else {
            finishButton.setText(R.string.finish);
        }
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.log("finishButton start");
                finishButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishButton.setEnabled(true);
                    }
                }, 800);

                logAnalyticsEvent("g03_finish", "g03_finish", "screen");
                // Only the five fixed swatches are logged by name. A color from the free picker is
                // logged under whichever swatch or default backgroundColorRes still holds.
                switch (backgroundColorRes) {
                    case R.color.bgWhite:
                        logAnalyticsEvent("bgWhite", "bgWhite", "bgColor");
                        break;
                    case R.color.bgGray:
                        logAnalyticsEvent("bgGray", "bgGray", "bgColor");
                        break;
                    case R.color.bgWater:
                        logAnalyticsEvent("bgWater", "bgWater", "bgColor");
                        break;
                    case R.color.bgPink:
                        logAnalyticsEvent("bgPink", "bgPink", "bgColor");
                        break;
                    case R.color.bgRed:
                        logAnalyticsEvent("bgRed", "bgRed", "bgColor");
                        break;
                }

                if (isMainLaunch) {
                    // The interstitial is shown before saving starts; the save runs without
                    // waiting for the ad to close.
                    if (shouldShowInterstitial()) {
                        showInterstitialAd();
                    }

                    Bitmap photoViewBitmap = photoView.getBitmap();

                    // With scoped storage, the image first gets a MediaStore row marked
                    // IS_PENDING, so other apps skip it until SaveImageTask has written it and
                    // cleared the flag. The name uses the same timestamp pattern as
                    // createOutputFile. Without scoped storage, a plain file path is used instead.
                    // In both cases the write runs on a new HandlerThread.
                    if (BitmapUtils.isScopedStorage()) {
                        String fileName = new SimpleDateFormat(
                                "'editPhoto_'yyyyMMdd'_'HHmmss'.jpg'",
                                Locale.US).format(new Date());
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ID Photo");
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        ContentResolver resolver = getContentResolver();
                        Uri contentUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

                        HandlerThread handlerThread = new HandlerThread("savePicture");
                        handlerThread.start();
                        Handler threadHandler = new Handler(handlerThread.getLooper());
                        threadHandler.post(new SaveImageTask(photoViewBitmap, contentUri, fileName));
                    } else {
                        File saveDir = createOutputFile();

                        HandlerThread handlerThread = new HandlerThread("savePicture");
                        handlerThread.start();
                        Handler threadHandler = new Handler(handlerThread.getLooper());
                        threadHandler.post(new SaveImageTask(photoViewBitmap, saveDir));
                    }
                } else {
                    View g02 = findViewById(R.id.g02);

                    BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);

                    ConfirmButtonTextView confirmButtonTextView = g02.findViewById(R.id.confirmButtonTextView);
                    // The bitmap handed back is the touch view's erase layer, after the confirm
                    // view's transparentBackground has run on the three layers.
                    confirmButtonTextView.transparentBackground(
                            bgEditTouchView.getEraseBitmap(),
                            bgEditTouchView.getDiffBitmap(),
                            bgEditTouchView.getReadBitmap()
                    );
                    Bitmap editBitmap = bgEditTouchView.getEraseBitmap();
                    // Where the edit goes depends on how the caller passed its files. In file
                    // provider mode, it goes to the Uri the caller provided. If the caller passed
                    // a source Uri, a new pending MediaStore entry is created in a Trash folder.
                    // Otherwise it goes to the caller's path, written only when that path resolves
                    // inside the /IdPhoto/ folder of external storage.
                    if (fileProviderMode) {
                        BitmapUtils.saveBitmapToUri(MainActivity.this, eraseBitmapUri, editBitmap);
                    } else {
                        if (orgBitmapUri != null) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "_mEraseBitmap_.jpg");
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ID Photo/Trash");
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                            ContentResolver resolver = getContentResolver();
                            Uri contentUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                            // The new entry's Uri is kept and stored in DataSave below. The next
                            // caller-mode onCreate deletes that entry and removes the key.
                            eraseBitmapUri = contentUri;
                            BitmapUtils.saveBitmapToUri(MainActivity.this, eraseBitmapUri, editBitmap);

                            ContentValues updateValues = new ContentValues();
                            updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            resolver.update(eraseBitmapUri, updateValues, null, null);
                        } else {
                            // mkdir creates only this one level under external storage, and it
                            // runs before the path check that isPathInsideDir makes against it.
                            File file = new File(Environment.getExternalStorageDirectory().getPath() + idPhotoDirPath);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            if (isPathInsideDir(file, eraseBitmapPath)) {
                                BitmapUtils.saveBitmapToPath(eraseBitmapPath, editBitmap);
                            }
                        }
                    }

                    bgEditTouchView.saveState();
                    bgEditTouchView.refreshEditView();
                    bgEditTouchView.undo();

                    // The result always carries both color forms. The file location is added only
                    // outside file provider mode, as the Uri or the path, matching where the
                    // bitmap was written.
                    Intent intent = new Intent();
                    intent.putExtra("mBackgroundColor", backgroundColorRes);
                    intent.putExtra("mBackgroundColorARGB", backgroundColorArgb);
                    if (!fileProviderMode) {
                        if (orgBitmapUri != null) {
                            intent.putExtra("mEraseBitmapUri", eraseBitmapUri);
                            SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
                            SharedPreferences.Editor dataSave = dataStore.edit();
                            dataSave.putString("mEraseBitmapUri", eraseBitmapUri.toString());
                            dataSave.commit();
                        } else {
                            intent.putExtra("mEraseBitmapPath", eraseBitmapPath);
                        }
                    }
                    setResult(RESULT_OK, intent);
                    DebugLog.log("finishButton end finish()");
                    finish();
                }
            }
        });
    }

    /**
     * Shows the tutorial pager, pushes 4 and decides whether its start button may appear. It looks
     * at the entry below the top of screenStack by popping two entries and pushing them back. When
     * the editor (2) is below, the editor stays visible behind the tutorial and the start button
     * stays hidden. When the start screen (1) is below, or nothing is, the button appears once the
     * last page, index 3, is reached.
     */
    public void showTutorialScreen() {
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("g04");

        DebugLog.log("MainActivity goG04");

        currentScreen = 4;

        screenStack.push(4);

        hideAllScreens();

        findViewById(R.id.ad_area).setVisibility(View.VISIBLE);

        // Example: opened from the editor, the stack from the top is 4, 2, 1. Popping gives 4 and
        // then 2, so g02 is made visible, and 2 and then 4 are pushed back, restoring the stack.
        if (screenStack.size() >= 2) {
            screenStack.pop();
            int prevScreen = screenStack.pop();
            if (prevScreen == 2) {
                View g02 = findViewById(R.id.g02);
                g02.setVisibility(View.VISIBLE);
            }
            screenStack.push(prevScreen);
            screenStack.push(4);
        }

        View g04 = findViewById(R.id.g04);
        g04.setVisibility(View.VISIBLE);

        ViewPager viewPager = g04.findViewById(R.id.viewPager);
        viewPager.setAdapter(new TutorialPagerAdapter(this));

        Button appStartButton = g04.findViewById(R.id.appStartButton);
        appStartButton.setVisibility(View.INVISIBLE);
        appStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g04_appStart", "g04_appStart", "screen");

                if (!permissionsGranted) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setPositiveButton(R.string.close, null)
                            .setMessage(getResources().getString(R.string.permission_denied_msg))
                            .show();
                } else {
                    // In caller mode the source may not be decoded yet, because onCreate shows an
                    // unseen tutorial before decoding. It is decoded here from the caller's Uri or
                    // path.
                    if (!isMainLaunch) {
                        if (orgBitmap == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            if (orgBitmapUri != null) {
                                orgBitmap = BitmapUtils.decodeBitmap(MainActivity.this, orgBitmapUri, options);
                            } else {
                                orgBitmap = BitmapFactory.decodeFile(orgBitmapPath, options);
                            }
                        }
                    }
                    if (orgBitmap == null) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setPositiveButton(R.string.close, null)
                                .setMessage(getResources().getString(R.string.create_bitmap_failed))
                                .show();
                    } else {
                        sawExplanation = true;
                        // A matching caller id means the same item is being reopened, so the saved
                        // working slot is tried first. A different id, or a failed restore, starts
                        // from blank layers built on a worker. After a successful restore in
                        // caller mode, the restored state becomes the new backup, and a non-empty
                        // history is undone once before the editor is shown.
                        if (currentId == previousId) {
                            if (!restoreEditorState()) {
                                findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                                runInitOnWorker(new InitCallback() {
                                    @Override
                                    public void call() {
                                        if (!isMainLaunch) {
                                            saveEditorState();
                                            backupEditorState();
                                        }
                                        prepareEditScreen();
                                        showEditScreen();
                                    }
                                });
                            } else {
                                if (!isMainLaunch) {
                                    backupEditorState();
                                }
                                SharedPreferences dataStore =
                                        getSharedPreferences("DataSave", MODE_PRIVATE);
                                View g02 = findViewById(R.id.g02);
                                BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                                if (bgEditTouchView.history.getItems().size() > 0) {
                                    bgEditTouchView.undo();
                                }
                                prepareEditScreen();
                                showEditScreen();
                            }
                        } else {
                            findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                            runInitOnWorker(new InitCallback() {
                                @Override
                                public void call() {
                                    if (!isMainLaunch) {
                                        saveEditorState();
                                        backupEditorState();
                                    }
                                    prepareEditScreen();
                                    showEditScreen();
                                }
                            });
                        }
                    }
                }
            }
        });

        // The page listener is added only after setCurrentItem, so the start-button check for the
        // initial page is done here directly.
        viewPager.setCurrentItem(pagePosition);
        updateIndicators(pagePosition);

        if (pagePosition == 3) {
            if (screenStack.size() >= 2) {
                screenStack.pop();
                int prevScreen = screenStack.pop();
                if (prevScreen == 1) {
                    appStartButton.setVisibility(View.VISIBLE);
                }
                screenStack.push(prevScreen);
                screenStack.push(4);
            } else {
                appStartButton.setVisibility(View.VISIBLE);
            }
        }

        // Every page change is stored in pagePosition, which saveActivityState keeps across
        // launches, and the dots are redrawn to match.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                pagePosition = position;
                updateIndicators(position);

                if (position == 3) {
                    if (screenStack.size() >= 2) {
                        screenStack.pop();
                        int prevScreen = screenStack.pop();
                        if (prevScreen == 1) {
                            appStartButton.setVisibility(View.VISIBLE);
                        }
                        screenStack.push(prevScreen);
                        screenStack.push(4);
                    } else {
                        appStartButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton indicatorImageButton0 = g04.findViewById(R.id.indicatorImageButton0);
        indicatorImageButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g04_indicator0", "g04_indicator0", "screen");
                viewPager.setCurrentItem(0, true);
                updateIndicators(0);
            }
        });

        ImageButton indicatorImageButton1 = g04.findViewById(R.id.indicatorImageButton1);
        indicatorImageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g04_indicator1", "g04_indicator1", "screen");
                viewPager.setCurrentItem(1, true);
                updateIndicators(1);
            }
        });

        ImageButton indicatorImageButton2 = g04.findViewById(R.id.indicatorImageButton2);
        indicatorImageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g04_indicator2", "g04_indicator2", "screen");
                viewPager.setCurrentItem(2, true);
                updateIndicators(2);
            }
        });

        // Tapping the last dot runs the same start-button check as reaching page 3 by swiping.
        ImageButton indicatorImageButton3 = g04.findViewById(R.id.indicatorImageButton3);
        indicatorImageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAnalyticsEvent("g04_indicator3", "g04_indicator3", "screen");
                viewPager.setCurrentItem(3, true);
                updateIndicators(3);

                if (screenStack.size() >= 2) {
                    screenStack.pop();
                    int prevScreen = screenStack.pop();
                    if (prevScreen == 1) {
                        appStartButton.setVisibility(View.VISIBLE);
                    }
                    screenStack.push(prevScreen);
                    screenStack.push(4);
                } else {
                    appStartButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the closing screen after a save and pushes 5. This screen uses the second ad area
     * instead of the first. Rate opens this app's store page, and share sends a text message.
     */
    public void showRateScreen() {
        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        ad_area.setScreenId("g05");

        DebugLog.log("MainActivity goG05");

        currentScreen = 5;

        screenStack.push(5);

        hideAllScreens();

        findViewById(R.id.ad_area2).setVisibility(View.VISIBLE);
        findViewById(R.id.iroenpitsu).setVisibility(View.VISIBLE);

        View g05 = findViewById(R.id.g05);
        g05.setVisibility(View.VISIBLE);

        Button rateButton = g05.findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateButton.setEnabled(true);
                    }
                }, 800);
                logAnalyticsEvent("g05_rate", "g05_rate", "screen");
                String packageName = getPackageName();
                Intent playIntent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                suppressAppOpenAd();
                startActivity(playIntent);
            }
        });

        Button shareButton = g05.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButton.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareButton.setEnabled(true);
                    }
                }, 800);
                logAnalyticsEvent("g05_share", "g05_share", "screen");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // From Android Q, a single chooser with share_txt is used. Below Q, the send
                // targets are listed and sorted by label, and one targeted intent is built per
                // target; one package name, compared in lower case, gets share_link as its text
                // instead of share_txt. With no targets, the plain intent is started directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt));
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_app));
                    suppressAppOpenAd();
                    startActivity(chooserIntent);
                } else {
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (resInfos.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt));
                        suppressAppOpenAd();
                        startActivity(intent);
                    } else {
                        Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(packageManager));
                        String txt = getString(R.string.share_txt);
                        String link = getString(R.string.share_link);
                        List<Intent> targetedShareIntents = new ArrayList<>();
                        for (ResolveInfo info : resInfos) {
                            Intent targetedShareIntent = (Intent) intent.clone();
                            if (info.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, link);
                            } else {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                            }
                            targetedShareIntent.setPackage(info.activityInfo.packageName);
                            targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            targetedShareIntents.add(targetedShareIntent);
                        }
                        // The last targeted intent becomes the chooser's main intent, and the
                        // others go in EXTRA_INITIAL_INTENTS. Example: targets A, B and C sorted
                        // by label give C as the main intent, with A and B as initial intents.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                                getString(R.string.select_app));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                targetedShareIntents.toArray(new Parcelable[]{}));
                        suppressAppOpenAd();
                        startActivity(chooserIntent);
                    }
                }
            }
        });
    }

    /**
     * Sets up consent, ad configuration, analytics and permissions, then chooses the launch path.
     * A main launch shows the start screen. A launch from another app reads ids, colors and file
     * locations from the intent, then goes to the tutorial or straight into the editor, restoring
     * the saved edit when the item id matches the previous run. With saved instance state, no
     * screen is chosen here because onRestoreInstanceState does that; without it, the current id
     * is written back at the end for the next launch's comparison.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            DebugLog.log("MainActivity onCreate null");
        } else {
            DebugLog.log("MainActivity onCreate not null");
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Consent request parameters
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Consent status is refreshed first, and updateConsentForm starts the ad SDK only once
        // consent is settled or not needed. No ads load before that.
        consentInfo = UserMessagingPlatform.getConsentInformation(this);

        // Request the consent information update
        consentInfo.requestConsentInfoUpdate(
                MainActivity.this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d("check1", "consentStatus " + consentInfo.getConsentStatus());

                        updateConsentForm();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        Log.d("check1", "onConsentInfoUpdateFailure " + error.getMessage());
                    }
                });

        Intent intent = getIntent();
        String action = intent.getAction();
        DebugLog.log("check1", "intentAction " + action);

        // versionCode is the caller's version. A launch without the extra reads -1, which is at or
        // below both limits below, so a main launch also runs with the swatch dialog and without
        // file provider mode, but it skips the update dialog.
        int versionCode = intent.getIntExtra("versionCode", -1);
        DebugLog.log("iDPhoto_versionCode " + versionCode);

        View g04 = findViewById(R.id.g04);

        int color = BitmapUtils.getColor(this, R.color.systemBackground);
        // The tutorial background is the system background color at alpha 192 of 255, about 75
        // percent opaque, so the editor kept visible behind it shows through.
        g04.setBackgroundColor(Color.argb(192, Color.red(color), Color.green(color), Color.blue(color)));

        hideAllScreens();

        mainHandler = new Handler(Looper.getMainLooper());

        if (versionCode <= 108) {
            newBgDialog = false;
        }

        if (versionCode <= 173) {
            fileProviderMode = false;
            if (versionCode != -1) { // if mIdPhotoVersionCode == -1, start from Background Edit App
                // Callers at or below version 173 get a dialog asking them to update, and this
                // activity closes when it is dismissed. Returning here skips the rest of setup.
                new AlertDialog.Builder(MainActivity.this)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .setMessage(getResources().getString(R.string.update_idphoto))
                        .setCancelable(false)
                        .show();
                return;
            }
        }

        backgroundColorArgb = BitmapUtils.getColor(this, backgroundColorRes);

        // Obtain the FirebaseAnalytics instance.
        HandlerThread firebaseHandlerThread = new HandlerThread("Firebase");
        // analytics is created on its own HandlerThread, and logAnalyticsEvent drops events until
        // that runnable has run.
        firebaseHandlerThread.start();
        Handler firebaseThreadHandler = new Handler(firebaseHandlerThread.getLooper());
        firebaseThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                analytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Locale defaultLocale = BitmapUtils.getLocale(MainActivity.this);
                String country = defaultLocale.getCountry();
                String language = defaultLocale.getLanguage();
                analytics.setUserProperty("country", country);
                analytics.setUserProperty("language", language);
            }
        });

        storage.setAdUnitId(getString(R.string.ad_unit_id1));
        DebugLog.log("mStorage.adUnitId " + storage.getAdUnitId());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Remote config values are read twice: once when the bundled defaults are set, and again
        // after a successful fetch is activated. Fetched values therefore replace the defaults
        // when they arrive. Both listeners are bound to this activity.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    interstitialEnabled = remoteConfig.getBoolean("intersitial_enable");
                    showInterstitialG03 = remoteConfig.getBoolean("show_interstitial_G03");
                    interstitialInterval = remoteConfig.getLong("interstitial_interval");
                    rewardEnabled = remoteConfig.getBoolean("reward_enable");
                    rewardFreqHours = (int) remoteConfig.getLong("reward_freq_hours");
                    rateControlEnabled = remoteConfig.getBoolean("rate_control");

                    DebugLog.log("mIntersitialEnable " + interstitialEnabled);
                    DebugLog.log("mShowInterstitialG03 " + showInterstitialG03);
                    DebugLog.log("mInterstitialInterval " + interstitialInterval);
                    DebugLog.log("mRewardAdEnable " + rewardEnabled);
                    DebugLog.log("mRewardFreqHr " + rewardFreqHours);
                    DebugLog.log("mRateControl " + rateControlEnabled);

                    // Only a fresh main launch takes its default color from remote config, and
                    // names other than the five swatches keep the current default. A color name or
                    // ARGB value already stored in DataSave still takes precedence over that
                    // default.
                    if (savedInstanceState == null) {
                        if (Intent.ACTION_MAIN.equals(action)) {
                            String colorName = remoteConfig.getString("background_color");
                            DebugLog.log("background_color " + colorName);
                            if(colorName != null) {
                                switch (colorName) {
                                    case "bgWhite":
                                        defaultBgColorRes = R.color.bgWhite;
                                        break;
                                    case "bgGray":
                                        defaultBgColorRes = R.color.bgGray;
                                        break;
                                    case "bgWater":
                                        defaultBgColorRes = R.color.bgWater;
                                        break;
                                    case "bgPink":
                                        defaultBgColorRes = R.color.bgPink;
                                        break;
                                    case "bgRed":
                                        defaultBgColorRes = R.color.bgRed;
                                        break;
                                }
                            }
                            defaultBgColorName = getResources().getResourceEntryName(defaultBgColorRes);
                            SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
                            backgroundColorName = dataStore.getString("mBackgroundColorString", defaultBgColorName);
                            backgroundColorRes = getResources().getIdentifier(backgroundColorName, "color", getPackageName());
                            backgroundColorArgb = dataStore.getInt("mBackgroundColorARGB",
                                    BitmapUtils.getColor(MainActivity.this, backgroundColorRes));
                        }
                    }

                    // The confirm view is tinted even when the color block above did not run. It
                    // then shows backgroundColorArgb as set earlier in onCreate.
                    ConfirmButtonTextView confirmButtonTextView = findViewById(R.id.g02).findViewById(R.id.confirmButtonTextView);
                    confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                }
            }
        });

        remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DebugLog.log("fetch successed.");

                    remoteConfig.activate();

                    interstitialEnabled = remoteConfig.getBoolean("intersitial_enable");
                    showInterstitialG03 = remoteConfig.getBoolean("show_interstitial_G03");
                    interstitialInterval = remoteConfig.getLong("interstitial_interval");
                    rewardEnabled = remoteConfig.getBoolean("reward_enable");
                    rewardFreqHours = (int) remoteConfig.getLong("reward_freq_hours");
                    rateControlEnabled = remoteConfig.getBoolean("rate_control");

                    DebugLog.log("+mIntersitialEnable " + interstitialEnabled);
                    DebugLog.log("+mShowInterstitialG03 " + showInterstitialG03);
                    DebugLog.log("+mInterstitialInterval " + interstitialInterval);
                    DebugLog.log("+mRewardAdEnable " + rewardEnabled);
                    DebugLog.log("+mRewardFreqHr " + rewardFreqHours);
                    DebugLog.log("+mRateControl " + rateControlEnabled);

                    if (savedInstanceState == null) {
                        if (Intent.ACTION_MAIN.equals(action)) {
                            String colorName = remoteConfig.getString("background_color");
                            DebugLog.log("+background_color " + colorName);
                            if(colorName != null) {
                                switch (colorName) {
                                    case "bgWhite":
                                        defaultBgColorRes = R.color.bgWhite;
                                        break;
                                    case "bgGray":
                                        defaultBgColorRes = R.color.bgGray;
                                        break;
                                    case "bgWater":
                                        defaultBgColorRes = R.color.bgWater;
                                        break;
                                    case "bgPink":
                                        defaultBgColorRes = R.color.bgPink;
                                        break;
                                    case "bgRed":
                                        defaultBgColorRes = R.color.bgRed;
                                        break;
                                }
                            }
                            defaultBgColorName = getResources().getResourceEntryName(defaultBgColorRes);
                            SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
                            backgroundColorName = dataStore.getString("mBackgroundColorString", defaultBgColorName);
                            backgroundColorRes = getResources().getIdentifier(backgroundColorName, "color", getPackageName());
                            backgroundColorArgb = dataStore.getInt("mBackgroundColorARGB",
                                    BitmapUtils.getColor(MainActivity.this, backgroundColorRes));
                        }
                    }

                    ConfirmButtonTextView confirmButtonTextView = findViewById(R.id.g02).findViewById(R.id.confirmButtonTextView);
                    confirmButtonTextView.setBackgroundColor(backgroundColorArgb);
                } else {
                    DebugLog.log("fetch failed.");
                }
            }
        });

        CustomRelativeLayout ad_area = findViewById(R.id.ad_area);
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        // Defaults for a first run are a fixed old date string and zero touches.
        ad_area.setAdTouchLastDate(dataStore.getString("adTouchLastDate", "20180101"));
        ad_area.setTouchNum(dataStore.getInt("adTouchNum", 0));
        // permissionsGranted starts true, and only onRequestPermissionsResult sets it to false. On
        // versions that need neither permission, the picker is never blocked.
        permissionsGranted = true;
        // request permission for mandatory permission
        ArrayList<String> permissions = new ArrayList<>();
        int version = android.os.Build.VERSION.SDK_INT;
        // Read access is requested up to Android S_V2 and write access up to Q; on later versions
        // neither is requested.
        if (version <= Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (version <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (permissions.size()>0) {
            String[] strings = new String[permissions.size()];
            permissions.toArray(strings);
            ActivityCompat.requestPermissions(this,
                    strings,
                    1);
        }

        // Assist starts on in erase mode and off in read mode. onRestoreInstanceState replaces
        // this pair with the saved one.
        assistModes = new boolean[2];
        assistModes[0] = true;
        assistModes[1] = false;

        sawExplanation = dataStore.getBoolean("mSawExplaination", false);

        if (savedInstanceState == null) {
            DebugLog.log("MainActivity savedInstanceState == null");
            if (!Intent.ACTION_MAIN.equals(action)) {
                isMainLaunch = false;
                logAnalyticsEvent("mLaunchmode_false", "mLaunchmode_false", "screen");
                // currentId identifies the item the caller is editing. previousId is the id stored
                // by the last launch, -1 when none, so equal ids mean the saved working slot
                // belongs to this item.
                currentId = intent.getLongExtra("mId", 0);
                backgroundColorArgb = intent.getIntExtra("mBackgroundColorARGB",
                        BitmapUtils.getColor(this, R.color.bgGray));
                previousId = dataStore.getLong("mId", -1L);
                DebugLog.log("MainActivity mId " + currentId + " mPrevId " + previousId);
                DebugLog.log("mFileProviderMode " + fileProviderMode);
                if (fileProviderMode) {
                    // In file provider mode, the caller sends at least two Uris in EXTRA_STREAM:
                    // index 0 is the source photo and index 1 is the target the edit is written
                    // back to.
                    ArrayList<Uri> uriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    DebugLog.log("uriArray " + uriArray);
                    if (uriArray != null) {
                        orgBitmapUri = uriArray.get(0);
                        eraseBitmapUri = uriArray.get(1);
                        DebugLog.log("check1", orgBitmapUri.toString());
                        DebugLog.log("check1", eraseBitmapUri.toString());
                    }
                } else {
                    orgBitmapPath = intent.getStringExtra("mOrgBitmapPath");
                    eraseBitmapPath = intent.getStringExtra("mEraseBitmapPath");
                    orgBitmapUri = intent.getParcelableExtra("mOrgBitmapUri");
                    // An erase entry left by the previous caller-mode finish is deleted from
                    // MediaStore and its key removed. A SecurityException from the delete is
                    // ignored, and the key is removed anyway.
                    String uriString = dataStore.getString("mEraseBitmapUri", "");
                    eraseBitmapUri = (uriString != "" ? Uri.parse(uriString) : null);
                    if (eraseBitmapUri != null) {
                        try {
                            getContentResolver().delete(eraseBitmapUri, null, null);
                        } catch (SecurityException ignored) {
                        }
                        SharedPreferences.Editor dataSave = dataStore.edit();
                        dataSave.remove("mEraseBitmapUri");
                        dataSave.apply();
                    }
                }

                // With no source location there is nothing to edit, so an error dialog is shown.
                // hideAllScreens has already run, so no screen is visible behind it.
                if (orgBitmapPath == null && orgBitmapUri == null) {
                    new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.close, null)
                            .setMessage(getResources().getString(R.string.create_bitmap_failed))
                            .show();
                } else {
                    if (!sawExplanation) {
                        showTutorialScreen();
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        if (orgBitmapUri != null) {
                            orgBitmap = BitmapUtils.decodeBitmap(this, orgBitmapUri, options);
                        } else {
                            orgBitmap = BitmapFactory.decodeFile(orgBitmapPath, options);
                        }
                        if (orgBitmap == null) {
                            new AlertDialog.Builder(this)
                                    .setPositiveButton(R.string.close, null)
                                    .setMessage(getResources().getString(R.string.create_bitmap_failed))
                                    .show();
                        } else {
                            if (currentId == previousId) {
                                if (!restoreEditorState()) {
                                    findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                                    runInitOnWorker(new InitCallback() {
                                        @Override
                                        public void call() {
                                            if (!isMainLaunch) {
                                                saveEditorState();
                                                backupEditorState();
                                            }
                                            prepareEditScreen();
                                            showEditScreen();
                                        }
                                    });
                                } else {
                                    if (!isMainLaunch) {
                                        backupEditorState();
                                    }
                                    View g02 = findViewById(R.id.g02);
                                    BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                                    if (bgEditTouchView.history.getItems().size() > 0) {
                                        bgEditTouchView.undo();
                                    }
                                    prepareEditScreen();
                                    showEditScreen();
                                }
                            } else {
                                findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                                runInitOnWorker(new InitCallback() {
                                    @Override
                                    public void call() {
                                        if (!isMainLaunch) {
                                            saveEditorState();
                                            backupEditorState();
                                        }
                                        prepareEditScreen();
                                        showEditScreen();
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // A main launch stores -1 as the id. A later caller launch that sends any other id
                // will not match it and starts from blank layers.
                currentId = -1L;
                isMainLaunch = true;
                logAnalyticsEvent("mLaunchmode_true", "mLaunchmode_true", "screen");
                showStartScreen();
            }
            SharedPreferences.Editor dataSave = dataStore.edit();
            dataSave.putLong("mId", currentId);
            dataSave.apply();
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.log("MainActivity onDestroy");
        super.onDestroy();
    }

    /**
     * Back is handled per screen. On the editor with edits in history, a confirm dialog asks
     * first. Confirming in caller mode rolls back to the backup, sets skipSaveValues so onStop
     * keeps the rollback, and closes; in a main launch it goes back one screen instead. Without
     * edits, caller mode rolls back and closes at once. On the preview, the editor is undone once
     * before going back. If goToPreviousScreen finds no earlier screen, the default key handling
     * runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.log("MainActivity onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentScreen == 2) {
                View g02 = findViewById(R.id.g02);
                BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                if (bgEditTouchView.history.getItems().size() > 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.leave_confirm_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isMainLaunch) {
                                        restoreFromBackup();
                                        skipSaveValues = true;
                                        finish();
                                    } else {
                                        goToPreviousScreen();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                    return true;
                } else {
                    if (!isMainLaunch) {
                        restoreFromBackup();
                        skipSaveValues = true;
                        finish();
                    }
                }
            } else if (currentScreen == 3) {
                View g02 = findViewById(R.id.g02);
                BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
                bgEditTouchView.undo();
            }
            if (goToPreviousScreen()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        DebugLog.log("MainActivity onPause start");
        super.onPause();
        DebugLog.log("MainActivity onPause end");
    }

    /**
     * Only request code 1, the one onCreate uses, is handled. The first denied storage permission
     * clears permissionsGranted and shows one dialog. A second denial in the same result finds the
     * flag already cleared and shows nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            return;
        }
        for(int i = 0 ; i< permissions.length ; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            switch (permission) {
                case android.Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        if (permissionsGranted) {
                            permissionsGranted = false;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setPositiveButton(R.string.close, null)
                                    .setMessage(getResources().getString(R.string.permission_denied_msg))
                                    .show();
                        }
                    }
                    break;
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        if (permissionsGranted) {
                            permissionsGranted = false;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setPositiveButton(R.string.close, null)
                                    .setMessage(getResources().getString(R.string.permission_denied_msg))
                                    .show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the activity after the system recreated it. Launch mode, file locations, assist
     * modes, edit mode and color come from the bundle. orgBitmap and the editor come from the
     * files saved in onStop. The screen number and stack come from DataSave, and the matching show
     * method is called at the end.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.log("MainActivity onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        isMainLaunch = savedInstanceState.getBoolean("mLaunchMode");

        fileProviderMode = savedInstanceState.getBoolean("mFileProviderMode");

        orgBitmapPath = savedInstanceState.getString("mOrgBitmapPath");

        eraseBitmapPath = savedInstanceState.getString("mEraseBitmapPath");

        String uriString = savedInstanceState.getString("mOrgBitmapUri");
        orgBitmapUri = (uriString != null ? Uri.parse(uriString) : null);

        uriString = savedInstanceState.getString("mEraseBitmapUri");
        eraseBitmapUri = (uriString != null ? Uri.parse(uriString) : null);

        assistModes = BitmapUtils.getBooleanArray(savedInstanceState, "mAssistMode", 2);

        transparentMode = savedInstanceState.getInt("mTransparentMode", modeErase);
        backgroundColorArgb = savedInstanceState.getInt("mBackgroundColorARGB", backgroundColorArgb);
        orgBitmap = BitmapUtils.loadBitmap(this, "mOrgBitmap");
        // If the editor files are missing but orgBitmap was saved, blank layers are built here on
        // the main thread with a do-nothing callback, because the screen chosen below is shown
        // directly.
        if (!restoreEditorState()) {
            if (orgBitmap != null) {
                initEditorViews(new InitCallback() {
                    @Override
                    public void call() {
                        // do nothing
                    }
                });
            }
        }
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        currentScreen = dataStore.getInt("mCurrentGamen", 1);
        String screenStackJson = dataStore.getString("mGamenStack", "");
        Type type = new TypeToken<Deque<Integer>>() {
        }.getType();
        screenStack = gson.fromJson(screenStackJson, type);
        if (screenStack == null) {
            screenStack = new ArrayDeque<Integer>();
        }
        // The top entry is popped because the show method called below pushes the current screen
        // again. Example: a saved stack of 3, 2, 1 with screen 3 becomes 2, 1, and
        // showPreviewScreen pushes 3 back.
        if (screenStack.size() >= 1) {
            screenStack.pop();
        }
        switch (currentScreen) {
            case 1:
                showStartScreen();
                break;
            case 2:
                prepareEditScreen();
                showEditScreen();
                break;
            case 3:
                showPreviewScreen();
                break;
            case 4:
                showTutorialScreen();
                break;
            case 5:
                showRateScreen();
                break;
        }
    }

    @Override
    protected void onResume() {
        DebugLog.log("MainActivity onResume");
        super.onResume();
    }

    /**
     * Uris are stored as strings and parsed back in onRestoreInstanceState. Bitmaps are not put in
     * the bundle; onStop saves them to files instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.log("MainActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("mLaunchMode", isMainLaunch);
        outState.putBoolean("mFileProviderMode", fileProviderMode);
        outState.putString("mOrgBitmapPath", orgBitmapPath);
        outState.putString("mEraseBitmapPath", eraseBitmapPath);
        outState.putString("mOrgBitmapUri",
                orgBitmapUri != null ? orgBitmapUri.toString() : null);
        outState.putString("mEraseBitmapUri",
                eraseBitmapUri != null ? eraseBitmapUri.toString() : null);
        BitmapUtils.putBooleanArray(outState, "mAssistMode", assistModes);
        outState.putInt("mTransparentMode", transparentMode);
        outState.putInt("mBackgroundColorARGB", backgroundColorArgb);
    }

    @Override
    protected void onStart() {
        DebugLog.log("MainActivity onStart");
        super.onStart();
    }

    /**
     * Saving runs on every stop, not only when the system might end the process, so the edit
     * survives process death and a later caller launch with the same id can restore it.
     */
    @Override
    protected void onStop() {
        DebugLog.log("MainActivity onStop");
        saveActivityState();
        super.onStop();
    }

    /**
     * Continuation run after initEditorViews. It runs on the thread that called initEditorViews
     * unless, as in InitWorkerTask, it is posted elsewhere.
     */
    interface InitCallback {
        void call();
    }

    /**
     * Runs initEditorViews on the worker that runInitOnWorker started, hands callback.call() to
     * the main thread, which lays out screens, and then ends the worker's looper.
     */
    class InitWorkerTask implements Runnable {
        private final InitCallback callback;

        InitWorkerTask(InitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            initEditorViews(new InitCallback() {
                @Override
                public void call() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.call();
                        }
                    });
                }
            });
            Looper.myLooper().quitSafely();
        }
    }

    /**
     * The stick button: segments the photo and erases its background. Copies of the editor's
     * bitmaps receive the result, so an unrewarded ad leaves the edit as it was. A due reward ad
     * is shown first and the result applied when it closes with the reward earned; otherwise
     * autoBgEnabled lets applySegmentation apply it itself.
     */
    class StickButtonListener implements View.OnClickListener {
        private final ImageButton stickButton;
        private final BgEditTouchView bgEditTouchView;

        StickButtonListener(ImageButton stickButton, BgEditTouchView bgEditTouchView) {
            this.stickButton = stickButton;
            this.bgEditTouchView = bgEditTouchView;
        }

        @Override
        public void onClick(View view) {
            stickButton.setEnabled(false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stickButton.setEnabled(true);
                }
            }, 800);
            // The copies are taken at tap time, so strokes drawn while segmentation runs are
            // replaced when the copies are swapped into the view.
            eraseBitmap = bgEditTouchView.getEraseBitmap().copy(Bitmap.Config.ARGB_8888, true);
            diffBitmap = bgEditTouchView.getDiffBitmap().copy(Bitmap.Config.ARGB_8888, true);
            readBitmap = bgEditTouchView.getReadBitmap().copy(Bitmap.Config.ARGB_8888, true);
            findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
            // Stage 0 marks a run in progress. showRewardAd is called right after
            // startSegmentation, so the ad and the segmenter run at the same time and either one
            // may finish first.
            segmentationStage = 0;
            startSegmentation();
            // When no reward ad is due, setting autoBgEnabled lets applySegmentation apply the
            // result as soon as it arrives.
            if (shouldShowRewardAd()) {
                showRewardAd();
            } else {
                autoBgEnabled = true;
            }
        }
    }

    /**
     * Pops the current screen and the one below it, then shows that screen, and the show method
     * pushes it again. The tutorial is never a back target; the entry below it is used instead.
     * The method returns false when the stack has fewer than two entries, in which case nothing is
     * popped. It also returns false when the target is not 1, 2 or 3, or when the tutorial has
     * nothing below it.
     */
    public boolean goToPreviousScreen() {
        DebugLog.log("MainActivity goPrevScreen");
        if (screenStack.size() >= 2) {
            int prevScreen;
            screenStack.pop();
            prevScreen = screenStack.pop();
            // Example: start, then tutorial, then editor gives the stack 2, 4, 1 from the top.
            // Popping 2 and then 4 lands on the tutorial, so 1 is popped too, and showStartScreen
            // pushes it back, leaving just 1.
            if (prevScreen == 4) {
                if (screenStack.size() >= 1) {
                    prevScreen = screenStack.pop();
                } else {
                    return false;
                }
            }
            switch (prevScreen) {
                case 1:
                    showStartScreen();
                    return true;
                case 2:
                    prepareEditScreen();
                    showEditScreen();
                    return true;
                case 3:
                    showPreviewScreen();
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Chooses one ad network for the session and starts it. AdMob is used when shouldUseAdmob
     * allows it. Otherwise Unity Ads is used, except on exactly Android M, where no ads are
     * loaded. Once a network is initialised, it loads its banners, an interstitial and a reward
     * ad, and later show calls check storage.AdCompany to pick the matching network.
     */
    public void initAdSdk() {
        if (shouldUseAdmob()) {
            storage.AdCompany = Storage.ADCOMPANY_ADMOB;
        } else {
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                storage.AdCompany = Storage.ADCOMPANY_UNITYADS;
            } else {
                storage.AdCompany = Storage.ADCOMPANY_NONE;
            }
        }

        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    loadRewardedAd();

                    AdSize adSize = BitmapUtils.getAdSize(MainActivity.this);

                    loadBanner(MainActivity.this, getString(R.string.ad_unit_id1), adSize);
                    loadBanner2(MainActivity.this, getString(R.string.ad_unit_id2), AdSize.MEDIUM_RECTANGLE);

                    // initInterstitialAd loads only if remote config has enabled interstitials by
                    // the time AdMob finishes initialising.
                    initInterstitialAd();
                }
            });
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            UnityAds.initialize(getApplicationContext(),
                    getString(R.string.unity_ads_game_id),
                    false, //test mode
                    new IUnityAdsInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            // Unity Ads receives consent as granted in its metadata, and this
                            // branch runs only when shouldUseAdmob returned false.
                            MetaData gdprMetaData = new MetaData(MainActivity.this);
                            gdprMetaData.set("gdpr.consent", true);
                            gdprMetaData.commit();

                            loadUnityBanner(getString(R.string.unity_ads_banner_id1));
                            loadUnityBanner2(getString(R.string.unity_ads_banner_id2));

                            loadUnityInterstitial();
                            loadUnityRewarded();
                        }

                        @Override
                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        }
                    });
        }
    }

    /**
     * Gives the edit screen blank layers the size of orgBitmap: a background bitmap, an overlay
     * bitmap with alpha, and the touch view's diff, erase and read bitmaps. It also links an empty
     * history to the undo button. orgBitmap must not be null. The callback runs on the same thread
     * as this method, which is a worker when called through runInitOnWorker.
     */
    public void initEditorViews(MainActivity.InitCallback callback) {
        long startTime = System.nanoTime();
        DebugLog.log("MainActivity initG02");
        View g02 = findViewById(R.id.g02);
        BitmapView bgEditBitmapView = g02.findViewById(R.id.bgEditBitmapView);
        bgEditBitmapView.setBitmap(Bitmap.createBitmap(
                orgBitmap.getWidth(),
                orgBitmap.getHeight(), Bitmap.Config.ARGB_8888));
        BitmapView bgEditEditBitmapView = g02.findViewById(R.id.bgEditEditBitmapView);
        bgEditEditBitmapView.setBitmap(Bitmap.createBitmap(
                orgBitmap.getWidth(),
                orgBitmap.getHeight(), Bitmap.Config.ARGB_8888));
        bgEditEditBitmapView.getBitmap().setHasAlpha(true);
        BgEditTouchView bgEditTouchView = g02.findViewById(R.id.bgEditTouchView);
        bgEditTouchView.setOrgBitmap(orgBitmap);
        bgEditTouchView.setDiffBitmap(Bitmap.createBitmap(orgBitmap.getWidth(),
                orgBitmap.getHeight(),
                Bitmap.Config.ARGB_8888));
        bgEditTouchView.setEraseBitmap(Bitmap.createBitmap(orgBitmap.getWidth(),
                orgBitmap.getHeight(),
                Bitmap.Config.ARGB_8888));
        bgEditTouchView.getEraseBitmap().setHasAlpha(true);

        bgEditTouchView.setReadBitmap(Bitmap.createBitmap(orgBitmap.getWidth(),
                orgBitmap.getHeight(),
                Bitmap.Config.ARGB_8888));
        bgEditTouchView.getReadBitmap().setHasAlpha(true);

        Button undoButton = g02.findViewById(R.id.undoButton);
        bgEditTouchView.history =
                new BitmapHistoryStack(this, undoButton);
        long endTime = System.nanoTime();
        DebugLog.log("time 0 \u2013>" + ((endTime - startTime) / 1000000) + " ms");
        callback.call();
    }

    /**
     * Each call creates its own HandlerThread named initG02sync and posts exactly one task to it.
     */
    public void runInitOnWorker(InitCallback callback) {
        HandlerThread initG02Worker = new HandlerThread("initG02sync");
        initG02Worker.start();
        Handler initG02WorkerHandler = new Handler(initG02Worker.getLooper());
        initG02WorkerHandler.post(new InitWorkerTask(callback));
    }

    /**
     * Creates the request builder that loadInterstitialAd needs, and only when remote config has
     * enabled interstitials.
     */
    protected void initInterstitialAd() {
        DebugLog.log("initInterstitialAd");
        if (interstitialEnabled) {
            adRequestBuilder = new AdRequest.Builder();
            loadInterstitialAd();
        }
    }

    /**
     * Decides between AdMob and the fallback network. One fixed country code always uses the
     * fallback. From Android O, the IAB TCF string stored in the default preferences is checked:
     * an empty or missing string selects AdMob, and otherwise AdMob needs consent to all of
     * purposes 1, 2, 7, 9 and 10. Below O, AdMob is used.
     */
    public boolean shouldUseAdmob() {
        Locale defaultLocale = BitmapUtils.getLocale(this);
        String country = defaultLocale.getCountry();
        Log.d("check1", country);
        if ("RU".equals(country)) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            SharedPreferences dataStore = getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
            String tcString = dataStore.getString("IABTCF_TCString", "");
            if ("".equals(tcString)) {
                return true;
            }
            Log.d("check1", tcString);
            TCString tc = TCString.decode(tcString);
            Log.d("check1", "getVersion:" + tc.getVersion());
            Log.d("check1", "isServiceSpecific:" + tc.isServiceSpecific());
            Log.d("check1", "getPurposesConsent:" + tc.getPurposesConsent());
            Log.d("check1", "contains 1,2,7,9,10:" + tc.getPurposesConsent().containsAll(1,2,7,9,10));
            return tc.getPurposesConsent().containsAll(1,2,7,9,10);

        } else {
            return true;
        }
    }

    /**
     * All three checks must pass: interstitials enabled, enabled for the preview screen, and at
     * least interstitialInterval elapsed since lastAdShownTime, in the unit
     * BitmapUtils.betweenTimes returns. lastAdShownTime starts at 0, so elapsed time does not
     * block the first check after launch.
     */
    public boolean shouldShowInterstitial() {
        if (!interstitialEnabled) {
            return false;
        }
        if (!showInterstitialG03) {
            return false;
        }
        Date now = new Date();
        return BitmapUtils.betweenTimes(lastAdShownTime, now.getTime()) >= interstitialInterval;
    }

    /**
     * Once ratedUs is stored, this always returns false. With rate control on, a pending rate is
     * held back unless a reward ad was shown this session. Otherwise the dialog shows when five or
     * more days have passed since lastShowDateString, or when this is the tenth call since the
     * last show. Every call updates the stored count.
     */
    public boolean shouldShowRateDialog() {
        boolean show = true;
        int count = 0;
        SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
        boolean ratedUs = dataStore.getBoolean("ratedUs", false);
        DebugLog.log("ratedUs " + ratedUs);
        if (ratedUs) {
            return false;
        }

        if (rateControlEnabled) {
            if (ratePending && !rewardShownThisSession) {
                return false;
            }
        }

        try {
            String dateStr = dataStore.getString("lastShowDateString", "20180101");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date lastShowDate = simpleDateFormat.parse(dateStr);
            int lastShowNum = dataStore.getInt("lastShowDateNum", 99);
            Date now = new Date();
            DebugLog.log("lastShowNum " + lastShowNum);
            DebugLog.log("betweenDays(lastShowDate, now) " + BitmapUtils.betweenDays(lastShowDate, now));
            SharedPreferences.Editor dateEditor = dataStore.edit();
            // Example: the defaults, an old date and a count of 99, make the first call show and
            // reset the count to 0. Later calls within five days raise the count to 1, 2 and so on
            // up to 9, each returning false. The next call has 9 + 1 = 10 and shows again.
            if (BitmapUtils.betweenDays(lastShowDate, now) >= 5 || (lastShowNum + 1) >= 10) {
                show = true;
                String nowStr = (String) DateFormat.format("yyyyMMdd", now);
                dateEditor.putString("lastShowDateString", nowStr);
                count = 0;
            } else {
                show = false;
                count = lastShowNum + 1;
            }
            dateEditor.putInt("lastShowDateNum", count);
            dateEditor.apply();
        } catch (ParseException e) {
            // An unparsable stored date skips the update, and because show starts as true, the
            // dialog is shown.
            e.printStackTrace();
        }
        return show;
    }

    /**
     * A reward ad is due only when rewards are enabled, the chosen network has one loaded, and at
     * least rewardFreqHours have passed since markRewardShown's timestamp. Example: with the
     * default of 24, a betweenHours result of 23 returns false, and 24 or more returns true.
     */
    public boolean shouldShowRewardAd() {
        if (!rewardEnabled)
            return false;
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB && rewardedAd == null) {
            return false;
        }
        if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS && !unityRewardReady) {
            return false;
        }
        if (storage.AdCompany == Storage.ADCOMPANY_NONE) {
            return false;
        }
        boolean isShow = true;
        try {
            SharedPreferences dataStore = getSharedPreferences("DataSave", MODE_PRIVATE);
            String dateStr = dataStore.getString("lastShowRewardDateString", "20180101000000");
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date lastShowRewardDate = simpleDateFormat.parse(dateStr);
            Date now = new Date();
            DebugLog.log("betweenHours(lastShowRewardDate, now) " + BitmapUtils.betweenHours(lastShowRewardDate, now));
            if (BitmapUtils.betweenHours(lastShowRewardDate, now) >= rewardFreqHours) {
                isShow = true;
            } else {
                isShow = false;
            }
        } catch (ParseException e) {
            // An unparsable stored timestamp leaves isShow true, so the ad is shown.
            e.printStackTrace();
        }
        return isShow;
    }

    /**
     * Starts the ad SDK once consent no longer blocks it. NOT_REQUIRED, OBTAINED and UNKNOWN start
     * it at once. REQUIRED loads and shows the consent form, and when the form closes this method
     * is called again to read the new status; if the status is still REQUIRED, the form is shown
     * again. A form that is not available or fails to load still starts the SDK.
     */
    public void updateConsentForm() {
        int status = consentInfo.getConsentStatus();

        Log.d("check1", "consentStatus " + status);

        switch (status) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
            case ConsentInformation.ConsentStatus.OBTAINED:
            case ConsentInformation.ConsentStatus.UNKNOWN:
                initAdSdk();
                break;
            case ConsentInformation.ConsentStatus.REQUIRED:
                if (consentInfo.isConsentFormAvailable()) {
                    UserMessagingPlatform.loadConsentForm(MainActivity.this,
                            new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                @Override
                                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                    consentForm.show(MainActivity.this,
                                            new ConsentForm.OnConsentFormDismissedListener() {
                                                @Override
                                                public void onConsentFormDismissed(FormError formError) {
                                                    if (formError != null) {
                                                        Log.d("check1", "onConsentFormDismissed " + formError.getMessage());
                                                    }
                                                    updateConsentForm();
                                                }
                                            }
                                    );
                                }
                            },
                            new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                @Override
                                public void onConsentFormLoadFailure(FormError formError) {
                                    Log.d("check1", "onConsentFormLoadFailure " + formError.getMessage());
                                    // Consent form failed to be loaded.
                                    initAdSdk();
                                }
                            });
                } else {
                    // Consent form is not available.
                    Log.d("check1", "not isConsentFormAvailable");
                    initAdSdk();
                }
                break;
        }

    }

    /**
     * Both native methods live in native-lib, which the static block loads when the class is
     * initialised. They return nothing, and callers read the bitmaps they passed in afterwards.
     */
    public native void blur(Bitmap editBitmap, Bitmap diffBitmap, Bitmap fixBitmap);

    public native void setSegmentationResult(
            ByteBuffer byteBuffer,
            Bitmap orgBitmap,
            Bitmap editBitmap,
            Bitmap diffBitmap,
            Bitmap fixBitmap);

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Writes the preview bitmap as a JPEG at quality 100, to a MediaStore Uri under scoped storage
     * or to a file otherwise. It then reports on the main thread with a toast, an optional rate
     * dialog and the rate screen. run picks its branch from isScopedStorage, not from which fields
     * are set, so the constructor used must match the storage mode.
     */
    class SaveImageTask implements Runnable {
        Bitmap bitmap;
        Uri targetUri;
        File targetFile;
        String displayName;

        SaveImageTask(Bitmap bitmap, File targetFile) {
            this.bitmap = bitmap;
            this.targetFile = targetFile;
        }

        SaveImageTask(Bitmap bitmap, Uri targetUri, String displayName) {
            this.bitmap = bitmap;
            this.targetUri = targetUri;
            this.displayName = displayName;
        }

        @Override
        public void run() {
            try {
                if (BitmapUtils.isScopedStorage()) {
                    ContentResolver resolver = getContentResolver();
                    // The JPEG is compressed fully into memory first and then written through the
                    // descriptor. sync forces it to storage before IS_PENDING is cleared, and
                    // clearing that flag makes the image visible to other apps.
                    try (ParcelFileDescriptor parcelableFile =
                            resolver.openFileDescriptor(targetUri, "w", null)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] data = baos.toByteArray();
                        baos.close();

                        try (FileOutputStream fileOutputStream =
                                new FileOutputStream(parcelableFile.getFileDescriptor())) {
                            fileOutputStream.write(data);
                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                        }
                    }

                    ContentValues updateValues = new ContentValues();
                    updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(targetUri, updateValues, null, null);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();
                    baos.close();

                    try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                        fileOutputStream.write(data);
                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();
                    }

                    String[] scanPaths = {targetFile.getAbsolutePath()};
                    String[] scanMimeTypes = {"image/jpeg"};
                    // A plain file must be scanned to appear in the media index, so the scan is
                    // queued with a 1000 ms delay on a separate HandlerThread named scanFile.
                    HandlerThread handlerThread = new HandlerThread("scanFile");
                    handlerThread.start();
                    Handler threadHandler = new Handler(handlerThread.getLooper());
                    threadHandler.postDelayed(new MediaScanTask(scanPaths, scanMimeTypes), 1000);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BitmapUtils.isScopedStorage()) {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.saved_msg) + displayName,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.saved_msg) + targetFile.getPath(),
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shouldShowRateDialog()) {
                            showRateDialog();
                        }
                        showRateScreen();
                    }
                });
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the wider IOException so each gets its
                // own message. In both cases no toast or rate screen follows.
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setPositiveButton(R.string.close, null)
                                .setMessage(R.string.save_failed_msg_file_not_found)
                                .show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setPositiveButton(R.string.close, null)
                                .setMessage(R.string.save_failed_msg_io)
                                .show();
                    }
                });
            }
            // Each save runs on its own HandlerThread; quitting its looper ends that thread.
            Looper.myLooper().quitSafely();
        }
    }

    /**
     * Runs on the scanFile thread after SaveImageTask's delay and hands the saved path and its
     * MIME type to MediaScannerConnection. The completion callback only logs.
     */
    class MediaScanTask implements Runnable {
        String[] scanPaths;
        String[] scanMimeTypes;

        MediaScanTask(String[] scanPaths, String[] scanMimeTypes) {
            this.scanPaths = scanPaths;
            this.scanMimeTypes = scanMimeTypes;
        }

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(MainActivity.this,
                            scanPaths,
                            scanMimeTypes,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    DebugLog.log("onScanCompleted " + path + " " + uri.toString());
                                }
                            }
                    );
                }
            });
            // The scan is posted to the main thread; this task's own HandlerThread ends here.
            Looper.myLooper().quitSafely();
        }
    }
}
