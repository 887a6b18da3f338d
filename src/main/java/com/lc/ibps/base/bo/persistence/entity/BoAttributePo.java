/*
 * Holds one attribute of a business object definition: a code, a default value kept as text and a
 * format text, with plain getters and setters and no checks on any value.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;

/**
 * An attribute of a business object definition.
 */
public class BoAttributePo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String code;
	protected String defValue;
	protected String format;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
