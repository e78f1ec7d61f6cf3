/*
 * Lists the access log operation types, each pairing a code with a Chinese display name.
 */
package ths.project.wanwei.log;

/**
 * 访问日志类型
 *
 */
public enum AccessLogTypeEnum {

    ADD("ADD", "新增"),
	UPDATE("UPDATE", "更新"),
	DELETE("DELETE", "删除"),
	BATCHDELETE("BATCHDELETE", "批量删除"),
	QUERY("QUERY", "查询"),
	EXPORT("EXPORT", "导出"),
	IMPORT("IMPORT", "导入"),
	AUDIT("AUDIT", "审批");


	/**
	 * For every constant, code equals its constant name, and name holds the display label.
	 */
	private String code, name;

	AccessLogTypeEnum(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	
}
