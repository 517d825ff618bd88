/*
 * Collects the data and the ordered list of flows for one run, then executes them in sequence
 * against a shared FlowContext while building an indented trace. Builder calls only fill the
 * FlowExecutorConfig and come before execute. execute wraps the steps in the executor's own
 * try-catch-finally handler and, for a top-level run only, the global one. A
 * BrokenCurrentFlowException skips just the current step, while a BrokenException or any other
 * exception ends the remaining steps. save turns the configured executor into a BusinessFlow
 * registered by name, so other flows can run it as a sub-flow.
 */
package cn.lanrolin.quickflow;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.quickflow.domain.FlowExecutorConfig;
import cn.lanrolin.quickflow.exception.BrokenCurrentFlowException;
import cn.lanrolin.quickflow.exception.BrokenException;
import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.quickflow.listener.TryCatchFinallyHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickFlowExecutor {
    private Logger logger = LoggerFactory.getLogger(QuickFlowExecutor.class);

    /**流程执行器参数*/
    private FlowExecutorConfig flowExecutorConfig;

    public QuickFlowExecutor(FlowExecutorConfig flowExecutorConfig){
        this.flowExecutorConfig = flowExecutorConfig;
    }

    /**
     * 返回数据
     * @param key 返回数据名称
     * @param value 返回数据值
     * @return 流程执行器
     */
    public QuickFlowExecutor putData(String key,Object value){
        flowExecutorConfig.flowContext.putData(key, value);
        flowExecutorConfig.requestKeySet.add(key);
        return this;
    }

    /**
     * 返回数据
     * @param dataMap 返回数据
     * @return 流程执行器
     */
    public QuickFlowExecutor putData(Map<String,Object> dataMap){
        flowExecutorConfig.flowContext.putData(dataMap);
        flowExecutorConfig.requestKeySet.addAll(dataMap.keySet());
        return this;
    }

    /**
     * 请求用临时数据
     * @param key 返回数据名称
     * @param value 返回数据值
     * @return 流程执行器
     */
    public QuickFlowExecutor putTemporaryData(String key,Object value){
        flowExecutorConfig.flowContext.putTemporaryData(key, value);
        flowExecutorConfig.requestKeySet.add(key);
        return this;
    }

    /**
     * 请求用临时数据
     * @param dataMap 返回数据
     * @return 流程执行器
     */
    public QuickFlowExecutor putTemporaryData(Map<String,Object> dataMap){
        flowExecutorConfig.flowContext.putTemporaryData(dataMap);
        flowExecutorConfig.requestKeySet.addAll(dataMap.keySet());
        return this;
    }

    /**
     * threadLocal返回数据
     * @param key 返回数据名称
     * @param value 返回数据值
     * @return 流程执行器
     */
    public QuickFlowExecutor putThreadLocalData(String key,Object value){
        // Unlike putData, thread-local values leave requestKeySet unchanged.
        flowExecutorConfig.flowContext.putThreadLocalData(key, value);
        return this;
    }

    /**
     * threadLocal返回数据
     * @param dataMap 返回数据
     * @return 流程执行器
     */
    public QuickFlowExecutor putThreadLocalData(Map<String,Object> dataMap){
        flowExecutorConfig.flowContext.putThreadLocalData(dataMap);
        return this;
    }

    /**
     * 指定下一个流程
     * @param flowName 下一个流程名称
     */
    public QuickFlowExecutor next(String flowName){
        // The name is resolved now, when next is called, rather than later in execute.
        if (null == flowExecutorConfig.flowConfig.flowNameInstanceMappingHandler) {
            throw new IllegalArgumentException("请先指定流程名称实例映射处理器!");
        }
        BusinessFlow flow = flowExecutorConfig.flowConfig.flowNameInstanceMappingHandler.getFlowByName(flowName);
        flowExecutorConfig.flowList.add(flow);
        return this;
    }

    /**
     * 指定下一个流程
     * @param flow 下一个流程
     */
    public QuickFlowExecutor next(BusinessFlow flow){
        // Steps run in insertion order; adding the same flow twice runs it twice.
        flowExecutorConfig.flowList.add(flow);
        return this;
    }

    /**
     * 设置当前流程所有try-catch-finally处理器
     * @return 流程执行器
     */
    public QuickFlowExecutor tryCatchFinallyHandler(TryCatchFinallyHandler tryCatchFinallyHandler){
        // Only one executor-level handler is kept; a second call replaces the first.
        this.flowExecutorConfig.tryCatchFinallyHandler = tryCatchFinallyHandler;
        return this;
    }

    /**
     * 是否打印流程执行信息
     * @param printTrace 是否打印
     * @return 流程执行器
     */
    public QuickFlowExecutor printTrace(boolean printTrace){
        // Trace lines are recorded only when both this flag and FlowConfig.printTrace are true;
        // see printFlowTrace.
        this.flowExecutorConfig.printTrace = printTrace;
        return this;
    }

    /**
     * 是否忽略异常
     * @param ignoreException 是否忽略
     * @return 流程执行器
     */
    public QuickFlowExecutor ignoreException(boolean ignoreException){
        // When true, an ordinary exception is printed and swallowed and execute returns the
        // context. In a sub-flow it also keeps a BrokenException from being rethrown to the
        // parent.
        this.flowExecutorConfig.ignoreException = ignoreException;
        return this;
    }

    /**
     * 执行流程,返回流程上下文对象
     * @return 流程上下文对象
     */
    public FlowContext execute() throws Exception {
        //记录请求日志
        printFlowTrace("|---"+flowExecutorConfig.name);
        // The handler name is listed first with the handler: prefix, the form
        // QuickFlow.startFlow(FlowExecutorOption) parses back into a handler.
        if(null!=flowExecutorConfig.tryCatchFinallyHandler){
            flowExecutorConfig.flowNameList.add("handler:"+flowExecutorConfig.tryCatchFinallyHandler.name());
        }
        for(BusinessFlow flow:flowExecutorConfig.flowList){
            flowExecutorConfig.flowNameList.add(flow.name());
        }
        // At least one flow must have been added, since get(0) throws on an empty list before any
        // handler runs. Starting with the first flow lets an exception from handleTry be reported
        // under that flow's name.
        BusinessFlow currentFlow = flowExecutorConfig.flowList.get(0);
        try {
            //执行try块
            if(null!=flowExecutorConfig.tryCatchFinallyHandler){
                // The executor's own handler runs before the global one, and the global handler
                // runs only at the top level, where parentFlowExecutorConfig is null.
                flowExecutorConfig.tryCatchFinallyHandler.handleTry(flowExecutorConfig.flowContext);
            }
            if(null==flowExecutorConfig.parentFlowExecutorConfig&&null!=flowExecutorConfig.flowConfig.tryCatchFinallyHandler){
                flowExecutorConfig.flowConfig.tryCatchFinallyHandler.handleTry(flowExecutorConfig.flowContext);
            }
            for (BusinessFlow flow:flowExecutorConfig.flowList) {
                currentFlow = flow;
                //执行流程前事件
                if(null!=flowExecutorConfig.flowConfig.quickFlowListener){
                    flowExecutorConfig.flowConfig.quickFlowListener.beforeExecuteFlow(flow,flowExecutorConfig.flowContext);
                }
                try{
                    long startTime = System.currentTimeMillis();
                    // Duration is measured around this call only, so listener time is excluded.
                    flow.executeBusinessFlow(flowExecutorConfig.flowContext);
                    //记录执行日志
                    long endTime = System.currentTimeMillis();
                    // A line reads like [3]|12毫秒|order when consume-time printing is on, followed
                    // by any remarks gathered during the step. The remarks are cleared afterwards
                    // so they don't carry into the next line.
                    printFlowTrace("["+flowExecutorConfig.index.getAndIncrement()+"]"+(flowExecutorConfig.flowConfig.printConsumeTime?"|"+(endTime - startTime)+"毫秒|":"")+flow.name()+flowExecutorConfig.remarkBuilder.toString());
                    flowExecutorConfig.remarkBuilder.setLength(0);
                }catch (BrokenCurrentFlowException e){
                    // Only this step is abandoned: the reason is kept, afterExecuteFlow still
                    // fires, and the loop moves on to the next flow. A later break overwrites the
                    // stored reason.
                    flowExecutorConfig.brokenReason = e.getReason();
                    printFlowTrace("["+flowExecutorConfig.index.getAndIncrement()+"]|[x]|"+flow.name()+"|当前流程中断"+"|中断原因:"+e.getReason()+flowExecutorConfig.remarkBuilder.toString());
                    flowExecutorConfig.remarkBuilder.setLength(0);
                }
                //执行流程后事件
                if(null!=flowExecutorConfig.flowConfig.quickFlowListener){
                    flowExecutorConfig.flowConfig.quickFlowListener.afterExecuteFlow(flow,flowExecutorConfig.flowContext);
                }
            }
        } catch (BrokenException e){
            // In a sub-flow a BrokenException is rethrown so the parent stops as well, unless
            // ignoreException is set. Otherwise the run ends here, the reason is stored and
            // execute returns normally. No handleException is called for it.
            if(null!=flowExecutorConfig.parentFlowExecutorConfig&&!flowExecutorConfig.ignoreException){
                throw e;
            }else{
                //记录执行日志
                printFlowTrace("["+flowExecutorConfig.index.getAndIncrement()+"]|[x]|业务流程终止|原因:"+e.getReason());
                flowExecutorConfig.brokenReason = e.getReason();
            }
        } catch (Exception e) {
            //记录执行日志
            printFlowTrace("["+flowExecutorConfig.index.getAndIncrement()+"]|[x]|"+currentFlow.name()+"|业务流程发生异常|异常信息:"+e.getClass().getName()+"-"+e.getMessage());
            //执行异常处理
            if(null!=flowExecutorConfig.tryCatchFinallyHandler){
                // Handlers see every other exception, executor-level first, then the global one
                // for a top-level run.
                flowExecutorConfig.tryCatchFinallyHandler.handleException(flowExecutorConfig.flowContext,e);
            }
            if(null==flowExecutorConfig.parentFlowExecutorConfig&&null!=flowExecutorConfig.flowConfig.tryCatchFinallyHandler){
                flowExecutorConfig.flowConfig.tryCatchFinallyHandler.handleException(flowExecutorConfig.flowContext,e);
            }
            if(null==flowExecutorConfig.parentFlowExecutorConfig){
                flowExecutorConfig.exception = e;
            }
            // Rethrowing from a sub-flow lets the parent's own catch block handle the failed step.
            // With ignoreException the stack trace is printed and the context is returned.
            if(!flowExecutorConfig.ignoreException){
                throw e;
            }else{
                e.printStackTrace();
            }
        } finally {
            // Finally handlers run before temporary keys are removed from dataMap below.
            if(null!=flowExecutorConfig.tryCatchFinallyHandler){
                flowExecutorConfig.tryCatchFinallyHandler.handleFinally(flowExecutorConfig.flowContext);
            }
            if(null==flowExecutorConfig.parentFlowExecutorConfig&&null!=flowExecutorConfig.flowConfig.tryCatchFinallyHandler){
                flowExecutorConfig.flowConfig.tryCatchFinallyHandler.handleFinally(flowExecutorConfig.flowContext);
            }
            // Temporary-key removal and the trace log happen only at the top level, not in
            // sub-flows.
            if(null==flowExecutorConfig.parentFlowExecutorConfig){
                //移除当前流程临时key
                for(String temporaryKey:flowExecutorConfig.temporaryKeySet){
                    flowExecutorConfig.dataMap.remove(temporaryKey);
                }
                //输出流程执行信息
                if(flowExecutorConfig.printTraceBuilder.length()>0){
                    logger.info("\r\n"+flowExecutorConfig.printTraceBuilder);
                }
            }
        }
        return flowExecutorConfig.flowContext;
    }

    /**
     * 保存该流程对象,以供其它子流程使用
     * @return 流程执行器
     */
    public QuickFlowExecutor save(){
        // businessMap is shared by every executor from the same QuickFlow, so a name can be saved
        // only once.
        if(flowExecutorConfig.flowConfig.businessMap.containsKey(flowExecutorConfig.name)){
            throw new IllegalArgumentException("无法保存该流程!流程名称已经存在!流程名称:"+flowExecutorConfig.name);
        }
        BusinessFlow businessFlow = new BusinessFlow() {
            @Override
            public void executeBusinessFlow(FlowContext flowContext) throws Exception {
                // The wrapper first copies this executor's data into the running context, so data
                // put on this executor is visible to the sub-flow.
                flowContext.putData(flowExecutorConfig.dataMap);
                // The handler and steps are read from this executor when the wrapper runs, so
                // flows added after save are included.
                QuickFlowExecutor quickFlowExecutor = flowContext.startSubFlow(flowExecutorConfig.name);
                if(null!=flowExecutorConfig.tryCatchFinallyHandler){
                    quickFlowExecutor.tryCatchFinallyHandler(flowExecutorConfig.tryCatchFinallyHandler);
                }
                for(BusinessFlow flow:flowExecutorConfig.flowList){
                    quickFlowExecutor.next(flow);
                }
                quickFlowExecutor.execute();
            }

            @Override
            public String name() {
                return flowExecutorConfig.name;
            }
        };
        flowExecutorConfig.flowConfig.businessMap.put(flowExecutorConfig.name,businessFlow);
        return this;
    }

    /**
     * 记录请求日志
     * @param content 日志信息
     */
    private void printFlowTrace(String content){
        if(this.flowExecutorConfig.printTrace&&this.flowExecutorConfig.flowConfig.printTrace){
            //打印制表符以标记树型结构
            for(int i=0;i<flowExecutorConfig.subflowLevel;i++){
                flowExecutorConfig.printTraceBuilder.append("\t");
            }
            flowExecutorConfig.printTraceBuilder.append(content+"\r\n");
        }
    }
}
