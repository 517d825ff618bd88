package cn.lanrolin.ssh.domain.kex;

import cn.lanrolin.ssh.layer.transport.compress.Compress;
import cn.lanrolin.ssh.layer.transport.compress.NoneCompress;
import cn.lanrolin.ssh.layer.transport.encrypt.AES128CTRCipher;
import cn.lanrolin.ssh.layer.transport.encrypt.SSHCipher;
import cn.lanrolin.ssh.layer.transport.kex.DiffieHellmanGroup14SHA256Kex;
import cn.lanrolin.ssh.layer.transport.kex.Kex;
import cn.lanrolin.ssh.layer.transport.mac.HmacSHA256Mac;
import cn.lanrolin.ssh.layer.transport.mac.SSHMac;
import cn.lanrolin.ssh.layer.transport.publickey.RSASHA256HostKey;
import cn.lanrolin.ssh.layer.transport.publickey.SSHHostKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**客户端支持算法列表,按优先级排序*/
public class SSHClientSupportAlgorithm {
    /**密钥协商算法*/
    public List<Kex> kexList = new ArrayList<>(Arrays.asList(new DiffieHellmanGroup14SHA256Kex()));
    /**HostKey算法*/
    public List<SSHHostKey> hostKeyList = new ArrayList<>(Arrays.asList(new RSASHA256HostKey()));
    /**加密算法*/
    public List<SSHCipher> cipherList = new ArrayList<>(Arrays.asList(new AES128CTRCipher()));
    /**消息摘要算法*/
    public List<SSHMac> macList = new ArrayList<>(Arrays.asList(new HmacSHA256Mac()));
    /**压缩算法*/
    public List<Compress> compressList = new ArrayList<>(Arrays.asList(new NoneCompress()));
}
