package cn.lanrolin.quickflow.domain;

import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.quickflow.listener.FlowNameInstanceMappingHandler;
import cn.lanrolin.quickflow.listener.QuickFlowListener;
import cn.lanrolin.quickflow.listener.TryCatchFinallyHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**流程全局配置*/
public class FlowConfig {
    /**流程事件监听器*/
    public QuickFlowListener quickFlowListener;
    /**是否打印流程执行信息*/
    public boolean printTrace;
    /**是否打印业务执行时间*/
    public boolean printConsumeTime;
    /**流程名称-实例对象映射处理器*/
    public FlowNameInstanceMappingHandler flowNameInstanceMappingHandler;
    /**全局try-catch-finally处理器*/
    public TryCatchFinallyHandler tryCatchFinallyHandler;
    /**已保存的流程(流程名称-流程对象)*/
    public Map<String, BusinessFlow> businessMap = new ConcurrentHashMap<>();
}
