package cn.lanrolin.ssh.layer.transport;

import java.util.Arrays;

/**SSH协议算法*/
public interface SSHAlgorithm {
    /**
     * 是否算法匹配
     * @param serverAlgorithmName 服务端算法名称
     * @return true为匹配成功
     */
    default boolean matchAlgorithm(String serverAlgorithmName){
        return Arrays.asList(algorithmNameList()).contains(serverAlgorithmName);
    }

    /**获取当前算法的名称*/
    String[] algorithmNameList();
}
