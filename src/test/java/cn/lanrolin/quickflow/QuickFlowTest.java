/*
 * Exercises the flow framework through its public builder, using small inline flows and
 * try-catch-finally handlers that append to a shared log, so each test can assert the exact order
 * of steps. The tests cover data passing, lookup by name and saved flows, handlers and exceptions,
 * interrupts, listeners, trace output on standard error, and temporary and thread-local data.
 */
package cn.lanrolin.quickflow;

import cn.lanrolin.quickflow.domain.FlowContext;
import cn.lanrolin.quickflow.domain.FlowExecutorOption;
import cn.lanrolin.quickflow.exception.BrokenCurrentFlowException;
import cn.lanrolin.quickflow.exception.BrokenException;
import cn.lanrolin.quickflow.flow.BusinessFlow;
import cn.lanrolin.quickflow.listener.FlowNameInstanceMappingHandler;
import cn.lanrolin.quickflow.listener.QuickFlowListener;
import cn.lanrolin.quickflow.listener.TryCatchFinallyHandler;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

public class QuickFlowTest {
    /**
     * JUnit 4 creates a fresh instance for each test, so the log starts empty; tests that run
     * several scenarios clear it in between.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Lets flow bodies written as lambdas throw checked exceptions, such as the interrupt
     * exceptions.
     */
    interface Body { void run(FlowContext flowContext) throws Exception; }

    private static BusinessFlow flow(String name, Body body){
        return new BusinessFlow() {
            public void executeBusinessFlow(FlowContext flowContext) throws Exception { body.run(flowContext); }
            public String name() { return name; }
        };
    }

    /**
     * A flow that only logs its own name, used to see which flows ran and in what order.
     */
    private BusinessFlow record(String name){
        return flow(name, c -> log.add(name));
    }

    /**
     * A handler that logs name:try, then name:exception: followed by the message, then
     * name:finally.
     */
    private TryCatchFinallyHandler handler(String name){
        return new TryCatchFinallyHandler() {
            public void handleTry(FlowContext c) { log.add(name+":try"); }
            public void handleException(FlowContext c, Exception e) { log.add(name+":exception:"+e.getMessage()); }
            public void handleFinally(FlowContext c) { log.add(name+":finally"); }
            public String name() { return name; }
        };
    }

    /**
     * Resolves any name: flows become recorders that log "mapped:" plus the name, and handlers
     * become logging handlers, so once this is registered no lookup fails.
     */
    private final FlowNameInstanceMappingHandler mapping = new FlowNameInstanceMappingHandler() {
        public BusinessFlow getFlowByName(String flowName) { return record("mapped:"+flowName); }
        public TryCatchFinallyHandler getTryCatchFinallyByName(String handlerName) { return handler(handlerName); }
    };

    @Test
    public void mainFlowRunsFlowsInOrderOverOneContext() throws Exception {
        // Flow one reads a=1 and writes b=2, and flow two then sees b through the same context.
        FlowContext flowContext = QuickFlow.newInstance().startFlow("main").putData("a", 1)
                .next(flow("one", c -> c.putData("b", (Integer) c.checkData("a") + 1)))
                .next(flow("two", c -> log.add("two:" + c.checkData("b"))))
                .execute();
        assertEquals(Arrays.asList("two:2"), log);
        // The context returned by execute still holds the data the flows wrote.
        assertEquals(2, flowContext.checkData("b"));
    }

    @Test
    public void flowsAreBuiltByNamesAndSavedFlowsWin() throws Exception {
        QuickFlow quickFlow = QuickFlow.newInstance();
        FlowExecutorOption option = new FlowExecutorOption();
        option.name = "byOption";
        option.flowNameList = Arrays.asList("handler:tx", "a", "saved");
        // With no mapping handler registered, resolving names throws IllegalArgumentException,
        // both when starting from an option and when calling next with a name.
        assertThrows(IllegalArgumentException.class, () -> quickFlow.startFlow(option));
        assertThrows(IllegalArgumentException.class, () -> quickFlow.startFlow("main").next("a"));

        quickFlow.flowNameInstanceMappingHandler(mapping);
        quickFlow.startFlow("saved").next(record("savedFlow")).save();
        option.requestData.put("request", "r");
        // The option's "saved" entry resolves to the saved flow rather than the mapping, "a" falls
        // back to the mapping, and "handler:tx" wraps the flows instead of running as one.
        FlowContext flowContext = quickFlow.startFlow(option).execute();
        assertEquals(Arrays.asList("tx:try", "mapped:a", "savedFlow", "tx:finally"), log);
        assertEquals("r", flowContext.checkData("request"));

        log.clear();
        // The test expects next(String) to go to the mapping even though a flow is saved under
        // that name.
        quickFlow.startFlow("byName").next("saved").execute();
        assertEquals(Arrays.asList("mapped:saved"), log);
    }

    @Test
    public void savedFlowReplaysAsSubflowWithItsData() throws Exception {
        QuickFlow quickFlow = QuickFlow.newInstance();
        quickFlow.startFlow("sub").putData("fromSave", "s").next(flow("inner", c -> log.add("inner:" + c.checkData("fromSave")))).save();
        // The saved flow runs as one step and replays the putData made before save, and that data
        // remains in the main context afterwards.
        FlowContext flowContext = quickFlow.startFlow("main").next(quickFlow.getBusinessFlow("sub")).execute();
        assertEquals(Arrays.asList("inner:s"), log);
        assertEquals("s", flowContext.checkData("fromSave"));
        // Unknown names, and saving a second flow under a name already in use, both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> quickFlow.getBusinessFlow("unknown"));
        assertThrows(IllegalArgumentException.class, () -> quickFlow.startFlow("sub").save());
    }

    @Test
    public void handlersSeeErrorsAndGlobalHandlerRunsInMainFlowsOnly() throws Exception {
        QuickFlow quickFlow = QuickFlow.newInstance().tryCatchFinallyHandler(handler("global"));
        BusinessFlow boom = flow("boom", c -> { throw new IllegalStateException("boom"); });
        // At each stage the local handler runs before the global one, and the flow's exception
        // still reaches the caller.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> quickFlow.startFlow("main").tryCatchFinallyHandler(handler("local")).next(boom).execute());
        assertEquals("boom", e.getMessage());
        assertEquals(Arrays.asList("local:try", "global:try", "local:exception:boom", "global:exception:boom",
                "local:finally", "global:finally"), log);

        log.clear();
        // With ignoreException set, the handlers still see the error, but execute returns a
        // context instead of throwing.
        assertNotNull(quickFlow.startFlow("ignored").ignoreException(true).next(boom).execute());
        assertEquals(Arrays.asList("global:try", "global:exception:boom", "global:finally"), log);

        log.clear();
        quickFlow.startFlow("sub").next(record("inner")).save();
        quickFlow.startFlow("withSub").next(quickFlow.getBusinessFlow("sub")).execute();
        // A saved flow run as a subflow does not trigger the global handler a second time.
        assertEquals(Arrays.asList("global:try", "inner", "global:finally"), log);
    }

    @Test
    public void interruptsEndTheCurrentFlowOrTheList() throws Exception {
        QuickFlow quickFlow = QuickFlow.newInstance();
        // BrokenCurrentFlowException ends only that flow, and the next flow still runs.
        quickFlow.startFlow("main").next(flow("skip", c -> { throw new BrokenCurrentFlowException("skip"); })).next(record("after")).execute();
        assertEquals(Arrays.asList("after"), log);

        log.clear();
        BusinessFlow stop = flow("stop", c -> { throw new BrokenException("stop"); });
        // BrokenException stops the rest of the list without making execute throw.
        quickFlow.startFlow("stopped").next(stop).next(record("after")).execute();
        quickFlow.startFlow("sub").next(stop).next(record("subAfter")).save();
        // Raised inside a subflow, it also stops the parent's remaining flows, so nothing at all
        // is logged.
        quickFlow.startFlow("withSub").next(quickFlow.getBusinessFlow("sub")).next(record("mainAfter")).execute();
        assertEquals(new ArrayList<>(), log);
    }

    @Test
    public void listenerRunsAroundEachFlow() throws Exception {
        QuickFlow.newInstance().flowListener(new QuickFlowListener() {
            public void beforeExecuteFlow(BusinessFlow flow, FlowContext c) { log.add("before:" + flow.name()); }
            public void afterExecuteFlow(BusinessFlow flow, FlowContext c) { log.add("after:" + flow.name()); }
        }).startFlow("main").next(record("a")).next(record("b")).execute();
        // The listener wraps each flow on its own, not the list as a whole.
        assertEquals(Arrays.asList("before:a", "a", "after:a", "before:b", "b", "after:b"), log);
    }

    @Test
    public void traceIsLoggedOnceWithSubflowsIndented() throws Exception {
        QuickFlow quickFlow = QuickFlow.newInstance().printTrace(true).printConsumeTime(true);
        quickFlow.startFlow("sub").next(record("inner")).save();
        String trace = captureStandardError(c -> quickFlow.startFlow("main").next(quickFlow.getBusinessFlow("sub")).execute());
        // Splitting on the header and subtracting one counts its occurrences, so the trace must be
        // printed once, with the subflow nested inside it.
        assertEquals(1, trace.split("\\|---main", -1).length - 1);
        assertTrue(trace, trace.contains("\t|---sub"));
        // Both flows draw step numbers from the shared counter: inner gets [0] and the subflow
        // itself [1], each followed by its elapsed milliseconds.
        assertTrue(trace, trace.matches("(?s).*\t\\[0]\\|\\d+毫秒\\|inner.*\\[1]\\|\\d+毫秒\\|sub.*"));
        // printTrace(false) on the executor silences the trace even though the global setting is
        // on.
        assertFalse(captureStandardError(c -> quickFlow.startFlow("quiet").printTrace(false).next(record("a")).execute()).contains("quiet"));
        QuickFlow late = QuickFlow.newInstance();
        QuickFlowExecutor lateExecutor = late.startFlow("late").next(record("a"));
        // The test expects a global setting changed after the executor was built to still apply
        // when it executes.
        late.printTrace(true);
        assertTrue(captureStandardError(c -> lateExecutor.execute()).contains("|---late"));
    }

    /**
     * Swaps System.err for an in-memory stream while the body runs and restores it in finally, so
     * a failing body cannot leave standard error redirected.
     */
    private static String captureStandardError(Body body) throws Exception {
        PrintStream standardError = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setErr(new PrintStream(output, true, "UTF-8"));
        try {
            // These bodies ignore their context argument, so null is passed.
            body.run(null);
        } finally {
            System.setErr(standardError);
        }
        return output.toString("UTF-8");
    }

    @Test
    public void temporaryDataEndsWithMainFlowAndThreadLocalDataStaysInItsThread() throws Exception {
        FlowContext flowContext = QuickFlow.newInstance().startFlow("main").putTemporaryData("tmp", 1).putThreadLocalData("local", 2)
                .next(flow("read", c -> log.add(c.checkData("tmp") + ":" + c.checkData("local")))).execute();
        assertEquals(Arrays.asList("1:2"), log);
        assertEquals(2, flowContext.checkData("local"));
        // Once the main flow has ended, the temporary key is gone and the error message names it.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> flowContext.checkData("tmp")).getMessage().contains("tmp"));
        AtomicReference<Exception> otherThread = new AtomicReference<>();
        // Another thread gets its own empty thread-local map, so the same lookup fails there.
        Thread thread = new Thread(() -> {
            try { flowContext.checkData("local"); } catch (Exception e) { otherThread.set(e); }
        });
        thread.start();
        thread.join();
        assertTrue(otherThread.get() instanceof IllegalArgumentException);
    }
}
