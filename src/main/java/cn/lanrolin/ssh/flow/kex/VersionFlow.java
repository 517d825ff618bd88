/*
 * Exchanges SSH identification strings: sends the client's version line ending in CRLF on the
 * socket, then reads one line as the server's, and stores both as V_C and V_S in the flow context.
 */
package cn.lanrolin.ssh.flow.kex;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.ssh.layer.SSHSession;

import java.nio.charset.StandardCharsets;

public class VersionFlow implements BusinessFlow{
    @Override
    public void executeBusinessFlow(FlowContext flowContext) throws Exception {
        SSHSession sshSession = (SSHSession) flowContext.checkData("sshSession");
        String V_C = "SSH-2.0-QuickSSH-1.0";
        //发送客户端版本号
        sshSession.socket.getOutputStream().write((V_C+"\r\n").getBytes(StandardCharsets.UTF_8));
        // Flushes so the line is sent before the blocking read.
        sshSession.socket.getOutputStream().flush();

        {
            //获取SSH服务端版本号
            String V_S = sshSession.sis.readLine();
            flowContext.putData("V_C",V_C);
            flowContext.putData("V_S",V_S);
        }
    }

    @Override
    public String name() {
        return "SSH版本发送和获取";
    }
}
