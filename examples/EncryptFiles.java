/*
 * Command-line driver: the first argument is the Base64 key, and each remaining argument is
 * encrypted as a file path, in order.
 */
import java.io.File;

import vn.dalrenix.tools.genversion.FileEncryptor;

public class EncryptFiles {

    // Usage: java -cp target/genversion-1.0.jar examples/EncryptFiles.java <base64-key> <file>...
    public static void main(String[] args) {
        FileEncryptor encryptor = FileEncryptor.getInstance();
        encryptor.setKey(args[0]);
        for (int i = 1; i < args.length; i++) {
            // The boolean result is ignored, so a failed file does not stop the loop.
            encryptor.encrypt(new File(args[i]));
        }
    }
}
