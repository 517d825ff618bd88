/*
 * Holds one client connection and frames unencrypted binary packets over it. A write builds the
 * length, padding length, payload and random padding in memory and sends them in a single socket
 * write. A read takes the same layout apart from the wrapped input stream and checks the message
 * code. The negotiation-result holder starts with every field null.
 */
package cn.lanrolin.ssh.layer;

import cn.lanrolin.ssh.domain.QuickSSHConfig;
import cn.lanrolin.ssh.domain.SSHMessageCode;
import cn.lanrolin.ssh.domain.exception.SSHException;
import cn.lanrolin.ssh.domain.kex.SSHKeyAlgorithmNegotiator;
import cn.lanrolin.ssh.stream.SSHInputStream;
import cn.lanrolin.ssh.stream.SSHInputStreamImpl;
import cn.lanrolin.ssh.stream.SSHOutputStream;
import cn.lanrolin.ssh.stream.SSHOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

/**SSH会话*/
public class SSHSession {
    /**与服务端的连接*/
    public Socket socket;
    /**服务端输入流*/
    public SSHInputStream sis;
    /**连接配置*/
    public QuickSSHConfig quickSSHConfig;
    /**算法协商结果*/
    public SSHKeyAlgorithmNegotiator sshKexAlgorithmNegotiation = new SSHKeyAlgorithmNegotiator();

    public SSHSession(Socket socket, QuickSSHConfig quickSSHConfig) throws IOException {
        this.socket = socket;
        this.sis = new SSHInputStreamImpl(socket.getInputStream());
        this.quickSSHConfig = quickSSHConfig;
    }

    /**
     * 发送一个SSH数据包(RFC 4253 第6节),密钥交换前不加密且无MAC
     * @param payload 消息内容
     */
    public void writeSSHProtocolPayload(byte[] payload) throws IOException {
        //填充至少4字节,使整个数据包长度为8的倍数
        int paddingLength = 8-(payload.length+5)%8;
        // For a 10-byte payload, 15 mod 8 is 7, which gives 1, raised to 9, so the packet is
        // 4+1+10+9 = 24 bytes. The padding always ends up between 4 and 11 bytes.
        if(paddingLength<4){
            paddingLength += 8;
        }
        byte[] padding = new byte[paddingLength];
        // The padding bytes are random rather than zero, and a new SecureRandom is created on each
        // call.
        new SecureRandom().nextBytes(padding);
        SSHOutputStream sos = new SSHOutputStreamImpl();
        // packet_length counts the padding-length byte, the payload and the padding, but not its
        // own four bytes.
        sos.writeInt(1+payload.length+paddingLength);
        sos.writeByte(paddingLength);
        sos.write(payload);
        sos.write(padding);
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(sos.toByteArray());
        outputStream.flush();
    }

    /**
     * 读取一个SSH数据包,返回消息内容(以消息编号开头)
     * @param sshMessageCode 期望的消息编号
     * @return 消息内容
     */
    public byte[] readSSHProtocolPayload(SSHMessageCode sshMessageCode) throws IOException {
        int packetLength = sis.readInt();
        int paddingLength = sis.readUnsignedByte();
        // The payload size is what packet_length leaves after the padding-length byte and the
        // padding; for example, 20 and 6 give 13.
        byte[] payload = new byte[packetLength-paddingLength-1];
        sis.readFully(payload);
        // The padding is read and discarded so that the stream stops exactly at the start of the
        // next packet.
        sis.readFully(new byte[paddingLength]);
        // A mismatch throws SSHException only after the whole packet has been consumed.
        if(payload[0]!=sshMessageCode.value){
            throw new SSHException("SSH消息编号不匹配!期望:"+sshMessageCode.value+",实际:"+payload[0]);
        }
        return payload;
    }
}
