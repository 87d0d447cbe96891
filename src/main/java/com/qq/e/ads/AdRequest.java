package com.qq.e.ads;

import java.util.HashMap;
import java.util.Map;

import com.qq.e.util.SdkLog;

/**
 * Request options passed to fetchAd. The refresh interval is stored in milliseconds, while
 * setRefresh takes seconds.
 */
public class AdRequest
{
	/**
	 * The 30000 ms default equals 30 s, the lower clamp that setRefresh applies.
	 */
	private int refresh = 30000;
	private Map keyValues;
	private boolean testAd;

	/**
	 * Adds a key/value pair to the request.
	 * 
	 * @param key
	 *            The key
	 * @param value
	 *            The value for this key
	 */
	public void addKeyValues(String key, Object value)
	{
		if (keyValues == null)
		{
			keyValues = new HashMap();
		}
		keyValues.put(key, value);
	}

	/**
	 * Gets the key value map
	 * 
	 * @return The key values map
	 */
	public Map getKeyValues()
	{
		return keyValues;
	}

	/**
	 * Returns the refresh rate
	 * 
	 * @return the refresh rate
	 */
	public int getRefresh()
	{
		return refresh;
	}

	public boolean getTestAd()
	{
		return testAd;
	}

	/**
	 * Checks whether the ad is configured to be a test ad
	 * 
	 * @return True if this ad is configured for testing and false, otherwise
	 */
	public boolean isTestAd()
	{
		return testAd;
	}

	/**
	 * Sets the key values map
	 */
	public void setKeyValues(Map keyValues)
	{
		this.keyValues = keyValues;
	}

	/**
	 * Takes seconds. Unless debugLevel is 1, nonzero values below 30 become 30 and values above
	 * 120 become 120, while 0 is kept. Example: 10 gives 30000 and 200 gives 120000.
	 */
	public void setRefresh(int refresh)
	{
		if (SdkLog.debugLevel!=1)
		{
			if (refresh < 30 && refresh != 0)
			{
				refresh = 30;
			}
			else if (refresh > 120) // limited to max 120 seconds
			{
				refresh = 120;
			}
		}
		this.refresh = refresh * 1000;
	}

	/**
	 * @param testAd
	 *            True if this ad is a test ad, and if false it is a real ad
	 */
	public void setTestAd(boolean testAd)
	{
		this.testAd = testAd;
	}

}
