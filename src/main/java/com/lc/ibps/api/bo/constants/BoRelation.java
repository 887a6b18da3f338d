package com.lc.ibps.api.bo.constants;

/**
 * Relation of a sub-definition to its parent business object definition.
 */
public enum BoRelation {
	ONE2ONE("one2one"),
	ONE2MANY("one2many");

	private final String value;

	BoRelation(String value) {
		this.value = value;
	}

	/**
	 * The text kept in a definition's relation field, such as "one2many".
	 */
	public String getValue() {
		return value;
	}
}
