package com.lc.ibps.base.bo.model;

import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/**
 * Example: a definition with a one-to-one and a one-to-many sub-definition, its default data,
 * a merge, and the values read back. Run it with mvn -q test-compile exec:java.
 */
public class DataObjectModelExample {

	public static void main(String[] args) {
		BoDefPo order = def("order", null, "id", "customer", "status");
		// Index 2 is status. The default is a JSON value, so the string needs its quotes.
		order.getAttrList().get(2).setDefValue("'new'");
		order.getSubDefList().add(def("address", BoRelation.ONE2ONE.getValue(), "id", "city"));
		order.getSubDefList().add(def("lines", BoRelation.ONE2MANY.getValue(), "id", "product", "qty"));

		DataObjectModel model = new DataObjectModel();
		model.setBoDef(order);
		// Set before merge: merge writes this id over any id in the payload.
		model.setId("o-1");
		model.init();
		System.out.println("defaults: " + model.getData());

		model.set("order.customer", "ACME");
		// The default row gets the key that storing it would give.
		model.set("order.lines[0].id", "l-1");
		// Row l-1 is updated and the row without a key is appended.
		model.merge("{order:{status:'paid',address:{city:'Berlin'},"
				+ "lines:[{id:'l-1',product:'pen',qty:'1,500'},{product:'paper',qty:3}]}}");

		System.out.println("customer: " + model.getString("order.customer"));
		// qty was merged as '1,500'; the grouping comma is dropped, so this prints 1500.
		System.out.println("first line qty: " + model.getInt("order.lines[0].qty"));
		System.out.println("data: " + model.getData());
		System.out.println("map: " + model.instData2Map());
	}

	/** The first attribute is the primary key. The tests build their definitions with it too. */
	static BoDefPo def(String code, String relation, String... attrs) {
		BoDefPo def = new BoDefPo();
		def.setCode(code);
		def.setRelation(relation);
		// attrs must not be empty, or attrs[0] throws.
		def.setPk(attrs[0]);
		for (String attrCode : attrs) {
			BoAttributePo attr = new BoAttributePo();
			attr.setCode(attrCode);
			def.getAttrList().add(attr);
		}
		return def;
	}
}
