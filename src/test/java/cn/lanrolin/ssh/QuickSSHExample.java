/*
 * Command-line demo that connects to the SSH server given by the first argument (host) and second
 * argument (port), prints the server version and the negotiated algorithms from the returned flow
 * context, then closes the session socket.
 */
package cn.lanrolin.ssh;

import cn.lanrolin.quickflow.QuickFlow;
import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.ssh.domain.QuickSSHConfig;
import cn.lanrolin.ssh.layer.SSHSession;

/**示例:连接SSH服务端,打印服务端版本和协商结果。参数:host port*/
public class QuickSSHExample {
    public static void main(String[] args) throws Exception {
        QuickFlow.defaultQuickFlow().printTrace(true);
        QuickSSHConfig quickSSHConfig = new QuickSSHConfig();
        quickSSHConfig.host = args[0];
        // A non-numeric port throws NumberFormatException, and fewer than two arguments throw
        // ArrayIndexOutOfBoundsException before any connection is tried.
        quickSSHConfig.port = Integer.parseInt(args[1]);
        FlowContext flowContext = QuickSSH.connect(quickSSHConfig);
        System.out.println("V_S: "+flowContext.checkData("V_S"));
        System.out.println("matchAlgorithm: "+flowContext.checkData("matchAlgorithm"));
        ((SSHSession) flowContext.checkData("sshSession")).socket.close();
    }
}
