/*
 * Makes sure the expansion (OBB) files declared in the manifest meta-data are on the device before
 * starting the JNexusInterface activity. onCreate decodes the manifest config to get the license
 * key for GoogleDownloaderService, records the expected files, stores their save paths and loads
 * the layout. It then either starts the download service, asks for storage permission, or
 * validates the files. The service reports through the client stub, which onStart connects and
 * onStop disconnects, into onDownloadStateChanged and onDownloadProgress. A completed download
 * triggers validation, whose success launches the game or turns the pause button into Play; the
 * view fields, mState and the pause button's listener are shared and rewired along these paths.
 */
package com.allatia;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Hashtable;

public class GooglePlayDownloader extends Activity implements IDownloaderClient {

	private static final float SMOOTHING_FACTOR = 0.005f;

	final String TAG = "Downloader";

	private View mDashboard;
	private View mCellMessage;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;

	/**
	 * True while the button reads "Resume"; only setButtonPausedState changes it, and both pause
	 * listeners read it to choose between pausing and continuing.
	 */
	private boolean mStatePaused;
	/**
	 * Last download state; setState writes it, validation sets it to STATE_COMPLETED, Retry resets
	 * it to STATE_IDLE, and CallExtension reads it.
	 */
	private int mState;

	/**
	 * Null until onServiceConnected supplies a proxy for the download service's messenger.
	 */
	private IDownloaderService mRemoteService;

	/**
	 * Created in onCreate; onStart connects it and onStop disconnects it, so service callbacks
	 * only arrive while the activity is started.
	 */
	private IStub mDownloaderClientStub;
    /**
     * Holds this activity for the anonymous listeners, where a bare this would be the listener
     * itself; set at the start of onCreate.
     */
    private GooglePlayDownloader m_me;

	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private ProgressBar mPB;

	private boolean mCancelValidation;

	/**
	 * Two entries built in onCreate: index 0 is the main file from meta-data, index 1 the patch
	 * file with version 0, so the patch is never required.
	 */
	private XAPKFile[] xAPKS;

	/**
	 * Key/value strings filled by InitializeConfig; stays null if reading the meta-data failed,
	 * and ReadConfig then returns "" for every key.
	 */
	private Hashtable config;
	StorageManager storage;

	/**
	 * Acquired in onCreate and released in onDestroy, so Wi-Fi is held for the activity's whole
	 * life.
	 */
	WifiManager.WifiLock wLock;
	
	/**
	 * Set true only in onCreate's last branch, where the files were found delivered and readable,
	 * so a successful validation skips the Play button.
	 */
	boolean straightLaunch = false;
	
	private static final int PERMISSION_STORAGE_WRITE_REQUEST_CODE = 2;
	private static final int PERMISSION_STORAGE_READ_REQUEST_CODE = 1;

	/**
	 * Prefixes output with the class's simple name, e.g. "GooglePlayDownloader: onCreate()".
	 */
	public static void PrintDebug(String text) {
		System.out
				.println(GooglePlayDownloader.class.getSimpleName() + ": "
						+ text);
	}

	/**
	 * Returns the value matching a key from the decoded config, or an empty
	 * string if the key is missing.
	 */
	public String ReadConfig(String value) {
		try {
			// A missing key makes get return null, and the toString call throws; a null table
			// throws too. Both end in the catch, so callers always get a string.
			return config.get(value).toString();
		} catch (Exception e) {
			PrintDebug(e.getMessage());
			PrintDebug("ReadConfig(\'" + value + "\') = ''");
			return "";
		}
	}

	/**
	 * Reads the encoded config from the manifest meta-data, decodes it and stores
	 * its key=value pairs in a table for lookups.
	 */
	private void InitializeConfig() {
		ApplicationInfo ai;
		
		try {
			// Any failure from here on (no meta-data bundle, no config key, bad encoding) lands in
			// the outer catch, leaving config null or only partly filled.
			ai = getPackageManager().getApplicationInfo(
					getComponentName().getPackageName(),
					 PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String enc = (String) bundle.get("com.allatia.config");
			PrintDebug("CodedConfig = '" + enc + "'");
			
			enc = DechipherScript(enc);
			
			PrintDebug("DecodedConfig = '" + enc + "'");

			// Entries are separated by ';', so "a=1;b=2" gives "a=1" and "b=2".
			String conf[] = enc.split(";");

			config = new Hashtable();

			for (String c : conf) {
				try {
					// Line breaks are stripped so entries may sit on separate lines without the
					// breaks ending up in keys or values.
					c = c.replace("\n", "").replace("\r", "");
					// "k=v" gives ["k","v"]; an entry with no '=' fails on keyAndValue[1] and is
					// skipped by the empty catch; "k=a=b" stores only "a" as the value.
					String keyAndValue[] = c.split("=");
					PrintDebug("Key: " + keyAndValue[0] + " value: "
							+ keyAndValue[1]);
					// A repeated key overwrites the earlier value.
					config.put(keyAndValue[0], keyAndValue[1]);
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			PrintDebug(e.getMessage());
			PrintDebug("Config) = ''");
		}
	}

	/**
	 * Takes ROT13 encoded base64 text, undoes the ROT13 and decodes the base64.
	 */
	private String DechipherScript(String config) {
		int ch;
		StringBuilder result = new StringBuilder();

		// Each letter moves 13 places within its case, e.g. 'b' (98) + 'n' (110) - 'a' (97) = 111,
		// which is 'o'. Digits, '+', '/' and '=' pass through unchanged, so the result is still
		// valid base64 text.
		for (int i = 0; i < config.length(); i++) {
			ch = config.charAt(i);
			if ((ch >= 'a' && ch <= 'm'))
				ch = ch + 'n' - 'a';
			else if ((ch >= 'n' && ch <= 'z'))
				ch = ch + 'a' - 'n';
			else if ((ch >= 'A' && ch <= 'M'))
				ch = ch + 'N' - 'A';
			else if ((ch >= 'N' && ch <= 'Z'))
				ch = ch + 'A' - 'N';
			result.append((char) ch);
		}

		// A null input fails at config.length(), and invalid base64 throws; both reach
		// InitializeConfig's catch. The bytes become a String in the platform default charset.
		byte[] base64Decoded = Base64.decode(result.toString(), Base64.DEFAULT);
		return new String(base64Decoded);
	}

	/**
	 * Updates the current status via the status TextView.
	 */
	private void setState(int newState) {
		// The text changes only when the state really changes, so repeated reports of one state
		// leave the status text untouched.
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(
					newState));
		}
	}

	/**
	 * Lets the button know which action to take next depending on what it
	 * was set to last.
	 */
	private void setButtonPausedState(boolean paused) {

		PrintDebug("setButtonPausedState(" + (paused ? "true" : "false")
				+ ")");

		mStatePaused = paused;
		// A paused download offers "Resume" because the next press continues it; a running one
		// offers "Pause".
		String title = paused ? resume_text : pause_text;

		mPauseButton.setText(title);
	}

	final String resume_text = "Resume";
	final String pause_text = "Pause";

	/**
	 * Verifies that the xAPK files (obb) have been delivered. Files with a
	 * version of 0 or less are not required.
	 */
	boolean expansionFilesDelivered() {
		// A missing file only counts when its version is above 0, so the patch entry (version 0),
		// or a main entry without a version in the meta-data, never fails this check.
		for (XAPKFile xf : xAPKS) {
			
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain,
					xf.mFileVersion);
			
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				if (xf.mFileVersion > 0) {
					PrintDebug(fileName + " not delivered.");
					return false;
				}
			}
		}

		PrintDebug("Expansion files are delivered OK.");

		return true;
	}
	
	/**
	 * Returns false if any expansion file has file status 2 (not readable,
	 * e.g. due to missing storage permission).
	 */
	boolean expansionFilesReadable() {
		// Checks every entry, including ones with version 0 that expansionFilesDelivered would not
		// require.
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain,
					xf.mFileVersion);
			int status = Helpers.getFileStatus(this, fileName);
			if (status == 2) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Looks resources up by name at run time in this app's package. getIdentifier gives 0 when
	 * nothing matches, and an exception also yields 0.
	 */
	private int getResByName(String key, String type) {
		int result = 0;

		try {
			return getResources().getIdentifier(key, type, getPackageName());
		} catch (Exception e) {
			PrintDebug(e.getMessage());
		}

		return result;
	}

	void validateXAPKZipFiles() {
		
		PrintDebug("Validating files");
		
		// Kept in a local because inside the AsyncTask, this would refer to the task rather than
		// the activity.
		final Context context = this;
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {

				// Runs on the UI thread before doInBackground and makes the pause button cancel
				// validation instead of pausing.
				mDashboard.setVisibility(View.VISIBLE);
				mCellMessage.setVisibility(View.GONE);

				mStatusText.setText(getResByName(
						"downloader_text_verifying_download", "string"));
				
				mPauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						PrintDebug("Onclick Cancel Validation");
						mCancelValidation = true;
					}
				});

				mPauseButton.setText(getResByName(
						"downloader_text_button_cancel_verify", "string"));

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Runs off the UI thread and repeats the presence and size check of
				// expansionFilesDelivered, so a missing required file gives false.
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(context,
							xf.mIsMain, xf.mFileVersion);

					PrintDebug("fileName is " + fileName);
					PrintDebug("xf.mIsMain is " + xf.mIsMain);
					PrintDebug("xf.mFileVersion is " + xf.mFileVersion);
					PrintDebug("xf.mFileSize is " + xf.mFileSize);
	
					if (!Helpers.doesFileExist(context, fileName, xf.mFileSize,
							false)) {
						if (xf.mFileVersion > 0) {
							return false;
						}
					}

					Helpers.generateSaveFileName(context, fileName);

				}
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread with the background result, so the views may be touched
				// here.
				if (result) {
					PrintDebug("onPostExecute(" + result + ")");
					// Setting the state directly makes CallExtension stop reporting "NOTREADY".
					mState = STATE_COMPLETED;

					// When onCreate found the files ready, the game starts at once instead of
					// waiting for a Play tap; once only, though the check runs at create and at start.
					if (straightLaunch)
					{						
						straightLaunch = false;
						LaunchTheGame();
						return;
					}
					

					PrintDebug("downloader_text_validation_complete");

					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);

					mStatusText.setText(getResByName(
							"downloader_text_validation_complete", "string"));

					// From now on the button starts the game instead of cancelling validation.
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							PrintDebug("Onclick Launch Ze Game");

							LaunchTheGame();
						}
					});

					View dashboardProgress = findViewById(getResByName(
							"downloader_DashboardProgress", "id"));

					dashboardProgress.setVisibility(View.GONE);

					mPauseButton.setText(getResByName("downloader_text_play",
							"string"));

				} else {
					PrintDebug("downloader_text_validation_failed");

					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);

					mStatusText.setText(getResByName(
							"downloader_text_validation_failed", "string"));
					
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							PrintDebug("Onclick Cancel Validation");
	                        // Back to idle so CallExtension reports "NOTREADY" again while the
	                        // retried download runs.
	                        mState = STATE_IDLE;
	                        try {
	                            Intent launchIntent = m_me.getIntent();
	                            Intent intentToLaunchThisActivityFromNotification = new Intent(m_me, m_me.getClass());
	                            // CLEAR_TOP with SINGLE_TOP makes a notification tap return to an
	                            // existing instance of this activity instead of stacking a new
	                            // one.
	                            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

	                            if (launchIntent.getCategories() != null) {
	                                for (String category : launchIntent.getCategories()) {
	                                    intentToLaunchThisActivityFromNotification.addCategory(category);
	                                }
	                            }

	                            // Build PendingIntent used to open this activity from
	                            // Notification
	                            PendingIntent pendingIntent =
	                                    PendingIntent.getActivity(
	                                            m_me,
	                                            0, intentToLaunchThisActivityFromNotification,
	                                            PendingIntent.FLAG_UPDATE_CURRENT);
	                            
	                            // Request to start the download
	                            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_me, pendingIntent,
	                                    GoogleDownloaderService.class);

	                            PrintDebug("Google Downloader startResult: " + startResult);
	                            
	                            // Only a download that is really needed reloads the layout, whose
	                            // fresh listeners handle pause and resume; otherwise the Retry
	                            // screen stays as it is.
	                            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	                            	LoadUI();
	                            }
	                        } catch (PackageManager.NameNotFoundException e) {
	                            PrintDebug("Cannot find own package! MAYDAY!");
	                            e.printStackTrace();
	                        }	
						}
					});

					
					mPauseButton.setText("Retry");
				}
				super.onPostExecute(result);
			}
		};

		// The dummy argument is ignored by doInBackground, which reads xAPKS directly.
		validationTask.execute(new Object());
	}

	private void LaunchTheGame() {
		
		
		PrintDebug("LaunchTheGame");
	
		// After starting the game, finish removes this activity so Back does not return to the
		// downloader.
		Intent i = new Intent(this,
				JNexusInterface.class);
		startActivity(i);
	
		this.finish();
	}

	/**
	 * Stores the save path of the given expansion file in the shared settings.
	 */
	private void MountOBB(XAPKFile expansionFiles) {
		// Version 0 or less means no file is expected, so no path is stored for that entry.
		if (expansionFiles.mFileVersion <= 0)
			return;
		
		String mainFileName = Helpers.getExpansionAPKFileName(this,
				expansionFiles.mIsMain, expansionFiles.mFileVersion);

		System.out.println("obb filename: " + mainFileName);
		
		SharedPreferences prefs = getSharedPreferences("shared_settings",
				MODE_PRIVATE);		
		
		// The save path is worked out from the file name alone, so it can be stored before the
		// file exists.
		String mainOBB = Helpers.generateSaveFileName(this, mainFileName);

		System.out.println("obb path: " + mainOBB);
		
		SharedPreferences.Editor edit = prefs.edit();
		// Stored under "obb_path_main" or "obb_path_patch"; with the patch at version 0, only the
		// main key is written.
		edit.putString("obb_path_"
				+ (expansionFiles.mIsMain ? "main" : "patch"), mainOBB);
		// commit writes the preferences synchronously before returning.
		edit.commit();
		
	}
	
	private void MountOBBs() {
		// Depends on xAPKS holding exactly two entries, index 0 main and index 1 patch.
		MountOBB(xAPKS[0]);
		MountOBB(xAPKS[1]);
	}


	/**
	 * Loads the downloader layout, looks up its views by name and wires up
	 * the buttons.
	 */
	private void LoadUI() {

		PrintDebug("LoadUI()");

		// setContentView replaces the whole view tree, so every view field below is looked up
		// again and all earlier listeners are dropped.
		setContentView(getResByName("downloader_main", "layout"));

		mPB = (ProgressBar) findViewById(getResByName("downloader_progressBar",
				"id"));
		mStatusText = (TextView) findViewById(getResByName(
				"downloader_statusText", "id"));
		mProgressFraction = (TextView) findViewById(getResByName(
				"downloader_progressAsFraction", "id"));
		mProgressPercent = (TextView) findViewById(getResByName(
				"downloader_progressAsPercentage", "id"));
		mAverageSpeed = (TextView) findViewById(getResByName(
				"downloader_progressAverageSpeed", "id"));
		mTimeRemaining = (TextView) findViewById(getResByName(
				"downloader_progressTimeRemaining", "id"));
		mDashboard = findViewById(getResByName(
				"downloader_downloaderDashboard", "id"));
		mCellMessage = findViewById(getResByName("downloader_approveCellular",
				"id"));
		mPauseButton = (Button) findViewById(getResByName(
				"downloader_pauseButton", "id"));
		mWiFiSettingsButton = (Button) findViewById(getResByName(
				"downloader_wifiSettingsButton", "id"));
		// The label is flipped even when no service is connected yet; only the requests themselves
		// check for null.
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * Toggles between pausing and resuming the download.
			 */
			public void onClick(View v) {
				PrintDebug("Onclick Cancel");

				if (mStatePaused) {
					if (mRemoteService != null) {
						mRemoteService.requestContinueDownload();
						PrintDebug("Onclick Cancel - Resume");
					}
				} else {
					if (mRemoteService != null) {
						mRemoteService.requestPauseDownload();
						PrintDebug("Onclick Cancel - Pause");
					}
				}
				setButtonPausedState(!mStatePaused);
			}
		});
		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * Opens the WiFi settings page.
			 */
			public void onClick(View v) {
				PrintDebug("mWiFiSettingsButton.onclick");
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		((Button) findViewById(getResByName("downloader_resumeOverCellular",
				"id"))).setOnClickListener(new View.OnClickListener() {
			/**
			 * Allows the download to continue over cellular data.
			 */
			public void onClick(View v) {
				PrintDebug("resumeOnCell.onclick");
				// Allows cellular data first, then resumes and hides the cellular prompt that
				// onDownloadStateChanged showed.
				mRemoteService
						.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PrintDebug("onCreate()");

		m_me = this;

		// Must run before the next line, which reads the license key from the decoded table into a
		// static field the download service uses.
		InitializeConfig();

		// configure the license key
		GoogleDownloaderService.my_key = ReadConfig("game.licensekey");

		WifiManager wifiman = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Acquired once per creation and released in onDestroy.
		wLock = wifiman.createWifiLock("10tons_downloader");
		wLock.acquire();

		ApplicationInfo ai = null;

		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Meta-data supplies the expected main file version and size.
		Bundle bundle = ai.metaData;

		int mainVersion = 0;
		try {
			// A missing key simply leaves 0, which marks the main expansion file as not required.
			mainVersion = bundle.getInt("expansion.main.version");
		} catch (Exception e) {
		}

		long mainSize = 0;
		try {
			// Size is read as an int meta-data value and widened to long; a missing key leaves 0.
			mainSize = bundle.getInt("expansion.main.size");
		} catch (Exception e) {
		}

		// The patch entry has version 0 and size 0, so it is never required.
		xAPKS = new XAPKFile[] {
				new XAPKFile(true, mainVersion, mainSize),
				new XAPKFile(false, 0, 0) };

		// Paths are stored before any download, because they are computed from names, not from
		// files on disk.
		MountOBBs();

		// The stub must exist before onStart, which connects it.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				GoogleDownloaderService.class);

		// The layout is loaded before branching because every branch below may update these views.
		LoadUI();

		// Start the download if the expansion files are missing
		if (!expansionFilesDelivered()) {

			straightLaunch = false;
			
			// Without write access the download cannot start; on API 23+ the user is asked for
			// write permission instead.
			if (Helpers.canWriteOBBFile(this)) {
				
				try {
			        // Builds the intent the service's notification will use to reopen this
			        // activity with the same action and categories as the launch intent.
			        Intent launchIntent = getIntent();
			        Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
			        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

			        if (launchIntent.getCategories() != null) {
			            for (String category : launchIntent.getCategories()) {
			                intentToLaunchThisActivityFromNotification.addCategory(category);
			            }
			        }

			        // Build PendingIntent used to open this activity from
			        // Notification
			        PendingIntent pendingIntent =
			                PendingIntent.getActivity(
			                		this,
			                        0, intentToLaunchThisActivityFromNotification,
			                        PendingIntent.FLAG_UPDATE_CURRENT);
			        
			        // Request to start the download
			        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
			                GoogleDownloaderService.class);

			        PrintDebug("Google Downloader startResult: " + startResult);
			        
			        
			        // When a download started, progress and state now arrive through the stub
			        // callbacks, so onCreate stops here.
			        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					     LoadUI();	                                                        
			        	return;
					}
				} catch (PackageManager.NameNotFoundException e) {
		            PrintDebug("Cannot find own package! MAYDAY!");
		            e.printStackTrace();
				} 
	            
			}
			else {
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            	requestStorageWritePermission();
	            }
			}
		}
		else if (!expansionFilesReadable()) {
			PrintDebug("Cannot read APKx File.  Permission Perhaps?");
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PrintDebug("Need Permission!");
				requestStorageReadPermission();
			}
		}
		else {
			// Files are ready, so a successful validation launches the game at once.
			straightLaunch = true;
			validateXAPKZipFiles();
		}
	}


	@Override
	public void onStart() {
		PrintDebug("GooglePlayDownloader onStart()");
		// Connecting lets the service deliver onServiceConnected and state updates to this
		// activity.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();

		// Validate the expansion files again on every start, except while they are downloaded:
		// missing files that can be written are fetched by the service, which reports its states
		if (expansionFilesDelivered() || !Helpers.canWriteOBBFile(this)) validateXAPKZipFiles();

	}

	@Override
	public void onResume() {
	    super.onResume();
	}    
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		if (null != mDownloaderClientStub) {
			PrintDebug("onStop()");
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases the lock acquired in onCreate.
		wLock.release();
		PrintDebug("GooglePlayDownloader onDestroy()");
		mCancelValidation = true;
		super.onDestroy();
	}

	/**
	 * Reports "NOTREADY" for a downloader status query while the download is not
	 * completed, otherwise "NOTPROCESSED".
	 */
	public String CallExtension(Object action, String param, String value) {
		// Ignores action and value. A case-insensitive "downloader_status" while downloading gives
		// "NOTREADY"; once completed, or for any other param, the answer is "NOTPROCESSED".
		if (param.compareToIgnoreCase("Downloader_Status") == 0 && mState != STATE_COMPLETED) {
			return "NOTREADY";
		}
		return "NOTPROCESSED";
	}

	public void onServiceConnected(Messenger m) {
		PrintDebug("onServiceConnected(" + m + ")");
		// The proxy sends requests to the service, and onClientUpdated gives it this stub's
		// messenger so it can send back states and progress.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Updates the dashboard, cellular message, progress bar and pause button
	 * for the new download state.
	 */
	public void onDownloadStateChanged(int newState) {
		// Updates the status text first; the switch below only picks the layout flags, and each
		// case must set paused and indeterminate.
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			PrintDebug("onDownloadStateChanged(STATE_IDLE)");
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_CONNECTING:
			PrintDebug("onDownloadStateChanged(STATE_CONNECTING)");
			// fall through
		case IDownloaderClient.STATE_FETCHING_URL:
			PrintDebug("onDownloadStateChanged(STATE_FETCHING_URL)");
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;

		case IDownloaderClient.STATE_DOWNLOADING:
			PrintDebug("onDownloadStateChanged(STATE_DOWNLOADING)");
			showDashboard = true;
			paused = false;
			indeterminate = false;

			// Reinstalls the pause/resume toggle because validation or the Retry path may have
			// replaced the button's listener.
			mPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PrintDebug("Onclick Cancel");
					if (mStatePaused) {
						if (mRemoteService != null) {
							mRemoteService.requestContinueDownload();
							PrintDebug("Onclick Cancel - Resume");
						}
					} else {
						if (mRemoteService != null) {
							mRemoteService.requestPauseDownload();
							PrintDebug("Onclick Cancel - Pause");
						}
					}
					setButtonPausedState(!mStatePaused);
				}
			});

			break;

		case IDownloaderClient.STATE_COMPLETED:
			PrintDebug("onDownloadStateChanged(STATE_COMPLETED)");
			// Clears straightLaunch so the following validation offers a Play button instead of
			// launching by itself.
			showDashboard = false;
			paused = false;
			indeterminate = false;
		
			// Remove Dashboard progress bar
			
			straightLaunch = false;
			
			View dashboardProgress;
			dashboardProgress = findViewById(getResByName("downloader_DashboardProgress", "id"));

			dashboardProgress.setVisibility(View.GONE);
			
			validateXAPKZipFiles();
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			PrintDebug("onDownloadStateChanged(STATE_PAUSED_BY_REQUEST)");
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			PrintDebug("onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION)");
			// fall through
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			PrintDebug("onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION)");
			// Hides the dashboard and shows the prompt with the cellular and Wi-Fi settings
			// buttons.
			showDashboard = false;
			showCellMessage = true;
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_PAUSED_ROAMING:
			PrintDebug("onDownloadStateChanged(STATE_PAUSED_ROAMING)");
			// fall through
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			PrintDebug("onDownloadStateChanged(STATE_PAUSED_SDCARD_UNAVAILABLE)");
			paused = true;
			indeterminate = false;
			break;

		case IDownloaderClient.STATE_FAILED_CANCELED:
			PrintDebug("onDownloadStateChanged(STATE_FAILED_CANCELED)");
			// fall through
		case IDownloaderClient.STATE_FAILED:
			PrintDebug("onDownloadStateChanged(STATE_FAILED)");
			// fall through
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			PrintDebug("onDownloadStateChanged(STATE_FAILED_FETCHING_URL)");
			// fall through
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			PrintDebug("onDownloadStateChanged(STATE_FAILED_UNLICENSED)");
			// Failures hide the dashboard and mark the button paused, so it reads "Resume".
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;

		default:
			PrintDebug("onDownloadStateChanged(unknown)");
			paused = true;
			indeterminate = true;
			showDashboard = true;
			showCellMessage = false;
			break;
		}

		// Visibility is only set when it differs from the current value.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);

		// For example, STATE_PAUSED_BY_REQUEST sets paused, so the button reads "Resume".
		setButtonPausedState(paused);
	}

	/*
	 * Updates the speed, time remaining and progress views.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// One decimal place, e.g. a speed of 12.345 shows as "12.3 kbps".
		mAverageSpeed.setText(String.format("%.1f", Float.valueOf(progress.mCurrentSpeed))
				+ " kbps");
		mTimeRemaining.setText(Helpers.getTimeRemaining(progress.mTimeRemaining));

		// Shifting by 8 divides the byte counts by 256 so they fit the ProgressBar's int range,
		// e.g. 1,000,000,000 bytes gives a max of 3,906,250.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// Long integer division truncates, e.g. 250,000,000 of 1,000,000,000 gives 25, shown as
		// "25%".
		mProgressPercent.setText(Long.toString(progress.mOverallProgress
				* 100 / progress.mOverallTotal) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString(
				progress.mOverallProgress, progress.mOverallTotal));


	}
	/**
	 * Request code 2 marks the write request, and code 1 marks the read request below.
	 */
	private void requestStorageWritePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE_WRITE_REQUEST_CODE);
	}

	private void requestStorageReadPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_READ_REQUEST_CODE);	
	}

	

	/**
	 * Immutable description of one expected expansion file; a version of 0 or less means the file
	 * is not required and no path is stored for it.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}


}
