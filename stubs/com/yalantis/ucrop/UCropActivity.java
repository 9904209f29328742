/*
 * Stand-in for uCrop's UCropActivity (not served): the crop step that another screen would do, done at once
 * without a user. It reads the input image, crops it around its centre to the requested aspect ratio, scales it
 * down to the maximum result size, writes it to the output Uri in the requested format (default JPEG, quality
 * 90), and finishes with RESULT_OK and UCrop.EXTRA_OUTPUT_URI (plus the output size); any failure finishes
 * with UCrop.RESULT_ERROR and UCrop.EXTRA_ERROR. An input that does not decode as a bitmap is copied unchanged.
 * Like the library's activity, it must be declared in the app's manifest to be launched on a device.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri output = crop(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle(), result);
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
            setResult(RESULT_OK, result);
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private Uri crop(Bundle extras, Intent result) throws IOException {
        Uri input = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        if (input == null || output == null) {
            throw new IllegalArgumentException("Both input and output Uri must be specified");
        }
        byte[] bytes;
        try (InputStream in = open(input)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            bytes = buffer.toByteArray();
        }
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        try (OutputStream out = create(output)) {
            if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
                out.write(bytes);
                return output;
            }
            Bitmap cropped = centreCrop(source, extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0f),
                    extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0f));
            cropped = scaleDown(cropped, extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0),
                    extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0));
            String format = extras.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, "JPEG");
            int quality = extras.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
            cropped.compress(Bitmap.CompressFormat.valueOf(format), quality, out);
            result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, cropped.getWidth());
            result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.getHeight());
        }
        return output;
    }

    private static Bitmap centreCrop(Bitmap source, float ratioX, float ratioY) {
        if (ratioX <= 0f || ratioY <= 0f) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float ratio = ratioX / ratioY;
        int cropWidth = width;
        int cropHeight = Math.round(width / ratio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * ratio);
        }
        cropWidth = Math.max(1, Math.min(width, cropWidth));
        cropHeight = Math.max(1, Math.min(height, cropHeight));
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0 || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private OutputStream create(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) throw new IOException("Cannot write " + uri);
        return out;
    }
}
