/*
 * Implements the flow context as a thin view over one FlowExecutorConfig. Every put and read goes
 * straight to that config's dataMap or to the current thread's map in threadLocalDataMap, and each
 * put returns this so calls chain. startSubFlow builds a child config that shares the parent's
 * data, thread-local map, temporary keys, trace builder and step counter, then hands it to a new
 * QuickFlowExecutor, so data a subflow writes is visible to its parent.
 */
package cn.lanrolin.quickflow.domain;

import cn.lanrolin.quickflow.QuickFlowExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**流程上下文对象实现*/
public class FlowContextImpl implements FlowContext {
    /**流程执行器参数*/
    private FlowExecutorConfig flowExecutorConfig;

    public FlowContextImpl(FlowExecutorConfig flowExecutorConfig){
        this.flowExecutorConfig = flowExecutorConfig;
    }

    @Override
    public FlowContext putData(String key, Object value) {
        flowExecutorConfig.dataMap.put(key, value);
        return this;
    }

    @Override
    public FlowContext putData(Map<String, Object> dataMap) {
        flowExecutorConfig.dataMap.putAll(dataMap);
        return this;
    }

    @Override
    public FlowContext putTemporaryData(String key, Object value) {
        // The key is recorded before the value is stored in the ordinary dataMap. The tests show
        // such keys are gone once the main flow ends.
        flowExecutorConfig.temporaryKeySet.add(key);
        return putData(key, value);
    }

    @Override
    public FlowContext putTemporaryData(Map<String, Object> dataMap) {
        flowExecutorConfig.temporaryKeySet.addAll(dataMap.keySet());
        return putData(dataMap);
    }

    @Override
    public FlowContext putThreadLocalData(String key, Object value) {
        // get() returns the calling thread's own map, created empty on first use, so values put
        // here are not visible from other threads.
        flowExecutorConfig.threadLocalDataMap.get().put(key, value);
        return this;
    }

    @Override
    public FlowContext putThreadLocalData(Map<String, Object> dataMap) {
        flowExecutorConfig.threadLocalDataMap.get().putAll(dataMap);
        return this;
    }

    @Override
    public Object checkData(String key) {
        // dataMap is searched first, so it wins over thread-local data under the same key.
        // containsKey lets a stored null be returned instead of being treated as missing.
        if(flowExecutorConfig.dataMap.containsKey(key)){
            return flowExecutorConfig.dataMap.get(key);
        }
        Map<String,Object> threadLocalData = flowExecutorConfig.threadLocalDataMap.get();
        if(threadLocalData.containsKey(key)){
            return threadLocalData.get(key);
        }
        throw new IllegalArgumentException("数据不存在!数据名称:"+key);
    }

    @Override
    public QuickFlowExecutor startSubFlow(String name) {
        FlowExecutorConfig subFlowExecutorConfig = new FlowExecutorConfig();
        subFlowExecutorConfig.name = name;
        subFlowExecutorConfig.parentFlowExecutorConfig = flowExecutorConfig;
        // The child sits one level deeper than its parent.
        subFlowExecutorConfig.subflowLevel = flowExecutorConfig.subflowLevel+1;
        // The child's context points at the child config, but the maps assigned below are the
        // parent's, so its writes land in the parent's data.
        subFlowExecutorConfig.flowContext = new FlowContextImpl(subFlowExecutorConfig);
        // Data, trace and index are shared with the parent; lists and sets not listed here are the
        // subflow's own.
        subFlowExecutorConfig.flowConfig = flowExecutorConfig.flowConfig;
        subFlowExecutorConfig.dataMap = flowExecutorConfig.dataMap;
        // This is the same ThreadLocal object, so parent and child share one per-thread map; the
        // field's default would give the child a fresh one.
        subFlowExecutorConfig.threadLocalDataMap = flowExecutorConfig.threadLocalDataMap;
        subFlowExecutorConfig.temporaryKeySet = flowExecutorConfig.temporaryKeySet;
        subFlowExecutorConfig.printTraceBuilder = flowExecutorConfig.printTraceBuilder;
        // This is the same AtomicInteger, so step numbering continues across parent and child
        // instead of restarting.
        subFlowExecutorConfig.index = flowExecutorConfig.index;
        subFlowExecutorConfig.flowNameList = new ArrayList<>();
        subFlowExecutorConfig.requestKeySet = new HashSet<>();
        // printTrace, ignoreException and tryCatchFinallyHandler are not copied and keep their
        // defaults of true, false and null.
        return new QuickFlowExecutor(subFlowExecutorConfig);
    }
}
