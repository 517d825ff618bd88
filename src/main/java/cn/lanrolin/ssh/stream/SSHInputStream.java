package cn.lanrolin.ssh.stream;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

/**SSH数据读取流(RFC 4251 第5节数据类型)*/
public interface SSHInputStream extends DataInput {
    /**读取string:uint32长度,然后是字节*/
    byte[] readString() throws IOException;

    /**读取name-list:uint32长度,然后是逗号分隔的名称*/
    List<String> readNameList() throws IOException;
}
