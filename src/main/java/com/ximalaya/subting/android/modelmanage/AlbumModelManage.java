/*
 * Keeps two fastjson lists in SharedPreferences. The first is the collected AlbumModel list under
 * COLLECT_ALLBUM, capped at maxLength entries. The second is a list of AlbumUpdataMode records
 * under AlbumUpdataMode, which remember each album's last-seen updatedAt. The collection methods
 * reread and rewrite the whole stored text on every call and keep no copy in memory. The update
 * records are also cached in updataModes: isAlbumUpdate loads them on first use and compares an
 * incoming updatedAt with the stored one. One instance bound to the application context is shared
 * through getInstance.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumUpdataMode;
import com.ximalaya.subting.android.model.submodel.AlbumBozhuModel;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class AlbumModelManage {
	private static AlbumModelManage albumManage;
	
	private int maxLength = 50;//最大保持长度
	
	private static final String albumUpdataMode = "AlbumUpdataMode";
	private List<AlbumUpdataMode> updataModes;
	
	private Context mCon;
	private AlbumModelManage() {
		 mCon = MyApplication.getInstance();
	}

	public static AlbumModelManage getInstance() {
		if (albumManage == null) {
			synchronized (AlbumModelManage.class) {
				albumManage = new AlbumModelManage();
			}
		}
		return albumManage;
	}
	
	/**
	 * An album that is already stored (by AlbumModel.equals) is skipped without writing. When the
	 * list is full, the oldest entry at index 0 is dropped before appending. With 50 stored
	 * albums, a new save removes the first and adds the new one last.
	 */
	public void saveAlbumModel(AlbumModel albumModel){
		if(albumModel!=null){
			String call = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
			List<AlbumModel> mList ;
			if(Utilities.isNotBlank(call)){
				mList = JSON.parseArray(call,AlbumModel.class);
				if(mList.contains(albumModel)){
					return;
				}
			}else{
				mList = new ArrayList<AlbumModel>();
			}
			if(mList.size()>=maxLength){
				mList.remove(0);
			}
			mList.add(albumModel);
			SharedPreferencesUtil.getInstance(mCon).saveString("COLLECT_ALLBUM", JSON.toJSONString(mList));
		}
	}
	
	/**
	 * Parses a fresh list on each call. Returns null, not an empty list, when nothing is stored,
	 * so callers must check for null.
	 */
	public List<AlbumModel> getLocalCollectAlbumlList(){
		String call = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
		if(Utilities.isNotBlank(call)){
			return JSON.parseArray(call,AlbumModel.class);
		}else{
			return null;
		}
	}
	
	/**
	 * Removes the first element equal to albumModel and rewrites storage only when one was found.
	 * The result says whether anything was removed.
	 */
	public boolean deleteAlbumInLocalAlbumList(AlbumModel albumModel){
		if(albumModel!=null){
			String call = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
			if(Utilities.isNotBlank(call)){
				List<AlbumModel> mList = JSON.parseArray(call,AlbumModel.class);
				if(mList.remove(albumModel)){
					SharedPreferencesUtil.getInstance(mCon).saveString("COLLECT_ALLBUM", JSON.toJSONString(mList));
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void deleteAllLocalAlbumList(){
		SharedPreferencesUtil.getInstance(mCon).removeByKey("COLLECT_ALLBUM");
	}
	
	public boolean isHadCollected(AlbumModel albumModel){
		if(albumModel!=null){
			String call = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
			if(Utilities.isNotBlank(call)){
				List<AlbumModel> mList = JSON.parseArray(call,AlbumModel.class);
				return mList.contains(albumModel);
			}
		}
		return false;
	}
	
	/**
	 * Starts from the in-memory updataModes (an empty list if still null) without rereading
	 * storage, then saves that whole list.
	 */
	public void saveAlbumUpdate(AlbumBozhuModel albumModel){
		// isHas stays true only when no record has this albumId. Every matching record gets the
		// new updatedAt.
		boolean isHas = true;
		if(updataModes==null){
			updataModes = new ArrayList<AlbumUpdataMode>();
		}
		for(AlbumUpdataMode mode:updataModes){
			if(mode.albumId==albumModel.albumId){
				isHas = false;
				mode.updatedAt = albumModel.updatedAt;
			}
		}
		if(isHas){
			AlbumUpdataMode mode = new AlbumUpdataMode(albumModel);
			updataModes.add(mode);
		}
		SharedPreferencesUtil.getInstance(mCon).saveString(albumUpdataMode, JSON.toJSONString(updataModes));
	}
	
	/**
	 * Reloads the records from storage and appends one for each album whose albumId is not yet
	 * present. Existing records keep their old updatedAt. The merged list is then saved.
	 */
	public void saveAlbumAllUpdate(List<AlbumBozhuModel> dataList){
		getAlbumUpdate();
		if(updataModes.size()>0){
			for(AlbumBozhuModel albumModel:dataList){
				if(!isHasAlbum(albumModel)){
					AlbumUpdataMode mode = new AlbumUpdataMode(albumModel);
					updataModes.add(mode);
				}
			}
		}else{
			for(AlbumBozhuModel albumModel:dataList){
				AlbumUpdataMode mode = new AlbumUpdataMode(albumModel);
				updataModes.add(mode);
			}
		}
		SharedPreferencesUtil.getInstance(mCon).saveString(albumUpdataMode, JSON.toJSONString(updataModes));
	}
	
	private boolean isHasAlbum(AlbumBozhuModel albumModel){
		for(AlbumUpdataMode mode:updataModes){
			if(mode.albumId==albumModel.albumId){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A parse exception is swallowed and leaves updataModes as it was before the call.
	 */
	private void getAlbumUpdate(){
		String call = SharedPreferencesUtil.getInstance(mCon).getString(albumUpdataMode);
		if("".equals(call)){
			updataModes = new ArrayList<AlbumUpdataMode>();
		}else{
			try {
				updataModes = JSON.parseArray(call, AlbumUpdataMode.class);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Storage is read only while updataModes is null. Returns true only when a stored record with
	 * the same albumId is older. For example, stored 1000 and incoming 2000 gives true. An album
	 * with no stored record gives false.
	 */
	public boolean isAlbumUpdate(AlbumBozhuModel albumModel){
		if(updataModes == null){
			getAlbumUpdate();
		}
		if(updataModes.size()>0){
			for(AlbumUpdataMode mode:updataModes){
				if(mode.albumId==albumModel.albumId && mode.updatedAt < albumModel.updatedAt){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies updatedAt onto every collected entry with the same albumId and rewrites the list.
	 * Does nothing when no list is stored.
	 */
	public void upDataList(AlbumModel mAlbumModel) {
		if(mAlbumModel!=null){
			String call = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
			List<AlbumModel> mList = null ;
			if(Utilities.isNotBlank(call)){
				mList = JSON.parseArray(call,AlbumModel.class);
			}
			if(mList == null){
				return;
			}
			for(AlbumModel albumModel:mList){
				if(albumModel.albumId == mAlbumModel.albumId){
					albumModel.updatedAt = mAlbumModel.updatedAt;
				}
			}
			SharedPreferencesUtil.getInstance(mCon).saveString("COLLECT_ALLBUM", JSON.toJSONString(mList));
		}
	}
}
