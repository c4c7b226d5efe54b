/*
 * Packs files and directory trees into a tar stream in which each regular file is separately
 * encrypted with AES-GCM, and unpacks such a stream again. The key comes from PBKDF2 over a random
 * secure code and a random salt, and the salt is written raw ahead of the tar data. create walks
 * the inputs depth-first, encrypts each file into a temporary file in the external cache dir, then
 * copies it into a tar entry. extract first untars everything into a temporary dir through
 * doExtract, then doDecrypt decrypts each recorded file into the destination. Results are reported
 * through the static sLastErr rather than exceptions, and all calls share the static copy buffer.
 */
package com.velsadex.slib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public final class SSecureTar {
    /**
     * While false, log does nothing, so none of the diagnostic messages are emitted.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "SSecureTar";

    /**
     * Length requested from SText.getRandomString; the resulting code is the PBKDF2 password and
     * is what create hands back to its caller.
     */
    private static final int SECURE_CODE_LENGTH = 16;
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String AES_ALGORITHM = "AES";
    private static final String GCM_CIPHER = "AES/GCM/NoPadding";
    private static final int SALT_LENGTH_BYTES = 16;
    /**
     * Each encrypted file starts with its 12-byte IV in plain form, and GCM appends a 16-byte
     * (128-bit) tag, so an encrypted file is plaintext length plus 28 bytes.
     */
    private static final int GCM_IV_LENGTH_BYTES = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    /**
     * With a 128-bit key size the derived key is used as AES-128.
     */
    private static final int KDF_ITERATION_COUNT = 65536;
    private static final int AES_KEY_SIZE_BITS = 128;

    /**
     * These are the only non-empty values stored in sLastErr by this class; an empty string means
     * the last create or extract succeeded.
     */
    public static final String ERR_IO = "ERR_IO";
    public static final String ERR_CORRUPT = "ERR_CORRUPT";
    public static final String ERR_CRYPTO = "ERR_CRYPTO";
    public static final String ERR_UNKNOWN = "ERR_UNKNOWN";

    /**
     * Set on every return path of create, extract, doExtract and doDecrypt; extract reads it back
     * to decide whether to continue after doExtract.
     */
    private static String sLastErr;
    public static String getLastErr() {
        return sLastErr;
    }

    private static final int BUFFER_SIZE = 8192;
    private static final byte[] mCopyStreamBuffer = new byte[BUFFER_SIZE];

    private static void log(final String log) {
        if (DEBUG) {
            SLog.d(TAG, log);
        }
    }

    /**
     * A positive size copies at most that many bytes, while zero or a negative size copies until
     * end of stream. For example, size 10000 reads 8192, leaves 1808, caps the next read at 1808
     * and stops when left reaches 0.
     */
    private static void copyStream(final InputStream in, final OutputStream out, final long size) throws IOException {
        long left = size;
        while (true) {
            int readSize = mCopyStreamBuffer.length;
            // The cap stops a read from taking bytes past the requested count out of the source
            // stream.
            if (size > 0 && readSize > left) {
                readSize = (int) left;
            }
            final int read = in.read(mCopyStreamBuffer, 0, readSize);
            if (read == -1) {
                break;
            }
            out.write(mCopyStreamBuffer, 0, read);
            if (size > 0) {
                left -= read;
                if (left <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Pairs a file with the tar path prefix of its parent: empty for top-level inputs, otherwise
     * the parent entry name followed by "/".
     */
    public static class FileEntry {
        final File file;
        final String pathInTar;

        public FileEntry(File file, String pathInTar) {
            this.file = file;
            this.pathInTar = pathInTar;
        }
    }

    /**
     * desStream is closed once the work has started; null is returned and sLastErr is set if any error occurs.
     * @return the secure code needed to extract the archive
     */
    public static String create(final Context context, final OutputStream desStream, final List<File> files) {
        // The context is needed for its external cache dir, which holds the temporary encrypted
        // copies.
        if (context == null) {
            sLastErr = ERR_UNKNOWN;
            return null;
        }

        final File tempRootDir = new File(context.getExternalCacheDir(), "ss-tar-create-" + UUID.randomUUID().toString());
        // A random UUID keeps concurrent runs in separate directories; mkdirs also returns false
        // if the directory already exists, which is treated as an I/O failure.
        if (!tempRootDir.mkdirs()) {
            sLastErr = ERR_IO;
            log("Failed to create temporary root directory: " + tempRootDir.getAbsolutePath());
            return null;
        }

        try {
            final String secureCode = SText.getRandomString(SECURE_CODE_LENGTH);
            final byte[] salt = generateSalt(); // 生成盐值
            final SecretKey secretKey = deriveKey(secureCode, salt);

            // The 16-byte salt precedes the first tar header, so extract must read exactly these
            // bytes before handing the stream to the tar reader.
            desStream.write(salt);

            try (final TarArchiveOutputStream taos = new TarArchiveOutputStream(desStream)) {
                // GNU long-name mode lets entry names exceed the 100-character limit of a plain
                // tar header instead of failing.
                taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                final SecureRandom random = new SecureRandom();
                // One Cipher is reused and re-initialised for every file with a fresh random IV,
                // so no two files are encrypted under the same key and IV.
                final Cipher cipher = Cipher.getInstance(GCM_CIPHER);

                final Stack<FileEntry> stack = new Stack<>();
                // Pushing in reverse makes the first element of files the first one popped,
                // keeping the archive in list order.
                for (int i = files.size() - 1; i >= 0; --i) {
                    stack.push(new FileEntry(files.get(i), ""));
                }

                while (!stack.isEmpty()) {
                    final FileEntry entry = stack.pop();
                    final File currentFile = entry.file;
                    // Top-level inputs keep only their base name, so a directory "docs" holding
                    // "a.txt" yields entries "docs" and then "docs/a.txt".
                    final String entryName = entry.pathInTar + currentFile.getName();

                    // Anything that is neither a regular file nor a directory, such as a missing
                    // path, falls through both branches and is skipped without an error.
                    if (currentFile.isFile()) {
                        log("Processing file: " + entryName);

                        File encryptedFile = null;
                        try {
                            // The encrypted data goes to a temporary file first because the tar
                            // entry is built from that file and takes its final length as the
                            // entry size.
                            encryptedFile = new File(tempRootDir, UUID.randomUUID().toString() + ".enc");

                            final byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
                            random.nextBytes(iv);
                            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
                            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);

                            try (FileInputStream fis = new FileInputStream(currentFile);
                                 FileOutputStream encryptedFileStream = new FileOutputStream(encryptedFile);
                                 CipherOutputStream cos = new CipherOutputStream(encryptedFileStream, cipher)) {
                                // The IV is written straight to the file stream before any cipher
                                // output, so it sits unencrypted at the front; closing cos runs
                                // the final step and appends the GCM tag.
                                encryptedFileStream.write(iv);
                                copyStream(fis, cos, 0);
                            }
                            // The entry is created only after the resources above are closed, so
                            // the encrypted file is complete and its length is final.
                            taos.putArchiveEntry(new TarArchiveEntry(encryptedFile, entryName));
                            try (FileInputStream fis = new FileInputStream(encryptedFile)) {
                                copyStream(fis, taos, 0);
                            }
                            taos.closeArchiveEntry();

                        } finally {
                            // The temporary copy is removed whether encryption succeeded or threw.
                            if (encryptedFile != null && encryptedFile.exists()) {
                                if (!encryptedFile.delete()) {
                                    log("Warning: Failed to delete temporary file: " + encryptedFile.getAbsolutePath());
                                }
                            }
                        }
                    } else if (currentFile.isDirectory()) {
                        log("Processing directory: " + entryName);
                        taos.putArchiveEntry(new TarArchiveEntry(currentFile, entryName));
                        taos.closeArchiveEntry();

                        // listFiles returns null when the directory cannot be read; its contents
                        // are then silently left out.
                        final File[] children = currentFile.listFiles();
                        if (children != null) {
                            final String childPathPrefix = entryName + "/";
                            // Sorting and then pushing in reverse makes children pop in ascending
                            // File order, so archives of the same tree list entries in the same
                            // order.
                            Arrays.sort(children);

                            for (int i = children.length - 1; i >= 0; --i) {
                                stack.push(new FileEntry(children[i], childPathPrefix));
                            }
                        }
                    }
                }
                // finish writes the tar end-of-archive records; closing taos afterwards also
                // closes desStream, which finally closes again.
                taos.finish();
            }
            sLastErr = "";
            return secureCode;
        } catch (IOException e) {
            log("Exception: " + e.toString());
            sLastErr = ERR_IO;
        } catch (GeneralSecurityException e) {
            log("Exception: " + e.toString());
            sLastErr = ERR_CRYPTO;
        } catch (Exception e) {
            log("Exception: " + e.toString());
            sLastErr = ERR_UNKNOWN;
        } finally {
            // Runs on success and failure alike; desStream is closed on every path once the
            // temporary directory was created.
            deleteDirectory(tempRootDir);
            try {
                desStream.close();
            } catch (IOException e) {
                log("Warning: Failed to close destination stream: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * sLastErr is set if any error occurs; sourceStream is closed once the archive has been read.
     */
    public static void extract(final Context context, final String destDirPath, final InputStream sourceStream, final String secureCode) {
        if (context == null) {
            sLastErr = ERR_UNKNOWN;
            return;
        }

        final File tempRootDir = new File(context.getExternalCacheDir(), "ss-tar-extract-" + UUID.randomUUID());
        if (!tempRootDir.mkdirs()) {
            sLastErr = ERR_IO;
            return;
        }

        final Stack<String> encryptFileStack = new Stack<>();
        // doExtract fills the stack with the names of regular-file entries and returns the salt,
        // or null after setting sLastErr.
        final byte[] salt = doExtract(encryptFileStack, tempRootDir, sourceStream);
        if (salt == null) {
            if (sLastErr.isEmpty()) sLastErr = ERR_UNKNOWN;
        }
        // doExtract sets sLastErr to an empty string only on success, so any other value stops
        // extraction here.
        if (!sLastErr.isEmpty()) {
            if (!deleteDirectory(tempRootDir)) log("deleteDirectory failed.");
            return;
        }

        // doDecrypt derives the key, writes the plain files and deletes the temporary directory.
        doDecrypt(destDirPath, tempRootDir, encryptFileStack, secureCode, salt);
    }

    private static byte[] doExtract(final Stack<String> encryptFileStack, final File tempRootDir, final InputStream sourceStream) {
        if (encryptFileStack == null || tempRootDir == null || sourceStream == null) {
            sLastErr = ERR_IO;
            return null;
        }

        try {
            final byte[] salt = new byte[SALT_LENGTH_BYTES];
            // A read that delivers fewer than 16 bytes becomes an IOException and is reported as
            // ERR_IO.
            if (sourceStream.read(salt) != salt.length) throw new IOException("Could not read salt from stream.");

            try (TarArchiveInputStream tais = new TarArchiveInputStream(sourceStream)) {
                TarArchiveEntry entry;
                while ((entry = tais.getNextEntry()) != null) {
                    final String entryName = entry.getName();
                    final File outputFile = new File(tempRootDir, entryName);
                    // Canonical paths resolve ".." and symbolic links, so an entry name resolving
                    // outside tempRootDir aborts extraction before anything is written for it.
                    if (!isInsideDir(tempRootDir, outputFile)) {
                        throw new IOException("Entry is outside of the target directory: " + entryName);
                    }

                    if (entry.isDirectory()) {
                        // Directory entries must come before their contents, as create writes
                        // them; a directory that already exists makes mkdirs return false and
                        // fails with ERR_IO.
                        if (!outputFile.mkdirs()) {
                            throw new IOException("Failed to create directory " + outputFile);
                        }
                    } else {
                        final File parentDir = outputFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            if (!parentDir.mkdirs()) {
                                throw new IOException("Failed to create parent directory " + parentDir);
                            }
                        }
                        // Only file entries are recorded, in archive order, so doDecrypt pops them
                        // last-first.
                        encryptFileStack.push(entryName);
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            // Copying exactly the entry size leaves the tar stream at the next
                            // header.
                            copyStream(tais, fos, entry.getSize());
                        }
                    }
                }
            }
            sLastErr = "";
            return salt;
        } catch (IOException e) {
            sLastErr = ERR_IO;
        } catch (Exception e) {
            sLastErr = ERR_UNKNOWN;
        } finally {
            try {
                // The source is closed whatever happens, as extract's contract states.
                sourceStream.close();
            } catch (IOException e) {}
        }
        return null;
    }

    private static void doDecrypt(final String destDirPath, final File tempRootDir, final Stack<String> encryptFileStack, final String secureCode, final byte[] salt) {
        // An archive with no file entries leaves sLastErr as doExtract set it, which is empty.
        if (encryptFileStack == null || encryptFileStack.isEmpty()) return;

        final File destRootDir = new File(destDirPath);
        if (!destRootDir.exists()) {
            if (!destRootDir.mkdirs()) {
                sLastErr = ERR_IO;
                return;
            }
        }
        if (!tempRootDir.isDirectory()) {
            sLastErr = ERR_IO;
            return;
        }

        try {
            final SecretKey secretKey = deriveKey(secureCode, salt);
            while (!encryptFileStack.isEmpty()) {
                final String relativePath = encryptFileStack.pop();
                final File sourceFile = new File(tempRootDir, relativePath);
                final File destFile = new File(destRootDir, relativePath);
                // Both the temporary copy and the target path are checked, so a name that escapes
                // either root stops decryption with ERR_IO.
                if (!isInsideDir(tempRootDir, sourceFile) || !isInsideDir(destRootDir, destFile)) {
                    throw new IOException("Entry is outside of the target directory: " + relativePath);
                }
                // If the extracted copy is missing, a directory is created at the destination path
                // instead; failing that returns ERR_CORRUPT, and finally still deletes the
                // temporary directory.
                if (!sourceFile.exists()) {
                    if (!destFile.exists()) {
                        if (!destFile.mkdirs()) {
                            sLastErr = ERR_CORRUPT;
                            return;
                        }
                    }
                    continue;
                }
                if (sourceFile.isDirectory()) {
                    if (!destFile.exists()) {
                        if (!destFile.mkdirs()) throw new IOException("Failed to create directory: " + destFile.getAbsolutePath());
                    }
                } else {
                    final File parentDir = destFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        if (!parentDir.mkdirs()) throw new IOException("Failed to create parent directory: " + parentDir.getAbsolutePath());
                    }
                    // Any failure ends the loop, and files already written to the destination stay
                    // there.
                    decryptFile(sourceFile, destFile, secretKey);
                }
            }
            sLastErr = "";
        } catch (GeneralSecurityException e) {
            sLastErr = ERR_CRYPTO;
        } catch (IOException e) {
            sLastErr = ERR_IO;
        } catch (Exception e) {
            sLastErr = ERR_UNKNOWN;
        } finally {
            if (!deleteDirectory(tempRootDir)) log("deleteDirectory failed.");
        }
    }

    private static SecretKey deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA256 yields 128 key bits; the same code and salt give the same key in
        // create and extract, and a null password throws before any key is made.
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATION_COUNT, AES_KEY_SIZE_BITS);
        final SecretKeyFactory factory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
        final byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, AES_ALGORITHM);
    }

    private static void decryptFile(File inputFile, File outputFile, SecretKey secretKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try (FileInputStream fis = new FileInputStream(inputFile)) {
            final byte[] iv = new byte[GCM_IV_LENGTH_BYTES];
            // The first 12 bytes are the IV written by create; a shorter file cannot be valid.
            if (fis.read(iv) != iv.length) throw new IOException("Invalid encrypted file: cannot read IV.");
            final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
            final Cipher cipher = Cipher.getInstance(GCM_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    // update may return null while the cipher holds data back, hence the null
                    // check.
                    byte[] decryptedChunk = cipher.update(buffer, 0, bytesRead);
                    if (decryptedChunk != null) fos.write(decryptedChunk);
                }
                // doFinal verifies the GCM tag; if it fails, the output file is deleted below and
                // the exception propagates.
                byte[] finalDecryptedChunk = cipher.doFinal();
                if (finalDecryptedChunk != null) fos.write(finalDecryptedChunk);
            } catch (GeneralSecurityException e) {
                // On tag failure the partial plaintext file is removed before the exception
                // reaches doDecrypt, which maps it to ERR_CRYPTO.
                if (!outputFile.delete()) log("Delete outputFile failed.");
                throw e;
            }
        }
        // The encrypted temporary copy is deleted only after successful decryption; otherwise
        // deleteDirectory in doDecrypt removes it.
        if (!inputFile.delete()) log("Delete encryptedFile failed.");
    }

    private static boolean isInsideDir(final File dir, final File file) throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling such as "/cache/ab" is not accepted as inside
        // "/cache/a"; the directory itself counts as inside.
        return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private static byte[] generateSalt() {
        final byte[] salt = new byte[SALT_LENGTH_BYTES];
        // A fresh salt per archive makes identical secure codes still produce different keys.
        final SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        return salt;
    }

    private static boolean deleteDirectory(final File directoryToBeDeleted) {
        // For a plain file listFiles returns null, so the recursion ends and the file is deleted;
        // failures on children are ignored except that they make the final delete of the parent
        // fail.
        final File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (final File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }
}
