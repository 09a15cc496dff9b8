/*
 * Serializable OpenAPI model of a sync result for one record. The uid identifies the record,
 * syncStatus holds a status code, desc holds a reason and detail holds a reason for each piece of
 * data.
 */
package kd.bos.bd.ctsy.pojo;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CtysReverseInfo implements Serializable {

	private static final long serialVersionUID = 2L;

	@ApiParam(value = "uid", required = true, example = "uid-14xdd7y")
	private String uid;
	/**
	 * The example lists the same codes, 0, 1 and 2, that CtsyRecordSyncStatus defines.
	 */
	@ApiParam(value = "MLang_bos-bd-business_CtysReverseInfo_0", required = true, example = "0,1,2")
	private String syncStatus;
	@ApiParam(value = "MLang_bos-bd-business_CtysReverseInfo_1", required = true, example = "fail reason is xxx")
	private String desc;
	/**
	 * Going by its example, each key is a data number and each value is the reason for that data.
	 */
	@ApiParam(value = "MLang_bos-bd-business_CtysReverseInfo_2", required = true, example = "Map: K->data number, V->reason")
	private Map<String, Object> detail;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Map<String, Object> getDetail() {
		return detail;
	}

	public void setDetail(Map<String, Object> detail) {
		this.detail = detail;
	}
}
