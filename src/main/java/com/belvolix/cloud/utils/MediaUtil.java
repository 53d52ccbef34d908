/*
 * Records a raw stream to a file, converts it to MP4, and saves bitmaps as JPEG pictures.
 * Recording keeps state: initRecord opens mFile and mFos, writeBuffer appends, and closeRecord
 * closes the stream. saveH264ToMp4 then wraps the file's H.264 data into an MP4 beside it, deletes
 * the source and asks the media scanner to index the result. saveImage is static and does not
 * touch that state.
 */
package com.belvolix.cloud.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 保存图片
 * 保存视频
 */

public class MediaUtil {

    private static final String TAG = MediaUtil.class.getSimpleName();
    private FileOutputStream mFos;
    private File mFile;

    public int initRecord(String storePath, String fileName) throws IOException {
        File fPath = new File(storePath);
        if (!fPath.exists() && !fPath.mkdirs()) {
            LogUtil.d(TAG, "failed to create directory 目录创建失败");
            return -1;
        }
        // storePath is joined without a separator, so it must end with one; "/rec/" and "a.h264"
        // give "/rec/a.h264".
        String filePath = storePath + fileName;
        LogUtil.d(TAG, "文件创建:" + filePath);
        mFile = new File(filePath);
        if (!mFile.exists() && !mFile.createNewFile()) {
            LogUtil.d(TAG, "failed to create file 文件创建失败");
            return -2;
        }
        // Opening the stream truncates an existing file of that name, so a repeated initRecord
        // with the same name starts empty.
        mFos = new FileOutputStream(mFile);
        return 0;
    }

    public void writeBuffer(byte[] data) throws IOException {
        // Writes before initRecord or after closeRecord are silently dropped.
        if (mFos != null) {
            mFos.write(data);
        }
    }

    public void closeRecord() throws IOException {
        if (mFos != null) {
            mFos.close();
            mFos = null;
        }
    }

    public int saveH264ToMp4(Context context) throws IOException {

        if (mFile != null && mFile.exists()) {

            H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(mFile));
            Movie movie = new Movie();
            movie.addTrack(h264Track);
            Container out = new DefaultMp4Builder().build(movie);
            // The MP4 path is the recording path up to its last dot, so "/rec/a.h264" becomes
            // "/rec/a.mp4". A path with no dot gives lastIndexOf -1, and substring throws
            // StringIndexOutOfBoundsException.
            String volPath = mFile.getPath().substring(0, mFile.getPath().lastIndexOf("."));
            String mp4Path = volPath + ".mp4";
            File mp4File = new File(mp4Path);
            FileOutputStream fos = new FileOutputStream(mp4File);
            FileChannel fc = fos.getChannel();
            out.writeContainer(fc);
            fc.close();
            h264Track.close();
            // The source is deleted and mFile cleared only after the MP4 is written, so a second
            // call returns -1. An exception before this point leaves the source in place.
            mFile.delete();
            mFile = null;
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp4File));
            context.sendBroadcast(intent);
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Saves a Bitmap as JPEG to the public pictures directory.
     *
     * @param bitmap The bitmap to save.
     * @throws IOException
     */
    public static File saveImage(Bitmap bitmap) throws IOException {

        File fPath = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString());
        if (!fPath.exists() && !fPath.mkdirs()) {
            LogUtil.d(TAG, "failed to create directory 目录创建失败");
            return null;
        }
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.SIMPLIFIED_CHINESE);
        String imageName = "IMG_HT" + formatter.format(new Date());
        String filePath = fPath.getPath() + File.separator + imageName + ".jpg";
        File file = new File(filePath);
        if (!file.exists() && !file.createNewFile()) {
            LogUtil.d(TAG, "failed to create file 文件创建失败");
            return null;
        }
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 is the highest JPEG setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        out.close();
        return file;
    }

}
