/*
 * Click listener that only carries a row position, settable after construction, and whose onClick
 * does nothing.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.view.View;

class ExtOnClickListener implements View.OnClickListener {
	private int pos;
	
   public ExtOnClickListener(int position){
	   pos=position;
   }
   

	public void onClick(View v) {
	}


	public int getPos() {
		return pos;
	}


	public void setPos(int pos) {
		this.pos = pos;
	}

	
	
}
