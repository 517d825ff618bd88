package cn.lanrolin.ssh.layer.transport.compress;

import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;

/**压缩算法*/
public interface Compress extends SSHAlgorithm {

    /**消息压缩*/
    byte[] compress(byte[] payload);

    /**消息解压*/
    byte[] decompress(byte[] payload);
}
