package cn.lanrolin.ssh.layer.transport.encrypt;

import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;

import javax.crypto.Cipher;

/**加密算法*/
public interface SSHCipher extends SSHAlgorithm {
    /**加密器Cipher*/
    Cipher getClientCipher(byte[] key,byte[] iv) throws Exception;

    /**解密器Cipher*/
    Cipher getServerCipher(byte[] key,byte[]  iv) throws Exception;

    /**秘钥长度*/
    int getKeySize();
}
