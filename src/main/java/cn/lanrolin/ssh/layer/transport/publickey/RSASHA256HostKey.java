/*
 * Handles RSA host keys for the rsa-sha2-256 method in SSH wire form. A public key blob is the
 * string "ssh-rsa" followed by exponent e and modulus n, and a signature blob is the string
 * "rsa-sha2-256" followed by the raw SHA256withRSA signature. Each parse or verify call reads
 * these fields back in the order the matching format or sign call wrote them.
 */
package cn.lanrolin.ssh.layer.transport.publickey;

import cn.lanrolin.ssh.stream.SSHInputStream;
import cn.lanrolin.ssh.stream.SSHInputStreamImpl;
import cn.lanrolin.ssh.stream.SSHOutputStream;
import cn.lanrolin.ssh.stream.SSHOutputStreamImpl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**HostKey算法:rsa-sha2-256,公钥格式为ssh-rsa*/
public class RSASHA256HostKey implements SSHHostKey {
    @Override
    public String[] algorithmNameList() {
        return new String[]{"rsa-sha2-256"};
    }

    @Override
    public byte[] formatPublicKey(PublicKey publicKey) throws Exception {
        // A key that is not an RSAPublicKey makes this cast throw ClassCastException.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
        SSHOutputStream sos = new SSHOutputStreamImpl();
        sos.writeString("ssh-rsa".getBytes(StandardCharsets.US_ASCII));
        //mpint与BigInteger的补码字节格式相同
        sos.writeString(rsaPublicKey.getPublicExponent().toByteArray());
        // toByteArray adds a leading zero byte whenever the top bit is set, so a 2048-bit modulus
        // becomes 257 bytes.
        sos.writeString(rsaPublicKey.getModulus().toByteArray());
        return sos.toByteArray();
    }

    @Override
    public PublicKey parsePublicKey(byte[] publicKeyBlob) throws Exception {
        SSHInputStream sis = new SSHInputStreamImpl(publicKeyBlob);
        //跳过公钥格式名称ssh-rsa
        sis.readString();
        // new BigInteger(byte[]) reads two's complement, so the leading zero byte an mpint carries
        // keeps e and n positive.
        BigInteger e = new BigInteger(sis.readString());
        BigInteger n = new BigInteger(sis.readString());
        // RSAPublicKeySpec takes the modulus first and the exponent second, the reverse of the
        // order in the blob.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
    }

    @Override
    public byte[] sign(byte[] dataBlob, PrivateKey privateKey) throws Exception {
        // sign() yields the bare signature, which has the same length in bytes as the key's
        // modulus.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(dataBlob);
        SSHOutputStream sos = new SSHOutputStreamImpl();
        sos.writeString("rsa-sha2-256".getBytes(StandardCharsets.US_ASCII));
        sos.writeString(signature.sign());
        return sos.toByteArray();
    }

    @Override
    public boolean verify(byte[] signatureWithAlgorithm, byte[] signatureBlob, PublicKey publicKey) throws Exception {
        SSHInputStream sis = new SSHInputStreamImpl(signatureWithAlgorithm);
        //跳过签名算法名称
        sis.readString();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(signatureBlob);
        // signatureBlob holds the data that was signed, and the second string holds the raw
        // signature; a signature that does not match returns false.
        return signature.verify(sis.readString());
    }
}
