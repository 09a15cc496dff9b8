/*
 * Collects the string keys used by control-strategy logging: entity identifiers for the log,
 * archive log and archive strategy, property names on the log and its data rows, and operation
 * codes such as assign and unassign. It holds only constants and cannot be instantiated.
 */
package kd.bos.bd.log.pojo;

/**
 * 控制策略日志相关常量定义
 *     日志单据标识，数据对象entity标识，字段标识，操作
 */
public class BDCtrlLogCommon {
    // 日志单据标识，控制策略日志单据。
    public static final String BD_LOG = "bd_log";
    //控制策略历史存档单据
    public static final String BD_LOG_ARCHIVE =  "bdctrl_archivelog";
    //日志存档策略
    public static final String BDLOG_OP_TYPE ="bdlog_optype";
    //触发事件
    public static final String SAVE ="save";
    //日志来源
    public static final String SOURCE ="source";
    //操作来源ID
    public static final String OP_SOURCE_ID ="operateSourceId";
    // 日志存档策略类别（操作事件）
    public static final String PROP_OP_TYPE_NUMBER = "operattypenumber";
    // 操作组织
    public static final String PROP_OP_ORG = "operatorg";
    // 操作说明
    public static final String PROP_OP_INSTRUCTION = "operatinstruction";
    // 业务日志-数据-所属主组织
    public static final String PROP_DATA_CREATEORG = "createorg";
    // 业务日志-数据-变更后的所属组织
    public static final String PROP_DATA_NEW_CREATEORG = "newcreateorg";
    // 业务日志-数据-控制策略
    public static final String PROP_DATA_CTRL_STRTGY = "ctrlstrategy";
    // 业务日志-数据-数据状态
    public static final String PROP_DATA_STATUS = "datastatus";
    // 业务日志-数据-失败原因
    public static final String PROP_DATA_FAILED_CAUSE = "datafailurecause";
    // 分配操作
    public static final String OP_ASSIGN = "assign";
    // 取消分配操作
    public static final String OP_UNASSIGN = "unassign";
    // 个性化
    public static final String OP_INDIVIDUATION = "individuation";
    // 控制策略变更
    public static final String OP_BD_CTRL_CHANGE = "bdctrlchange";
    //发布组织
    public static final String OP_ORG_PERM_CHANGE = "orgpermchange";
    /**
     * Compile-time String constants are inlined into the classes that use them, so changing a
     * value here needs those classes rebuilt too.
     */
    public static final String OP_SET_CU = "setctrlunit";//设置管控单元
    public static final String OP_CANCEL_CU = "cancelctrlunit";//取消管控单元

    /**
     * Private so the class serves only as a holder of constants.
     */
    private BDCtrlLogCommon() {}
}
