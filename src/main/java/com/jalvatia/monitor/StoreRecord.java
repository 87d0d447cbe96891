/*
 * Plain holder for the coreid, type and storeid columns.
 */
package com.jalvatia.monitor;

class StoreRecord {
	public String coreId;
	public String type;
	public String storeId;
}
