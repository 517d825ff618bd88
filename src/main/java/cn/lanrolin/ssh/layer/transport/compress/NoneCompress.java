/*
 * Implements the "none" compression method. compress and decompress both return the given array
 * itself, neither changed nor copied.
 */
package cn.lanrolin.ssh.layer.transport.compress;

/**不压缩:none*/
public class NoneCompress implements Compress {
    @Override
    public String[] algorithmNameList() {
        return new String[]{"none"};
    }

    @Override
    public byte[] compress(byte[] payload) {
        return payload;
    }

    @Override
    public byte[] decompress(byte[] payload) {
        return payload;
    }
}
