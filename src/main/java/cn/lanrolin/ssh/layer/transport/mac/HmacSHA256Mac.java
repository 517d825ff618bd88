/*
 * Offers hmac-sha2-256 as a MAC name for negotiation; nothing is computed here.
 */
package cn.lanrolin.ssh.layer.transport.mac;

/**消息摘要算法:hmac-sha2-256*/
public class HmacSHA256Mac implements SSHMac {
    @Override
    public String[] algorithmNameList() {
        return new String[]{"hmac-sha2-256"};
    }
}
