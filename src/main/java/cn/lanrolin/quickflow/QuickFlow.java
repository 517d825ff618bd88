/*
 * Builds flow executors that all share the one FlowConfig held by this object. The listener, trace
 * flags, name-to-instance mapping handler, global try-catch-finally handler and map of saved flows
 * set here therefore apply to every executor it creates, including ones created earlier.
 * startFlow(String) prepares a fresh FlowExecutorConfig with its own data maps and key sets and
 * wraps it in a QuickFlowExecutor. startFlow(FlowExecutorOption) builds the same kind of executor
 * from a list of names resolved through the mapping handler. defaultQuickFlow returns one static
 * instance, while newInstance gives an independent configuration.
 */
package cn.lanrolin.quickflow;

import cn.lanrolin.quickflow.domain.FlowConfig;
import cn.lanrolin.quickflow.domain.FlowContextImpl;
import cn.lanrolin.quickflow.domain.FlowExecutorConfig;
import cn.lanrolin.quickflow.domain.FlowExecutorOption;
import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.quickflow.listener.FlowNameInstanceMappingHandler;
import cn.lanrolin.quickflow.listener.QuickFlowListener;
import cn.lanrolin.quickflow.listener.TryCatchFinallyHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickFlow {
    private Logger logger = LoggerFactory.getLogger(QuickFlow.class);

    /**默认执行器*/
    private static QuickFlow defaultQuickFlow = new QuickFlow();

    /**流程配置*/
    private FlowConfig flowConfig;

    public QuickFlow(){
        flowConfig = new FlowConfig();
    }

    /**
     * 新建实例
     * @return 实例对象
     */
    public static QuickFlow newInstance(){
        return new QuickFlow();
    }

    /**
     * 获取默认实例对象
     * @return 默认实例对象
     */
    public static QuickFlow defaultQuickFlow(){
        return defaultQuickFlow;
    }

    /**
     * 设置流程事件监听器
     * @param quickFlowListener 流程事件监听器
     */
    public QuickFlow flowListener(QuickFlowListener quickFlowListener){
        this.flowConfig.quickFlowListener = quickFlowListener;
        return this;
    }

    /**
     * 是否打印流程执行信息
     * @param printTrace 是否打印
     */
    public QuickFlow printTrace(boolean printTrace){
        this.flowConfig.printTrace = printTrace;
        return this;
    }

    /**
     * 是否打印业务执行时间
     * @param printConsumeTime 是否打印
     */
    public QuickFlow printConsumeTime(boolean printConsumeTime){
        this.flowConfig.printConsumeTime = printConsumeTime;
        return this;
    }

    /**
     * 设置流程名称-实例对象映射处理器
     * @param flowNameInstanceMappingHandler 流程名称-实例对象映射处理器
     * @return 流程执行器
     */
    public QuickFlow flowNameInstanceMappingHandler(FlowNameInstanceMappingHandler flowNameInstanceMappingHandler){
        this.flowConfig.flowNameInstanceMappingHandler = flowNameInstanceMappingHandler;
        return this;
    }

    /**
     * 设置全局try-catch-finally
     * <ol>
     *     <li>注意:SubQuickFlow中定义的全局try-catch-finally处理器不会被执行</li>
     * </ol>
     * @param tryCatchFinallyHandler try-catch-finally处理器接口
     * @return 流程执行器
     */
    public QuickFlow tryCatchFinallyHandler(TryCatchFinallyHandler tryCatchFinallyHandler){
        this.flowConfig.tryCatchFinallyHandler = tryCatchFinallyHandler;
        return this;
    }

    /**
     * 新建一个主流程
     * @param name 主流程名称
     * @return 流程执行器
     */
    public QuickFlowExecutor startFlow(String name){
        // Both null and empty names are rejected; startFlow(FlowExecutorOption) relies on this
        // check for its option name too.
        if(null==name||name.isEmpty()){
            throw new IllegalArgumentException("请指定主流程名称!");
        }
        FlowExecutorConfig flowExecutorConfig = new FlowExecutorConfig();
        flowExecutorConfig.name = name;
        flowExecutorConfig.flowContext = new FlowContextImpl(flowExecutorConfig);
        flowExecutorConfig.dataMap = new ConcurrentHashMap<>();
        flowExecutorConfig.threadLocalDataMap.set(new HashMap<>());
        // The config is passed by reference, not copied, so later setter calls on this QuickFlow
        // still affect this executor.
        flowExecutorConfig.flowConfig = flowConfig;
        // The trace builder always exists, so trace printing may still be switched on before
        // execute runs.
        flowExecutorConfig.printTraceBuilder = new StringBuilder();
        flowExecutorConfig.flowNameList = new ArrayList<>();
        flowExecutorConfig.requestKeySet = new HashSet<>();
        flowExecutorConfig.temporaryKeySet = new HashSet<>();
        return new QuickFlowExecutor(flowExecutorConfig);
    }

    /**
     * 新建一个主流程
     * @param flowExecutorOption 流程选项
     * @return 流程执行器
     */
    public QuickFlowExecutor startFlow(FlowExecutorOption flowExecutorOption){
        // The handler is checked before any name is resolved, because every handler entry and
        // every name not saved through save goes through it.
        if(null==flowConfig.flowNameInstanceMappingHandler){
            throw new IllegalArgumentException("请先指定流程名称实例映射处理器!");
        }
        if(null==flowExecutorOption.flowNameList||flowExecutorOption.flowNameList.isEmpty()){
            throw new IllegalArgumentException("请指定流程列表!");
        }
        // Request data goes through putData, so its keys are recorded as request keys before any
        // flow is added.
        QuickFlowExecutor quickFlowExecutor = startFlow(flowExecutorOption.name).putData(flowExecutorOption.requestData);
        for(String flowName:flowExecutorOption.flowNameList){
            // Entries with the handler: prefix set the executor's try-catch-finally handler
            // instead of adding a step. This is the same form execute records in flowNameList. For
            // handler:audit the lookup name is audit, and a later handler entry replaces an
            // earlier one.
            if(flowName.startsWith("handler:")){
                TryCatchFinallyHandler tryCatchFinallyHandler = flowConfig.flowNameInstanceMappingHandler.getTryCatchFinallyByName(flowName.substring("handler:".length()));
                quickFlowExecutor.tryCatchFinallyHandler(tryCatchFinallyHandler);
                continue;
            }
            // Flows registered through save take precedence over the mapping handler when both
            // know the same name.
            if(flowConfig.businessMap.containsKey(flowName)){
                quickFlowExecutor.next(flowConfig.businessMap.get(flowName));
            }else{
                quickFlowExecutor.next(flowConfig.flowNameInstanceMappingHandler.getFlowByName(flowName));
            }
        }
        return quickFlowExecutor;
    }

    /**
     * 根据流程名称返回流程
     * @param flowName 流程名称
     * @return 流程对象
     */
    public BusinessFlow getBusinessFlow(String flowName){
        // Only flows registered by QuickFlowExecutor.save are found here; the mapping handler is
        // not consulted.
        BusinessFlow businessFlow = flowConfig.businessMap.get(flowName);
        if(null==businessFlow){
            throw new IllegalArgumentException("流程实例不存在!请先调用save方法保存该流程!流程名称:"+flowName);
        }
        return businessFlow;
    }
}
