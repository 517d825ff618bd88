package cn.lanrolin.quickflow.listener;

import cn.lanrolin.quickflow.flow.BusinessFlow;

/**流程名称-实例对象映射处理器*/
public interface FlowNameInstanceMappingHandler {
    /**
     * 根据名称返回流程实例
     * @param flowName 流程名称
     * @return 流程实例
     */
    BusinessFlow getFlowByName(String flowName);

    /**
     * 根据名称返回try-catch-finally处理器
     * @param handlerName 处理器名称
     * @return try-catch-finally处理器
     */
    TryCatchFinallyHandler getTryCatchFinallyByName(String handlerName);
}
