/*
 * Backs a list of WeekDay rows where row 0 carries an on/off switch and the other rows show a
 * selection mark. While the first item's switch is off, only that row is exposed; while it is on,
 * the whole list is. Flipping the switch rebuilds the exposed list and asks the hosting
 * PlanTerminateActivity to save the new state. refreshUI routes notifyDataSetChanged through a
 * Handler, and row views are cached per position instead of recycled through convertView.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.view.SlipSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlanTerminateAdapter extends BaseAdapter{
	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<WeekDay> list;
	/**
	 * Either the very same object as list (switch on) or a new one-element list holding only
	 * list's first item (switch off); getCount and getItem read this.
	 */
	private List<WeekDay> tempList;
	/**
	 * Row views keyed by position, so each position is inflated once and its view is returned
	 * again on later calls, whatever convertView holds.
	 */
	HashMap<Integer, View> map = new HashMap<Integer, View>();
	/**
	 * Created with no Looper argument, so it delivers to the looper of the thread that constructs
	 * the adapter; message 0 refreshes the list.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                	
                	PlanTerminateAdapter.this.notifyDataSetChanged();

                    break;
            }
        }
    };
	/**
	 * list must hold at least one item, since the first item's switch state decides the initial
	 * row count.
	 */
	public PlanTerminateAdapter (Activity activity,List<WeekDay> list ){
		this.activity=activity;
		layoutInflater = LayoutInflater.from(activity);
		this.list=list;
		if(list.get(0).isSwitchOn()){
			tempList = list;
     	}else{
     		tempList = new ArrayList<WeekDay>();
     		tempList.add(list.get(0));
     	}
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
		final ViewHolder holder;
		// A cached view skips inflation and listener setup, so those steps run only on the first
		// call for a position.
		if (map.get(position) == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.plan_terminate_list_item, null);
			holder.wakegnameTextView = (TextView)convertView. findViewById(R.id.item_name);
			holder.slipSwitch = (SlipSwitch) convertView. findViewById(R.id.delay_terminate_switch);
			holder.slipSwitch.setImageResource(R.drawable.switch__bg_02,R.drawable.switch__bg_02, R.drawable.slip_tn_02);
			holder.slipSwitch.setStr(new String[] { "ON", "OFF" });
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
			// Row 0 is the switch row; its selection icon stays hidden and its switch starts from
			// the first item's stored state.
			if(position==0){
				holder.slipSwitch.setVisibility(View.VISIBLE);
				holder.selectedIcon.setVisibility(View.INVISIBLE);
				holder.slipSwitch.setSwitchState(list.get(position).isSwitchOn());
				holder.slipSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
				     @Override
				     public void onSwitched(boolean isSwitchOn) {
				    	 // The listener changes what getCount returns, for example from
				    	 // list.size() 8 to 1 when switched off; the list view reflects this after
				    	 // its next notifyDataSetChanged, such as the one refreshUI triggers.
				    	 WeekDay weekDay = list.get(0);
				    	 weekDay.setSwitchOn(isSwitchOn);
				    	 if(isSwitchOn){
				    		 tempList = list;
				     	 }else{
				     		tempList = new ArrayList<WeekDay>();
				     		tempList.add(list.get(0));
				     	}
				    	 ((PlanTerminateActivity)activity).saveWakeupSwitch(isSwitchOn);
				     }
				});
			}else{
				holder.slipSwitch.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
				map.put(position, convertView);
			}
			convertView.setTag(holder);
			map.put(position, convertView);
		}else{
			convertView = map.get(position);
			holder = (ViewHolder) convertView.getTag();
		}
		
		// For position > 0 getItem and list agree, because tempList has more than one entry only
		// when it is list itself.
		WeekDay weekDay = (WeekDay) getItem(position);
		holder.wakegnameTextView.setText(weekDay.getName());
		if(position>0){
			if(list.get(position).isSelected()){
				holder.selectedIcon.setVisibility(View.VISIBLE);
			}else{
				holder.selectedIcon.setVisibility(View.INVISIBLE);
			}
			
		}
		return convertView;
	}


	
	public static class ViewHolder {
		public TextView wakegnameTextView;
		public SlipSwitch slipSwitch;
		public ImageView selectedIcon;
	}
	/**
	 * Callable from any thread: the message is handled by mHandler, which calls
	 * notifyDataSetChanged on its own thread.
	 */
	public void refreshUI() {
	       Message message = new Message();
	       message.what = 0;
	        mHandler.sendMessage(message);
	}
	
}
