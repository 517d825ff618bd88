package cn.lanrolin.quickflow.flow;

import cn.lanrolin.quickflow.domain.FlowContext;

/**业务流程*/
public interface BusinessFlow {
    /**
     * 执行业务流程
     * @param flowContext 流程上下文对象
     */
    void executeBusinessFlow(FlowContext flowContext) throws Exception;

    /**流程名称*/
    String name();
}
