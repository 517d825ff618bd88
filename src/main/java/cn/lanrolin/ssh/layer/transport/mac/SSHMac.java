package cn.lanrolin.ssh.layer.transport.mac;

import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;

/**消息摘要算法*/
public interface SSHMac extends SSHAlgorithm {
}
