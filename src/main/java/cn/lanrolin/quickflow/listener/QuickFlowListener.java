package cn.lanrolin.quickflow.listener;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.quickflow.flow.BusinessFlow;

/**流程事件监听器*/
public interface QuickFlowListener {
    /**执行流程前事件*/
    void beforeExecuteFlow(BusinessFlow flow, FlowContext flowContext);

    /**执行流程后事件*/
    void afterExecuteFlow(BusinessFlow flow, FlowContext flowContext);
}
