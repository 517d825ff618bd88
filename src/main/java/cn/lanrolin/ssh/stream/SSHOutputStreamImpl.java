/*
 * Builds SSH wire data in memory: DataOutputStream writes big-endian ints into a
 * ByteArrayOutputStream, and toByteArray copies out everything written so far.
 */
package cn.lanrolin.ssh.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**SSH数据写入流实现,写入内存*/
public class SSHOutputStreamImpl extends DataOutputStream implements SSHOutputStream {
    public SSHOutputStreamImpl(){
        super(new ByteArrayOutputStream());
    }

    @Override
    public void writeString(byte[] value) throws IOException {
        // The length prefix comes first, then the raw bytes; an empty array writes just four zero
        // bytes.
        writeInt(value.length);
        write(value);
    }

    @Override
    public void writeNameList(List<String> nameList) throws IOException {
        writeString(String.join(",", nameList).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public byte[] toByteArray() {
        // The cast holds because the constructor always wraps a ByteArrayOutputStream.
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
