/*
 * Lists SettingInfo rows in which row 0 is a master switch and the remaining rows are exposed only
 * while the first item's isSetting flag is true. Each getView call inflates a new row and attaches
 * a switch listener that always acts on the first item. Switching updates that item's flag, swaps
 * the exposed list between the full list and a one-element list, and calls saveWakeupSwitch on the
 * hosting WakeUpSettingActivity.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.model.setting.SettingInfo;
import com.ximalaya.subting.android.view.SlipSwitch;

import java.util.ArrayList;
import java.util.List;

public class WakeAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<SettingInfo> list;
	private List<SettingInfo> tempList;
	private Activity activity;
	/**
	 * list must be non-empty, and activity must be a WakeUpSettingActivity because the switch
	 * listener casts it to one.
	 */
	public WakeAdapter (Activity activity,List<SettingInfo> list) {
		layoutInflater = LayoutInflater.from(activity);;
		this.list=list;
		 
		if(list.get(0).isSetting()){
			tempList = list;
     	}else{
     		tempList = new ArrayList<SettingInfo>();
     		tempList.add(list.get(0));
     	}
		 
		this.activity=activity;
	}

	@Override
	public int getCount() {
		return tempList.size();
	}

	@Override
	public Object getItem(int position) {
		return tempList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so holder is rebuilt
		// each time.
		final ViewHolder holder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.wakeup_list, null);
		holder.wakegnameTextView = (TextView)convertView. findViewById(R.id.wakeup_name);
		holder.wakeTextView =(TextView) convertView. findViewById(R.id.wakeup_text);
		holder.slipSwitch = (SlipSwitch) convertView. findViewById(R.id.wakeupswitch);
		holder.slipSwitch.setImageResource(R.drawable.switch__bg_02,R.drawable.switch__bg_02, R.drawable.slip_tn_02);
		holder.slipSwitch.setStr(new String[] { "ON", "OFF" });
		holder.nextvImageView = (ImageView) convertView. findViewById(R.id.next);
		SettingInfo settingInfo = (SettingInfo) getItem(position);
		if (settingInfo.getNameWake() != null) {
			holder.wakegnameTextView.setText(settingInfo.getNameWake());
			holder.wakeTextView.setText(settingInfo.getTextWake());
			// Only row 0 shows the switch, set from its stored state, and hides the arrow; other
			// rows keep the layout's own visibility for both.
			if(position==0){
				holder.slipSwitch.setVisibility(View.VISIBLE);
				holder.slipSwitch.setSwitchState(settingInfo.isSetting());
				holder.nextvImageView.setVisibility(View.GONE);
			}
		}
		
		// The listener goes on every row's switch but always updates list.get(0), so it acts on
		// the master setting whichever row it sits on.
		holder.slipSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
		     @Override
		     public void onSwitched(boolean isSwitchOn) {
		    	 SettingInfo settingInfo = list.get(0);
		    	 settingInfo.setSetting(isSwitchOn);
		    	 // Switching on makes getCount return list.size(), say 3; switching off makes it
		    	 // return 1. No notifyDataSetChanged is called here.
		    	 if(isSwitchOn){
		    		 tempList = list;
		     	 }else{
		     		tempList = new ArrayList<SettingInfo>();
		     		tempList.add(list.get(0));
		     	}
		    	 ((WakeUpSettingActivity)activity).saveWakeupSwitch(isSwitchOn);
		     }
		});
		convertView.setTag(holder);
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView nextvImageView;
		TextView wakegnameTextView;
		TextView wakeTextView;
		SlipSwitch slipSwitch;
	}
	
}
