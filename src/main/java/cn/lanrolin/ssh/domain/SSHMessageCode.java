/*
 * Names SSH message types along with the numeric code that begins each payload.
 */
package cn.lanrolin.ssh.domain;

/**SSH消息编号*/
public enum SSHMessageCode {
    /**算法协商*/
    SSH_MSG_KEXINIT(20);

    /**消息编号值*/
    public final int value;

    SSHMessageCode(int value){
        this.value = value;
    }
}
