/*
 * Tests that encrypt rewrites a file in place as a signature prefix followed by AES/CBC
 * ciphertext. They also check that a key of invalid length makes encrypt return false and leaves
 * the file's bytes unchanged. A third test covers a file placed on another file system. Each test
 * writes CONTENT to a file, gets the encryptor from getInstance, and calls setKey before encrypt.
 */
package vn.dalrenix.tools.genversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class FileEncryptorTest {

    /**
     * At about fifty bytes this spans several 16-byte AES blocks, so decryption exercises CBC
     * chaining and padding.
     */
    private static final byte[] CONTENT = "Some content that spans more than one AES block.\n".getBytes();

    /**
     * Files.write overwrites any existing file, so every run starts from the same plaintext.
     */
    private File writeFile(String name) throws Exception {
        File file = new File(name);
        Files.write(file.toPath(), CONTENT);
        return file;
    }

    @Test
    public void encryptWritesSignatureThenCiphertext() throws Exception {
        // Sixteen bytes, a valid AES-128 key length.
        byte[] key = "0123456789abcdef".getBytes();
        File file = writeFile("encrypt-job.txt");
        FileEncryptor encryptor = FileEncryptor.getInstance();
        encryptor.setKey(Base64.getEncoder().encodeToString(key));
        assertTrue(encryptor.encrypt(file));

        byte[] signature = encryptor.createEncryptSignature();
        byte[] data = Files.readAllBytes(file.toPath());
        assertArrayEquals(signature, Arrays.copyOf(data, signature.length));
        ByteArrayOutputStream keyAndSignature = new ByteArrayOutputStream();
        keyAndSignature.write(key);
        keyAndSignature.write(signature);
        // Rebuilds the expected IV as MD5 of the raw key bytes followed by the signature, which
        // yields the 16 bytes CBC needs.
        byte[] iv = MessageDigest.getInstance("MD5").digest(keyAndSignature.toByteArray());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Ciphertext begins right after the signature, and decrypting the remainder must return
        // CONTENT exactly.
        assertArrayEquals(CONTENT, cipher.doFinal(data, signature.length, data.length - signature.length));
    }

    @Test
    public void wrongKeyLengthLeavesFileUnchanged() throws Exception {
        File file = writeFile("wrong-key.txt");
        FileEncryptor encryptor = FileEncryptor.getInstance();
        // Ten bytes is not an AES key length, so encrypt must report false.
        encryptor.setKey(Base64.getEncoder().encodeToString("0123456789".getBytes()));
        assertFalse(encryptor.encrypt(file));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void encryptsFileOnAnotherFileSystem() throws Exception {
        // The test is skipped where /dev/shm is absent.
        assumeTrue(new File("/dev/shm").isDirectory());
        File file = writeFile("/dev/shm/other-fs.txt");
        FileEncryptor encryptor = FileEncryptor.getInstance();
        encryptor.setKey(Base64.getEncoder().encodeToString("0123456789abcdef".getBytes()));
        assertTrue(encryptor.encrypt(file));
        byte[] signature = encryptor.createEncryptSignature();
        assertArrayEquals(signature, Arrays.copyOf(Files.readAllBytes(file.toPath()), signature.length));
        // Only this test deletes its file.
        file.delete();
    }
}
