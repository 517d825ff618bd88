/*
 * Checked exception that carries a reason; the tests show it stops all remaining flows, including
 * the parent's when it is raised in a subflow.
 */
package cn.lanrolin.quickflow.exception;

/**中断整个流程异常*/
public class BrokenException extends Exception {
    /**中断原因*/
    private String reason;

    public BrokenException(String reason){
        super(reason);
        this.reason = reason;
    }

    public String getReason(){
        return reason;
    }
}
