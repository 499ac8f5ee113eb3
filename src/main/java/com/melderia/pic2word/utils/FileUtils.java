package com.melderia.pic2word.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.nanchen.compresshelper.CompressHelper;
import com.melderia.pic2word.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件相关工具类
 */
public class FileUtils {
    /**
     * Process-wide counter added to generated names. incrementAndGet makes it safe across threads;
     * it returns 1 on the first call and is never reset while the process lives.
     */
    private static final AtomicInteger FILE_SEQ = new AtomicInteger();
    /**
     * 将图片文件转换成String类型的二进制文件
     *
     * @param imagePath
     * @return String
     */
    public static String imageToBase64(String imagePath) {
        // Paths that StringUtils.isEmpty rejects return null, which is the same result as any read
        // or encoding failure below, so callers cannot tell the cases apart.
        if (StringUtils.isEmpty(imagePath)) {
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try {
            is = new FileInputStream(imagePath);
            // The whole file is read with one read call into a buffer sized by available(). The
            // bytes are then encoded with Base64.DEFAULT, which wraps the output into lines.
            data = new byte[is.available()];
            is.read(data);
            result = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing in finally releases the stream on both the success return and the failure
            // return; a failure to close is only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 将String类型的二进制转换成图片文件
     *
     * @param base64
     * @param imgPath
     * @return boolean
     */
    public static boolean base64ToImage(String base64, String imgPath) {
        // An invalid Base64 string makes decode throw here, before any file is opened, and this
        // method does not catch that exception.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        for (int i = 0; i < data.length; ++i) {
            if (data[i] < 0) {
                data[i] += 256;
            }
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates any existing file at imgPath. A write failure returns
            // false, and a partly written file may remain.
            out = new FileOutputStream(imgPath);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 默认压缩
     */
    public static File compress(Context context, String filePath) {
        // Compresses the image at filePath into a new JPEG in the public Pictures directory, with
        // names prefixed yccprs_, and returns that new File.
        return new CompressHelper.Builder(context)
                .setQuality(80)    // 默认压缩质量80
                .setCompressFormat(Bitmap.CompressFormat.JPEG) // 设置默认压缩为jpg格式
                .setFileNamePrefix("yccprs_")
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_PICTURES).getAbsolutePath())
                .build()
                .compressToFile(new File(filePath));
    }

    /**
     * 获取SD卡根目录
     *
     * @return
     */
    public static String getExternalDir() {
        // Primary external storage root; every path that genParentPath builds hangs off this
        // value.
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * 初始化文件名
     *
     * @param suffix 文件后缀
     * @return
     */
    public static String genFileName(String suffix) {
        Date date = new Date(System.currentTimeMillis());
        // A name joins a second-resolution timestamp, the counter and the suffix. For suffix docx
        // on the third call the name is the timestamp followed by _3.docx.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The sequence number keeps names made within the same second apart.
        return dateFormat.format(date) + "_" + FILE_SEQ.incrementAndGet() + "." + suffix;
    }

    /**
     * 初始化父目录
     *
     * @param dirTag doc 文档；log 日志；tmp 临时
     * @return
     */
    public static String genParentPath(String dirTag) {
        // The appfiles folder is created first because mkdir makes only one level, so the tag
        // folder below could not be created without its parent.
        String parentDir = FileUtils.getExternalDir() + File.separator + "appfiles";
        File dirMelderia = new File(parentDir);
        if (!dirMelderia.exists()) {
            dirMelderia.mkdir();
        }
        // Only doc, log and tmp add a subfolder, and tmp maps to a folder named temp. Any other
        // tag returns the appfiles folder itself, and a null tag throws NullPointerException from
        // the string switch.
        switch (dirTag) {
            case "doc":
                parentDir += File.separator + "doc";
                break;
            case "log":
                parentDir += File.separator + "log";
                break;
            case "tmp":
                parentDir += File.separator + "temp";
                break;
            default:
                break;
        }

        File dirTargetFolder = new File(parentDir);
        if (!dirTargetFolder.exists()) {
            dirTargetFolder.mkdir();
        }
        return parentDir;
    }

    /**
     * 初始化文件路径
     *
     * @param dirTag doc 文档；log 日志；tmp 临时
     * @param suffix
     * @return
     */
    public static String genFilePath(String dirTag, String suffix) {
        // genParentPath runs first so the folder exists before the name is joined. For example,
        // tag log and suffix txt give getExternalDir()/appfiles/log/<timestamp>_<n>.txt.
        String parentDir = genParentPath(dirTag);
        String fileName = genFileName(suffix);
        return parentDir + File.separator + fileName;
    }

    /**
     * 获取媒体类型
     *
     * @param filePath 文件路径
     * @return
     */
    public static String getMimeType(String filePath) {
        // text/plain is returned for a null path and whenever the retriever throws. Otherwise the
        // result is whatever extractMetadata reports, which is null when the file has no MIME key.
        String mime = "text/plain";

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath);
                mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (IllegalStateException e) {
                return mime;
            } catch (IllegalArgumentException e) {
                return mime;
            } catch (RuntimeException e) {
                return mime;
            } finally {
                try {
                    // release runs in finally for every non-null path, including the early returns
                    // from the catch blocks.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mime;
    }

    /**
     * 将文件转化成Uri
     *
     * @param context 上下文
     * @param file    文件
     * @return 反馈
     */
    public static Uri transFile2Content(Context context, File file) {
        Uri imageUri = null;
        // From Android N (API 24) the content Uri comes from FileProvider with the authority
        // AppConst.APP_FILE_PROVIDER_KEY, which has to match a provider declared for the app.
        // Older versions get a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, AppConst.APP_FILE_PROVIDER_KEY, file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    private static Uri forceGetFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {

            }
        }
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    public static Uri getFileContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Searches the MediaStore Files table for a row whose DATA column equals the file's
        // absolute path, so only files MediaStore has already indexed resolve. The result is null
        // when no cursor comes back or no row matches.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri uri = null;
        if (cursor != null) {
            // If several rows share the path, only the first row's _id is used to build the
            // content Uri.
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                uri = MediaStore.Files.getContentUri("external", id);
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return uri;
    }

    public static void share(Context context, String filePath, String fileTypeStr) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) null);
        File file = new File(filePath);
        Uri mUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mUri = forceGetFileUri(file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            mUri = Uri.fromFile(file);
        }

        if (mUri == null) {
            new AlertDialog.Builder(context)
                    .setTitle("分享")
                    .setMessage("获取资源失败")
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, mUri);

        String mimeType = "";
        // Only txt and docx map to a MIME type. Any other fileTypeStr leaves the type empty, and a
        // null fileTypeStr throws NullPointerException at equals.
        if (fileTypeStr.equals("txt")) {
            mimeType = "text/plain";
        } else if (fileTypeStr.equals("docx")) {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }


        intent.setType(mimeType);//此处可发送多种文件
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.lbl_share)));
    }
}
