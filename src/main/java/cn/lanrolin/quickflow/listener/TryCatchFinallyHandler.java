package cn.lanrolin.quickflow.listener;

import cn.lanrolin.quickflow.domain.FlowContext;

/**try-catch-finally处理器*/
public interface TryCatchFinallyHandler {
    /**流程开始前执行(try块)*/
    void handleTry(FlowContext flowContext) throws Exception;

    /**流程发生异常时执行(catch块)*/
    void handleException(FlowContext flowContext, Exception exception) throws Exception;

    /**流程结束时执行(finally块)*/
    void handleFinally(FlowContext flowContext) throws Exception;

    /**处理器名称*/
    String name();
}
