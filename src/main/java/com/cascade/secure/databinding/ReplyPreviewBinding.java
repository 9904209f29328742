package com.cascade.secure.databinding;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;

/**
 * Data binding for res/layout/reply_preview.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class ReplyPreviewBinding extends ViewDataBinding {
    @NonNull
    public final TextView body;

    @NonNull
    public final ImageView imagePreview;

    /** The replied-to message (Message2); its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mMsg;

    /** Shown as the preview's sender. */
    @Nullable
    private String mSenderName;

    /** The preview's background (by direction and attachment). */
    @Nullable
    private Drawable mPreviewBg;

    /** Colour of the preview's text, readable on its bubble. */
    private int mPreviewNameColor;

    /** Colour of the sender's name (the caller computes it as the sender's name colour). */
    private int mPreviewMessageColor;

    /** Text size of the preview, in pixels. */
    private float mPreviewMessageSize;

    /** Whether the preview is shown as coming from the message's own sender. */
    private boolean mPreviewMessageFrom;

    /** Whether the replied-to message has an attachment: shows the attachment icon. */
    private boolean mPreviewHasImage;

    /** Whether the replied-to message is a location: shows the attachment icon. */
    private boolean mPreviewImageLocation;

    /** The icon of the replied-to attachment or location. */
    @Nullable
    private Drawable mPreviewAttachment;

    private ReplyPreviewBinding(@NonNull LinearLayout rootView, @NonNull TextView body, @NonNull ImageView imagePreview) {
        super(rootView);
        this.body = body;
        this.imagePreview = imagePreview;
    }

    @Nullable
    public Object getMsg() {
        return mMsg;
    }

    public void setMsg(@Nullable Object msg) {
        this.mMsg = msg;
    }

    @Nullable
    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(@Nullable String senderName) {
        this.mSenderName = senderName;
        TextView view = getRoot().findViewById(R.id.sender_name);
        view.setText(senderName);
    }

    @Nullable
    public Drawable getPreviewBg() {
        return mPreviewBg;
    }

    public void setPreviewBg(@Nullable Drawable previewBg) {
        this.mPreviewBg = previewBg;
        getRoot().setBackground(previewBg);
    }

    public int getPreviewNameColor() {
        return mPreviewNameColor;
    }

    public void setPreviewNameColor(int previewNameColor) {
        this.mPreviewNameColor = previewNameColor;
        body.setTextColor(previewNameColor);
    }

    public int getPreviewMessageColor() {
        return mPreviewMessageColor;
    }

    public void setPreviewMessageColor(int previewMessageColor) {
        this.mPreviewMessageColor = previewMessageColor;
        TextView view = getRoot().findViewById(R.id.sender_name);
        view.setTextColor(previewMessageColor);
    }

    public float getPreviewMessageSize() {
        return mPreviewMessageSize;
    }

    public void setPreviewMessageSize(float previewMessageSize) {
        this.mPreviewMessageSize = previewMessageSize;
        body.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewMessageSize);
    }

    public boolean isPreviewMessageFrom() {
        return mPreviewMessageFrom;
    }

    public void setPreviewMessageFrom(boolean previewMessageFrom) {
        this.mPreviewMessageFrom = previewMessageFrom;
    }

    public boolean isPreviewHasImage() {
        return mPreviewHasImage;
    }

    public void setPreviewHasImage(boolean previewHasImage) {
        this.mPreviewHasImage = previewHasImage;
        showAttachmentIcon();
    }

    public boolean isPreviewImageLocation() {
        return mPreviewImageLocation;
    }

    public void setPreviewImageLocation(boolean previewImageLocation) {
        this.mPreviewImageLocation = previewImageLocation;
        showAttachmentIcon();
    }

    @Nullable
    public Drawable getPreviewAttachment() {
        return mPreviewAttachment;
    }

    public void setPreviewAttachment(@Nullable Drawable previewAttachment) {
        this.mPreviewAttachment = previewAttachment;
        ImageView view = getRoot().findViewById(R.id.preview_attachment);
        view.setImageDrawable(previewAttachment);
    }

    private void showAttachmentIcon() {
        ImageView view = getRoot().findViewById(R.id.preview_attachment);
        view.setVisibility(mPreviewHasImage || mPreviewImageLocation ? View.VISIBLE : View.GONE);
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static ReplyPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ReplyPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.reply_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ReplyPreviewBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.body;
            TextView body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.image_preview;
            ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
            if (imagePreview == null) {
                break missingId;
            }

            return new ReplyPreviewBinding((LinearLayout) rootView, body, imagePreview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
