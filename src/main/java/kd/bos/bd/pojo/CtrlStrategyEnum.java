/*
 * Maps the stored control strategy codes "1", "2", "5", "6" and "7" to enum constants, each with a
 * localized description. ERROR stands in for any unrecognized code. A static map built once at
 * class load serves the lookup in getEnum.
 */
package kd.bos.bd.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public enum CtrlStrategyEnum {

    //逐级分配
    CU_ASSIGN("1",new MultiLangEnumBridge("逐级分配", "CtrlStrategyEnum_0", "bos-bd-business")),
    //自由分配
    FREE_ASSIGN("2" ,new MultiLangEnumBridge("自由分配", "CtrlStrategyEnum_1", "bos-bd-business")),
    //全局共享
    GLOBAL_SHARE("5" ,new MultiLangEnumBridge("全局共享", "CtrlStrategyEnum_2", "bos-bd-business")),
    //管控范围共享
    CU_SHARE("6",new MultiLangEnumBridge("管控范围共享", "CtrlStrategyEnum_3", "bos-bd-business")),
    //私有
    PRIVATE("7",new MultiLangEnumBridge("私有", "CtrlStrategyEnum_4", "bos-bd-business")),
    //错误
    ERROR("error",new MultiLangEnumBridge("控制策略类型错误", "CtrlStrategyEnum_5", "bos-bd-business"));

    /**
     * ERROR is deliberately left out of the map, so its code "error" is never matched as a key.
     */
    private static final Map<String,CtrlStrategyEnum> CTRL_STRATEGY_MAP = new HashMap<>(10);

    static {
        CTRL_STRATEGY_MAP.put(CU_ASSIGN.getCtrlStrategy(),CU_ASSIGN);
        CTRL_STRATEGY_MAP.put(FREE_ASSIGN.getCtrlStrategy(),FREE_ASSIGN);
        CTRL_STRATEGY_MAP.put(GLOBAL_SHARE.getCtrlStrategy(),GLOBAL_SHARE);
        CTRL_STRATEGY_MAP.put(CU_SHARE.getCtrlStrategy(),CU_SHARE);
        CTRL_STRATEGY_MAP.put(PRIVATE.getCtrlStrategy(),PRIVATE);
    }


    private final String ctrlStrategy;

    /**
     * Supplies the localized description through loadKDString.
     */
    private MultiLangEnumBridge bridge;

    CtrlStrategyEnum(String ctrlStrategy, MultiLangEnumBridge bridge) {
        this.ctrlStrategy = ctrlStrategy;
        this.bridge = bridge;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    /**
     * Loads the localized text from the bridge on every call, not once at construction.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }

    /**
     * A code not in the map, including null or "3", returns ERROR instead of null.
     * getEnum("error") also returns ERROR, but through the fallback, not the map.
     */
    public static CtrlStrategyEnum getEnum(String ctrlStrategy){
        return null != CTRL_STRATEGY_MAP.get(ctrlStrategy) ? CTRL_STRATEGY_MAP.get(ctrlStrategy) : ERROR;
    }
}
