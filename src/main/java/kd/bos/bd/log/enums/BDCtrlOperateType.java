/*
 * Types of base-data control operations, each holding a fixed Long id, a lowercase number matching
 * the constant name, and a localized display name; the getters expose these three values.
 */
package kd.bos.bd.log.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 基础资料强控类型
 *
 */
public enum BDCtrlOperateType implements Serializable {

    ASSIGN(
            1437600769317580320L,
            "assign",
            new MultiLangEnumBridge("分配", "BDCtrlOperateType_0", "bos-bd-business")
    ),

    UNASSIGN(
            1612190239452302512L,
            "unassign",
            new MultiLangEnumBridge("取消分配", "BDCtrlOperateType_1", "bos-bd-business")
    ),

    INDIVIDUATION(
            1312316188641902080L,
            "individuation",
            new MultiLangEnumBridge("维护个性化", "BDCtrlOperateType_2", "bos-bd-business")
    ),

    BDCTRLCHANGE(
            1302196537346059264L,
            "bdctrlchange",
            new MultiLangEnumBridge("变更控制策略", "BDCtrlOperateType_3", "bos-bd-business")
    ),

    ORGPERMCHANGE(
            5321571573566999523L,
            "orgpermchange",
            new MultiLangEnumBridge("管理权转让", "BDCtrlOperateType_4", "bos-bd-business")
    ),

    SETCTRLUNIT(
            1715616511568146178L,
            "setctrlunit",
            new MultiLangEnumBridge("设置管控单元", "BDCtrlOperateType_5", "bos-bd-business")
    ),

    CANCELCTRLUNIT(
            2158418648949494984L,
            "cancelctrlunit",
            new MultiLangEnumBridge("取消管控单元", "BDCtrlOperateType_6", "bos-bd-business")
    );

    /**
     * Fixed identifier given per constant; nothing in this enum derives or checks it.
     */
    private final Long id;

    /**
     * Lowercase form of the constant name, e.g. "orgpermchange" for ORGPERMCHANGE.
     */
    private final String number;

    private MultiLangEnumBridge bridge;

    BDCtrlOperateType(Long id,String number, MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Returns the boxed id, which is never null since every constant passes a literal.
     */
    public Long getId() {
        return id;
    }


    public String getNumber() {
        return number;
    }
    /**
     * Loads the localized text through the bridge on each call.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }
}
