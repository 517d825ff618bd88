package cn.lanrolin.quickflow.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**流程选项*/
public class FlowExecutorOption {
    /**主流程名称*/
    public String name;
    /**流程名称列表,"handler:"开头的为try-catch-finally处理器*/
    public List<String> flowNameList;
    /**请求数据*/
    public Map<String,Object> requestData = new HashMap<>();
}
