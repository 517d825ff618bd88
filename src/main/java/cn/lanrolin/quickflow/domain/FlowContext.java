package cn.lanrolin.quickflow.domain;

import cn.lanrolin.quickflow.QuickFlowExecutor;

import java.util.Map;

/**流程上下文对象*/
public interface FlowContext {
    /**放入数据*/
    FlowContext putData(String key, Object value);

    /**放入数据*/
    FlowContext putData(Map<String,Object> dataMap);

    /**放入临时数据,主流程结束时移除*/
    FlowContext putTemporaryData(String key, Object value);

    /**放入临时数据,主流程结束时移除*/
    FlowContext putTemporaryData(Map<String,Object> dataMap);

    /**放入threadLocal数据*/
    FlowContext putThreadLocalData(String key, Object value);

    /**放入threadLocal数据*/
    FlowContext putThreadLocalData(Map<String,Object> dataMap);

    /**
     * 获取数据,不存在时抛出异常
     * @param key 数据名称
     * @return 数据值
     */
    Object checkData(String key);

    /**
     * 新建一个子流程
     * @param name 子流程名称
     * @return 子流程执行器
     */
    QuickFlowExecutor startSubFlow(String name);
}
