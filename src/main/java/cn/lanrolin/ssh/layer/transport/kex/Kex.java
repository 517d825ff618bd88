package cn.lanrolin.ssh.layer.transport.kex;

import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;

/**密钥协商算法*/
public interface Kex extends SSHAlgorithm {
}
