package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.filter.MaxSizeFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Matisse picture picker. forResult starts the system's image picker (with a
 * camera choice when capture is asked for) for a result; obtainPathResult turns what was picked
 * into file paths, keeping those that pass the filters, at most maxSelectable. The picker's own
 * grid settings (countable, thumbnails, preview, image engine, orientation) have no part in the
 * system's picker.
 */
public final class Matisse {
    /** What the latest forResult asked for; the picked result is read against it. */
    static SelectionCreator spec;
    static File captureFile;
    static Context appContext;

    private final Activity activity;
    private final Fragment fragment;

    private Matisse(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(null, fragment);
    }

    public SelectionCreator choose(java.util.Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Context context() {
        return activity != null ? activity : fragment.requireContext();
    }

    void startForResult(SelectionCreator spec, int requestCode) {
        Context context = context();
        appContext = context.getApplicationContext();
        Matisse.spec = spec;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        String[] mimes = new String[spec.mimeTypes.size()];
        int i = 0;
        for (MimeType mimeType : spec.mimeTypes) {
            mimes[i++] = mimeType.toString();
        }
        pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, spec.maxSelectable > 1);
        Intent intent = Intent.createChooser(pick, null);
        captureFile = null;
        if (spec.capture && spec.captureStrategy != null) {
            File dir = spec.captureStrategy.isPublic
                    ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
                    : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            captureFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, spec.captureStrategy.authority, captureFile));
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The picked pictures as file paths: file URIs as they are, content URIs copied into the
     * cache; a camera shot comes back with no data and is the capture file.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (captureFile != null && captureFile.length() > 0) {
            uris.add(Uri.fromFile(captureFile));
        }
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = toPath(uri);
            if (path != null && passes(path) && paths.size() < spec.maxSelectable) {
                paths.add(path);
            }
        }
        return paths;
    }

    private static boolean passes(String path) {
        for (MaxSizeFilter filter : spec.filters) {
            if (!filter.accept(path)) {
                return false;
            }
        }
        return true;
    }

    private static String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(appContext.getCacheDir(), "picked");
        dir.mkdirs();
        File copy = new File(dir, UUID.randomUUID() + ".jpg");
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
