/*
 * Extends SoundModel with the local and upload state of one recording: its SQLite row id, file
 * name, upload flags, byte progress, cover bitmap and share list. Upload progress is stored as a
 * byte count and turned into a percentage on request.
 */
package com.ximalaya.subting.android.model.sound;

import android.graphics.Bitmap;

public class RecordingModel extends SoundModel {
    public long _id;// SQLite内部记录ID
    public String fileName;// 文件名，包括路径
    public boolean isAudioUploaded = false;// AUDIO是否成功上传
    public boolean isFormUploaded = false;
    public boolean isNeedUpload = false;// 是否需要发送到服务器上
    public String fileExtName;// 扩展名称
    public Bitmap image;//封面图片
    public long uploadedBytes;//已经上传的文件长度
    public int uploadPercent;//已经上传的百分比
    public long audioId;//音频的唯一标示
    public String shareList;//分享平台列表

    public RecordingModel() {
    }

    /**
     * Derives the percentage from uploadedBytes over audioFileLen and caches it in uploadPercent.
     * For example, 3,000 of 12,000 bytes gives 25. A zero or negative length gives 0.
     */
    public int getUploadPercent() {
        if (audioFileLen > 0) {
            uploadPercent = (int) (uploadedBytes * 100 / audioFileLen);
            return uploadPercent;
        } else {
            uploadPercent = 0;
            return 0;
        }
    }

    /**
     * Two records are equal when both _id and trackId match, or when they share a nonzero trackId
     * whatever their _id. Records with trackId 0 are equal only when their _id values also match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (o instanceof RecordingModel) {
            RecordingModel other = (RecordingModel) o;
            if (other._id == this._id && other.trackId == this.trackId) {
                return true;
            } else if (other._id != this._id && other.trackId == this.trackId && other.trackId != 0){
                return true;
            }
        }
        return false;
    }
}
