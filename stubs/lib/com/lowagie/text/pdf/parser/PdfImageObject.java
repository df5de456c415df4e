/*
 * Builds the image bytes once in the constructor: a DCTDecode filter keeps the raw stream,
 * otherwise the decoded samples are unpacked row by row into 8-bit RGB triples, indexed samples
 * through a 256-entry palette, each row led by a zero filter byte, and the result is wrapped by
 * png and chunk.
 */
package com.lowagie.text.pdf.parser;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the image reader of the iText fork the code was written against, which OpenPDF
 * lacks: a JPEG stream is given as it is, RGB, grey and indexed pixels are encoded as PNG, and
 * anything else throws.
 */
public class PdfImageObject {
    private final byte[] mImageBytes;

    public PdfImageObject(PRStream stream) throws IOException {
        PdfObject filter = PdfReader.getPdfObject(stream.get(PdfName.FILTER));
        String filters = filter == null ? "" : filter.toString();
        if (filters.contains("DCTDecode")) {
            mImageBytes = PdfReader.getStreamBytesRaw(stream);
            return;
        }
        int width = number(stream, PdfName.WIDTH);
        int height = number(stream, PdfName.HEIGHT);
        int bits = number(stream, PdfName.BITSPERCOMPONENT);
        byte[] pixels = PdfReader.getStreamBytes(stream);
        PdfObject colorSpace = PdfReader.getPdfObject(stream.get(PdfName.COLORSPACE));
        byte[] palette = null;
        int components;
        if (colorSpace instanceof PdfArray && PdfName.INDEXED.equals(PdfReader.getPdfObject(((PdfArray) colorSpace).getPdfObject(0)))) {
            PdfArray indexed = (PdfArray) colorSpace;
            int baseComponents = components(PdfReader.getPdfObject(indexed.getPdfObject(1)));
            PdfObject lookup = PdfReader.getPdfObject(indexed.getPdfObject(3));
            byte[] table = lookup instanceof PRStream ? PdfReader.getStreamBytes((PRStream) lookup) : ((PdfString) lookup).getBytes();
            palette = new byte[256 * 3];
            for (int i = 0; i < 256 && (i + 1) * baseComponents <= table.length; i++) {
                for (int c = 0; c < 3; c++) {
                    palette[i * 3 + c] = table[i * baseComponents + (baseComponents == 1 ? 0 : c)];
                }
            }
            components = 1;
        } else {
            components = components(colorSpace);
        }
        int rowBytes = (width * components * bits + 7) / 8;
        if (pixels.length < rowBytes * height) {
            throw new IOException("Image data is shorter than its size");
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < components; c++) {
                    int v = sample(pixels, y * rowBytes, (x * components + c) * bits, bits);
                    if (palette != null) {
                        raw.write(palette, v * 3, 3);
                    } else {
                        // Scales a sample to 0..255: with 4 bits, 15 gives 255 and 8 gives 136.
                        int value = v * 255 / ((1 << bits) - 1);
                        raw.write(value);
                        if (components == 1) {
                            raw.write(value);
                            raw.write(value);
                        }
                    }
                }
            }
        }
        mImageBytes = png(width, height, raw.toByteArray());
    }

    public byte[] getImageAsBytes() {
        return mImageBytes;
    }

    private static int number(PRStream stream, PdfName key) throws IOException {
        PdfObject value = PdfReader.getPdfObject(stream.get(key));
        if (!(value instanceof PdfNumber)) {
            throw new IOException("Image has no " + key);
        }
        return ((PdfNumber) value).intValue();
    }

    private static int components(PdfObject colorSpace) throws IOException {
        if (PdfName.DEVICERGB.equals(colorSpace)) {
            return 3;
        } else if (PdfName.DEVICEGRAY.equals(colorSpace)) {
            return 1;
        }
        throw new IOException("Unsupported colour space " + colorSpace);
    }

    private static int sample(byte[] data, int rowStart, int bitOffset, int bits) {
        int b = data[rowStart + bitOffset / 8] & 0xff;
        if (bits == 8) {
            return b;
        }
        // Samples are read from the high bits of one byte down; with 4 bits at offset 4 the shift
        // is 0 and the low nibble is taken.
        return (b >> (8 - bits - bitOffset % 8)) & ((1 << bits) - 1);
    }

    private static byte[] png(int width, int height, byte[] rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Depth 8, colour type 2: RGB truecolour.
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(rows);
        }
        chunk(data, "IDAT", compressed.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
