/*
 * Part of the CameraView 1.x stand-in (the library is not served; a camera is a device): makes the media the
 * stand-in camera "captures". jpeg() is a real JPEG of a plain frame, made with android.graphics.Bitmap.compress;
 * where the graphics layer does not encode (Robolectric's legacy graphics mode writes a description, not a
 * JPEG) the JDK's image encoder makes it instead. writeMp4() writes a real ISO base-media (MP4) file holding one
 * Motion-JPEG video track with that frame, lasting the given time.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class StandInMedia {
    static final int FRAME_WIDTH = 160;
    static final int FRAME_HEIGHT = 120;

    private StandInMedia() {
    }

    /**
     * Unlike the library, which returns the picture the camera sensor captured, this gives a
     * solid-colour frame of the requested size; the quality is clamped to 1..100 first (0 becomes
     * 1, 150 becomes 100), and when Bitmap.compress fails, throws or returns bytes without the
     * JPEG start marker, the JDK encoder makes the same frame instead.
     */
    static byte[] jpeg(int width, int height, int quality) {
        int q = Math.max(1, Math.min(100, quality));
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40, 90, 160));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, q, out) && isJpeg(out.toByteArray())) {
                return out.toByteArray();
            }
        } catch (RuntimeException ignored) {
            // no working graphics layer: the JDK encoder below
        }
        return jdkJpeg(width, height, q);
    }

    private static boolean isJpeg(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff;
    }

    private static byte[] jdkJpeg(int width, int height, int quality) {
        try {
            java.awt.image.BufferedImage image =
                    new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) image.setRGB(x, y, 0x285aa0);
            }
            javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
            javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode a JPEG", e);
        }
    }

    /** One-frame Motion-JPEG MP4: ftyp, mdat (the frame), moov (movie, one video track, sample tables). */
    static void writeMp4(File file, long durationMs, int quality) throws IOException {
        byte[] frame = jpeg(FRAME_WIDTH, FRAME_HEIGHT, quality);
        int duration = (int) Math.min(Integer.MAX_VALUE, durationMs);
        byte[] ftyp = box("ftyp", ascii("isom"), i32(0x200), ascii("isom"), ascii("iso2"), ascii("mp41"));
        long frameOffset = ftyp.length + 8L;
        int[] unity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = fullBox("mvhd", 0, 0, i32(0), i32(0), i32(1000), i32(duration), i32(0x10000), i16(0x100),
                new byte[10], i32s(unity), new byte[24], i32(2));
        byte[] tkhd = fullBox("tkhd", 0, 3, i32(0), i32(0), i32(1), i32(0), i32(duration), new byte[8], i16(0),
                i16(0), i16(0), i16(0), i32s(unity), i32(FRAME_WIDTH << 16), i32(FRAME_HEIGHT << 16));
        byte[] mdhd = fullBox("mdhd", 0, 0, i32(0), i32(0), i32(1000), i32(duration), i16(0x55c4), i16(0));
        byte[] hdlr = fullBox("hdlr", 0, 0, i32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0"));
        byte[] vmhd = fullBox("vmhd", 0, 1, i16(0), new byte[6]);
        byte[] dinf = box("dinf", fullBox("dref", 0, 0, i32(1), fullBox("url ", 0, 1)));
        byte[] compressor = new byte[32];
        byte[] jpegEntry = box("jpeg", new byte[6], i16(1), i16(0), i16(0), new byte[12], i16(FRAME_WIDTH),
                i16(FRAME_HEIGHT), i32(0x480000), i32(0x480000), i32(0), i16(1), compressor, i16(0x18), i16(0xffff));
        byte[] stbl = box("stbl",
                fullBox("stsd", 0, 0, i32(1), jpegEntry),
                fullBox("stts", 0, 0, i32(1), i32(1), i32(duration)),
                fullBox("stsc", 0, 0, i32(1), i32(1), i32(1), i32(1)),
                fullBox("stsz", 0, 0, i32(0), i32(1), i32(frame.length)),
                fullBox("stco", 0, 0, i32(1), i32((int) frameOffset)));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl))));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(box("mdat", frame));
            out.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] p : parts) body.write(p);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(8 + body.size());
            data.write(ascii(type));
            body.writeTo(data);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fullBox(String type, int version, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = i32((version << 24) | (flags & 0xffffff));
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] i32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] i16(int v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }

    private static byte[] i32s(int[] values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) System.arraycopy(i32(values[i]), 0, out, i * 4, 4);
        return out;
    }
}
