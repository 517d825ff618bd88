/*
 * Supplies aes128-ctr as JCE ciphers: the client side encrypts and the server side decrypts, and
 * both are built the same way from a key and an IV. In CTR mode with NoPadding, output length
 * equals input length.
 */
package cn.lanrolin.ssh.layer.transport.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**加密算法:aes128-ctr*/
public class AES128CTRCipher implements SSHCipher {
    @Override
    public String[] algorithmNameList() {
        return new String[]{"aes128-ctr"};
    }

    @Override
    public Cipher getClientCipher(byte[] key, byte[] iv) throws Exception {
        return getCipher(Cipher.ENCRYPT_MODE, key, iv);
    }

    @Override
    public Cipher getServerCipher(byte[] key, byte[] iv) throws Exception {
        return getCipher(Cipher.DECRYPT_MODE, key, iv);
    }

    @Override
    public int getKeySize() {
        return 16;
    }

    private Cipher getCipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // init throws unless the key is 16, 24 or 32 bytes long and the IV is 16 bytes long.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
