package cn.lanrolin.ssh.domain.kex;

import cn.lanrolin.ssh.layer.transport.compress.Compress;
import cn.lanrolin.ssh.layer.transport.encrypt.SSHCipher;
import cn.lanrolin.ssh.layer.transport.kex.Kex;
import cn.lanrolin.ssh.layer.transport.mac.SSHMac;
import cn.lanrolin.ssh.layer.transport.publickey.SSHHostKey;

/**协商结果:每类算法最终选定的算法*/
public class SSHKeyAlgorithmNegotiator {
    /**密钥协商算法*/
    public Kex kex;
    /**HostKey算法*/
    public SSHHostKey sshHostKey;
    /**加密算法*/
    public SSHCipher sshCipher;
    /**消息摘要算法*/
    public SSHMac sshMac;
    /**压缩算法*/
    public Compress compress;
}
