/*
 * Describes a business object definition as a tree, since sub-definitions are BoDefPo instances
 * with their own attributes and children. Nothing is cached: getSubMap rebuilds a map from
 * subDefList on each call, and attribute lookups scan attrList in order, so edits to either list
 * show up in the next lookup. The @JsonIgnore getters are derived values, which keeps them out of
 * Jackson output.
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A business object definition: its attributes and its one-to-one or one-to-many
 * sub-definitions. The lookups below are derived from the two lists.
 */
public class BoDefPo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String code;
	protected String name;
	protected String relation;
	protected String pk;
	protected List<BoAttributePo> attrList = new ArrayList<BoAttributePo>();
	protected List<BoDefPo> subDefList = new ArrayList<BoDefPo>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public List<BoAttributePo> getAttrList() {
		return attrList;
	}

	public void setAttrList(List<BoAttributePo> attrList) {
		this.attrList = attrList;
	}

	public List<BoDefPo> getSubDefList() {
		return subDefList;
	}

	public void setSubDefList(List<BoDefPo> subDefList) {
		this.subDefList = subDefList;
	}

	/**
	 * The attribute whose code is the primary key, or null.
	 */
	@JsonIgnore
	public BoAttributePo getPkAttr() {
		// A null pk makes getAttr return null at once.
		return getAttr(pk);
	}

	public boolean isAttr(String code) {
		return getAttr(code) != null;
	}

	public boolean isSubDef(String code) {
		return getSubDef(code) != null;
	}

	public BoDefPo getSubDef(String code) {
		return getSubMap().get(code);
	}

	/**
	 * The sub-definitions by code.
	 */
	@JsonIgnore
	public Map<String, BoDefPo> getSubMap() {
		// LinkedHashMap keeps the list order; if two sub-definitions share a code, the later one
		// replaces the earlier.
		Map<String, BoDefPo> subMap = new LinkedHashMap<String, BoDefPo>();
		if (subDefList != null) {
			for (BoDefPo subDef : subDefList) {
				subMap.put(subDef.getCode(), subDef);
			}
		}
		return subMap;
	}

	private BoAttributePo getAttr(String code) {
		// A null list or a null code gives null, not an exception; with duplicate codes the first
		// match wins.
		if (attrList == null || code == null) return null;
		for (BoAttributePo attr : attrList) {
			if (code.equals(attr.getCode())) return attr;
		}
		return null;
	}
}
