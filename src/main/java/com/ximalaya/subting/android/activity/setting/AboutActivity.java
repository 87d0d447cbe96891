/*
 * Shows the app's version name and a three-row list whose first row checks the server for a newer
 * release and whose other rows open HelpActivity on one of two pages. UpgradeTask fetches the
 * version info off the main thread and turns it into a Message for uphandler. The handler shows a
 * toast, offers an optional upgrade handed to UpdateService, or forces a download on a worker
 * thread. During a forced download, progress and completion also come back through uphandler, and
 * completion launches the package installer. m_pDialog is shared between the forced-download path
 * and the handler.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.constants.ApnConstants;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关于
 *
 */
public class AboutActivity extends BaseActivity {

	private CornerListView aboutCornerListView;
	private TextView txt_version;
	/**
	 * The application context, not the activity, is what HttpUtil receives inside the background
	 * task.
	 */
	private Context mCt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		mCt = getApplicationContext();
		initUI();
	}
	
	private void initUI() {
		txt_version = (TextView) findViewById(R.id.txt_version);
		try {
			// If the package lookup fails, the stack trace is printed and the version TextView
			// keeps whatever text the layout gave it.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			txt_version.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		retButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		topTextView.setText(getString(R.string.setting_about));
		
		aboutCornerListView = (CornerListView) findViewById(R.id.about_list);
		// Each string in about_list becomes a one-key map under "aboutName", which SimpleAdapter
		// binds to about_name; rows keep array order, so the click positions below match the array
		// entries.
		List<Map<String, String>> deleteDialogData = new ArrayList<Map<String, String>>();
		String deleteDialogStrings[] = getResources().getStringArray(R.array.about_list);
		for (int i = 0; i < deleteDialogStrings.length; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("aboutName", deleteDialogStrings[i]);
			deleteDialogData.add(item);
		}
		SimpleAdapter mAdapter = new SimpleAdapter(this, deleteDialogData, R.layout.about_list, new String[] { "aboutName"},
				new int[] { R.id.about_name});
		aboutCornerListView.setAdapter(mAdapter);
		aboutCornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Position 0 starts a fresh UpgradeTask on every tap; positions 1 and 2 open
				// HelpActivity with flag 1 or 2, which picks the page it loads; any other position
				// does nothing.
				switch (position) {
				case 0:
					// 软件升级
					new AboutActivity.UpgradeTask().execute();
					break;
				case 1:
					// 关注新浪微博
					intent.setClass(AboutActivity.this, HelpActivity.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
					break;
				case 2:
					// 关注腾讯微博
					intent.setClass(AboutActivity.this, HelpActivity.class);
					intent.putExtra("flag", 2);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Only the forced-upgrade path creates this dialog, and the handler checks it for null before
	 * installing, so DOWN_OK launches the installer only after a forced download has shown it.
	 */
	public ProgressDialog m_pDialog;

	public class UpgradeTask extends
			AsyncTask<Void, Void, CheckVersionResult> {
		public UpgradeTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CheckVersionResult doInBackground(Void... params) {
			// Sends a GET with no parameters; the result is returned only when it parses and ret
			// is 0, while no response, a parse exception (swallowed) or a nonzero ret all yield
			// null.
			String requestUrl = ApiUtil.getApiHost() + "mobile/version";
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			String data = new HttpUtil(mCt)
					.executeGet(requestUrl, paramsMap);
			if (null != data) {
				try {
					CheckVersionResult response = JSON.parseObject(
							data, CheckVersionResult.class);
					if (response.ret == 0) {
						return response;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CheckVersionResult versionInfo) {
			// onPostExecute runs on the main thread; nothing is posted if the activity is already
			// finishing.
			if (AboutActivity.this == null || AboutActivity.this.isFinishing()) {
				return;
			}
			Message message = new Message();
			// A null result or a null or empty version becomes UPGRADE_NORMAL with no obj;
			// otherwise forceUpdate picks FORCE or ASK, and obj carries the version, download URL
			// and percent 0. For example, ret 0, version "3.0" and forceUpdate false gives
			// UPGRADE_ASK.
			if (versionInfo == null || versionInfo.version == null
					|| "".equalsIgnoreCase(versionInfo.version)) {
				message.what = ApnConstants.UPGRADE_NORMAL;
			} else {
				if (versionInfo.forceUpdate) {
					message.what = ApnConstants.UPGRADE_FORCE;
				} else {
					message.what = ApnConstants.UPGRADE_ASK;
				}
				message.obj = new MsgCarry(versionInfo.version,
						versionInfo.download, 0);
			}

			uphandler.sendMessage(message);
		}
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so messages posted
	 * from the download thread are handled on the UI thread. msg.obj is cast up front and is null
	 * for UPGRADE_NORMAL and empty messages, which is harmless because only the ASK, FORCE and
	 * PERCENT cases read mc.
	 */
	final Handler uphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MsgCarry mc = (MsgCarry) msg.obj;

			switch (msg.what) {
			case ApnConstants.UPGRADE_ASK:
				askVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl());
				break;

			case ApnConstants.UPGRADE_FORCE:
				forceVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl());
				break;

			case ApnConstants.UPGRADE_PERCENT:
				updateProgressDialog(mc.getPercent());
				break;

			case ApnConstants.DOWN_OK:
				if (m_pDialog != null) {
					m_pDialog.dismiss();
					// The downloaded file is opened with ACTION_VIEW and the APK MIME type, which
					// hands it to the system installer.
					Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(intent);
				}
				break;

			case ApnConstants.DOWN_ERROR:
				if (m_pDialog != null)
					m_pDialog.dismiss();
				break;

			case ApnConstants.UPGRADE_NORMAL:
				Toast.makeText(getApplicationContext(), "当前已是最新版本",
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	/**
	 * ask to update the version
	 */
	private void askVersionUpdate(String newVersion, String downloadUrl) {
		// The optional path shows no progress dialog; the APK name and URL go to UpdateService as
		// extras, and "下次再说" only closes the dialog.
		final String apkName = getApkName(newVersion);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("软件升级")
				.setMessage(newVersion + "版已经发布,快去体验新功能吧.")
				.setPositiveButton("升级新版",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								Intent intent = new Intent(AboutActivity.this,
										UpdateService.class);
								intent.putExtra("apk_name", apkName);
								intent.putExtra("download_url", downloadUrl);
								startService(intent);
							}
						})
				.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * 强制升级：下载时显示进度，下载完成后安装
	 */
	private void forceVersionUpdate(String newVersion, final String downloadUrl) {
		final String apkName = getApkName(newVersion);
		new AlertDialog.Builder(this)
				.setTitle("软件升级")
				.setMessage(newVersion + "版已经发布,需要升级后才能继续使用.")
				.setPositiveButton("升级",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// The horizontal progress dialog cannot be cancelled, so it stays
								// up until DOWN_OK or DOWN_ERROR dismisses it.
								m_pDialog = new ProgressDialog(AboutActivity.this);
								m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								m_pDialog.setTitle("软件升级");
								m_pDialog.setMessage("正在为您下载最新版本...");
								m_pDialog.setCancelable(false);
								m_pDialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										// createFile runs first, and only afterwards is the target
										// path read from UpgradeFileUtil.updateFile; any exception
										// posts DOWN_ERROR, which closes the progress dialog.
										try {
											UpgradeFileUtil.createFile(apkName);
											UpdateService.downloadFile(uphandler, downloadUrl, UpgradeFileUtil.updateFile.toString());
										} catch (Exception e) {
											uphandler.sendEmptyMessage(ApnConstants.DOWN_ERROR);
										}
									}
								}, "upgradeThread").start();
							}
						})
				.setNegativeButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						})
				.setCancelable(false).show();
	}

	/**
	 * 获取apk文件名
	 */
	private String getApkName(String newVersion) {
		// The APK name is the apk_name_prefix string followed by the version, so version "3.0"
		// gives that prefix plus "3.0".
		return getResources().getString(R.string.apk_name_prefix)
				+ newVersion;
	}

	/**
	 * 更新下载进度，到100时通知安装
	 */
	private void updateProgressDialog(int percent) {
		// Values outside 0 to 100, or a missing dialog, are ignored; at exactly 100 the install
		// goes through the handler by posting DOWN_OK instead of starting it directly.
		if (m_pDialog != null && percent >= 0 && percent <= 100) {
			m_pDialog.setProgress(percent);
			if (100 == percent) {
				uphandler.sendEmptyMessage(ApnConstants.DOWN_OK);
			}
		}
	}
}
