/*
 * Holds one row of the config table, filled column by column by DatabaseHelper.queryConfigs.
 * filePath can be set but has no getter here.
 */
package com.jalvatia.monitor;

public class ConfigRecord {
	
	private String fileName;
	private String filePath;
	private String url;
	private int status;
	private int lastNetType;

	public int getLastNetType() {
		return lastNetType;
	}

	public void setLastNetType(int netType) {
		this.lastNetType = netType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
