/*
 * This is the base activity for the app's screens. In onCreate it builds the Evernote session
 * singleton, the Google Tasks credential from the saved account name, and the image loader, then
 * starts the analytics, offer and attribution SDKs that the lifecycle callbacks keep informed. The
 * Google account flow runs through chooseAccount to the account picker, and getGoogleAuthToken
 * stores a Tasks token and starts a sync. Failures are routed through onGoogleTaskError. The
 * credential and Evernote session are static, so every instance and subclass shares whichever one
 * was built most recently. Subclasses also get helpers for a single modal progress dialog and a
 * network check.
 */
package com.pelronex.google.cutememo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.helper.SyncHelper;
import com.pelronex.google.cutememo.other.Utilities;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.mobileapptracker.MobileAppTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tapjoy.Tapjoy;

import java.util.Arrays;

public class CuteMemoActivity extends AppCompatActivity {
	
	/**
	 * These are public keys and preference names that other classes use to pass data to or read
	 * data from these activities.
	 */
	public static final String KEY_CONFIGURE_ACTIVITY = "configure";
	public static final String KEY_GOOGLE_ACCOUNT_ACCESS_TOKEN = "google_account_access_token";
	public static final String NOTIFICATION_MEMO_ID = "notification_memo_id";
	
	/**
	 * Request codes are passed to startActivityForResult by chooseAccount and onGoogleTaskError,
	 * and to the Play Services error dialog.
	 */
	protected static final int REQUEST_ACCOUNT_PICKER = 1000;
	protected static final int REQUEST_AUTHORIZATION = 1001;
	protected static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * These OAuth scopes are handed to GoogleAccountCredential.usingOAuth2 and cover read-only and
     * full access to Google Tasks.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/tasks.readonly", "https://www.googleapis.com/auth/tasks"};

	/**
	 * This is static, so it is rebuilt by every onCreate and shared across activities. It stays
	 * null until the first activity is created.
	 */
	protected static GoogleAccountCredential googleAccountCredential;

	public static EvernoteSession evernoteSession;
	
	/**
	 * This field is non-null only while a dialog created by showProgressDialog is on screen, and
	 * it doubles as the "already showing" flag.
	 */
	private ProgressDialog _progressDialog;

    public MobileAppTracker mobileAppTracker = null;
	
	/**
	 * The token is requested asynchronously from AccountManager. It needs googleAccountCredential
	 * to exist and have a selected account. When the callback succeeds, the token is saved under
	 * the "util" preferences and a sync is started. Any failure, including the user declining, is
	 * only printed, so no token is saved and no sync runs.
	 */
	public void getGoogleAuthToken() {
		Log.d("CUTE_MEMO", "CuteMemoActivity getGoogleAuthToken");
		
		Account account = googleAccountCredential.getSelectedAccount();
		AccountManager accountManager = googleAccountCredential.getGoogleAccountManager().getAccountManager();
		String AUTH_TOKEN_TYPE = "Manage your tasks";
		accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle authTokenBundle = future.getResult();
							String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
							// 将赐予 google task 权限的 token 存入 SharedPreferences
							LocalReadWriteHelper.sharedInstance(getApplicationContext()).savePreference("util", KEY_GOOGLE_ACCOUNT_ACCESS_TOKEN, authToken);
							SyncHelper.performSync(CuteMemoActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, null);
	}

	/**
	 * This returns null when no activity has run onCreate yet, and also when no account name was
	 * saved.
	 */
	public static String getGoogleAccountName() {
		return googleAccountCredential == null ? null : googleAccountCredential.getSelectedAccountName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CUTE_MEMO", "CuteMemoActivity onCreate");

		initEvernoteSession(this);

        // The credential must be built before anything calls getGoogleAuthToken, chooseAccount or
        // signOutGoogleTask, because those methods dereference it without a null check.
        initGoogleAccountCredential();

		initImageLoader();

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        Tapjoy.connect(this, "YOUR_TAPJOY_SDK_KEY");

        mobileAppTracker = MobileAppTracker.init(this, "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("CUTE_MEMO", "CuteMemoActivity onStart");

		FlurryAgent.onStartSession(this);

        Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("CUTE_MEMO", "CuteMemoActivity onStop");

		FlurryAgent.onEndSession(this);

        Tapjoy.onActivityStop(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("CUTE_MEMO", "CuteMemoActivity onResume");

        // mobileAppTracker is assigned in onCreate, which always runs before onResume, so it is
        // non-null here.
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
    }

	public static void initEvernoteSession(Activity activity) {
		final String consumerKey = "YOUR_EVERNOTE_CONSUMER_KEY";
		final String consumerSecret = "YOUR_EVERNOTE_CONSUMER_SECRET";
		
		// asSingleton registers the built session as the process-wide EvernoteSession, so each
		// onCreate replaces the previous one.
		evernoteSession = new EvernoteSession.Builder(activity)
			.setEvernoteService(Utilities.EVERNOTE_SERVICE)
			.setSupportAppLinkedNotebooks(true)
			.build(consumerKey, consumerSecret)
			.asSingleton();
	}
	
	protected void initGoogleAccountCredential() {
		// If no account name was saved this is null, and the credential is created with no
		// selected account until the picker sets one.
		String userGoogleAccount = LocalReadWriteHelper.sharedInstance(getApplicationContext()).getStringPreference("setting",
				"google_account_name", null);
		googleAccountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
				Arrays.asList(SCOPES)).setBackOff(
				new ExponentialBackOff()).setSelectedAccountName(userGoogleAccount);
	}

	protected void initImageLoader() {
		Log.i("CUTE_MEMO", "CuteMemoActivity initImageLoader");

		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(Utilities.BITMAP_FADE_IN_TIME)).build();

		// Cached image sizes are capped at screen width by half that width. For example, a 1080 px
		// wide screen gives 1080 by 540, matching a four-to-one memo image.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int maxWidth = size.x;
		int maxHeight = maxWidth/2;

		// One loader thread keeps image decoding serial. The disk cache is 200 MB, which is
		// 209,715,200 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(imageOptions)
				.threadPoolSize(1)
				.memoryCacheExtraOptions(maxWidth, maxHeight)
				.diskCacheSize(200 * 1024 * 1024)
				.diskCacheExtraOptions(maxWidth, maxHeight, null)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * A recoverable status shows the Play Services dialog and returns false. Any other non-success
	 * status returns false silently, and only SUCCESS returns true.
	 */
	protected boolean isGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		} else if (connectionStatusCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	/**
	 * Starts the account picker if Google Play Services is available.
	 */
	public void chooseAccount() {
		// When Play Services is missing, nothing is started. The picker result comes back with
		// REQUEST_ACCOUNT_PICKER.
		if (this.isGooglePlayServicesAvailable()) {
			startActivityForResult(googleAccountCredential.newChooseAccountIntent(),
					CuteMemoActivity.REQUEST_ACCOUNT_PICKER);
		}
	}

	/**
	 * Display an error dialog showing that Google Play Services is missing or
	 * out of date.
	 * 
	 * @param connectionStatusCode
	 *            code describing the presence (or lack of) Google Play Services
	 *            on this device.
	 */
	protected void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
				connectionStatusCode, this, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	/** Checks whether the device has a connected network. */
	protected boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

    public void signOutGoogleTask() {
        // Only the shared in-memory credential is cleared. The "google_account_name" preference is
        // untouched, so the next onCreate selects the saved account again.
        googleAccountCredential.setSelectedAccountName(null);
    }

	/** Getter for the {@code GoogleAccountCredential}. */
	public GoogleAccountCredential getGoogleAccountCredential() {
		return googleAccountCredential;
	}

	/**
	 * Handle an error from a Google Task request.
	 * 
	 * @param ex
	 *            the required exception
	 */
	public void onGoogleTaskError(final Exception ex) {
		// A null exception is ignored. The two recoverable types lead to a Play Services dialog or
		// a consent screen that returns with REQUEST_AUTHORIZATION, and anything else is only
		// logged.
		if (ex != null) {
			if (ex instanceof GooglePlayServicesAvailabilityIOException) {
				showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) ex)
						.getConnectionStatusCode());
			} else if (ex instanceof UserRecoverableAuthIOException) {
				startActivityForResult(
						((UserRecoverableAuthIOException) ex).getIntent(),
						CuteMemoActivity.REQUEST_AUTHORIZATION);
			} else {
				Log.e("CUTE_MEMO", "Error ", ex);
			}
		}
	}

	
	public void showProgressDialog() {
		// A second call while a dialog is showing does nothing, so dialogs never stack. The dialog
		// cannot be cancelled, so only dismissProgressDialog closes it.
		if (_progressDialog == null) {
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setMessage(getString(R.string.loading_string));
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.show();
		}
	}
	
	public void dismissProgressDialog() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			// Clearing the field lets the next showProgressDialog create and show a new dialog.
			_progressDialog = null;
		}
	}
}
