/*
 * Drives DataObjectModel through its public calls against a master definition with a one-to-one
 * addr and a one-to-many items sub-definition, rebuilt before each test. Each test writes data
 * with setData, init, set or merge, then reads values back by path, compares JSON text or
 * round-trips through Jackson. The expected strings pin the exact data text, including the lenient
 * unquoted form that setData keeps unchanged.
 */
package com.lc.ibps.base.bo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.json.JsonUtil;

/**
 * Tests of DataObjectModel's public calls, then of the rules that these calls rest on.
 */
class DataObjectModelTest {
	/**
	 * Lenient JSON with unquoted keys and single quotes; several tests compare getData to this
	 * exact text, so it must stay byte for byte.
	 */
	private static final String STORED = "{id:'m1',name:'a',addr:{id:'a1',city:'X',zip:'1'},"
			+ "items:[{id:'r1',qty:1,note:'n'},{id:'r2',qty:2}]}";

	private BoDefPo master;
	private DataObjectModel model;

	@BeforeEach
	void setUp() {
		// def makes the first attribute, id, the primary key; age gets default "0" and born the
		// date pattern yyyy/MM/dd.
		master = DataObjectModelExample.def("master", null, "id", "name", "age", "born");
		master.getAttrList().get(2).setDefValue("0");
		master.getAttrList().get(3).setFormat("yyyy/MM/dd");
		master.getSubDefList().add(DataObjectModelExample.def("addr", "one2one", "id", "city", "zip"));
		master.getSubDefList().add(DataObjectModelExample.def("items", "one2many", "id", "qty", "note"));
		model = new DataObjectModel();
		model.setBoDef(master);
	}

	private String json(String key) {
		return JsonUtil.getJSONString(model.get(key));
	}

	@Test
	void initGivesTheDefaults() {
		model.init();
		assertEquals("", model.get("master.name"));
		// Paths work with and without the leading master code here, while getAttributeByPath below
		// needs it.
		assertEquals(0, model.get("age"));
		assertEquals("", model.get("addr.city"));
		// init is expected to create one default row for the one-to-many list, its fields filled
		// with empty text.
		assertEquals("", model.get("items[0].qty"));
		assertEquals(1, ((List<?>) model.get("items")).size());
		assertTrue(model.getInitialize());
	}

	@Test
	void initFailsWithoutDefinitionOrOnAnotherRelation() {
		assertThrows(BaseException.class, () -> new DataObjectModel().init());
		// Any relation other than one2one or one2many must make init fail.
		master.getSubDefList().get(0).setRelation("many2many");
		assertThrows(BaseException.class, () -> model.init());
	}

	@Test
	void mergeWrappedPayloadAndWritesTheId() {
		model.setId("K1");
		// The payload is wrapped in the master code; the id set on the model must win over the
		// payload id, and the unknown attribute must be dropped.
		model.merge("{master:{name:'Li',id:'other',unknown:1}}");
		assertEquals("Li", model.getString("name"));
		assertEquals("K1", model.getString("id"));
		assertNull(model.get("unknown"));
		assertEquals(0, model.get("age"));
	}

	@Test
	void mergeOneToOneByPrimaryKey() {
		model.setData(STORED);
		// Same key a1: only city changes and zip survives; a different or missing key replaces the
		// whole object, and an empty object removes it.
		model.merge("{addr:{id:'a1',city:'Y'}}");
		assertEquals("{\"id\":\"a1\",\"city\":\"Y\",\"zip\":\"1\"}", json("addr"));
		model.merge("{addr:{id:'a2',city:'Z'}}");
		assertEquals("{\"id\":\"a2\",\"city\":\"Z\"}", json("addr"));
		model.merge("{addr:{city:'W'}}");
		assertEquals("{\"city\":\"W\"}", json("addr"));
		model.merge("{addr:{}}");
		assertFalse(model.getData().contains("addr"));
	}

	@Test
	void mergeOneToManyByPrimaryKey() {
		model.setData(STORED);
		// Row r1 is merged field by field, the keyless row is appended, and r2, absent from the
		// payload, is gone.
		model.merge("{items:[{id:'r1',qty:5},{qty:9}]}");
		assertEquals("[{\"id\":\"r1\",\"qty\":5,\"note\":\"n\"},{\"qty\":9}]", json("items"));
		model.merge("{items:[{qty:4}]}");
		assertEquals("[{\"qty\":4}]", json("items"));
		model.merge("{items:[]}");
		assertFalse(model.getData().contains("items"));
	}

	@Test
	void mergeRejectsWrongShapeAndIgnoresEmptyPayload() {
		model.setData(STORED);
		// An array for the one-to-one and an object for the one-to-many must both be rejected.
		assertThrows(BaseException.class, () -> model.merge("{addr:[{id:'a1'}]}"));
		assertThrows(BaseException.class, () -> model.merge("{items:{id:'r1'}}"));
		model.merge("");
		assertEquals(STORED, model.getData());
	}

	@Test
	void setDataKeepsTextAndRejectsNonJson() {
		model.setData(STORED);
		assertEquals(STORED, model.getData());
		// Empty text leaves the data as it was, text that is not JSON throws, and init after data
		// must not overwrite it.
		model.setData("");
		assertEquals(STORED, model.getData());
		assertThrows(BaseException.class, () -> model.setData("not json"));
		model.init();
		assertEquals(STORED, model.getData());
	}

	@Test
	void readValuesByPath() {
		// '1,234' must read as 1234, so the grouping comma is dropped; a blank string gives null
		// numbers and false, while a missing key gives null or "".
		model.setData("{name:'a',age:'1,234',items:[{qty:7}],ok:'TRUE',blank:' '}");
		assertEquals("a", model.get("master.name"));
		assertEquals("a", model.getString("name"));
		assertEquals(7, model.get("master.items[0].qty"));
		assertEquals(1234, model.getInt("age"));
		assertEquals(1234L, model.getLong("master.age"));
		assertEquals(1234f, model.getFloat("age"));
		assertEquals((short) 7, model.getShort("items[0].qty"));
		assertTrue(model.getBoolean("ok"));
		assertNull(model.getInt("blank"));
		assertNull(model.getLong("missing"));
		assertEquals("", model.getString("missing"));
		assertFalse(model.getBoolean("blank"));
	}

	@Test
	void getDateUsesTheAttributeFormatElseTheDefault() {
		// born uses its attribute format yyyy/MM/dd; at has no attribute, so the default pattern
		// applies.
		model.setData("{born:'2020/01/02',at:'2020-01-02 03:04:05',bad:'x'}");
		assertEquals(date(2020, 1, 2, 0, 0, 0), model.getDate("master.born"));
		assertEquals(date(2020, 1, 2, 3, 4, 5), model.getDate("master.at"));
		assertThrows(BaseException.class, () -> model.getDate("master.bad"));
		assertNull(model.getDate("master.missing"));
	}

	@SuppressWarnings("deprecation")
	private static Date date(int year, int month, int day, int hour, int minute, int second) {
		return new Date(year - 1900, month - 1, day, hour, minute, second);
	}

	@Test
	void writeValuesFillsDefaultsFirst() {
		// Setting a value before init still fills the other defaults, so age reads 0.
		model.set("master.name", "Zhang");
		assertEquals("Zhang", model.get("name"));
		assertEquals(0, model.get("age"));
		DataObjectModel row = new DataObjectModel();
		row.setData("{qty:3}");
		model.setDataObject("addr", row);
		model.setDataObjects("items", Arrays.asList(row, row));
		// A nested model is stored as its data text, so items becomes an array of strings.
		assertEquals("{qty:3}", model.get("addr"));
		assertEquals("[\"{qty:3}\",\"{qty:3}\"]", json("items"));
	}

	@Test
	void removeKeyAndValue() {
		model.setData(STORED);
		model.removeKeyAndValue("master.addr");
		assertFalse(model.getData().contains("addr"));
		assertEquals("a", model.get("name"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void instData2MapNestsMapsAndKeepsNulls() {
		model.init();
		DataObjectModel row = new DataObjectModel();
		row.setData("{qty:3}");
		model.setDataObjects("items", Arrays.asList(row, row));
		model.setDataObject("addr", null);
		// A null in the payload must be kept as a key with a null value rather than removed.
		model.merge("{\"name\":null}");
		Map<String, Object> data = (Map<String, Object>) model.instData2Map().get("master");
		assertTrue(data.containsKey("name"));
		assertNull(data.get("name"));
		assertTrue(data.containsKey("addr"));
		assertNull(data.get("addr"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");
		// The row stored as text "{qty:3}" must come back parsed into a map.
		assertEquals(3, items.get(1).get("qty"));
		assertEquals(0, data.get("age"));
	}

	@Test
	void definitionLookups() {
		// assertSame: the lookups must return the definition's own objects, not copies.
		assertSame(master.getAttrList().get(1), model.getAttributeByPath("master.name"));
		assertNull(model.getAttributeByPath("name"));
		assertSame(master.getSubDefList().get(1), model.getSubBoDefByPath("master.items[0]"));
		model.setBoName("Master");
		assertEquals("Master", model.getBoName());
		assertNull(new DataObjectModel().getBoName());
	}

	@Test
	void controlTransferSwitch() {
		String key = "business.control.transfer.form.enabled";
		assertFalse(model.isControlTransferEnabled());
		// The switch is a system property; clearing it in finally keeps it from leaking into other
		// tests.
		System.setProperty(key, "true");
		try {
			assertTrue(model.isControlTransferEnabled());
		} finally {
			System.clearProperty(key);
		}
	}

	@Test
	void jsonFormRoundTrip() throws Exception {
		model.setData(STORED);
		model.setCreateTime(new Date(0));
		ObjectMapper mapper = new ObjectMapper();
		String text = mapper.writeValueAsString(model);
		Map<?, ?> json = mapper.readValue(text, Map.class);
		// Date(0) is 1970-01-01 00:00:00 UTC; the expected text is eight hours later, so this
		// check holds only for a UTC+8 rendering.
		assertEquals("1970-01-01 08:00:00", json.get("createTime"));
		// dataType, empty and boName must not appear in the serialized form.
		assertFalse(json.containsKey("dataType") || json.containsKey("empty") || json.containsKey("boName"));
		DataObjectModel back = mapper.readValue(text, DataObjectModel.class);
		assertEquals(STORED, back.getData());
		assertEquals(new Date(0), back.getCreateTime());
		// The definition must survive the round trip, including sub-definition relations and
		// attribute lookups.
		assertEquals("one2many", back.getBoDef().getSubDef("items").getRelation());
		assertEquals("name", back.getAttributeByPath("master.name").getCode());
	}
}
