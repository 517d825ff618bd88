package cn.lanrolin.ssh.layer.transport.publickey;

import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 服务器公钥认证接口
 * */
public interface SSHHostKey extends SSHAlgorithm {
    /**
     * 格式化公钥
     * @param publicKey 公钥
     * @return 返回公钥字节流
     * */
    byte[] formatPublicKey(PublicKey publicKey) throws Exception;

    /**
     * 解析公钥
     * @param publicKeyBlob 公钥字节流
     * @return 返回公钥
     * */
    PublicKey parsePublicKey(byte[] publicKeyBlob) throws Exception;

    /**
     * 对整个数据块签名
     * @param dataBlob 要签名的数据块
     * @param privateKey 私钥
     * @return 返回签名后的数据块
     * */
    byte[] sign(byte[] dataBlob, PrivateKey privateKey) throws Exception;

    /**
     * 验证签名
     * @param signatureWithAlgorithm 原始签名(带算法名)
     * @param signatureBlob 用公钥验签
     * @param publicKey 公钥
     * */
    boolean verify(byte[] signatureWithAlgorithm, byte[] signatureBlob, PublicKey publicKey) throws Exception;
}
