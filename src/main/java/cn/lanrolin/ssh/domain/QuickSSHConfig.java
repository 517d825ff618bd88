package cn.lanrolin.ssh.domain;

import cn.lanrolin.ssh.domain.kex.SSHClientSupportAlgorithm;

/**SSH连接配置*/
public class QuickSSHConfig {
    /**服务端地址*/
    public String host;
    /**服务端端口*/
    public int port = 22;
    /**客户端支持算法列表*/
    public SSHClientSupportAlgorithm sshClientSupportAlgorithm = new SSHClientSupportAlgorithm();
}
