/*
 * Declares the diffie-hellman-group14-sha256 key exchange name for negotiation; this class holds
 * no exchange logic.
 */
package cn.lanrolin.ssh.layer.transport.kex;

/**密钥协商算法:diffie-hellman-group14-sha256*/
public class DiffieHellmanGroup14SHA256Kex implements Kex {
    @Override
    public String[] algorithmNameList() {
        return new String[]{"diffie-hellman-group14-sha256"};
    }
}
