package cn.lanrolin.ssh.stream;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**SSH数据写入流(RFC 4251 第5节数据类型)*/
public interface SSHOutputStream extends DataOutput {
    /**写入string:uint32长度,然后是字节*/
    void writeString(byte[] value) throws IOException;

    /**写入name-list:uint32长度,然后是逗号分隔的名称*/
    void writeNameList(List<String> nameList) throws IOException;

    /**返回已写入的字节*/
    byte[] toByteArray();
}
