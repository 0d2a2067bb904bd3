/*
 * Shared helpers: a table maps eight document extensions to MIME types, streams are copied and
 * closed, and ".enc" files are written and read back with one AES key that cipher derives from the
 * package name. encryptFile and decryptAllFile both go through copy and through cipher, each using
 * the IV stored at the front of the file, so decrypting needs the same package name that
 * encrypted.
 */
package tw.net.renneno.hongu.general;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// A ".enc" file is a random 16-byte IV, then AES/CBC/PKCS5Padding data keyed by SHA-256 of the package name.
public class Common {
    /**
     * Eager singleton; the class keeps no per-instance state, so every caller shares this one
     * object.
     */
    private static final Common instance = new Common();
    /**
     * Each row is {extension, MIME type}; getOfficeMIMEType checks the rows in order against the
     * lower-cased path.
     */
    private static final String[][] officeMIMETypes = {
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".pps", "application/vnd.ms-powerpoint"},
            {".ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}
    };

    public static Common getInstance() {
        return instance;
    }

    // The app's download folder, the one EmbedWebView names.
    public static File getDownloadFolder() {
        // DownloadTask saves into this folder and DownloadQueue keeps queue.json here; this method
        // does not create it, so writers call mkdirs first.
        return new File(Environment.getExternalStorageDirectory(), "download/tw.net.renneno.hongu.general");
    }

    // "" when the extension is not an Office one.
    public String getOfficeMIMEType(String path) {
        for (String[] type : officeMIMETypes) {
            // Matching is by suffix on the lower-cased path, so "REPORT.DOCX" gets the .docx type,
            // and ".doc" does not match "x.docx" because the suffix must end the path.
            if (path.toLowerCase().endsWith(type[0]))
                return type[1];
        }
        return "";
    }

    public void encryptFile(Context context, File plain, File encrypted) throws IOException {
        // A fresh IV per file means encrypting the same file twice gives different bytes; 16 bytes
        // is the AES block size that CBC needs.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        OutputStream out = new FileOutputStream(encrypted);
        // The IV is written unencrypted, before the cipher stream wraps out, so decryptAllFile can
        // read it back first.
        out.write(iv);
        copy(new FileInputStream(plain), new CipherOutputStream(out, cipher(context, Cipher.ENCRYPT_MODE, iv)));
    }

    // Writes the plain file beside every ".enc" file under folder, subfolders included.
    public void decryptAllFile(Context context, String folder) {
        // listFiles answers null when folder is missing or not a directory, so the walk stops
        // there.
        File[] files = new File(folder).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String path = file.getPath();
            if (file.isDirectory()) {
                decryptAllFile(context, path);
            } else if (path.endsWith(".enc")) {
                try {
                    InputStream in = new FileInputStream(file);
                    byte[] iv = new byte[16];
                    // Reads the IV that encryptFile stored first; the bytes after it are the
                    // ciphertext.
                    in.read(iv);
                    copy(new CipherInputStream(in, cipher(context, Cipher.DECRYPT_MODE, iv)),
                            new FileOutputStream(path.substring(0, path.length() - 4)));
                } catch (IOException e) {
                    // One bad file is logged and skipped, and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
        }
    }

    // Copies in to out and closes both.
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // Stops at the first read that answers 0 or -1.
            for (int n; (n = input.read(buffer)) > 0; )
                output.write(buffer, 0, n);
        }
    }

    private Cipher cipher(Context context, int mode, byte[] iv) throws IOException {
        try {
            // The key is the first 16 bytes of the SHA-256 of the package name, so AES-128; both
            // directions derive it the same way.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Wrapped so that callers only deal with IOException.
            throw new IOException(e);
        }
    }
}
