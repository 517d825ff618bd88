/*
 * Unchecked error for SSH protocol violations, such as an unexpected message code.
 */
package cn.lanrolin.ssh.domain.exception;

/**SSH协议异常*/
public class SSHException extends RuntimeException {
    public SSHException(String message){
        super(message);
    }
}
