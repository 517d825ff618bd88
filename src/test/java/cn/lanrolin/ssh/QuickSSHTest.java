/*
 * Tests the SSH client against an Apache MINA SSHD server that is started once on a free loopback
 * port with a generated RSA host key and stopped after all tests. Connection tests point a fresh
 * config at that server, run the handshake, close the socket and inspect the flow context's
 * version strings and negotiated algorithms. The other tests need no server: one checks packet
 * framing over a plain loopback socket pair, one checks host-key signing and blob encoding with
 * the same shared key pair, and one checks a cipher round trip.
 */
package cn.lanrolin.ssh;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.ssh.domain.QuickSSHConfig;
import cn.lanrolin.ssh.domain.SSHMessageCode;
import cn.lanrolin.ssh.domain.exception.SSHException;
import cn.lanrolin.ssh.layer.SSHSession;
import cn.lanrolin.ssh.layer.transport.encrypt.AES128CTRCipher;
import cn.lanrolin.ssh.layer.transport.publickey.RSASHA256HostKey;
import com.alibaba.fastjson.JSONObject;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.*;

public class QuickSSHTest {
    /**
     * The same key pair serves as the server's host key and as the material for the host-key test.
     */
    private static final KeyPair keyPair = generateRSAKeyPair();
    private static SshServer sshServer;

    /**
     * Checked exceptions are wrapped in IllegalStateException so the generator can initialise a
     * static final field.
     */
    private static KeyPair generateRSAKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port, and config() reads it back with getPort, so
        // config() only works after start().
        sshServer.setPort(0);
        sshServer.setKeyPairProvider(KeyPairProvider.wrap(keyPair));
        sshServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Passing true asks MINA to shut down immediately instead of waiting for sessions to close
        // gracefully.
        sshServer.stop(true);
    }

    private static QuickSSHConfig config() {
        QuickSSHConfig quickSSHConfig = new QuickSSHConfig();
        quickSSHConfig.host = "127.0.0.1";
        quickSSHConfig.port = sshServer.getPort();
        return quickSSHConfig;
    }

    /**
     * The socket is closed straight away because only the context data is checked; the client
     * version must match the fixed string exactly, while the server version only needs the
     * SSH-2.0- prefix.
     */
    private static JSONObject connect(QuickSSHConfig quickSSHConfig) throws Exception {
        FlowContext flowContext = QuickSSH.connect(quickSSHConfig);
        ((SSHSession) flowContext.checkData("sshSession")).socket.close();
        assertEquals("SSH-2.0-QuickSSH-1.0", flowContext.checkData("V_C"));
        assertTrue(((String) flowContext.checkData("V_S")).startsWith("SSH-2.0-"));
        return (JSONObject) flowContext.checkData("matchAlgorithm");
    }

    @Test
    public void connectExchangesVersionsAndNegotiatesDefaults() throws Exception {
        JSONObject matchAlgorithm = connect(config());
        assertEquals("diffie-hellman-group14-sha256", matchAlgorithm.get("kex"));
        assertEquals("rsa-sha2-256", matchAlgorithm.get("sshHostKey"));
        assertEquals("aes128-ctr", matchAlgorithm.get("sshCipher"));
        assertEquals("hmac-sha2-256", matchAlgorithm.get("sshMac"));
        assertEquals("none", matchAlgorithm.get("compress"));
    }

    @Test
    public void clientOrderWinsAndNoMatchFails() throws Exception {
        QuickSSHConfig quickSSHConfig = config();
        // Putting an aes256-ctr entry first makes it the client's top preference; negotiation
        // picks the first client algorithm the server also offers, so the test expects aes256-ctr
        // over aes128-ctr.
        quickSSHConfig.sshClientSupportAlgorithm.cipherList.add(0, new AES128CTRCipher() {
            public String[] algorithmNameList() { return new String[]{"aes256-ctr"}; }
        });
        assertEquals("aes256-ctr", connect(quickSSHConfig).get("sshCipher"));

        // With an empty compression list nothing can match, so connect must fail with this exact
        // message; the config still carries the cipher added above.
        quickSSHConfig.sshClientSupportAlgorithm.compressList.clear();
        assertEquals("压缩算法协商失败！", assertThrows(SSHException.class, () -> QuickSSH.connect(quickSSHConfig)).getMessage());
    }

    @Test
    public void packetsArePaddedToEightBytesAndMessageCodeIsChecked() throws Exception {
        // With a backlog of 1, the client connect completes before accept() is called because the
        // connection waits in the queue.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort());
             Socket server = serverSocket.accept()) {
            SSHSession sender = new SSHSession(client, config());
            SSHSession receiver = new SSHSession(server, config());
            // The leading 20 is the SSH_MSG_KEXINIT code, which the reads below expect.
            byte[] payload = {20, 1, 2, 3, 4, 5, 6, 7};
            sender.writeSSHProtocolPayload(payload);
            // Reads the packet header by hand: a four-byte packet length, then a one-byte padding
            // length.
            int packetLength = receiver.sis.readInt();
            int paddingLength = receiver.sis.readUnsignedByte();
            // For an 8-byte payload, 4 + 1 + 8 = 13 bytes; the smallest padding of at least 4 that
            // reaches a multiple of 8 is 11, giving packet length 20 and 20 - 11 - 1 = 8.
            assertEquals(0, (4 + packetLength) % 8);
            assertTrue(paddingLength >= 4);
            assertEquals(payload.length, packetLength - paddingLength - 1);
            // The padding-length byte has already been read, so packetLength - 1 bytes remain
            // (payload plus padding); skipping them lines the stream up with the next packet.
            receiver.sis.skipBytes(packetLength - 1);

            sender.writeSSHProtocolPayload(payload);
            // The payload must come back with the header and padding stripped, and its first byte
            // must equal the expected code.
            assertArrayEquals(payload, receiver.readSSHProtocolPayload(SSHMessageCode.SSH_MSG_KEXINIT));
            sender.writeSSHProtocolPayload(new byte[]{21});
            // Code 21 does not match the expected KEXINIT code, so the read must throw.
            assertThrows(SSHException.class, () -> receiver.readSSHProtocolPayload(SSHMessageCode.SSH_MSG_KEXINIT));
        }
    }

    @Test
    public void hostKeySignsVerifiesAndFormatsTheSshRsaBlob() throws Exception {
        RSASHA256HostKey hostKey = new RSASHA256HostKey();
        byte[] data = "exchange hash".getBytes(StandardCharsets.UTF_8);
        byte[] signature = hostKey.sign(data, keyPair.getPrivate());
        assertTrue(hostKey.verify(signature, data, keyPair.getPublic()));
        // A valid signature must fail to verify against a different message.
        assertFalse(hostKey.verify(signature, "other".getBytes(StandardCharsets.UTF_8), keyPair.getPublic()));

        // The blob must match MINA's raw encoding of the key, which is the string "ssh-rsa"
        // followed by e and n, and parsing it must give back an equal key.
        byte[] blob = hostKey.formatPublicKey(keyPair.getPublic());
        ByteArrayBuffer expected = new ByteArrayBuffer();
        expected.putRawPublicKey(keyPair.getPublic());
        assertArrayEquals(expected.getCompactData(), blob);
        assertEquals(keyPair.getPublic(), hostKey.parsePublicKey(blob));
    }

    @Test
    public void cipherPairGivesThePlaintextBack() throws Exception {
        AES128CTRCipher cipher = new AES128CTRCipher();
        byte[] key = new byte[cipher.getKeySize()];
        // 16 bytes is the AES block size used as the counter IV.
        byte[] iv = new byte[16];
        iv[0] = 1;
        // 17 bytes is not a multiple of 16, so the round trip shows the cipher handles a partial
        // final block without padding.
        byte[] plaintext = "seventeen bytes!!".getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = cipher.getClientCipher(key, iv).doFinal(plaintext);
        // ISO-8859-1 maps each byte to one char, so the check is whether the plaintext word
        // appears unchanged in the ciphertext.
        assertFalse(new String(ciphertext, StandardCharsets.ISO_8859_1).contains("seventeen"));
        // With the same key and IV, the server-side cipher must undo the client-side one.
        assertArrayEquals(plaintext, cipher.getServerCipher(key, iv).doFinal(ciphertext));
    }
}
