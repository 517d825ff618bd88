/*
 * Checked exception that carries a reason; the tests show it ends only the current flow, and later
 * flows still run.
 */
package cn.lanrolin.quickflow.exception;

/**中断当前流程异常*/
public class BrokenCurrentFlowException extends Exception {
    /**中断原因*/
    private String reason;

    public BrokenCurrentFlowException(String reason){
        super(reason);
        this.reason = reason;
    }

    public String getReason(){
        return reason;
    }
}
