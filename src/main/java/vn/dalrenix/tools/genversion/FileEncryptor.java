/*
 * Encrypts a file in place with AES in CBC mode with PKCS5 padding, through one shared instance.
 * setKey must be called first. It decodes the Base64 key and derives the IV as the MD5 digest of
 * the key bytes followed by the signature bytes, and both stay on the instance for later calls.
 * encrypt writes the plain signature to a temporary file in the working directory, streams the
 * input's ciphertext after it, then puts that file in place of the input. Caught failures are
 * logged, and encrypt reports them as a false result.
 */
package vn.dalrenix.tools.genversion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptor {

    /**
     * Created lazily on the first getInstance call; the key and IV live on this one object, so
     * every caller shares them.
     */
    private static FileEncryptor instance = null;
    private FileEncryptor(){
        
    }
    public static FileEncryptor getInstance(){
        if(instance == null){
            instance =  new FileEncryptor();
        }
        return instance;
    }

    private byte[] key = null;
    private byte[] iv = null;
    /**
     * The IV depends only on the key, so the same key always yields the same IV. If hashing fails,
     * key has already changed while iv keeps its earlier value.
     */
    public void setKey(String base64Key) {
        try {
            key = Base64.getDecoder().decode(base64Key);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(key);
            baos.write(createEncryptSignature());
            baos.flush();
            // MD5 yields 16 bytes, the block length an AES CBC IV needs.
            iv = messageDigest.digest(baos.toByteArray());            
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Returns true only after the input has been replaced by the encrypted file; a caught
     * exception is logged and leads to false.
     */
    public boolean encrypt(File fileInput){
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            File outputFile = new File("tmp.ecnrypt");
            fos = new FileOutputStream(outputFile);
            // The signature goes straight to fos before the cipher stream wraps it, so it stays as
            // plain text ahead of the ciphertext.
            fos.write(createEncryptSignature());
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // AES accepts keys of 16, 24 or 32 bytes; any other decoded length makes init throw
            // InvalidKeyException, which is logged.
            Key aesKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParameterSpec);
            outputFile.createNewFile();
            CipherOutputStream output = new CipherOutputStream(fos, cipher);
            fis = new FileInputStream(fileInput);
            byte[] buffer = new byte[1024];
            int n = 0;
            // read returns -1 at end of file, and an empty input passes nothing through this loop.
            while ((n = fis.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            fis.close();            
            // Closing the cipher stream writes the final padded block and closes fos. For example,
            // 1000 input bytes end as 1008 bytes of ciphertext, and an empty input still gets one
            // 16-byte block.
            output.close();
            fileInput.delete();
            // Files.move without options throws if the target exists, so the input is deleted
            // first.
            Files.move(outputFile.toPath(), fileInput.toPath());
            return true;
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchPaddingException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // On the success path the streams are already closed; this covers the exception paths.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(FileEncryptor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    // Signature written unencrypted at the start of each encrypted file; also mixed into the IV
    public byte[] createEncryptSignature(){
        // getBytes uses the platform default charset.
        String signature = "EncryptedByAlexSmith";
        return signature.getBytes();
    }
}
