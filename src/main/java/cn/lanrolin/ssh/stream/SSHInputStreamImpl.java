/*
 * Reads SSH wire types on top of DataInputStream, from either a socket stream or a byte array. The
 * inherited readInt supplies the big-endian uint32 length prefixes.
 */
package cn.lanrolin.ssh.stream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**SSH数据读取流实现,readLine去掉行尾CR LF*/
public class SSHInputStreamImpl extends DataInputStream implements SSHInputStream {
    public SSHInputStreamImpl(InputStream inputStream){
        super(inputStream);
    }

    public SSHInputStreamImpl(byte[] payload){
        super(new ByteArrayInputStream(payload));
    }

    @Override
    public byte[] readString() throws IOException {
        // The length is read as a signed int, so a prefix with its top bit set gives
        // NegativeArraySizeException. readFully throws EOFException if fewer bytes remain.
        byte[] value = new byte[readInt()];
        readFully(value);
        return value;
    }

    @Override
    public List<String> readNameList() throws IOException {
        byte[] nameList = readString();
        List<String> list = new ArrayList<>();
        // An empty name-list yields an empty list rather than a list holding one empty name;
        // otherwise "a,b" gives [a, b].
        if(nameList.length>0){
            list.addAll(Arrays.asList(new String(nameList, StandardCharsets.US_ASCII).split(",")));
        }
        return list;
    }
}
