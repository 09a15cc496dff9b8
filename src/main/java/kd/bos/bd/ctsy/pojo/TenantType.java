/*
 * Maps each tenant type to the string code read from a tenant's tenanttype field; assignment skips
 * tenants whose code is GROUP's 0.
 */
package kd.bos.bd.ctsy.pojo;

public enum TenantType {

    /**
     * 集团
     */
    GROUP("0"),
    /**
     * 公司
     */
    COMPANY("1"),
    /**
     * 分公司
     */
    BRANCH_COMPANY("2"),
    /**
     * 事业部
     */
    BUSINESS_DIVISION("3"),
    /**
     * 部门
     */
    DEPARTMENT("4"),
    /**
     * 工厂
     */
    FACTORY("5");

    private final String type;

    TenantType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
