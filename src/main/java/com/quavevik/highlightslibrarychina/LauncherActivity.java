/*
 * Runs the app's launch screen: it picks the stored user, sets up push notifications and the image
 * cache, then decides where the user goes next. Two flags, bCheckPermission and bCheckVersion,
 * gate goToLogin, so navigation starts only after both the audio permission request and the server
 * version check (or its offline skip) have finished, whichever ends last. Online, a stored user
 * with privacy consent is logged in through LauncherLoginAsyncTask, preceded by
 * sendLoginDataAsyncTask when offline logins are queued; success runs checkFile and
 * autoLoginWebView, which posts to the web member login and then opens MainActivity. Offline, the
 * login is queued in the per-user preferences and MainActivity opens directly; other cases reach
 * LoginActivity after a 3.5 second delay. checkFile prunes expired downloaded books, assignments
 * and videos and queues delete logs for upload.
 */
package com.quavevik.highlightslibrarychina;

import android.Manifest;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.component.DeleteLogAsyncTask;
import com.quavevik.highlightslibrarychina.component.sendBookReadDataAsyncTask;
import com.quavevik.highlightslibrarychina.component.sendVideoReadDataAsyncTask;
import com.quavevik.highlightslibrarychina.util.BaiduPushUtils;
import com.quavevik.highlightslibrarychina.util.DeviceUtils;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.NetWorkReceiver;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.highlightslibrarychina.util.StringUtils;
import com.quavevik.highlightslibrarychina.util.log;
import com.quavevik.highlightslibrarychina.widget.CCAlertOne;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {
	/**
	 * Set to this activity in onCreate and passed to AShared.CheckState from the delayed runnables
	 * and the login callback; being static, it keeps referring to this activity until a later
	 * launch replaces it.
	 */
	public static Context context;
	private WebView webView;
	private ProgressDialog progressBar;
	private CCAlertOne ccAlertOne;

	/**
	 * Both flags must be true before goToLogin navigates. This one is set when the audio
	 * permissions are already held, on pre-M devices, or in onRequestPermissionsResult whatever
	 * the user answered; bCheckVersion is set by the offline branch of onCreate or when the
	 * version check finds no newer release.
	 */
	private boolean bCheckPermission = false;
	private boolean bCheckVersion = false; // the version check let the start go on
	private String appVersion = "";
	private String user_id;
	private String user_pass;
	private String user_code;
	String downloadUrl = "";
	String deviceID = "";
	NetWorkReceiver receiver;
	private JSONParser jsonParser = new JSONParser();
	/**
	 * Latest release version reported by checkAppVersionAsyncTask; it stays empty when the request
	 * fails or the response lacks the field, and autoLoginWebView then shows the server-check
	 * alert instead of posting the login.
	 */
	public static String appLastVersion = "";
	SharedPreferences highlightsPref, pref;
	SharedPreferences.Editor editor;
	/**
	 * True when the activity was opened by a VIEW intent carrying data. It is set before the link
	 * is parsed, so it stays true even if parsing fails; it keeps a first-time login from being
	 * sent to LoginActivity.
	 */
	Boolean ssoLoginTF = false;
	/**
	 * Set to true only when the server marks this as the user's first app login and no deep link
	 * was used, just before LoginActivity is opened.
	 */
	public static Boolean autoLoginFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		context = this;
		ImageView imageView = findViewById(R.id.intro1);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The global file holds only the last signed-in ID; every other user setting lives in a
		// preferences file named by that ID, which is why pref and AShared's copy are reopened
		// whenever the ID changes.
		highlightsPref = getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
		AShared.getInstance().userId = highlightsPref.getString("ID", "");
		AShared.getInstance().setPref(getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE));
		pref = getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
		editor = pref.edit();

		// The secure ANDROID_ID serves as the device token in login requests, delete-log entries,
		// offline login records and the web login post.
		deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		editor.commit();
		JodaTimeAndroid.init(this);

		appVersion = StringUtils.getVersionName(this);

		// These come from the stored user's file and are replaced below when a deep link supplies
		// credentials.
		user_id = pref.getString("ID", "");
		user_pass = pref.getString("PW", "");
		user_code = pref.getString("memberCode", "");

		try {
			Intent launchIntent = getIntent();
			String action = launchIntent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri deepLink = launchIntent.getData();
				if (deepLink != null) {
					ssoLoginTF = true; // sso / deep link
					// The encrypted payload is the text after "item=" in the link (up to any
					// second occurrence); a link without it throws ArrayIndexOutOfBoundsException,
					// and the catch below skips the rest of the deep-link handling.
					String decodeString = deepLink.toString().split("item=")[1];
					String key = "REPLACE_WITH_KEY";
					String decryptedString = Security.decrypt(decodeString, key);
					JSONObject mJsonObject = new JSONObject(decryptedString);
					// The decrypted JSON must carry sMuId, sPw and sMuCd; the ID is written to the
					// global file so later launches open this user's preferences, and pref and
					// editor are reopened for the same reason.
					user_id = mJsonObject.getString("sMuId");
					user_pass = mJsonObject.getString("sPw");
					user_code = mJsonObject.getString("sMuCd");
					SharedPreferences.Editor ed = highlightsPref.edit();
					ed.putString("ID", user_id);
					ed.commit();
					AShared.getInstance().userId = user_id;
					AShared.getInstance().setPref(getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE));
					pref = getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
					editor = pref.edit();
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		// The one dialog is shared by LauncherLoginAsyncTask, the WebView callbacks and onPause;
		// whether it is showing decides if onPageFinished opens MainActivity.
		progressBar = new ProgressDialog(this);
		progressBar.setMessage(this.getResources().getString(R.string.alert_title_waiting));
		progressBar.setCanceledOnTouchOutside(false);

		// NetWorkReceiver listens for connectivity broadcasts for the life of the activity;
		// onDestroy unregisters it.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetWorkReceiver(this);
		registerReceiver(receiver, filter);

		try {
			// Builds the notification layout from resources looked up by name at runtime; any
			// failure here, including push startup, is swallowed so the launch continues without
			// push.
			CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
					getResources().getIdentifier("notification_custom_builder", "layout", this.getPackageName()),
					getResources().getIdentifier("notification_icon", "id", this.getPackageName()),
					getResources().getIdentifier("notification_title", "id", this.getPackageName()),
					getResources().getIdentifier("notification_text", "id", this.getPackageName()));
			cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
			cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
			cBuilder.setStatusbarIcon(R.drawable.app_noti_icon_2);
			cBuilder.setLayoutDrawable(getResources().getIdentifier("icn_play", "drawable", this.getPackageName()));
			cBuilder.setChannelId("testId");
			cBuilder.setChannelName("testName");
			PushManager.setDefaultNotificationBuilder(this, cBuilder);
			// The API key is read by BaiduPushUtils.getMetaValue under the name api_key.
			PushManager.startWork(getApplicationContext(), 0,
					BaiduPushUtils.getMetaValue(this, "api_key"));
		} catch (Exception e) {
			e.getStackTrace();
		}

		// checking permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		} else {
			bCheckPermission = true; // Mic permission checking
		}

		checkNetwork();
		// The tablet flag is later appended to the WebView user agent in autoLoginWebView.
		AShared.getInstance().isTablet = DeviceUtils.isTablet(LauncherActivity.this);

		// A getNetWorkCheck value of zero is treated as offline throughout this class: the version
		// request is skipped and the launch proceeds on local data only.
		if (AShared.getInstance().getNetWorkCheck() != 0) {
			checkAppVersion();
		} else {
			bCheckVersion = true; // offline: no version check
			checkFile();
			goToLogin();
		}

		// Thumbnails are cached in the Highlights/Thumbnail folder under the cache directory
		// chosen by StorageUtils.
		File cacheLocation = new File(StorageUtils.getCacheDirectory(this), "/Highlights/Thumbnail/");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The values are stored crosswise: AShared.width receives heightPixels and AShared.height
		// receives widthPixels, and memoryCacheExtraOptions below takes them in the same (height,
		// width) order.
		AShared.getInstance().width = height;
		AShared.getInstance().height = width;


		// Configures the shared ImageLoader: decoded images in memory are bounded by the display
		// size, three threads below normal priority serve the newest requests first (LIFO), memory
		// uses an LRU cache of 40 × 1024 × 1024 = 41,943,040 bytes, and files go to the disk cache
		// at cacheLocation with hash-based names.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(height, width)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(40 * 1024 * 1024))
				.memoryCacheSize(40 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.discCache(new UnlimitedDiscCache(cacheLocation))
				.discCacheSize(300 * 1024 * 1024)//第二緩冲區300M
				.discCacheFileCount(1000) //最大緩存1000個文件
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(this))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config); //initial ImageLoader

		// ask once to ignore battery optimizations
		if(highlightsPref.getString("baiduPopupCheck",null) == null){

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent();
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if(!pm.isIgnoringBatteryOptimizations(packageName)) {
					SharedPreferences.Editor ed = highlightsPref.edit();
					ed.putString("baiduPopupCheck","true");
					ed.commit();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * Sets bCheckPermission at once if both audio permissions are held; otherwise it requests them
	 * with request code 1 and leaves the flag for onRequestPermissionsResult.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(
							Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
				bCheckPermission = true;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
						1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Grant and denial continue the launch the same way; a grant only adds the log line. If
		// the version check is still running, goToLogin returns without navigating and the version
		// task's callback calls it again.
		if (grantResults.length > 0 && requestCode == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			// Permission has been granted.
			log.i(AShared.getInstance().TAG, "Permission is granted_onRequestPermissionResult");
			bCheckPermission = true;
			checkFile();
			goToLogin();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Permission request was denied; continue anyway.
				bCheckPermission = true;
				checkFile();
				goToLogin();
			}
		}
	}

	private void checkNetwork() {
		NetworkUtil.getConnectivityStatusString(getApplicationContext());
	}

	/**
	 * Removes downloads whose stored dates are too old. Each of the three lists (bookcode,
	 * AssignCode, videoCode) is a comma-separated list of codes, and each code's record is a
	 * string with fields separated by ",/". For every expired item it appends a delete entry to
	 * the JSON log in book_deleteRecode, deletes the item's cache folder, removes the code from
	 * the list and drops its record, committing after each step; when online the log is then
	 * handed to DeleteLogAsyncTask.
	 */
	private void checkFile() {
		String tStartDayforCompare = AShared.getInstance().getTodayDate().split(" ")[0]; //yyyy-mm-dd
		String tStartDay = AShared.getInstance().getTodayDate(); //yyyy-mm-dd hh:mm:ss
		String[] temp = tStartDayforCompare.split("-");
		String cacheDir = getCacheDir().getAbsolutePath() + "/Highlights/";
		String memberCode = pref.getString("memberCode", "");
		String userID = pref.getString("ID", "");

		JSONObject temInfo = new JSONObject();
		JSONObject itemInfo = new JSONObject();
		JSONArray itemAr = new JSONArray();

		// One try wraps all three passes, so a malformed record (too few ",/" fields or a
		// non-numeric date part) ends every remaining pass; the upload step after the catch still
		// runs.
		try {
			if (!pref.getString("bookcode", "").equals("")) {
				String tempAll = pref.getString("bookcode", "");
				// split(",") drops trailing empty strings, so a list ending in a comma yields no
				// empty code.
				String[] tempAl = pref.getString("bookcode", "").split(",");
				String[] nowdate = tStartDayforCompare.split("-");
				for (int i = 0; i < tempAl.length; i++) {
					Map<String, String> oldMap = new HashMap<String, String>();
					String tmpString = pref.getString(tempAl[i], "");
					// The log is reread on every iteration because the previous iteration may have
					// just committed a new version; when it exists, its item array replaces itemAr
					// so the new entry is appended to the stored history.
					String myRecode = pref.getString("book_deleteRecode", "");
					JSONObject myRecodeJson = null;
					try {
						if (!myRecode.equals("")) {
							myRecodeJson = new JSONObject(myRecode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (tmpString != null && !tmpString.equals("")) {
						String[] temp1 = tmpString.split(",/");
						// Book records keep the registration timestamp at field 11 and the cache
						// folder name at field 0.
						String temp2 = temp1[11]; // reg_date
						String[] temp3 = temp2.split(" ")[0].split("-");

						int diffYears = StringUtils.GetDifferenceOfDate(Integer.parseInt(nowdate[0]),
								Integer.parseInt(nowdate[1]), Integer.parseInt(nowdate[2]), Integer.parseInt(temp3[0]),
								Integer.parseInt(temp3[1]), Integer.parseInt(temp3[2]));

						// A book is expired when GetDifferenceOfDate, given today first and the
						// registration date second, returns more than 7.
						if (diffYears > 7) {
							itemInfo.put("mu_cd", memberCode);
							itemInfo.put("token", deviceID);
							itemInfo.put("project_sn", tempAl[i]);
							itemInfo.put("content_type", "1");
							if (AShared.getInstance().getNetWorkCheck() != 0) {
								itemInfo.put("network_state", "online");
							} else {
								itemInfo.put("network_state", "offline");
							}
							itemInfo.put("reading_type", "1");
							itemInfo.put("action_type", "delete");
							itemInfo.put("reg_date", tStartDay);

							if (myRecode.equals("")) {
								itemAr.put(itemInfo);
							} else {
								itemAr = myRecodeJson.getJSONArray("item");
								itemAr.put(itemInfo);
							}

							temInfo.put("recode_type", "BookDownloadLog");
							temInfo.put("id", userID);
							temInfo.put("item", itemAr);

							// The log entry is committed before the folder is deleted, so the
							// deletion is recorded even if DeleteDirectory throws.
							editor.putString("book_deleteRecode", temInfo.toString());
							editor.commit();

							AShared.getInstance().DeleteDirectory(cacheDir + temp1[0]);
							// Removes one list entry by wrapping the list in commas: for tempAll
							// "12,34,56," and code "34", ",12,34,56," becomes ",12,56," and
							// substring(1) leaves "12,56,". tempAl was split before the loop, so
							// later iterations still walk every original code.
							tempAll = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1);
							editor.putString("bookcode", tempAll);
							editor.commit();
							// The book's record is keyed by the bare code, unlike the prefixed
							// assignment and video records.
							editor.remove(tempAl[i] + "");
							editor.commit();
						}
					}
				}
			}

			if (!pref.getString("AssignCode", "").equals("")) {
				String tempAll = pref.getString("AssignCode", "");
				String[] tempAl = pref.getString("AssignCode", "").split(",");
				String[] nowdate = tStartDayforCompare.split("-");
				for (int i = 0; i < tempAl.length; i++) {
					Map<String, String> oldMap = new HashMap<String, String>();
					// Assignment records are keyed "assign_" + code, and the part of the code
					// before "_" is the book number sent as project_sn; field 9 is the
					// registration timestamp, field 12 the recommendation code and field 16 the
					// end date in year-month-day form.
					String tmpString = pref.getString("assign_" + tempAl[i], "");
					String myRecode = pref.getString("book_deleteRecode", "");
					JSONObject myRecodeJson = null;
					try {
						if (!myRecode.equals("")) {
							myRecodeJson = new JSONObject(myRecode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (tmpString != null && !tmpString.equals("")) {
						String[] temp1 = tmpString.split(",/");
						String temp2 = temp1[9]; // reg_date
						String[] temp3 = temp2.split(" ")[0].split("-");

						int diffYears = StringUtils.GetDifferenceOfDate(Integer.parseInt(nowdate[0]),
								Integer.parseInt(nowdate[1]), Integer.parseInt(nowdate[2]), Integer.parseInt(temp3[0]),
								Integer.parseInt(temp3[1]), Integer.parseInt(temp3[2]));

						String temp16 = temp1[16]; // edate

						String[] temp17 = temp16.split("-");
						int diffYears2 = StringUtils.GetDifferenceOfDate(Integer.parseInt(nowdate[0]),
								Integer.parseInt(nowdate[1]), Integer.parseInt(nowdate[2]),
								Integer.parseInt(temp17[0]), Integer.parseInt(temp17[1]), Integer.parseInt(temp17[2]));

						// An assignment is removed when GetDifferenceOfDate against its end date
						// is above zero, or otherwise when its registration difference exceeds 7;
						// both branches log, check the folder and update the list identically.
						if (diffYears2 > 0) {
							itemInfo.put("mu_cd", memberCode);
							itemInfo.put("token", deviceID);
							itemInfo.put("project_sn", tempAl[i].split("_")[0]);
							itemInfo.put("content_type", "1");
							if (AShared.getInstance().getNetWorkCheck() != 0) {
								itemInfo.put("network_state", "online");
							} else {
								itemInfo.put("network_state", "offline");
							}
							itemInfo.put("reading_type", "2");
							itemInfo.put("t_recommend_cd", temp1[12]);
							itemInfo.put("action_type", "delete");
							itemInfo.put("reg_date", tStartDay);

							if (myRecode.equals("")) {
								itemAr.put(itemInfo);
							} else {
								itemAr = myRecodeJson.getJSONArray("item");
								itemAr.put(itemInfo);
							}

							temInfo.put("recode_type", "BookDownloadLog");
							temInfo.put("id", userID);
							temInfo.put("item", itemAr);

							editor.putString("book_deleteRecode", temInfo.toString());
							editor.commit();

							// the folder, named by the title, goes once no other assignment of this book is left
							String[] others = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1).split(",");
							for (int i2 = 0; i2 < others.length; i2++) {
								String comp = others[i2].split("_")[0];
								if (!tempAl[i].split("_")[0].equals(comp)) {
									if (i2 == others.length - 1) {
										AShared.getInstance().DeleteDirectory(cacheDir + "Assignment/" + temp1[0]);
									}
								} else {
									break;
								}
							}

							tempAll = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1);
							editor.putString("AssignCode", tempAll);
							editor.commit();
							editor.remove("assign_" + tempAl[i] + "");
							editor.commit();
						} else {
							// Same logging, shared-folder check and list removal as the end-date
							// branch above, triggered by registration age instead.
							if (diffYears > 7) {
								itemInfo.put("mu_cd", memberCode);
								itemInfo.put("token", deviceID);
								itemInfo.put("project_sn", tempAl[i].split("_")[0]);
								itemInfo.put("content_type", "1");
								if (AShared.getInstance().getNetWorkCheck() != 0) {
									itemInfo.put("network_state", "online");
								} else {
									itemInfo.put("network_state", "offline");
								}
								itemInfo.put("reading_type", "2");
								itemInfo.put("t_recommend_cd", temp1[12]);
								itemInfo.put("action_type", "delete");
								itemInfo.put("reg_date", tStartDay);

								if (myRecode.equals("")) {
									itemAr.put(itemInfo);
								} else {
									itemAr = myRecodeJson.getJSONArray("item");
									itemAr.put(itemInfo);
								}

								temInfo.put("recode_type", "BookDownloadLog");
								temInfo.put("id", userID);
								temInfo.put("item", itemAr);

								editor.putString("book_deleteRecode", temInfo.toString());
								editor.commit();

								// the folder, named by the title, goes once no other assignment of this book is left
								String[] others = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1).split(",");
								for (int i2 = 0; i2 < others.length; i2++) {
									String comp = others[i2].split("_")[0];
									if (!tempAl[i].split("_")[0].equals(comp)) {
										if (i2 == others.length - 1) {
											AShared.getInstance().DeleteDirectory(cacheDir + "Assignment/" + temp1[0]);
										}
									} else {
										break;
									}
								}

								tempAll = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1);
								editor.putString("AssignCode", tempAll);
								editor.commit();
								editor.remove("assign_" + tempAl[i] + "");
								editor.commit();
							}
						}
					}
				}
			}

			if (!pref.getString("videoCode", "").equals("")) {
				String tempAll = pref.getString("videoCode", "");
				String[] tempAl = pref.getString("videoCode", "").split(",");
				String[] nowdate = tStartDayforCompare.split("-");
				for (int i = 0; i < tempAl.length; i++) {
					Map<String, String> oldMap = new HashMap<String, String>();
					// Video records are keyed "video_" + code; field 4 holds the registration
					// timestamp and field 6 the folder name under video/. The code itself is
					// logged as animation_sn with content_type 2.
					String tmpString = pref.getString("video_" + tempAl[i], "");
					String myRecode = pref.getString("book_deleteRecode", "");
					JSONObject myRecodeJson = null;
					try {
						if (!myRecode.equals("")) {
							myRecodeJson = new JSONObject(myRecode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (tmpString != null && !tmpString.equals("")) {
						String[] temp1 = tmpString.split(",/");
						String temp2 = temp1[4]; // reg_date
						String[] temp3 = temp2.split(" ")[0].split("-");

						int diffYears = StringUtils.GetDifferenceOfDate(Integer.parseInt(nowdate[0]),
								Integer.parseInt(nowdate[1]), Integer.parseInt(nowdate[2]), Integer.parseInt(temp3[0]),
								Integer.parseInt(temp3[1]), Integer.parseInt(temp3[2]));

						if (diffYears > 7) {
							itemInfo = new JSONObject(); // none of a book's or an assignment's fields
							itemInfo.put("mu_cd", memberCode);
							itemInfo.put("token", deviceID);
							itemInfo.put("animation_sn", tempAl[i]);
							itemInfo.put("content_type", "2");
							if (AShared.getInstance().getNetWorkCheck() != 0) {
								itemInfo.put("network_state", "online");
							} else {
								itemInfo.put("network_state", "offline");
							}
							itemInfo.put("reading_type", "1");
							itemInfo.put("action_type", "delete");
							itemInfo.put("reg_date", tStartDay);

							if (myRecode.equals("")) {
								itemAr.put(itemInfo);
							} else {
								itemAr = myRecodeJson.getJSONArray("item");
								itemAr.put(itemInfo);
							}

							temInfo.put("recode_type", "BookDownloadLog");
							temInfo.put("id", userID);
							temInfo.put("item", itemAr);

							editor.putString("book_deleteRecode", temInfo.toString());
							editor.commit();

							AShared.getInstance().DeleteDirectory(cacheDir + "video/" + temp1[6]);
							tempAll = ("," + tempAll).replace("," + tempAl[i] + ",", ",").substring(1);
							editor.putString("videoCode", tempAll);
							editor.commit();
							editor.remove("video_" + tempAl[i] + "");
							editor.commit();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only when online is the accumulated delete log handed to DeleteLogAsyncTask; offline it
		// stays in book_deleteRecode for a later run of this method.
		if (AShared.getInstance().getNetWorkCheck() != 0) {
			String deleteLog = pref.getString("book_deleteRecode", "");
			if (!deleteLog.equals("")) {
				new DeleteLogAsyncTask().execute(deleteLog);
			}
		}
	}

	/**
	 * Completion continues in checkAppVersionAsyncTask.onPostExecute, which sets bCheckVersion and
	 * calls goToLogin when no update is needed.
	 */
	private void checkAppVersion() {
		new checkAppVersionAsyncTask().execute();
	}

	/**
	 * Does nothing until both gating flags are true, so each path that finishes one of the checks
	 * calls it. It sends the user to LoginActivity after 3.5 s when privacy consent is missing
	 * (empty or "N") or no user ID is stored; otherwise, online, it uploads queued read records
	 * and starts the login chain, and offline it appends a login entry to loginRecode and opens
	 * MainActivity after 3.5 s.
	 */
	private void goToLogin() {

		deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		String loginRecord = pref.getString("loginRecode", "");
		String todayDate = AShared.getInstance().getTodayDate();

		if (bCheckPermission && bCheckVersion) {

			String privacy = highlightsPref.getString("PRIVACY_CHECK", "");

			if (AShared.getInstance().getNetWorkCheck() != 0) {
				if (privacy == null || privacy.isEmpty() || privacy.equals("") || privacy.equals("N")) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// LANGUAGE CHANGES
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);

							Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
						}
					}, 3500);
				} else {
					if (user_id == null || user_id.isEmpty() || user_id.equals("")) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// LANGUAGE CHANGES
								AShared.CheckState("EN", "Launcher",LauncherActivity.context);

								Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
								startActivity(i);
								finish();
							}
						}, 3500);
					} else {
						// Read-history uploads are started without waiting for them; the login
						// request runs alongside.
						String bookReadRecord = pref.getString("book_readRecode", "");
						if (!bookReadRecord.equals("")){
							new sendBookReadDataAsyncTask().execute(bookReadRecord);
						}

						String videoReadRecord = pref.getString("video_readRecode", "");
						if (!videoReadRecord.equals("")){
							new sendVideoReadDataAsyncTask().execute(videoReadRecord);
						}

						// A queued offline login record is uploaded first; sendLoginDataAsyncTask
						// then starts LauncherLoginAsyncTask itself whatever the upload's result,
						// so one login request follows in either branch.
						if (!loginRecord.equals("")){
							new sendLoginDataAsyncTask().execute(loginRecord);
						}else{
							new LauncherLoginAsyncTask().execute(user_id, user_pass, deviceID);
						}
					}
				}
			} else {
				// offline: without privacy consent go to the login page
				if (privacy == null || privacy.isEmpty() || privacy.equals("")  || privacy.equals("N")) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// LANGUAGE CHANGES
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);

							Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
						}
					}, 3500);

				}

				// offline with a stored user: record the login locally and go to the main page
				else {
					if (user_id == null || user_id.isEmpty() || user_id.equals("")) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// LANGUAGE CHANGES
								AShared.CheckState("EN", "Launcher",LauncherActivity.context);

								Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
								startActivity(i);
								finish();
							}
						}, 3500);
					} else {
						editor = pref.edit();
						// The offline login log has the shape
						// {"recode_type":"login","id":…,"item":[{"login_date":…,"token":…}]}; a
						// new record is built when none is stored, otherwise one item is appended
						// to the stored array.
						if (loginRecord.equals("")){
							JSONObject obj = null;
							try{
								obj = new JSONObject();
								JSONArray mArray = new JSONArray();
								JSONObject mObj = new JSONObject();
								mObj.put("login_date", todayDate);
								mObj.put("token", deviceID);
								mArray.put(mObj);
								obj.put("recode_type", "login");
								obj.put("id", pref.getString("ID", ""));
								obj.put("item", mArray);

							}catch(JSONException e){
								e.printStackTrace();
							}
							editor.putString("loginRecode", ""+obj.toString());
						}else{
							try{
								JSONObject mJsonObject = new JSONObject(loginRecord);
								JSONArray mArray = mJsonObject.getJSONArray("item");
								JSONObject mObj = new JSONObject();

								mObj.put("login_date", todayDate);
								mObj.put("token", deviceID);

								mArray.put(mObj);
								editor.putString("loginRecode", mJsonObject.toString());
							}catch(JSONException ex){
								ex.printStackTrace();
							}
						}
						editor.commit();

						// Any stored language other than CN, including an empty value, selects EN.
						String userLang = pref.getString("sUserLang", "");
						if(userLang.equals("CN")) {
							AShared.CheckState("CN", "Launcher",LauncherActivity.context);
						} else if(userLang.equals("EN")) {
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);
						} else {
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);
						}

						new Handler().postDelayed(new Runnable() {
							public void run() {
								Intent i = new Intent(LauncherActivity.this, MainActivity.class);
								startActivity(i);
								finish();
							}
						}, 3500);
					}
				}
			}
		}
	}

	/**
	 * Signs the member into the web site inside an invisible WebView by posting mu_cd, token and
	 * version as a form; the first page that finishes while the progress dialog is up opens
	 * MainActivity 3.5 s later. It posts only when the member code, device ID and latest version
	 * are all nonempty; a missing version shows the server-check alert and finishes, while a
	 * missing code or device ID with a version present leaves the screen as it is.
	 */
	private void autoLoginWebView(String userID) {
		webView = findViewById(R.id.WebView_login_main);
		WebSettings websettings = webView.getSettings();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // extend javascript window
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);// 設置此 webView 不使用快取機制
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true); // 對本機檔案的文件存取權限
		webView.setWebChromeClient(new WebChromeClient());
		String userAgent = webView.getSettings().getUserAgentString();
		// The user agent gets "/APP_HLL_ANDROID/Tablet_" plus the tablet flag appended, e.g.
		// ending in "/APP_HLL_ANDROID/Tablet_false" on a phone.
		String newUserAgent = userAgent + "/APP_HLL_ANDROID/Tablet_" + AShared.getInstance().isTablet; // setting USER_AGENT
		webView.getSettings().setUserAgentString(newUserAgent);
		websettings.setTextZoom(100); // 字體放大功能取消

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Showing the dialog here is what lets onPageFinished navigate once the page is
				// done.
				if (!progressBar.isShowing()) {
					progressBar.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) { // WebView 正常load 結束後
				// Only a finish while the dialog is up opens MainActivity; onPause also dismisses
				// the dialog, so a page finishing after the activity was paused does not navigate.
				if(progressBar.isShowing()) {
					progressBar.dismiss();
					new Handler().postDelayed( new Runnable () {
						public void run () {
							Intent i = new Intent(LauncherActivity.this, MainActivity.class);
							startActivity(i);
							finish();
						}
					}, 3500);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (progressBar.isShowing()) {
					progressBar.show();
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel(); // do not load pages with an invalid certificate
			}

			// Returning true keeps this WebView from loading any navigation the posted page
			// starts.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});

		// post parameters are URL-encoded as UTF-8
		String postData = null;
		try {
			// Each value is URL-encoded so characters such as "&" or "=" inside it cannot split
			// the form fields.
			postData = "mu_cd=" + URLEncoder.encode(userID, "UTF-8") + "&token=" + URLEncoder.encode(deviceID, "UTF-8") + "&version=" + URLEncoder.encode(appLastVersion, "UTF-8");
		} catch (Exception e) {
		}
		if (!userID.equals("") && !deviceID.equals("") && !appLastVersion.equals("")) {
			// h5 server
			webView.postUrl(AShared.getInstance().baseUrl_App_member + "login/loginActionFromApp?", postData.getBytes());
			webView.setVisibility(View.INVISIBLE);
		} else if (appLastVersion.equals("")) { // no version from the portal: its login page needs one
			ccAlertOne = new CCAlertOne(LauncherActivity.this,
					LauncherActivity.this.getResources().getString(R.string.alert_title_server_check),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							ccAlertOne.dismiss();
							finish();
						}
					});
			ccAlertOne.show();
		}

	}

	/**
	 * These getters feed the login request in LauncherLoginAsyncTask; each returns its Build
	 * field, or "none" if reading it throws.
	 */
	public String getDeviceModel () {
		try {
			return Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}

	public String getDeviceManufacturer () {
		try {
			return Build.MANUFACTURER;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}

	public String getVesrionRelease () {
		try {
			return Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}

	/**
	 * Returns the fixed string "1.0.12", not the installed version read into appVersion; together
	 * with getAppVersionCode's "20" it forms the app_version value "1.0.12(20)".
	 */
	public String getAppVersion() {
		try {
			return "1.0.12";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "none";
	}

	public String getAppVersionCode() {
		try {
			return "20";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}
    /**
     * Returns the first IPv4 address that is not loopback, in the order the interfaces and their
     * addresses are enumerated, or null when none exists or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();
            while (nilist.hasMoreElements())
            {
                Enumeration<InetAddress> ialist = nilist.nextElement().getInetAddresses();
                while (ialist.hasMoreElements()){
                    InetAddress address = ialist.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                    {
                        return address.getHostAddress();
                    }
                }

            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

	// Async Fetch App Version Info from Server
	public class checkAppVersionAsyncTask extends AsyncTask<String, Void, Void> {

		String text = "";
		private JSONParser jsonParser = new JSONParser();

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... arg0) {

			Map<String, String> map = new HashMap<String, String>();
			JSONObject mObj = new JSONObject();
			try {
				mObj.put("VersionInfo", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Requests are sent as a single form field "highlights" holding the JSON encrypted by
			// Security.encrypt; the login and offline-login tasks use the same envelope.
			map.put("highlights", Security.encrypt(mObj.toString(), "REPLACE_WITH_KEY"));
			JSONObject json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "versioncheckapp", "POST",
					map); // return json data
			if (json != null) {
				try {
					// The response nests JSON inside strings: "info" is JSON text holding "sUrl"
					// and "result", and "result" is further JSON text holding "VersionInfo". Any
					// missing level throws and is swallowed, leaving appLastVersion and
					// downloadUrl as they were.
					String infomationString = json.getString("info");
					JSONObject mJsonObject = new JSONObject(infomationString);
					String resultString = mJsonObject.getString("result");
					JSONObject resultObject = new JSONObject(resultString);
					String downloadUrlString = mJsonObject.getString("sUrl");
					appLastVersion = resultObject.getString("VersionInfo"); // last_apk_version
					downloadUrl = downloadUrlString;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			log.i(" === app check ===", appVersion + ", " + appLastVersion + ", " + (StringUtils.compareVersions(appVersion, appLastVersion) < 0));
			log.i("app_packagename : ", getPackageName() );
			// When StringUtils.compareVersions ranks the installed version below the server's, the
			// launch stops here: bCheckVersion stays false, so goToLogin never navigates, and the
			// alert's button opens the update source and finishes.
			if (StringUtils.compareVersions(appVersion, appLastVersion) < 0) {
				ccAlertOne = new CCAlertOne(LauncherActivity.this,
						LauncherActivity.this.getResources().getString(R.string.alert_app_update),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								ccAlertOne.dismiss();

								if(downloadUrl.startsWith("market://")){
									Uri uri = Uri.parse("market://details?id=" + getPackageName());
									Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
									myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(myAppLinkToMarket);
								}else{
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(downloadUrl)); //下載LINK
									startActivity(intent);
								}
								finish();
							}
						});
				ccAlertOne.show();
			} else {
				bCheckVersion = true;
				goToLogin();
			}
		}
	}

	/**
	 * Takes (id, password, device ID), posts them with app and device details to the loginhybrid
	 * endpoint, and returns the response JSON as text, or an empty string when no JSON came back.
	 */
	public class LauncherLoginAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			if (!progressBar.isShowing()) {
				progressBar.show();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... login) {

			String response = "";
			String login_date = AShared.getInstance().getTodayDate();

			JSONObject jsonObjSend = new JSONObject();
			try {
				jsonObjSend.put("id", login[0]);
				jsonObjSend.put("pw", login[1]);
				jsonObjSend.put("login_date", login_date);
				jsonObjSend.put("app_version", getAppVersion() + "(" + getAppVersionCode() + ")");
				jsonObjSend.put("model", getDeviceManufacturer() + "|" + getDeviceModel());
				jsonObjSend.put("os_version", getVesrionRelease());
				// A null device ID is replaced by the literal token "1234".
				if (login[2] != null)
					jsonObjSend.put("token", login[2]); // device id
				else
					jsonObjSend.put("token", "1234");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, String> map = new HashMap<String, String>();

			map.put("highlights", Security.encrypt(jsonObjSend.toString(), "REPLACE_WITH_KEY"));
			JSONObject json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "loginhybrid", "POST",
					map);

			try {
				response = (json != null) ? json.toString() : "";
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Results go to the preferences file of AShared's current user ID, which onCreate set
			// to the stored or deep-link user.
			SharedPreferences loginPref = getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
			Editor editor = loginPref.edit();

			// An empty result means no JSON came back; the alert's button finishes the activity.
			if (result == null || result.equals("")) {
				ccAlertOne = new CCAlertOne(LauncherActivity.this,
						LauncherActivity.this.getResources().getString(R.string.alert_title_server_check),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								ccAlertOne.dismiss();
								finish();
							}
						});
				ccAlertOne.show();

			} else {
				try {
					String code = "";
					String message = "";

					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getString("code");
					message = jsonObj.getString("msg");

					// Code "0004" is the success path: the profile fields in "info" (JSON text)
					// are stored, each read with getString, so a missing field throws and the
					// catch below ends the handling.
					if (code.equals("0004")) {
						String infoString = jsonObj.getString("info");
						JSONObject mJsonObj = new JSONObject(infoString);

						editor.putString("ID", user_id);
						editor.putString("PW", user_pass);
						editor.putString("memberCode", mJsonObj.getString("memberCode"));
						editor.putString("memberClassCode", mJsonObj.getString("memberClassCode"));
						editor.putString("memberLevel", mJsonObj.getString("memberLevel"));
						editor.putString("schoolCode", mJsonObj.getString("schoolCode"));
						editor.putString("schoolId", mJsonObj.getString("schoolId"));
						editor.putString("LevelType", mJsonObj.getString("LevelType"));
						editor.putString("USE_KIND", mJsonObj.getString("USE_KIND"));
						editor.putString("LEVELTEST_CHECK", mJsonObj.getString("LEVELTEST_CHECK"));
						editor.putString("PW_CHECK", mJsonObj.getString("PW_CHECK"));
						editor.putString("INTERESTS_ACT", mJsonObj.getString("INTERESTS_ACT"));
						if (mJsonObj.getString("loginPath") != null)
							editor.putString("loginPath", mJsonObj.getString("loginPath"));
						else
							editor.putString("loginPath", "");

						// A stored personType of "B2B" replaces the server's couponType with "B";
						// personType is only read here, not written.
						if (loginPref.getString("personType", "").equals("B2B")) { // person type is B2B
							editor.putString("couponType", "B");
						} else {
							editor.putString("couponType", mJsonObj.getString("couponType"));
						}

						editor.putString("couponStart", mJsonObj.getString("couponStart"));
						editor.putString("couponEnd", mJsonObj.getString("couponEnd"));
						editor.putString("video_yn", mJsonObj.getString("video_yn"));
						editor.putString("assignmentYn", mJsonObj.getString("assignmentYn"));
						editor.putString("quiz_yn", mJsonObj.getString("quiz_yn"));
						editor.putString("sUserLang", mJsonObj.getString("sUserLang"));
						editor.commit();
						String memberClassCode = mJsonObj.getString("memberClassCode");
						if (!memberClassCode.equals("0") && memberClassCode != null) {
							memberClassCode.equals("");
						}
						if (progressBar != null && progressBar.isShowing()) {
							progressBar.dismiss();
						}

						// LANGUAGE CHANGES
						String userLang = mJsonObj.getString("sUserLang");
						if(userLang.equals("CN")) {
							AShared.CheckState("CN", "Launcher",LauncherActivity.context);
						} else if(userLang.equals("EN")) {
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);
						} else {
							AShared.CheckState("EN", "Launcher",LauncherActivity.context);
						}

						// A first app login without a deep link goes to LoginActivity; otherwise
						// expired downloads are pruned and the web login runs with the member code
						// just stored.
						if (mJsonObj.getString("login_first_app_yn").equals("Y") && !ssoLoginTF) { // first app login without SSO goes to the intro page
							try {
								autoLoginFirst = true;
								new Handler().postDelayed(new Runnable() {
									public void run() {
										// LANGUAGE CHANGES
										AShared.CheckState("EN", "Launcher",LauncherActivity.context);
										// open LoginActivity for intro page
										Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
										startActivity(i);
										finish();
									}
								}, 3500);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							checkFile();
							user_code = loginPref.getString("memberCode", "");
							autoLoginWebView(user_code);
						}
					} else { // if !=0004 jumpout message and stop process
						// An empty code leaves the screen unchanged, with the progress dialog from
						// onPreExecute still shown.
						if (!code.equals("")) {
							if (code.equals("0005") || code.equals("0015") || code.equals("0016")
									|| code.equals("0017") || code.equals("0018") || code.equals("0019")
									|| code.equals("0020")) { // these codes clear the stored login
								if (progressBar != null && progressBar.isShowing()) {
									progressBar.dismiss();
								}
								ccAlertOne = new CCAlertOne(LauncherActivity.this, message, new OnClickListener() {
									@Override
									public void onClick(View v) {
										// On confirmation the global ID is blanked and this user's
										// ID is set to "none", with the password and profile keys
										// emptied; editor here is the task's local one, bound to
										// loginPref, not the activity field.
										Editor globalEditor = highlightsPref.edit();
										globalEditor.putString("ID", "");
										globalEditor.commit();

										editor.putString("ID", "none");
										editor.putString("PW", "");
										editor.putString("memberCode", "");
										editor.putString("memberClassCode", "");
										editor.putString("memberLevel", "");
										editor.putString("schoolCode", "");
										editor.putString("couponType", "");
										editor.putString("couponStart", "");
										editor.putString("couponEnd", "");
										editor.putString("LevelType", "");
										editor.putString("USE_KIND", "");
										editor.putString("PW_CHECK", "");
										editor.putString("INTERESTS_ACT", "");
										editor.commit();

										ccAlertOne.dismiss();

										finish();
									}
								});
								ccAlertOne.show();
							} else { // 其他狀況皆直接彈跳訊息
								if (progressBar != null && progressBar.isShowing()) {
									progressBar.dismiss();
								}
								ccAlertOne = new CCAlertOne(LauncherActivity.this, message,
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												ccAlertOne.dismiss();

												finish();
											}
										});
								ccAlertOne.show();
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Uploads the queued offline login log (JSON text) to the offlinelogin endpoint and then,
	 * whatever the outcome, starts LauncherLoginAsyncTask with the stored credentials.
	 */
	public class sendLoginDataAsyncTask extends AsyncTask<String, String, String> {


		@Override
		protected String doInBackground(String... offLineData) {
			String accepted = "";
			JSONObject obj1 = null;
			try {
				obj1 = new JSONObject(offLineData[0]);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("highlights", Security.encrypt(obj1.toString(), "REPLACE_WITH_KEY"));
			JSONObject json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "offlinelogin", "POST",
					map); // return json data

			if (json != null) {
				String code = "";
				try {
					code = json.getString("code");
					// Codes 0000 and 0002 mark the log as accepted and onPostExecute clears it;
					// 0001 returns an array in "info" that becomes the stored log's item array;
					// any other code or a missing response keeps the log as it is.
					if (code.equals("0000")) {
						accepted = "Y";
					} else if (code.equals("0001")) {
						accepted = "N";
						JSONArray mJsonArray = null;
						JSONObject loginRecord = null;
						try {
							loginRecord = new JSONObject();
							mJsonArray = json.getJSONArray("info");

							loginRecord.put("recode_type", "login");
							loginRecord.put("id", pref.getString("ID",""));
							loginRecord.put("item", mJsonArray);

						} catch (JSONException mE) {
							mE.printStackTrace();
						}

						editor.putString("loginRecode", ""+loginRecord.toString());
						editor.commit();
					} else if (code.equals("0002")) {
						accepted = "Y";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return accepted;
		}

		@Override
		protected void onPostExecute(String result) {
			// result is never null: it starts as "" and is only ever set to "Y" or "N".
			if (result.equals("Y")) {
				editor.putString("loginRecode", "");
				editor.commit();
			}
			new LauncherLoginAsyncTask().execute(user_id, user_pass, deviceID);

		}

	}

	@Override
	protected void onPause() {
		if (webView != null) {
			// WebView timers are process-wide, so pausing them here halts JavaScript timers of
			// every WebView until onResume resumes them.
			webView.pauseTimers();
		}
		if(progressBar.isShowing()) {
			progressBar.dismiss();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate; System.gc is only a hint to the
		// runtime.
		super.onDestroy();
		System.gc();
		unregisterReceiver(receiver);
	}
}
