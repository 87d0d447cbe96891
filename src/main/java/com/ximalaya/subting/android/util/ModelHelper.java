/*
 * Converts the app's feed, sound, search, comment, download and album models into the shared
 * SoundInfo playback model, plus a few other targets, by copying fields one at a time. Each
 * single-object toSoundInfo overload fills only the fields its source carries and leaves the rest
 * at SoundInfo's defaults, so the same track can come out with different fields filled depending
 * on where it came from. The list helpers walk their input in order and hand each element to the
 * matching overload. Only recordingModelToSoundInfoList and downloadlistToPlayList filter, so
 * their output can be shorter than their input. Every method is static and keeps no state between
 * calls.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.feed.BaseFeedModel;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.feed.FeedData;
import com.ximalaya.subting.android.model.feed.FeedModel;
import com.ximalaya.subting.android.model.message.SoundInCommentModel;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.model.search.SearchSound;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.RecordingModel;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundModel;

import java.util.ArrayList;
import java.util.List;

public class ModelHelper {

	/**
	 * 动态页面的 model 转换成 soundinfo
	 */
	public static SoundInfo toSoundInfo(FeedModel feedModel) {
		// Track data comes only from the first entry of feedModel.datas, while uid, nickname and
		// user cover come from the FeedModel itself. datas must hold at least one entry or get(0)
		// throws. filesize and orderNum are set to 0 rather than copied.
		SoundInfo sound = new SoundInfo();
		FeedData feedData = feedModel.datas.get(0);
		sound.trackId = feedData.toTid;
		sound.title = feedData.title;
		sound.playUrl32 = feedData.mUrl;
		sound.playUrl64 = feedData.url;
		sound.coverSmall = feedData.mtImagePath;
		sound.filesize = 0;
		sound.duration = feedData.duration;
		sound.create_at = feedData.createdAt;
		sound.orderNum = 0;
		sound.uid = feedModel.uid;
		sound.nickname = feedModel.nickName;
		sound.userCoverPath = feedModel.imagePath;
		sound.albumId = feedData.albumID;
		sound.albumName = feedData.albumName;
		sound.albumCoverPath = feedData.albumImage;
		sound.plays_counts = feedData.playtimes;
		sound.favorites_counts = feedData.likes;
		sound.is_favorited = feedData.isLike;
		sound.isRelay = feedData.isRelay;
		sound.comments_counts = feedData.comments;// 评论次数
		sound.shares_counts = feedData.shares; // 转发次数
		sound.user_source = feedData.userSource;

		return sound;
	}


	/**
	 * Unlike the FeedModel overload, this one reads everything from the single child entry. Its
	 * user fields come from the to-prefixed fields (toUid, toNickName, toImage), and several
	 * values are defaulted or parsed instead of copied as they are.
	 */
	public static SoundInfo toSoundInfo(ChildFeedModel childFeedModel){
		SoundInfo sound = new SoundInfo();
		// A blank toTid becomes trackId 0; any other value is parsed, so a non-numeric id throws
		// rather than falling back to 0.
		sound.trackId = Utilities.isBlank(childFeedModel.toTid) ? 0 : Long.valueOf(childFeedModel.toTid);
		sound.title = childFeedModel.title;
		sound.playUrl32 = childFeedModel.mUrl;
		sound.playUrl64 = childFeedModel.url;
		sound.coverSmall = childFeedModel.mtImagePath;
		sound.filesize = 0;
		sound.duration = childFeedModel.duration;
		sound.create_at = childFeedModel.createdAt;
		sound.orderNum = 0;
		sound.uid = childFeedModel.toUid;
		sound.nickname = childFeedModel.toNickName;
		sound.userCoverPath = childFeedModel.toImage;
		// The null check keeps unboxing from failing: a missing album id becomes 0, and a blank
		// album name becomes "".
		sound.albumId = (childFeedModel.albumID != null ? childFeedModel.albumID : 0l);
		sound.albumName = Utilities.isBlank(childFeedModel.albumName) ? "" : childFeedModel.albumName;
		sound.albumCoverPath = childFeedModel.albumImage;
		sound.plays_counts = childFeedModel.playtimes;
		sound.favorites_counts = childFeedModel.likes;
		// A blank value gives false; otherwise Boolean.valueOf is true only for "true" in any
		// letter case, so a value such as "1" reads as false.
		sound.is_favorited = Utilities.isBlank(childFeedModel.isLike) ? false : Boolean.valueOf(childFeedModel.isLike);
		sound.isRelay = childFeedModel.isRelay != null ? childFeedModel.isRelay : false;
		sound.comments_counts = childFeedModel.comments;// 评论次数
		sound.shares_counts = childFeedModel.shares; // 转发次数
		// A blank userSource defaults to 2; any other value is parsed as an integer and throws if
		// it is not numeric.
		sound.user_source = Utilities.isBlank(childFeedModel.userSource) ? 2 : Integer.valueOf(childFeedModel.userSource);

		return sound;

	}

	/**
	 * Copies the playing flag and orderNum from the source. Album cover, user cover, filesize,
	 * shares_counts and user_source are not set and stay at SoundInfo's defaults.
	 */
	public final static SoundInfo toSoundInfo(SoundModel soundModel) {
		SoundInfo soundInfo = new SoundInfo();
		soundInfo.trackId = soundModel.trackId;
		soundInfo.title = soundModel.title;
		soundInfo.playUrl32 = soundModel.playUrl32;
		soundInfo.playUrl64 = soundModel.playUrl64;
		soundInfo.duration = soundModel.duration;
		soundInfo.create_at = soundModel.createdAt;
		soundInfo.plays_counts = soundModel.playtimes;
		soundInfo.favorites_counts = soundModel.likes;
		soundInfo.nickname = soundModel.nickname;
		soundInfo.orderNum = soundModel.orderNum;
		soundInfo.albumId = soundModel.albumId;
		soundInfo.albumName = soundModel.albumTitle;
		soundInfo.uid = soundModel.uid;
		soundInfo.comments_counts = soundModel.comments;
		soundInfo.is_playing = soundModel.isPlaying;
		soundInfo.is_favorited = soundModel.isLike;
		soundInfo.isRelay = soundModel.isRelay;
		soundInfo.coverSmall = soundModel.coverSmall;
		return soundInfo;
	}

	/**
	 * The duration is cast to long, so any fractional part is dropped, for example 125.9 becomes
	 * 125. The album cover comes from album_cover_path_86, and the user cover from avatar_path.
	 */
	public final static SoundInfo toSoundInfo(HotSoundModel hotSoundModel){
		SoundInfo sound = new SoundInfo();
		sound.trackId = hotSoundModel.id;
		sound.title = hotSoundModel.title;
		sound.playUrl32 = hotSoundModel.play_path_32;
		sound.playUrl64 = hotSoundModel.play_path_64;
		sound.duration = (long) hotSoundModel.duration;
		sound.create_at = hotSoundModel.createdAt;
		sound.plays_counts = hotSoundModel.plays_counts;
		sound.favorites_counts = hotSoundModel.favorites_counts;
		sound.nickname = hotSoundModel.nickname;
		sound.orderNum = hotSoundModel.order_num;
		sound.albumId = hotSoundModel.album_id;
		sound.albumName = hotSoundModel.album_title;
		sound.uid = hotSoundModel.uid;
		sound.comments_counts = hotSoundModel.comments_counts;
		sound.coverSmall = hotSoundModel.coverSmall;
		sound.albumCoverPath = hotSoundModel.album_cover_path_86;
		sound.userCoverPath = hotSoundModel.avatar_path;
		sound.is_playing = hotSoundModel.is_playing;
		sound.is_favorited = hotSoundModel.is_favorited;
		sound.isRelay = hotSoundModel.isRelay;
		return sound;
	}

	/**
	 * Only five identifying fields are filled: track id, title, uploader uid, cover and nickname.
	 * Play URLs, duration and all counters stay at their defaults.
	 */
	public final static SoundInfo toSoundInfo(SoundInCommentModel json) {
		SoundInfo soundInfo = new SoundInfo();
		soundInfo.trackId = json.trackId;
		soundInfo.title = json.trackTitle;
		soundInfo.uid = json.trackUid;
		soundInfo.coverSmall = json.trackCoverPath;
		soundInfo.nickname = json.trackNickname;
		return soundInfo;
	}

	/**
	 * Unlike the feed overloads, this keeps the task's own filesize and orderNum instead of
	 * forcing 0, and it also carries the task's playing flag.
	 */
	public static SoundInfo toSoundInfo(DownloadTask task) {
		SoundInfo sound = new SoundInfo();
		sound.trackId = task.trackId;
		sound.title = task.title;
		sound.playUrl32 = task.playUrl32;
		sound.playUrl64 = task.playUrl64;
		sound.coverSmall = task.coverSmall;
		sound.filesize = task.filesize;
		sound.duration = task.duration;
		sound.create_at = task.create_at;
		sound.orderNum = task.orderNum;
		sound.uid = task.uid;
		sound.nickname = task.nickname;
		sound.userCoverPath = task.userCoverPath;
		sound.albumId = task.albumId;
		sound.albumName = task.albumName;
		sound.albumCoverPath = task.albumCoverPath;
		sound.plays_counts = task.plays_counts;
		sound.favorites_counts = task.favorites_counts;
		sound.is_favorited = task.is_favorited;
		sound.isRelay = task.isRelay;
		sound.comments_counts = task.comments_counts;
		sound.shares_counts = task.shares_counts;
		sound.user_source = task.user_source;
		sound.is_playing = task.is_playing;
		sound.isRelay = task.isRelay;
		return sound;
	}

	/**
	 * Fills only track-level fields. Without an AlbumModel, uid, nickname, user cover, album name
	 * and album cover stay at their defaults; the two-argument overload fills them from the album.
	 */
	public static SoundInfo toSoundInfo(AlbumSoundModel albumSoundModel){

		SoundInfo sound = new SoundInfo();
		sound.trackId = albumSoundModel.trackId;
		sound.title = albumSoundModel.title;
		sound.coverSmall = albumSoundModel.coverSmall;
		sound.plays_counts = albumSoundModel.playtimes;
		sound.playUrl32 = albumSoundModel.playUrl32;
		sound.playUrl64 = albumSoundModel.playUrl64;
		sound.albumId = albumSoundModel.albumId;
		sound.duration = albumSoundModel.duration;
		sound.create_at = albumSoundModel.createdAt;
		sound.filesize = 0;
		sound.orderNum = 0;

		return sound;
	}

	/**
	 * If either argument is null, this returns an empty SoundInfo rather than null, so the list
	 * builders still get one entry for each input track. Track fields come from albumSoundModel,
	 * while uploader fields and albumName come from albumModel. albumCoverPath reuses the track's
	 * own small cover.
	 */
	public static SoundInfo toSoundInfo(AlbumSoundModel albumSoundModel, AlbumModel albumModel) {
		SoundInfo sound;
		if(albumModel != null && albumSoundModel != null){
			sound = new SoundInfo();
			sound.trackId = albumSoundModel.trackId;
			sound.title = albumSoundModel.title;
			sound.coverSmall = albumSoundModel.coverSmall;
			sound.plays_counts = albumSoundModel.playtimes;
			sound.playUrl32 = albumSoundModel.playUrl32;
			sound.playUrl64 = albumSoundModel.playUrl64;
			sound.albumId = albumSoundModel.albumId;
			sound.duration = albumSoundModel.duration;
			sound.create_at = albumSoundModel.createdAt;
			sound.filesize = 0;
			sound.orderNum = 0;
			sound.uid = albumModel.uid;
			sound.nickname = albumModel.nickname;
			sound.userCoverPath = albumModel.smallLogo;
			sound.albumName = albumModel.title;
			sound.albumCoverPath = albumSoundModel.coverSmall;
		}else{
			sound = new SoundInfo();
		}

		return sound;
	}

	public final static List<SoundInfo> soundInCommentModelToSoundInfoList(List<SoundInCommentModel> soundInCommentModelList) {
		// An empty input list gives an empty result. A null list throws NullPointerException as
		// soon as the loop starts, and the same holds for the other list helpers.
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (SoundInCommentModel soundInCommentModel : soundInCommentModelList) {
			soundInfos.add(toSoundInfo(soundInCommentModel));
		}

		return soundInfos;
	}

	public final static List<SoundInfo> soundModelToSoundInfoList(List<SoundModel> soundModelList) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (SoundModel sound : soundModelList) {
			soundInfos.add(toSoundInfo(sound));
		}

		return soundInfos;
	}

	public final static List<SoundInfo> recordingModelToSoundInfoList(List<RecordingModel> recordingModelList) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		// Each recording is converted through the SoundModel overload. Only recordings whose
		// processState equals 2 are kept, so for example three recordings with states 2, 1 and 2
		// yield two entries.
		for (SoundModel sound : recordingModelList) {
			if(sound.processState == 2){
				soundInfos.add(toSoundInfo(sound));
			}
		}

		return soundInfos;
	}

	public final static List<SoundInfo> baseFeedToSoundInfoList(BaseFeedModel baseFeedModel){
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		// Produces one SoundInfo for each child from getChildFeedList, using the ChildFeedModel
		// overload and its parsing and defaults.
		for(ChildFeedModel childFeedModel : baseFeedModel.getChildFeedList()){
			soundInfos.add(toSoundInfo(childFeedModel));
		}
		return soundInfos;
	}

	public final static List<SoundInfo> hotlistToSoundInfoList( List<HotSoundModel> hotSoundModels) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (HotSoundModel hotSoundModel : hotSoundModels) {
			soundInfos.add(toSoundInfo(hotSoundModel));
		}

		return soundInfos;
	}

	public final static List<SoundInfo> feedlistToSoundInfoList(List<FeedModel> feedModels) {

		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (FeedModel feedModel : feedModels) {
			// Each FeedModel contributes only its first datas entry, so a single feed with empty
			// datas makes the whole conversion throw.
			soundInfos.add(toSoundInfo((feedModel)));
		}

		return soundInfos;
	}

	public final static List<SoundInfo> downloadlistToSoundInfoList( List<DownloadTask> downLoadTasks) {

		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (DownloadTask task : downLoadTasks) {
			soundInfos.add(toSoundInfo(task));
		}

		return soundInfos;
	}

	/**
	 * Builds a playlist of finished downloads and finds where downloadTask sits in it. The counter
	 * i only advances for kept tasks, so currentIndex is a position in the filtered list. For
	 * example, statuses [4, 1, 4] with the target third give currentIndex 1. If no finished task
	 * matches, currentIndex stays -1; if several finished tasks share the target's trackId, the
	 * last one wins.
	 */
	public final static PlaylistFromDownload downloadlistToPlayList(DownloadTask downloadTask, List<DownloadTask> downLoadTasks) {

		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();
		int i = 0;
		int currentIndex = -1;
		for (DownloadTask task : downLoadTasks) {
			// status 4: download finished
			if(task.downloadStatus == 4) {
				soundInfos.add(toSoundInfo(task));
				// Matching is by trackId, not by object identity, so a different task instance for
				// the same track is still found.
				if(task.trackId == downloadTask.trackId){
					currentIndex = i;
				}
				i++;
			}

		}
		return new PlaylistFromDownload(currentIndex, soundInfos);
	}

	public final static List<SoundInfo> albumSoundlistToSoundInfoList(List<AlbumSoundModel> sounds, AlbumModel albumModel) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for(AlbumSoundModel sound: sounds){
			soundInfos.add(toSoundInfo(sound, albumModel));
		}
		return soundInfos;
	}

	/**
	 * Returns null for null input. Otherwise every field is copied into a new SoundDetails under
	 * its matching name, except that smallLogo fills userCoverPath and albumTitle fills albumName.
	 */
	public final static SoundDetails toSoundDetail(SoundDetailModel soundDetailModel){
		SoundDetails soundDetails = new SoundDetails();

		if(soundDetailModel == null){
			soundDetails = null;
		}else{
			soundDetails.trackId = soundDetailModel.trackId;
			soundDetails.tags = soundDetailModel.tags;
			soundDetails.title = soundDetailModel.title;
			soundDetails.uid = soundDetailModel.uid;
			soundDetails.nickname = soundDetailModel.nickname;
			soundDetails.userCoverPath = soundDetailModel.smallLogo;
			soundDetails.coverLarge = soundDetailModel.coverLarge;
			soundDetails.coverSmall = soundDetailModel.coverSmall;
			soundDetails.albumId = soundDetailModel.albumId;
			soundDetails.albumName = soundDetailModel.albumTitle;
			soundDetails.categoryId = soundDetailModel.categoryId;
			soundDetails.categoryName = soundDetailModel.categoryName;
			soundDetails.intro = soundDetailModel.intro;
			soundDetails.playUrl32 = soundDetailModel.playUrl32;
			soundDetails.playUrl64 = soundDetailModel.playUrl64;
			soundDetails.create_at = soundDetailModel.createdAt;
			soundDetails.processState = soundDetailModel.processState;
			soundDetails.duration = soundDetailModel.duration;
			soundDetails.is_favorited = soundDetailModel.isLike;
			soundDetails.favorites_counts = soundDetailModel.likes;
			soundDetails.comments_counts = soundDetailModel.comments;
			soundDetails.plays_counts = soundDetailModel.playtimes;
			soundDetails.shares_counts = soundDetailModel.shares;
			soundDetails.isRelay = soundDetailModel.isRelay;
			soundDetails.isPublic = soundDetailModel.isPublic;
			soundDetails.opType = soundDetailModel.opType;
			soundDetails.refUid = soundDetailModel.refUid;
			soundDetails.refNickname = soundDetailModel.refNickname;
			soundDetails.refSmallLogo = soundDetailModel.refSmallLogo;
			soundDetails.commentContent = soundDetailModel.commentContent;
			soundDetails.commentId = soundDetailModel.commentId;
			soundDetails.trackBlocks = soundDetailModel.trackBlocks;
			soundDetails.firstComment = soundDetailModel.firstComment;
			return soundDetails;
		}
		return soundDetails;
	}


	/**
	 * Gives the same result as albumSoundlistToSoundInfoList: one entry for each track, and an
	 * empty SoundInfo wherever the track or the album is null.
	 */
	public final static List<SoundInfo> toSoundInfoforAlbum(
			List<AlbumSoundModel> sounds, AlbumModel albumModel) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for(AlbumSoundModel sound: sounds){
			soundInfos.add(toSoundInfo(sound,albumModel));
		}
		return soundInfos;
	}

	/**
	 * Maps the snake_case fields of a search-result album onto AlbumModel. is_v becomes isVerified
	 * and cover_path becomes coverSmall; AlbumModel fields with no counterpart keep their
	 * defaults.
	 */
	public final static AlbumModel toAlbumModel(SearchAlbum json) {
		AlbumModel album = new AlbumModel();
		album.albumId = json.id;
		album.title = json.title;
		album.updatedAt = json.updated_at;
		album.createdAt = json.created_at;
		album.categoryId = json.category_id;
		album.coverSmall = json.cover_path;
		album.intro = json.intro;
		album.uid = json.uid;
		album.isVerified = json.is_v;
		album.nickname = json.nickname;
		album.avatarPath = json.avatar_path;
		return album;
	}

	public final static List<SoundInfo> searchSoundToSoundInfoList(
			List<SearchSound> searchSounds) {
		List<SoundInfo> soundInfos = new ArrayList<SoundInfo>();

		for (SearchSound sound : searchSounds) {
			soundInfos.add(toSoundInfo(sound));
		}

		return soundInfos;
	}

	/**
	 * Counters come from the count_* fields, and smallLogo becomes the track cover. The duration
	 * cast drops any fractional part. Favorited, relay, orderNum and filesize are not set.
	 */
	public static SoundInfo toSoundInfo(SearchSound searchSound) {
		SoundInfo sound = new SoundInfo();
		sound.trackId = searchSound.id;
		sound.title = searchSound.title;
		sound.playUrl32 = searchSound.play_path_32;
		sound.playUrl64 = searchSound.play_path_64;
		sound.duration = (long) searchSound.duration;
		sound.create_at = searchSound.created_at;
		sound.plays_counts = searchSound.count_play;
		sound.favorites_counts = searchSound.count_like;
		sound.nickname = searchSound.nickname;
		sound.albumId = searchSound.album_id;
		sound.albumName = searchSound.album_title;
		sound.uid = searchSound.uid;
		sound.comments_counts = searchSound.count_comment;
		sound.coverSmall = searchSound.smallLogo;
		sound.albumCoverPath = searchSound.album_cover_path;
		sound.userCoverPath = searchSound.avatar_path;
		sound.is_playing = searchSound.is_playing;
		return sound;
	}

    /**
     * Works in the opposite direction to toSoundInfo(DownloadTask). Each SoundInfo becomes one new
     * DownloadTask through its SoundInfo constructor, and input order is kept.
     */
    public static List<DownloadTask> toDownloadTask(List<SoundInfo> soundInfos) {
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        for (SoundInfo soundInfo : soundInfos) {
            tasks.add(new DownloadTask(soundInfo));
        }
        return tasks;
    }
}
