/*
 * Runs the APK readers over each path named on the command line and prints what each one finds. It
 * prints ApkInfoReader's trailer-comment result, whether ApkInfoReader judges the file v1-signed,
 * and the signing-block value and offset that ApkInfoLoader finds. Each result's error field is
 * printed next to the value.
 */
import com.apkinfo.core.common.model.ApkFullInfo;
import com.apkinfo.core.common.model.ApkInfo;
import com.c.a.apk.ApkInfoLoader;
import com.c.a.apk.ApkInfoReader;

import java.io.File;

/**
 * Prints what the APK info reader finds in each file named on the command line.
 */
public class ApkInfoExample {
    public static void main(String[] args) {
        for (String path : args) {
            File file = new File(path);
            // The absolute path goes in as the label that the reader copies into the result's path
            // field.
            ApkInfo trailer = ApkInfoReader.parseApk(file, file.getAbsolutePath());
            System.out.println(trailer.path);
            System.out.println("  trailer comment: " + trailer.comment + " (field at " + trailer.commentFieldOffset
                    + ", " + trailer.signingBlockSize + " other bytes in it), error: " + trailer.error);
            System.out.println("  v1-signed: " + ApkInfoReader.isSigned(file));
            ApkFullInfo block = ApkInfoLoader.parseApk(file, file.getAbsolutePath());
            System.out.println("  signing block value: " + block.comment + " (offset " + block.signatureOffset
                    + "), error: " + block.error);
        }
    }
}
