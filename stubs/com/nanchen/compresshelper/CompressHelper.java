package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for CompressHelper: decodes a picture and writes it again in the given format and
 * quality into the destination folder, named with the prefix and the source's name.
 */
public class CompressHelper {
    private final int quality;
    private final Bitmap.CompressFormat format;
    private final String prefix;
    private final String destinationDirectoryPath;

    private CompressHelper(Builder builder) {
        this.quality = builder.quality;
        this.format = builder.format;
        this.prefix = builder.prefix;
        this.destinationDirectoryPath = builder.destinationDirectoryPath;
    }

    /**
     * Unlike CompressHelper, which scales the picture down to a maximum width and height, this
     * stub keeps the decoded size and only re-encodes it.
     */
    public File compressToFile(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String suffix = format == Bitmap.CompressFormat.PNG ? "png" : format == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
        File dir = new File(destinationDirectoryPath);
        dir.mkdirs();
        File result = new File(dir, prefix + base + "." + suffix);
        try (FileOutputStream out = new FileOutputStream(result)) {
            bitmap.compress(format, quality, out);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private int quality = 80;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private String prefix = "";
        private String destinationDirectoryPath;

        public Builder(Context context) {
            this.destinationDirectoryPath = context.getCacheDir().getAbsolutePath();
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setFileNamePrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setDestinationDirectoryPath(String path) {
            this.destinationDirectoryPath = path;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(this);
        }
    }
}
