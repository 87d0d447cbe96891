/*
 * Plain mutable holder for one progress update: percentage, track id, action, name and task list.
 */
package com.ximalaya.subting.android.model.download;

import java.util.ArrayList;

public class PercentUpdatePacket {
	public int percentage = 0;
	public long trackId = 0;
	public int action = -1;
	public String name = "null name";
	public ArrayList<DownloadTask> downloadList = null;
}
