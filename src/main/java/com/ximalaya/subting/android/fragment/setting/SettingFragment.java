/*
 * Settings screen with three list sections, two on/off switches and a version check. The net,
 * alarm and about lists open other activities by row position; the history switch is stored in
 * preferences, and the server switch rewrites the shared AppConstants addresses. Tapping the
 * update row runs UpgradeTask, whose result goes as a message to uphandler, which shows an
 * optional or a forced update dialog. The forced path downloads on its own thread with uphandler
 * and m_pDialog tracking progress until the installer opens. onResume schedules a one-off storage
 * size readout that onPause cancels.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.adapter.setting.AboutSettingAdapter;
import com.ximalaya.subting.android.adapter.setting.AlarmAdapter;
import com.ximalaya.subting.android.adapter.setting.NetAdapter;
import com.ximalaya.subting.android.constants.ApnConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.SlipSwitch;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SettingFragment extends BaseFragment{
	/**
	 * Tapping this row starts a version check.
	 */
	public RelativeLayout updataLayout;
	/**
	 * Created only on the forced update path; DOWN_OK opens the installer only when it is
	 * non-null.
	 */
	public ProgressDialog m_pDialog;
	private CornerListView netListView;
	private NetAdapter netAdapter; 
	private CornerListView alarmListView;
	private AlarmAdapter alarAdapter; 
	private CornerListView aboutListView;
	private AboutSettingAdapter aboutAdapter; 
	/**
	 * Request code passed when opening UsedSpaceSizeAct.
	 */
	private static final int GO_SPACESIZE = 0xa2;
	private SlipSwitch historySwitch;
    private SlipSwitch radioSwitch;
    private TextView historyName;
    private TextView radioName;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated with no parent, so the root's XML layout params are not resolved against
		// container.
		fragmentBaseContainerView = inflater.inflate(R.layout.setting_layout, null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI must come first: initListener attaches to the views and adapters it sets up.
		initUI();
		initData();
		initListener();
	}
	private void initUI() {
		retButton = (ImageView) findViewById(R.id.back_img);
		int type = AppDataModelManage.getInstance().getType();
		// The back button shows only when the type from AppDataModelManage is 4 or more.
		if (type >= 4) {
			retButton.setVisibility(View.VISIBLE);
		} else {
			retButton.setVisibility(View.GONE);
		}
		
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		nextButton.setVisibility(View.INVISIBLE);
		topTextView.setText("设置");
		
		String[] netStrData = getResources().getStringArray(R.array.net_list);
		netListView = (CornerListView) findViewById(R.id.net_list);
		netAdapter = new NetAdapter(getActivity(), netStrData);
		netListView.setAdapter(netAdapter);
		
		alarmListView = (CornerListView) findViewById(R.id.alarm_list);
		String[] alarmStrData = getResources().getStringArray(R.array.alram_list);
		alarAdapter = new AlarmAdapter(getActivity(), alarmStrData);
		alarmListView.setAdapter(alarAdapter);
		
		String[] aboutoutStrData = getResources().getStringArray(R.array.aboutour_list);
		aboutListView = (CornerListView) findViewById(R.id.aboutsetting_list);
		aboutAdapter = new AboutSettingAdapter(getActivity(), aboutoutStrData);
		aboutListView.setAdapter(aboutAdapter);
		
		RelativeLayout httpLayout = (RelativeLayout)findViewById(R.id.http_switch_layout);
		radioSwitch = (SlipSwitch)findViewById(R.id.radio_switch);
		radioName = (TextView)findViewById(R.id.radio_name);
		
		radioSwitch.setImageResource(R.drawable.switch__bg_02, R.drawable.switch__bg_02, R.drawable.slip_tn_02);
		radioSwitch.setStr(new String[] {"ON","OFF"});
	    // A server address containing "test" marks the label offline and turns the switch off;
	    // otherwise the switch keeps its default state.
	    if(AppConstants.SERVER_NET_ADDRESS.contains("test")){
			radioName.setText("线下"+"::"+getString(R.string.version)+"::"+getString(R.integer.version_code));
			radioSwitch.setSwitchState(false);
		}
	    // The server switch row is hidden in every case.
	    httpLayout.setVisibility(View.GONE);
		
		historySwitch = (SlipSwitch)findViewById(R.id.history_switch);
		historyName = (TextView)findViewById(R.id.history_name);
		historySwitch.setImageResource(R.drawable.switch__bg_02, R.drawable.switch__bg_02, R.drawable.slip_tn_02);
		historySwitch.setStr(new String[] {"ON","OFF"});
		SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(getActivity());
		// With nothing stored yet, history recording defaults to on.
		boolean isSwitch = util.getBoolean("historySwitch", true);
		historySwitch.setSwitchState(isSwitch);
		
		updataLayout = (RelativeLayout) findViewById(R.id.updata__layout);
	}
	private void initData() {
		
	}
	private void initListener(){
		radioSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
					
			@Override
			public void onSwitched(boolean isSwitchOn) {		
			  // Each flip rewrites the static server addresses that later requests read, such as
			  // the URL RecommendAppListFragment builds per fetch, and records the choice under
			  // "isOnline".
			  if(isSwitchOn){
				  radioName.setText("线上"+"::"+getString(R.string.version)+"::"+getString(R.integer.version_code));
				  AppConstants.SERVER_NET_ADDRESS="http://mobile.audio-host.example/";
				  AppConstants.SERVER_NET_ADDRESS_NALI="http://app.audio-partner.example/";
				  SharedPreferencesUtil prefsUtil=SharedPreferencesUtil.getInstance(getActivity());
				  prefsUtil.saveBoolean("isOnline", true);
			      }else{
				  radioName.setText("线下"+"::"+getString(R.string.version)+"::"+getString(R.integer.version_code));
				  AppConstants.SERVER_NET_ADDRESS="http://test.audio-host.example/";
				  AppConstants.SERVER_NET_ADDRESS_NALI="http://app.test.audio-host.example/";
				  SharedPreferencesUtil prefsUtil=SharedPreferencesUtil.getInstance(getActivity());
				  prefsUtil.saveBoolean("isOnline", false);
			      }
			  }
		});
		
		historySwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				SharedPreferencesUtil prefsUtil=SharedPreferencesUtil.getInstance(getActivity());
				prefsUtil.saveBoolean("historySwitch", isSwitchOn);
			}
		});
		
		updataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task per tap, since an AsyncTask instance can execute only once.
				UpgradeTask task = new UpgradeTask();
				task.execute();
			}
		});
		
		netListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only the first net row reacts; the others do nothing.
				if(position == 0){
					Intent intent = new Intent(getActivity(),UsedSpaceSizeAct.class);
					startActivityForResult(intent, GO_SPACESIZE);
				}
			}
		});
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Row 0 opens the wake-up settings, row 1 the planned stop screen; other rows do
				// nothing.
				if(position == 0){
					Intent intent = new Intent(getActivity(),WakeUpSettingActivity.class);
					startActivity(intent);
				} else if(position == 1){
					Intent intent = new Intent(getActivity(),PlanTerminateActivity.class);
					startActivity(intent);
				}
			}
		});
		
		aboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent =new Intent();
				// Only the first about row reacts, reusing AlbumIntroActivity to show the about
				// text under the title passed as "name".
				switch (position) {
				case 0:
					intent = new Intent(getActivity(),AlbumIntroActivity.class);
					intent.putExtra("intro", getString(R.string.about_us));
					intent.putExtra("name", "关于");
					startActivity(intent);
					break;
				 default:
					break;
				}
			}
		});
	}
	private Timer timer;
	@Override
	public void onResume() {
		super.onResume();
		
		// A new one-shot timer fires after 500 ms; its work hops to the UI thread because it
		// updates views.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(netListView == null)
							return;
						// The first row of the net list holds the size label; it is null until the
						// list has laid out its rows.
						View v = netListView.getChildAt(0);
						if (v == null) {
							return;
						}
						// Each size is rounded to one decimal before summing and the sum rounded
						// again; for 1.24 and 2.36 this gives 1.2 + 2.4, a float near 3.6, shown
						// as "3.6M".
						float downloadSize = new BigDecimal(getDownloadSize()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
						float cachesSize = new BigDecimal(getCachesSize()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
						TextView tvSize = (TextView) v.findViewById(R.id.txt_spaceSize);
						tvSize.setText(new BigDecimal(downloadSize + cachesSize).setScale(1,BigDecimal.ROUND_HALF_UP) + "M");
					}
				});
			}
		}, 500);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops a readout that has not fired yet.
		if(timer != null){
			timer.cancel();
		}
	}
	/**
	 * 计算下载目录的大小
	 */
	private float getDownloadSize() {
		float result = 0;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File audioFileDir = new File(AppConstants.DOWNLOAD_DIR);
			
			// Only the directory's direct entries are summed; subdirectories are not descended.
			if (audioFileDir != null && audioFileDir.isDirectory()) {
				File[] files = audioFileDir.listFiles(); 
				for (File f : files) {
					result += f.length();
				}
			}
			// Bytes to megabytes (divide by 1024 twice); an unmounted card gives 0.
			result = result / 1024 / 1024;
		}
		return result;
	}	
    /**
     * 计算缓存目录与音频文件目录的大小
     */
    private float getCachesSize() {
		float result = 0; 
		String status = Environment.getExternalStorageState();
		//获取缓存目录大小
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(AppConstants.CACHE_DIR);
			if (cacheDir != null && cacheDir.isDirectory()) {
				File[] files = cacheDir.listFiles();
				//累计求和
				for (File f : files) {
					
					result += f.length();
				}
			} 
			
			//获取音频文件目录大小
			File incomeAudioFileDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
			if(incomeAudioFileDir != null && incomeAudioFileDir.isDirectory()){
				File[] files = incomeAudioFileDir.listFiles();
				
				for (File file : files) {
					String albumId= null;
					if(albumId != null && albumId.equalsIgnoreCase(file.getName()))
						continue;
					
					String noDownloadableAlbumId = null;
					if(noDownloadableAlbumId != null && noDownloadableAlbumId.equalsIgnoreCase(file.getName()))
						continue;
					
					//累计大小
					result += file.length();
				}
			}
			
			// Same bytes-to-megabytes step, applied to the cache and audio directories together.
			result = result / 1024 / 1024;
			
		}
		return result;
    }	
    private void askVersionUpdate(String version, final String downloadUrl, String message) {
		// The APK file name is the apk_name_prefix string followed by the server version.
		final String apkName = getApkName(version);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("软件升级")
			   .setMessage(""+message)
			   .setPositiveButton("升级新版", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(), UpdateService.class);
							intent.putExtra("apk_name", apkName);
							intent.putExtra("download_url", downloadUrl);
							getActivity().startService(intent);
							// After either choice initUI runs again, re-reading the views and
							// rebuilding the list adapters.
							initUI();
					}
			   }).setNegativeButton("下次再说", new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							initUI();
						}
					});
		// Not cancelable, so the back key cannot dismiss it; the user must pick a button.
		builder.setCancelable(false);
		builder.create().show();
	}
    
	private void forceVersionUpdate(String version, final String downloadUrl, String message) {
		final String apkName = getApkName(version);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("软件升级")
			   .setMessage("" + message)
			   .setPositiveButton("升级", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							createProgressDialog();
							// File creation and download run on a separate thread; any exception
							// there is turned into DOWN_ERROR, which closes the progress dialog.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										UpgradeFileUtil.createFile(apkName);
										// The target path is read from UpgradeFileUtil.updateFile
										// after createFile has run with the apk name; DOWN_OK
										// builds the install Uri from the same field.
										UpdateService.downloadFile(uphandler, downloadUrl, UpgradeFileUtil.updateFile.toString());
									} catch (Exception e) {
										e.printStackTrace();
										uphandler.sendEmptyMessage(ApnConstants.DOWN_ERROR);
									}
								}
							}, "upgradeThread").start();
					}
			   }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Exit only closes this dialog.
							if(dialog!=null){
								dialog.dismiss();
							}
					}
				});
		builder.setCancelable(false);
		builder.create().show();
	}

	private String getApkName(String version) {
		return getResources().getString(R.string.apk_name_prefix) + version;
	}
	
    private void createProgressDialog(){
    	// getActivity is null when the fragment is not attached; then no dialog is created.
    	if(getActivity() != null){
			m_pDialog = new ProgressDialog(getActivity());
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_pDialog.setTitle("软件升级");
			m_pDialog.setMessage("正在为您下载最新版本...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			m_pDialog.show();
    	}
	}
    private void updateProgressDialog(int nPercent){
		if(m_pDialog != null){
			// Values outside 0 to 100 are ignored; exactly 100 also queues DOWN_OK, so for example
			// 99 only moves the bar while 100 moves it and triggers install.
			if(nPercent >= 0 && nPercent <= 100){
				m_pDialog.setProgress(nPercent);
				if(100 == nPercent){
					uphandler.sendEmptyMessage(ApnConstants.DOWN_OK);
				}
			}
		}
	}
    /**
     * Built without a looper argument, so it uses the looper of the thread creating the fragment;
     * messages from the download thread are handled there.
     */
    final Handler uphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// DOWN_OK and DOWN_ERROR arrive as empty messages with a null obj, and only the other
			// cases read msgCarry.
			MsgCarry msgCarry = (MsgCarry)msg.obj;
			switch (msg.what) {
			case ApnConstants.UPGRADE_ASK:
				askVersionUpdate(msgCarry.getServerVersion(), msgCarry.getDownloadUrl(),msgCarry.message);
				break;
			case ApnConstants.UPGRADE_FORCE:
				forceVersionUpdate(msgCarry.getServerVersion(), msgCarry.getDownloadUrl(),msgCarry.message);
				break;
			case ApnConstants.UPGRADE_PERCENT:
				updateProgressDialog(msgCarry.getPercent());
				break;
			case ApnConstants.DOWN_OK:
                if(m_pDialog != null){
    				m_pDialog.dismiss();
    				Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);     
                  Intent it = new Intent(Intent.ACTION_VIEW);  
                  // The APK MIME type asks the system's package installer to open the downloaded
                  // file.
                  it.setDataAndType(uri, "application/vnd.android.package-archive"); 
                  startActivity(it);
                }
				break;
			case ApnConstants.DOWN_ERROR:
				if(m_pDialog != null){
    				m_pDialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};
	
	public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult> {
		@Override
		protected CheckVersionResult doInBackground(Void... arg0) {
			// The version check uses the host from ApiUtil and sends the app id from
			// AppDataModelManage.
			String url = ApiUtil.getApiHost() + "mobile/version";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("appid", AppDataModelManage.getInstance().getId() + "");
			String result = new HttpUtil(getActivity()).executeGet(url, params);
			if (result != null) {
				try {
					CheckVersionResult cvr = JSON.parseObject(result, CheckVersionResult.class);
					// Only ret 0 returns a result; any other code, or a parse failure swallowed by
					// the catch, ends with null.
					if (cvr.ret == 0) {
						return cvr;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CheckVersionResult result) {
				// The screen may have been left while the check ran; then there is nothing to show it on.
				if (!isAdded()) {
					return;
				}
				// A result with a null or empty version is taken as already up to date.
				if (result != null&& result.version != null&& !"".equalsIgnoreCase(result.version)) {
					Message msg=new Message();
					// forceUpdate picks the forced dialog, otherwise the optional one; the carried
					// percent starts at 0.
					if(result.forceUpdate){
						msg.what=ApnConstants.UPGRADE_FORCE;
					}else{
						msg.what=ApnConstants.UPGRADE_ASK;
					}
					msg.obj=new MsgCarry(result.version, result.download, 0, result.msg);
					uphandler.sendMessage(msg);
				} else {
					// No answer (null) is a failed check, not an app that is up to date.
					Toast.makeText(getActivity(), result == null ? "获取数据失败" : "您当前已经是最新版本",Toast.LENGTH_LONG).show();
				}
		}
	}
}
