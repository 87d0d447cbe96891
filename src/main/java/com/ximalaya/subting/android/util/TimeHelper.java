/*
 * Turns numeric strings into short Chinese display text for times and durations. countTime2 and
 * CountTime take epoch milliseconds and describe them relative to the current clock, while
 * secondToMinute turns a count of seconds into a clock-style duration. The methods share no state.
 */
package com.ximalaya.subting.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间相关转化类
 */

public class TimeHelper {
	/**
	 * Picks the format by comparing the calendar year, then the month-day, in the default time
	 * zone; any time in an earlier year prints the full date and minute.
	 */
	public static String countTime2(String time){
		if(Utilities.isBlank(time)){
			return "传入日期有误";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");  

		Date currentTime = new Date();
        // Long.valueOf throws NumberFormatException for non-numeric text, which is not caught
        // here.
        Date otherTime = new Date(Long.valueOf(time));
        
        int currentYear =  Integer.valueOf(sdf.format(currentTime));
        int otherYear =  Integer.valueOf(sdf.format(otherTime));
        String dataStr = "";
        if(currentYear > otherYear){//如果不是今年，显示2000-01-12 23:45
        	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	return sdf.format(otherTime);
        }else{
        	// Month and day read as one integer, so January 12 gives 112 and March 5 gives 305,
        	// making later days larger within one year.
        	sdf = new SimpleDateFormat("MMdd");
        	
        	int currentDay =  Integer.valueOf(sdf.format(currentTime));
        	int day =  Integer.valueOf(sdf.format(otherTime));
        	if(currentDay > day){//如果是本年但不是今天，显示01-12 23:45
                sdf = new SimpleDateFormat("MM-dd HH:mm");
            	return sdf.format(otherTime);
        	}
        	else if(currentDay == day){// 当天展示的信息         
        		//当前系统时间        
        		
        		long systemTime = System.currentTimeMillis(); 
        		//处理毫秒        
        		long diff = (systemTime - Long.valueOf(time))/1000; 
        		//把剩余秒转为小时        
        		long hours =diff%86400/3600; 
        		//把剩余秒转为分钟        
        		long minutes= diff%3600/60; 
        		//把剩余秒转为分钟（不足一分钟为0）        
        		long seconds = diff % 60 /60;

        		// One hour or more shows today's clock time.
        		if (hours!=0){        
        			// Within today, 5400 s elapsed gives hours 1 and prints the clock time, while
        			// 150 s gives minutes 2 and "2分钟前".
        			return "今天 " + new SimpleDateFormat("HH:mm").format(otherTime);
        			
        		}else if(minutes!=0){        
        			// Whole minutes elapsed, shown as "n minutes ago".
        			dataStr = minutes +"分钟前"; 
        			return dataStr;
        		}else if(seconds>=0){        
        			// diff % 60 is smaller than 60 in size, so seconds is always 0 and anything
        			// under a minute ends here as "刚刚".
        			dataStr = "刚刚";
        			return dataStr;
    			}else{
        			dataStr = "";
        		}
        	}
        }   
        // Reached when the month-day is later than today's.
        return "";
	}
	public static String CountTime(String time){
		if(Utilities.isBlank(time)){
			return "传入日期有误";
		}
		// Uses fixed 360-day years and 30-day months, and the largest non-zero unit wins: 100000 s
		// gives weeks 0 and days 1, so "1天前".
		final long secondsPerYear = 31104000; //一年的秒数
		final long secondsPerMonth = 2592000; //一月的秒数
		final long secondsPerWeek = 604800; //一周的秒数
		final long secondsPerDay = 86400;  //1天

		//当前系统时间
		long systemTime = System.currentTimeMillis();
		//处理毫秒
		long diff = (systemTime - Long.valueOf(time))/1000;
		//把秒转为年
		long years = diff / secondsPerYear;
		//把秒转为月
		long month = diff / secondsPerMonth;
		//把秒转为周
		long week = diff / secondsPerWeek;
		//把秒转为天
		long days = diff / secondsPerDay;
		//把剩余秒转为小时
		long h = diff % secondsPerDay / 3600;
		//把剩余秒转为分钟
		long m = diff % 3600 / 60;
		//把剩余秒转为秒
		long s = diff % 60 / 60;
		
		StringBuffer stringBuffer = new StringBuffer();
		String dateStr = "";
		if (years!=0) {
			dateStr = stringBuffer.append(years + "年").toString() + "前";
		} else if (month != 0) {
			dateStr = stringBuffer.append(month + "个月").toString() + "前";
		} else if (week != 0) {
			dateStr = stringBuffer.append(week + "周").toString() + "前";
		} else if (days != 0) {
			dateStr = stringBuffer.append(days + "天").toString() + "前";
		} else if (h != 0) {
			dateStr = stringBuffer.append(h + "小时").toString() + "前";
		} else if (m != 0) {
			dateStr = stringBuffer.append(m + "分钟").toString() + "前";
		} else if (s != 0) {
			// s is always 0 because diff % 60 / 60 truncates, so anything under a minute returns
			// the empty string.
			dateStr = stringBuffer.append(s + "秒").toString() + "前";
		}

		return dateStr;
	}
	
	/**
	 * 描述：将时间长度(单位：s )转化成**时**分钟的格式
	 *
	 * @param time
	 * @return
	 */
	public static String secondToMinute(String time) {
		String minute = "未知";
		try {
			StringBuffer stringBuffer = new StringBuffer();
			double validTime = Double.valueOf(time);
			// E.g. "3725" gives hour 1, remainder 125, second 5 and minutes 2, printing
			// "01:02:05"; the hour part is omitted when zero, so "59.9" prints "00:59".
			int hour = ((int) validTime) / 3600;
			int minutes = ((int) validTime) % 3600 ;
			int second = minutes % 60;
			minutes = minutes / 60;
			if(hour > 0){
				if (hour > 9) {
					stringBuffer.append(hour + ":");
				}else{
					stringBuffer.append("0" + hour + ":");
				}
			}
			if(minutes > 9){
				stringBuffer.append(minutes + ":");
			}else{
				stringBuffer.append("0" + minutes + ":");
			}
			if(second > 9)
				stringBuffer.append(second);
			else
				stringBuffer.append("0" + second);
			minute= stringBuffer.toString();
		} catch (NumberFormatException e) {
			// Non-numeric input leaves the result as "未知".
			e.printStackTrace();
		}
		return minute;
	}
}
