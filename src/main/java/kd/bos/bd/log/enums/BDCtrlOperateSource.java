/*
 * Sources of key base-data control operations, each pairing a localized display name with a string
 * code.
 */
package kd.bos.bd.log.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 基础资料强控关键操作来源
 *
 */
public enum BDCtrlOperateSource implements Serializable {

    INTERFACE_OP(new MultiLangEnumBridge("手工界面操作","BDCtrlOperateSource_0","bos-bd-business"),"1"),
    EXCEL_IMPORT(new MultiLangEnumBridge("导入导出","BDCtrlOperateSource_1","bos-bd-business"),"2"),
    ISC(new MultiLangEnumBridge("集成方案","BDCtrlOperateSource_2","bos-bd-business"),"3"),
    API(new MultiLangEnumBridge("API调用","BDCtrlOperateSource_3","bos-bd-business"),"4"),
    AUTO_ASSIGN(new MultiLangEnumBridge("自动分配","BDCtrlOperateSource_4","bos-bd-business"),"5"),
    /**
     * OTHER takes code "0", while the named sources use "1" to "5" in declaration order.
     */
    OTHER(new MultiLangEnumBridge("其他","BDCtrlOperateSource_5","bos-bd-business"),"0");

    private final String value;
    private MultiLangEnumBridge bridge;

    BDCtrlOperateSource(MultiLangEnumBridge bridge,String value) {
        this.bridge = bridge;
        this.value = value;
    }


    /**
     * Resolves the localized text through the bridge on each call rather than caching it.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
