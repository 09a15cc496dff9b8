/*
 * Describes four extra database columns by name, SQL type and default clause. getSqlFragment joins
 * these three parts into one column definition for use in SQL text.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public enum SupplementColumnEnum {

    /**
     * 来源创建组织
     */
    SRC_ORG_ID("FSRCCREATEORGID", "BIGINT", "DEFAULT 0 NOT NULL"),

    /**
     * 位图索引
     */
    BIT_INDEX("FBITINDEX", "INT", "DEFAULT 0 NOT NULL"),

    SRC_BIT_INDEX("FSOURCEBITINDEX", "INT", "DEFAULT 0 NOT NULL"),

    SRC_DATA_ID("FSOURCEDATAID", "BIGINT", "DEFAULT 0 NOT NULL");

    private final String columnName;

    private final String columnType;

    private final String defaultValue;

    SupplementColumnEnum(String columnName, String columnType, String defaultValue) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.defaultValue = defaultValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Joins the parts with single spaces. For example, BIT_INDEX gives "FBITINDEX INT DEFAULT 0
     * NOT NULL".
     */
    public String getSqlFragment() {
        return String.join(" ", getColumnName(), getColumnType(), getDefaultValue());
    }
}
