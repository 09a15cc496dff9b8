/*
 * Marks whether a consumed value was generated by the system or entered by hand.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public enum ConsumeTypeEnum {

    /**
     * 系统自动生成
     */
    AUTO,

    /**
     * 手动输入
     */
    MANUAL
}
