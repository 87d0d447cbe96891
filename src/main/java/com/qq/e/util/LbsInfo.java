/*
 * Builds a cell-location fragment for the ad request: single-quoted key/value text without outer
 * braces, such as 'lac':'1','cellid':'2','neighborings':[{...}]. It returns 'nolbs':1 when no data
 * can be gathered. Only an operator whose MCC is 460 is read, and any exception along the way also
 * yields 'nolbs':1.
 */
package com.qq.e.util;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Iterator;
import java.util.List;

public final class LbsInfo {
	public static String getLbsInfo(Context context) {
		String networkOpt = SdkConfig.getNetworkOperator(context);
		String lbsJson = null;
		boolean noLbs = false;
		if (networkOpt != null && !networkOpt.equals("")) {
			try {
				// The operator string is MCC followed by MNC; for example "46001" gives MCC 460
				// and MNC 1, which takes the GSM branch.
				int iRmcc = Integer.parseInt(networkOpt.substring(0, 3)); //mcc Mobile Country Code
				int iRmnc = Integer.parseInt(networkOpt.substring(3)); //mnc Mobile Network Code
				if (iRmcc == 460) {
					StringBuffer oBuf = new StringBuffer("");
					int iCid = 0;
					int iLac = 0;
					TelephonyManager oTel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					int iBid = 0;
					int iNid = 0;
					if (iRmnc == 3 || iRmnc == 5) { // mnc 3 and 5 use CDMA cell locations
						CdmaCellLocation cdmaLocation = (CdmaCellLocation)oTel.getCellLocation();
						iNid = cdmaLocation.getNetworkId();
						iBid = cdmaLocation.getBaseStationId();
						// For CDMA, the network id is placed in the lac field and the base station
						// id in cellid.
						iLac = iNid;
						iCid = iBid;
					} else {
						GsmCellLocation oLoc = (GsmCellLocation)oTel.getCellLocation();
						iLac = oLoc.getLac();
						iCid = oLoc.getCid();
					}

					oBuf.append("'lac':'" + iLac + "','cellid':'" + iCid + "','neighborings':[");

					List<NeighboringCellInfo> oLst = oTel.getNeighboringCellInfo();
					Iterator<NeighboringCellInfo> oIte = oLst.iterator();
					int iLength = oLst.size();
					int iIndex = 1;

					while (oIte.hasNext()) {
						NeighboringCellInfo oItem = oIte.next();
						oBuf.append("{'lac':'" + oItem.getLac() + "','cellid':'" + oItem.getCid() + "','rssi':'" + oItem.getRssi() + "'}");
						// A comma follows every item but the last; with three neighbors, commas
						// follow the first and the second.
						if (iLength > 1 && iIndex != iLength) {
							oBuf.append(",");
						}
						iIndex++;
					}

					oBuf.append("]");
					lbsJson = oBuf.toString();
				} else {
					noLbs = true;
				}
			} catch (Exception Ex) {
				noLbs = true;
			}
		} else {
			noLbs = true;
		}

		if (noLbs) {
			return "'nolbs':1";
		} else {
			return lbsJson;
		}
	}
}
