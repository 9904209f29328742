/*
 * An edit text that accepts images from the keyboard and can follow the app's global message font
 * size. On creation it applies a compatibility setup on API 28 and later, and it sets the text
 * size when the preference is on. Each input connection it makes declares GIF and PNG support and
 * routes committed content to a PdfLoadListener bound to this view. A GifListener can be stored
 * through setGotGIF.
 */
package com.fenvotor.saltim.ui.custom;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import app.ui.tasks.PdfLoadListener;

import services.DeviceService;
import preferences.PreferenceService;

import app.dimens.UnitsKt;

import app.audio2.MessageStyle;

import chat.helpers.TextBuffer;

import customviews.EditTextCompat;
import customviews.InjectingEditText;

public class SaltEditText extends InjectingEditText {
    public static final int DEFAULT_INDEX = 0;
    public DeviceService dependencies;
    public GifListener gifListener;
    public TextBuffer appConfig;
    public PreferenceService settings;
    public SaltEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= 28) {
            EditTextCompat.configure(this);
        }

        // Only when global_font_size_enabled is true; by default the XML or theme text size is
        // kept.
        if (settings.getPrefs().getBoolean("global_font_size_enabled", false)) {
            // The style's size is in pixels. setTextSize(float) takes sp, so it is converted
            // first.
            setTextSize(UnitsKt.pxToSp(MessageStyle.MessageStyleHelper.INSTANCE.getTextSize()));
        }
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);

        // Tells the keyboard which MIME types it may commit as content. Without this, keyboards
        // would not offer GIF or PNG insertion in this field.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/gif", "image/png"});

        final InputConnectionCompat.OnCommitContentListener callback = new PdfLoadListener(this);

        // The wrapper sends content the keyboard commits to the callback and passes other input
        // through to the original connection.
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

    public void setGotGIF(GifListener listener) {
        this.gifListener = listener;
    }

    /**
     * Receives the URI of a selected GIF from whatever holds the listener passed to setGotGIF.
     */
    public interface GifListener {
        void onGifSelected(Uri uri);
    }
}
