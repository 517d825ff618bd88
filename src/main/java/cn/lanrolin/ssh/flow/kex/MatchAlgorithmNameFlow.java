/*
 * Performs SSH algorithm negotiation: it builds and sends the client's SSH_MSG_KEXINIT from the
 * configured algorithm lists, then reads the server's SSH_MSG_KEXINIT and picks one kex, host key,
 * cipher, MAC and compression algorithm. Both steps take the SSHSession from the flow context
 * under "sshSession", and executeBusinessFlow runs the send before the read. Both raw payloads go
 * into temporary flow data. The name lists and the chosen names are stored as JSON objects, and
 * the chosen algorithm objects are set on the session's negotiator.
 */
package cn.lanrolin.ssh.flow.kex;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.ssh.domain.SSHMessageCode;
import cn.lanrolin.ssh.domain.exception.SSHException;
import cn.lanrolin.ssh.domain.kex.SSHClientSupportAlgorithm;
import cn.lanrolin.ssh.domain.kex.SSHKeyAlgorithmNegotiator;
import cn.lanrolin.ssh.layer.SSHSession;
import cn.lanrolin.ssh.layer.transport.SSHAlgorithm;
import cn.lanrolin.ssh.layer.transport.compress.Compress;
import cn.lanrolin.ssh.layer.transport.encrypt.SSHCipher;
import cn.lanrolin.ssh.layer.transport.kex.Kex;
import cn.lanrolin.ssh.layer.transport.mac.SSHMac;
import cn.lanrolin.ssh.layer.transport.publickey.SSHHostKey;
import cn.lanrolin.ssh.stream.SSHInputStream;
import cn.lanrolin.ssh.stream.SSHInputStreamImpl;
import cn.lanrolin.ssh.stream.SSHOutputStream;
import cn.lanrolin.ssh.stream.SSHOutputStreamImpl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatchAlgorithmNameFlow implements BusinessFlow {

    @Override
    public void executeBusinessFlow(FlowContext flowContext) throws Exception {
        // The client offer is sent before the server's KEXINIT is read, so a failed match is only
        // detected after the client's lists are already on the wire.
        sendClientKexInit(flowContext);
        matchAlgorithmNameList(flowContext);
    }

    @Override
    public String name() {
        return "匹配加解密算法";
    }

    /**
     * 发送客户端支持算法列表
     */
    private void sendClientKexInit(FlowContext flowContext) throws IOException {
        SSHSession sshSession = (SSHSession) flowContext.checkData("sshSession");
        SSHClientSupportAlgorithm sshClientSupportAlgorithm = sshSession.quickSSHConfig.sshClientSupportAlgorithm;
        SSHOutputStream sos = new SSHOutputStreamImpl();
        // The payload follows the RFC 4253 KEXINIT layout: a message code byte, a 16-byte random
        // cookie, ten name-lists, a first-packet-follows boolean and a reserved uint32.
        sos.writeByte(SSHMessageCode.SSH_MSG_KEXINIT.value);
        //发送随机16字节数
        byte[] cookie = new byte[16];
        new SecureRandom().nextBytes(cookie);
        sos.write(cookie);
        // One algorithm object may carry several names; flattening keeps the configured order,
        // which becomes the client's preference order on the wire.
        List<String> kexNameList = mergeAlgorithmNameList(sshClientSupportAlgorithm.kexList);
        List<String> hostKeyNameList = mergeAlgorithmNameList(sshClientSupportAlgorithm.hostKeyList);
        List<String> cipherNameList = mergeAlgorithmNameList(sshClientSupportAlgorithm.cipherList);
        List<String> macNameList = mergeAlgorithmNameList(sshClientSupportAlgorithm.macList);
        List<String> compressNameList = mergeAlgorithmNameList(sshClientSupportAlgorithm.compressList);

        {
            JSONObject clientSupportAlgorithm = new JSONObject();
            clientSupportAlgorithm.put("kexNameList", kexNameList);
            clientSupportAlgorithm.put("hostKeyNameList", hostKeyNameList);
            clientSupportAlgorithm.put("cipherNameList", cipherNameList);
            clientSupportAlgorithm.put("macNameList", macNameList);
            clientSupportAlgorithm.put("compressNameList", compressNameList);
            //客户端支持算法列表
            flowContext.putData("clientSupportAlgorithm",clientSupportAlgorithm);
        }

        sos.writeNameList(kexNameList);
        sos.writeNameList(hostKeyNameList);
        sos.writeNameList(cipherNameList);
        // The same list is written for client-to-server and server-to-client, so both directions
        // offer identical ciphers; MAC and compression do the same below.
        sos.writeNameList(cipherNameList);
        sos.writeNameList(macNameList);
        sos.writeNameList(macNameList);
        sos.writeNameList(compressNameList);
        sos.writeNameList(compressNameList);
        // Two empty name-lists for the language fields in each direction.
        sos.writeInt(0);
        sos.writeInt(0);
        // false: no guessed key-exchange packet follows this one.
        sos.writeBoolean(false);
        sos.writeInt(0);
        byte[] clientKexInitPayload = sos.toByteArray();
        // Keeps the exact client payload bytes in temporary flow data.
        flowContext.putTemporaryData("clientKexInitPayload",clientKexInitPayload);
        sshSession.writeSSHProtocolPayload(sos.toByteArray());
    }

    /**合并算法*/
    private List<String> mergeAlgorithmNameList(List<? extends SSHAlgorithm> sshAlgorithmList){
        // Names are appended in list order and duplicates are kept; an empty input list gives an
        // empty name-list.
        List<String> algorithmNameList = new ArrayList<>();
        for(SSHAlgorithm sshAlgorithm:sshAlgorithmList){
            algorithmNameList.addAll(Arrays.asList(sshAlgorithm.algorithmNameList()));
        }
        return algorithmNameList;
    }

    /**
     * 服务端算法名称列表匹配
     */
    private void matchAlgorithmNameList(FlowContext flowContext) throws IOException {
        SSHSession sshSession = (SSHSession) flowContext.checkData("sshSession");
        SSHKeyAlgorithmNegotiator sshKexAlgorithmNegotiation = sshSession.sshKexAlgorithmNegotiation;

        SSHClientSupportAlgorithm sshClientSupportAlgorithm = sshSession.quickSSHConfig.sshClientSupportAlgorithm;
        byte[] serverKexInitPayload = sshSession.readSSHProtocolPayload(SSHMessageCode.SSH_MSG_KEXINIT);
        flowContext.putTemporaryData("serverKexInitPayload",serverKexInitPayload);
        SSHInputStream sis = new SSHInputStreamImpl(serverKexInitPayload);
        // Skips the 1-byte message code and the 16-byte cookie (1 + 16 = 17) to reach the first
        // name-list.
        sis.skipBytes(17);

        List<String> serverKexNameList = sis.readNameList();
        List<String> serverHostKeyNameList = sis.readNameList();
        // Only the client-to-server lists for cipher, MAC and compression are kept. Each
        // server-to-client list is read only to move the stream forward, and one algorithm per
        // kind is chosen from the client-to-server list.
        List<String> serverCipherNameList = sis.readNameList();
        //ignore S_C values
        sis.readNameList();
        List<String> serverMacNameList = sis.readNameList();
        sis.readNameList();
        List<String> serverCompressNameList = sis.readNameList();
        sis.readNameList();

        JSONObject serverSupportAlgorithm = new JSONObject();
        serverSupportAlgorithm.put("serverKexNameList",serverKexNameList);
        serverSupportAlgorithm.put("serverHostKeyNameList",serverHostKeyNameList);
        serverSupportAlgorithm.put("serverCipherNameList",serverCipherNameList);
        serverSupportAlgorithm.put("serverMacNameList",serverMacNameList);
        serverSupportAlgorithm.put("serverCompressNameList",serverCompressNameList);
        flowContext.putData("serverSupportAlgorithm",serverSupportAlgorithm);

        // Each kind is matched on its own. The first kind with no common name throws, so
        // negotiator fields set before it stay set and later ones are not assigned.
        sshKexAlgorithmNegotiation.kex = (Kex) matchAlgorithm(sshClientSupportAlgorithm.kexList,serverKexNameList,"密钥协商算法交换失败！");
        sshKexAlgorithmNegotiation.sshHostKey = (SSHHostKey) matchAlgorithm(sshClientSupportAlgorithm.hostKeyList,serverHostKeyNameList,"HostKey算法交换失败！");
        sshKexAlgorithmNegotiation.sshCipher = (SSHCipher) matchAlgorithm(sshClientSupportAlgorithm.cipherList,serverCipherNameList,"加密算法协商失败！");
        sshKexAlgorithmNegotiation.sshMac = (SSHMac) matchAlgorithm(sshClientSupportAlgorithm.macList,serverMacNameList,"消息摘要算法协商失败！");
        sshKexAlgorithmNegotiation.compress = (Compress) matchAlgorithm(sshClientSupportAlgorithm.compressList,serverCompressNameList,"压缩算法协商失败！");

        //记录最终匹配算法
        JSONObject matchAlgorithm = new JSONObject();
        // The first name of each chosen algorithm is recorded, which can differ from the alias the
        // server actually listed.
        matchAlgorithm.put("kex",sshKexAlgorithmNegotiation.kex.algorithmNameList()[0]);
        matchAlgorithm.put("sshHostKey",sshKexAlgorithmNegotiation.sshHostKey.algorithmNameList()[0]);
        matchAlgorithm.put("sshCipher",sshKexAlgorithmNegotiation.sshCipher.algorithmNameList()[0]);
        matchAlgorithm.put("sshMac",sshKexAlgorithmNegotiation.sshMac.algorithmNameList()[0]);
        matchAlgorithm.put("compress",sshKexAlgorithmNegotiation.compress.algorithmNameList()[0]);
        flowContext.putData("matchAlgorithm",matchAlgorithm);
    }

    /**
     * The client's preference wins: the outer loop walks the client's algorithms in configured
     * order and returns the first one that accepts any server name. Example: client [A named x,y;
     * B named z] and server [z, y]; A is checked first and matches y, so A is returned although
     * the server listed z first. No match, or an empty list, throws SSHException with the given
     * message.
     */
    private SSHAlgorithm matchAlgorithm(List<? extends SSHAlgorithm> clientSSHAlgorithmList,List<String> serverAlgorithmNameList,String message){
        for(SSHAlgorithm clientAlgorithm:clientSSHAlgorithmList) {
            for (String serverAlgorithmName:serverAlgorithmNameList){
                if(clientAlgorithm.matchAlgorithm(serverAlgorithmName)){
                    return clientAlgorithm;
                }
            }
        }
        throw new SSHException(message);
    }
}
