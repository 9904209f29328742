package com.fenvotor.saltim.attachments;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The attachment of a chat message: where the encrypted file is (url), the key it is encrypted with, its
 * type, size, display name and a Base64 thumbnail. On the wire only an encrypted form of its JSON travels:
 * {@code <attachment-ex xmlns="urn:xmpp:saltspace"><EncryptedData><CipherData><CipherValue>...</CipherValue>
 * </CipherData></EncryptedData></attachment-ex>}. The JSON is {"id","key","url","mime","size","thumbnail",
 * "filename"}; whoever sends the element first replaces it by its ciphertext ({@link #setJsonString}).
 */
public class AttachmentEx implements ExtensionElement {

    public static final String ELEMENT = "attachment-ex";
    public static final String NAMESPACE = "urn:xmpp:saltspace";

    public String id;
    public String key;
    public String url;
    public String mime;
    public long size;
    public String thumbnail;
    public String filename;

    /** The text the element carries: null while it is the JSON of the fields above. */
    private String jsonString;

    public AttachmentEx(String id, String key, String url, String mime, long size, String thumbnail, String filename) {
        this.id = id;
        this.key = key;
        this.url = url;
        this.mime = mime;
        this.size = size;
        this.thumbnail = thumbnail;
        this.filename = filename;
    }

    /** The fields as JSON, or the (encrypted) text set in their place. */
    public String getJsonString() {
        if (jsonString != null) {
            return jsonString;
        }
        try {
            JSONObject json = new JSONObject();
            json.putOpt("id", id);
            json.putOpt("key", key);
            json.putOpt("url", url);
            json.putOpt("mime", mime);
            json.put("size", size);
            json.putOpt("thumbnail", thumbnail);
            json.putOpt("filename", filename);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    /** The attachment the (decrypted) JSON describes; throws JSONException when it is not JSON. */
    public static AttachmentEx fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new AttachmentEx(o.optString("id", null), o.optString("key", null), o.optString("url", null),
                o.optString("mime", null), o.optLong("size", 0L), o.optString("thumbnail", null),
                o.optString("filename", null));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
        xml.rightAngleBracket();
        xml.openElement("EncryptedData").openElement("CipherData");
        xml.element("CipherValue", getJsonString());
        xml.closeElement("CipherData").closeElement("EncryptedData");
        return xml.closeElement(this);
    }

    @Override
    public String toString() {
        return "AttachmentEx{url=" + url + ", mime=" + mime + ", size=" + size + ", filename=" + filename + '}';
    }

    /** Reads the element back with its CipherValue as the json string; the fields stay empty until decrypted. */
    public static class Provider extends ExtensionElementProvider<AttachmentEx> {
        @Override
        public AttachmentEx parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
                throws XmlPullParserException, IOException {
            AttachmentEx attachment = new AttachmentEx(null, null, null, null, 0L, null, null);
            while (true) {
                XmlPullParser.Event event = parser.next();
                if (event == XmlPullParser.Event.START_ELEMENT && "CipherValue".equals(parser.getName())) {
                    attachment.setJsonString(parser.nextText());
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                    return attachment;
                }
            }
        }
    }
}
