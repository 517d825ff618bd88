package cn.lanrolin.quickflow.domain;

import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.quickflow.listener.TryCatchFinallyHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**流程执行器参数*/
public class FlowExecutorConfig {
    /**流程名称*/
    public String name;
    /**流程上下文对象*/
    public FlowContext flowContext;
    /**流程数据*/
    public Map<String,Object> dataMap;
    /**threadLocal数据*/
    public ThreadLocal<Map<String,Object>> threadLocalDataMap = ThreadLocal.withInitial(HashMap::new);
    /**流程全局配置*/
    public FlowConfig flowConfig;
    /**流程执行信息*/
    public StringBuilder printTraceBuilder;
    /**流程名称列表*/
    public List<String> flowNameList;
    /**请求数据key*/
    public Set<String> requestKeySet;
    /**临时数据key*/
    public Set<String> temporaryKeySet;
    /**流程列表*/
    public List<BusinessFlow> flowList = new ArrayList<>();
    /**当前流程try-catch-finally处理器*/
    public TryCatchFinallyHandler tryCatchFinallyHandler;
    /**是否打印流程执行信息*/
    public boolean printTrace = true;
    /**是否忽略异常*/
    public boolean ignoreException;
    /**流程执行序号*/
    public AtomicInteger index = new AtomicInteger();
    /**流程备注*/
    public StringBuilder remarkBuilder = new StringBuilder();
    /**中断原因*/
    public String brokenReason;
    /**主流程异常*/
    public Exception exception;
    /**父流程执行器参数,主流程为null*/
    public FlowExecutorConfig parentFlowExecutorConfig;
    /**子流程层级*/
    public int subflowLevel;
}
