/*
 * Builds APKs in memory and checks the three entry points against them: ApkInfoReader.parseApk,
 * ApkInfoReader.isSigned and ApkInfoLoader.parseApk or parseApkWithFlags. Each builder starts from
 * zip, whose java.util.zip output ends in a 22-byte EOCD with an empty comment. withComment, zip64
 * and withSigningBlock then patch that EOCD by fixed offset, and write sends the bytes to a
 * temporary file.
 */
package com.c.a.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apkinfo.core.common.ApkConstants;
import com.apkinfo.core.common.model.ApkFullInfo;
import com.apkinfo.core.common.model.ApkInfo;
import com.apkinfo.core.common.zip.ZipParser.ZipParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * APK files are made here: a ZIP from java.util.zip, then a trailer comment or an APK Signing
 * Block written into it.
 */
public class ApkReadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] TEXT = "This is a plain text file, not a ZIP.".getBytes();

    @Test
    public void readsTrailerComment() throws IOException {
        byte[] zip = zip("classes.dex");
        // The comment field is three ASCII bytes, then the UTF-8 text, its 2-byte length and the
        // end magic.
        File apk = write(withComment(zip, trailer("sig", "渠道=store")));
        ApkInfo info = ApkInfoReader.parseApk(apk, "app.apk");
        assertEquals("app.apk", info.path);
        assertEquals("渠道=store", info.comment);
        // zip.length - 2 is the EOCD's comment-length field, because the EOCD is the last 22 bytes
        // and that field is its last two.
        assertEquals(Long.valueOf(zip.length - 2), info.commentFieldOffset);
        // Equals the length of "sig", the bytes that come before the text.
        assertEquals(3, info.signingBlockSize);
        assertNull(info.error);
    }

    @Test
    public void trailerErrors() throws IOException {
        // A missing file leaves the offset and the error null here, while ApkInfoLoader reports an
        // IOException for the same case.
        ApkInfo missing = ApkInfoReader.parseApk(new File(folder.getRoot(), "none.apk"), "none.apk");
        assertEquals("none.apk", missing.path);
        assertNull(missing.commentFieldOffset);
        assertNull(missing.error);

        byte[] zip = zip("classes.dex");
        ApkInfo noMagic = ApkInfoReader.parseApk(write(withComment(zip, "plain comment".getBytes())), "a");
        assertNull(noMagic.comment);
        // Without the magic no text is taken, but the comment field is still located.
        assertEquals(Long.valueOf(zip.length - 2), noMagic.commentFieldOffset);

        assertTrue(ApkInfoReader.parseApk(write(TEXT), "a").error instanceof ZipParseException);
        // A ZIP64 locator before the EOCD is rejected even though the EOCD itself is intact.
        assertTrue(ApkInfoReader.parseApk(write(zip64(zip)), "a").error instanceof ZipParseException);
    }

    @Test
    public void tellsSignedApk() throws IOException {
        // Only the entry named exactly META-INF/CERT.SF makes isSigned true. Another .SF name, or
        // a CERT.RSA on its own, gives false.
        assertTrue(ApkInfoReader.isSigned(write(zip("META-INF/MANIFEST.MF", "META-INF/CERT.SF"))));
        assertFalse(ApkInfoReader.isSigned(write(zip("META-INF/MANIFEST.MF", "META-INF/MY-CERT.SF"))));
        assertFalse(ApkInfoReader.isSigned(write(zip("META-INF/MANIFEST.MF", "META-INF/CERT.RSA"))));
        assertFalse(ApkInfoReader.isSigned(write(TEXT)));
    }

    @Test
    public void readsSigningBlockValue() throws IOException {
        byte[] apk = withSigningBlock(zip("classes.dex"), 0x881155ff, "渠道=store");
        ApkFullInfo info = ApkInfoLoader.parseApk(write(apk), "app.apk");
        assertEquals("app.apk", info.path);
        assertEquals("渠道=store", info.comment);
        // The EOCD starts at apk.length - 22, and its central-directory-offset field sits 16 bytes
        // in.
        assertEquals(Long.valueOf(apk.length - 22 + 16), info.signatureOffset);
        assertNull(info.error);
    }

    @Test
    public void signingBlockErrors() throws IOException {
        // The pair is stored under an ID other than the one parseApk looks for, so no value and no
        // error come back. parseApkWithFlags takes the ID explicitly.
        File other = write(withSigningBlock(zip("classes.dex"), 0x7109871a, "v2"));
        ApkFullInfo absent = ApkInfoLoader.parseApk(other, "a");
        assertNull(absent.comment);
        assertNull(absent.error);
        assertEquals("v2", ApkInfoLoader.parseApkWithFlags(other, 0x7109871a, "a").comment);

        byte[] zip = zip("classes.dex");
        // A plain ZIP has no block magic before its central directory, so a ZipParseException is
        // recorded.
        ApkFullInfo unsigned = ApkInfoLoader.parseApk(write(zip), "plain.apk");
        assertEquals("plain.apk", unsigned.path);
        assertTrue(unsigned.error instanceof ZipParseException);
        assertTrue(ApkInfoLoader.parseApk(write(zip64(withSigningBlock(zip, 0x881155ff, "v"))), "a").error
                instanceof ZipParseException);
        assertTrue(ApkInfoLoader.parseApk(write(TEXT), "a").error instanceof ZipParseException);
        assertTrue(ApkInfoLoader.parseApk(new File(folder.getRoot(), "none.apk"), "a").error instanceof IOException);
    }

    private File write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        return out.toByteArray();
    }

    /** Bytes before the trailer, the UTF-8 text, its length and the magic. */
    private static byte[] trailer(String before, String text) {
        // Example: "渠道=store" gives 12 UTF-8 bytes, so trailer("sig", ...) needs 3 + 12 + 2 + 8 =
        // 25 bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // before.length() counts chars, so before must be ASCII for the buffer size to match its
        // bytes.
        return buffer(before.length() + bytes.length + 2 + ApkConstants.END_MAGIC.length)
                .put(before.getBytes()).put(bytes).putShort((short) bytes.length).put(ApkConstants.END_MAGIC).array();
    }

    /** The ZIP, which ends with an empty comment, given the comment field. */
    private static byte[] withComment(byte[] zip, byte[] field) {
        ByteBuffer out = buffer(zip.length + field.length).put(zip).put(field);
        // Rewrites the EOCD's comment length, which is zero on input, to the appended field's
        // length.
        return out.putShort(zip.length - 2, (short) field.length).array();
    }

    /** A ZIP64 End Of Central Directory locator put right before the EOCD. */
    private static byte[] zip64(byte[] zip) {
        int eocd = zip.length - 22;
        // A 20-byte locator: its signature and 16 zero bytes, put between the body and the EOCD.
        // The EOCD's central-directory offset is left unchanged.
        return buffer(zip.length + 20).put(zip, 0, eocd).putInt(0x07064b50).put(new byte[16])
                .put(zip, eocd, 22).array();
    }

    /** An APK Signing Block with one ID-value pair, put before the central directory. */
    private static byte[] withSigningBlock(byte[] zip, int id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Counts the pair's length field, the ID, the value, the repeated size and the magic, but
        // not the leading size field. The buffer therefore adds 8. For "渠道=store" the size is 48
        // and the block is 56 bytes.
        long size = 8 + 4 + bytes.length + 8 + 16;
        byte[] block = buffer((int) size + 8).putLong(size).putLong(4 + bytes.length).putInt(id).put(bytes)
                .putLong(size).put(ApkConstants.SIGNING_BLOCK_MAGIC).array();
        int eocd = zip.length - 22;
        // Reads the central directory's offset from the EOCD field 16 bytes into it.
        int centralDirectory = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        // Puts the block right before the central directory, so the block ends where the central
        // directory now begins.
        ByteBuffer out = buffer(zip.length + block.length).put(zip, 0, centralDirectory).put(block)
                .put(zip, centralDirectory, zip.length - centralDirectory);
        // The EOCD has moved by block.length, and the central directory has shifted by the same
        // amount, so its offset field is raised to match.
        return out.putInt(eocd + block.length + 16, centralDirectory + block.length).array();
    }

    private static ByteBuffer buffer(int size) {
        // Little-endian, as all ZIP and signing-block fields are.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
