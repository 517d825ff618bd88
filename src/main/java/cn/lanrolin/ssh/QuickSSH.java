/*
 * Opens a TCP connection to the configured host and port and stores it in an SSHSession under
 * "sshSession". It then runs version exchange followed by algorithm negotiation as one flow and
 * returns that flow's context.
 */
package cn.lanrolin.ssh;

import cn.lanrolin.quickflow.QuickFlow;
import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.ssh.domain.QuickSSHConfig;
import cn.lanrolin.ssh.flow.kex.MatchAlgorithmNameFlow;
import cn.lanrolin.ssh.flow.kex.VersionFlow;
import cn.lanrolin.ssh.layer.SSHSession;

import java.net.Socket;

/**SSH客户端入口*/
public class QuickSSH {
    /**
     * 连接服务端,依次执行版本交换和算法协商
     * <ol>
     *     <li>连接保持打开,由调用方通过sshSession的socket关闭</li>
     * </ol>
     * @param quickSSHConfig 连接配置
     * @return 流程上下文对象(V_C,V_S,clientSupportAlgorithm,serverSupportAlgorithm,matchAlgorithm,sshSession)
     */
    public static FlowContext connect(QuickSSHConfig quickSSHConfig) throws Exception {
        Socket socket = new Socket(quickSSHConfig.host, quickSSHConfig.port);
        try {
            return QuickFlow.defaultQuickFlow().startFlow("SSH连接")
                    .putData("sshSession", new SSHSession(socket, quickSSHConfig))
                    .next(new VersionFlow())
                    .next(new MatchAlgorithmNameFlow())
                    .execute();
        } catch (Exception e) {
            // The socket is closed only when connecting or the flow fails, and the same exception
            // is rethrown; on success it stays open inside the returned session.
            socket.close();
            throw e;
        }
    }
}
