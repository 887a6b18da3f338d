/*
 * Holds one business object instance as JSON text in data, shaped by a BoDefPo definition made of
 * attributes plus one-to-one and one-to-many sub definitions. init builds a default record from
 * the definition, setData replaces the text outright, and merge folds incoming JSON into the
 * current text key by key, matching sub rows by primary key and then writing id back into the PK
 * field. Path reads and writes go through JsonPath with exceptions suppressed, after handlerPath
 * turns a leading definition code into the root $. The typed getters all go through getString and
 * get, and instData2Map returns the text as nested maps under the definition code. The initialize
 * flag keeps init from overwriting data that setData or an earlier init has supplied.
 */
package com.lc.ibps.base.bo.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.ReadContext;
import com.jayway.jsonpath.WriteContext;
import com.lc.ibps.api.bo.constants.BoRelation;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

@ApiModel(value = "数据对象模型对象")
public class DataObjectModel implements Serializable {
	private static final long serialVersionUID = 3882889393394594240L;
	
	@ApiModelProperty(value = "主键")
	protected String id;
	
	@ApiModelProperty(value = "当前租户ID")
	protected String tenantId;
	@ApiModelProperty(value = "当前用户ID")
    protected String curUserId;
	@ApiModelProperty(value = "当前用户IP")
    protected String optIp;
	@ApiModelProperty(value = "数据状态")
    protected String dataStatus;
	@ApiModelProperty(value = "当前记录版本号")
    protected int version;
	@ApiModelProperty(value = "当前记录版本号")
    protected int pageVersion;
    @ApiModelProperty(value = "创建时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
    protected Date createTime;
    @ApiModelProperty(value = "对象定义ID")
    protected String defId;
    @ApiModelProperty(value = "对象定义")
    protected BoDefPo boDef;
    @ApiModelProperty(value = "对应的属性名称")
    protected String attrName;
    @ApiModelProperty(value = "bo保存方式")
    protected String saveType;
    @ApiModelProperty(value = "bo保存模式")
    protected String saveMode;
    @ApiModelProperty(value = "需要合并的新数据")
    protected Object newData;
    /**
     * init skips its work while this is true; initAllways and setData set it to true.
     */
    @ApiModelProperty(value = "初始化状态，所有属性只有默认值的状态")
    protected Boolean initialize = false;
    @ApiModelProperty(value = "跳过表单验证")
    protected Boolean skipFormValidation = false;
    
    
    
    @ApiModelProperty(value = "数据json")
	protected String data = "{}";
    
    @ApiModelProperty(value = "表单json数据")
    protected String formOptions = "[]";
    
    private String key;
    
    private DataObjectModel item;
    
    
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public DataObjectModel getItem() {
		return item;
	}

	public void setItem(DataObjectModel item) {
		this.item = item;
	}

	public Boolean getInitialize() {
		return initialize;
	}

	
	public Boolean getSkipFormValidation() {
		return skipFormValidation;
	}

	public void setSkipFormValidation(Boolean skipFormValidation) {
		this.skipFormValidation = skipFormValidation;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	public String getCurUserId() {
        return curUserId;
    }

    public void setCurUserId(String curUserId) {
        this.curUserId = curUserId;
    }

    public String getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(String dataStatus) {
		this.dataStatus = dataStatus;
	}

	public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getOptIp() {
        return optIp;
    }

    public void setOptIp(String ip) {
        this.optIp = ip;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
	
    public int getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public String getDefId() {
		return defId;
	}
	public void setDefId(String defId) {
		this.defId = defId;
	}
	public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
	public Date getCreateTime() {
        return createTime;
    }
	
	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public String getSaveMode() {
		return saveMode;
	}

	public void setSaveMode(String saveMode) {
		this.saveMode = saveMode;
	}

	public Object getNewData() {
		return newData;
	}

	public void setNewData(Object newData) {
		this.newData = newData;
	}

	public String getFormOptions() {
		return formOptions;
	}

	public void setFormOptions(String formOptions) {
		this.formOptions = formOptions;
	}

	public BoDefPo getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefPo boDef) {
		this.boDef = boDef;
	}

	/**
	 * Returns at once when already initialized, so a second call never resets data; otherwise
	 * initAllways throws if boDef is empty.
	 */
	public void init() {
		//如果已经初始化
		if(initialize) return;
		//始终初始化
		initAllways();
	}

	/**
     * 按业务对象定义生成默认数据，并置为已初始化状态
     */
    private void initAllways() {
        if (BeanUtils.isEmpty(getBoDef())) {
            throw new BaseException("初始化失败，业务对象为空！");
        }
        data = initJson(getBoDef());
        initialize = true;
    }


	
	/**
	 * Builds the default record as text: each attribute code followed by its default value written
	 * as is, or '' when it has none, then the sub definitions from initSubJson. Keys are unquoted
	 * and empty strings single quoted, so this is relaxed JSON that merge reads back through
	 * JsonPath. Example: attributes name with no default and age defaulting to 0, plus a
	 * one-to-many sub items with attribute qty, give {name:'',age:0,items:[{qty:''}]}.
	 */
	private String initJson(BoDefPo boDef){
		StringBuilder tempJson = new StringBuilder();
		tempJson.append("{");
		
		StringBuilder attrJson = new StringBuilder();
		List<BoAttributePo> attributes = boDef.getAttrList();
		
		for(BoAttributePo attribute:attributes){
			// Two quote characters, so the output shows an empty quoted string for attributes
			// without a default.
			Object val = "''";
			if(BeanUtils.isNotEmpty(attribute.getDefValue())){
				val = attribute.getDefValue();
			}
			attrJson.append(attribute.getCode()).append(":").append(val).append(",");
		}
		
		if(attrJson.length()>0){
			// Drops the trailing comma left by the loop.
			attrJson.setLength(attrJson.length()-1);
			tempJson.append(attrJson);
		}
		
		String subJson = initSubJson(boDef.getSubDefList());
		if(StringUtil.isNotEmpty(subJson)){
			tempJson.append(",").append(subJson);
		}
		
		tempJson.append("}");
		
		return tempJson.toString();
	}
	
	
	/**
	 * Returns null when there are no sub definitions, which initJson checks before adding a
	 * separator. A one-to-one sub becomes code:{...} and a one-to-many sub becomes code:[{...}]
	 * holding one default row; both go back through initJson, so deeper subs are built too. Any
	 * other relation throws.
	 */
	private String initSubJson(List<BoDefPo> subBoDefs) {
		if(BeanUtils.isEmpty(subBoDefs)){
			return null;
		}
		
		StringBuilder subJson = new StringBuilder();
		
		for(BoDefPo subBoDef:subBoDefs){
			subJson.append(subBoDef.getCode()).append(":");
			if(BoRelation.ONE2ONE.getValue().equals(subBoDef.getRelation())){
				subJson.append(initJson(subBoDef));
			}else if(BoRelation.ONE2MANY.getValue().equals(subBoDef.getRelation())){
				subJson.append("[");
				subJson.append(initJson(subBoDef));
				subJson.append("]");
			}else{
				throw new BaseException("暂不不支持【"+ subBoDef.getRelation()+"】关系类型！");
			}
			subJson.append(",");
		}
		
		if(subJson.length()>0){
			// Drops the trailing comma after the last sub.
			subJson.setLength(subJson.length()-1);
		}
		
		return subJson.toString();
	}
	
	
	/**
	 * 数据合并，将传入数据包含的属性数据合并，其他保持不变
	 * @param data
	 */
	public void merge(String data) {
		LoggerFactory.getLogger(getClass()).debug("json data ### {}", data);
		if(!initialize){
			this.init();
		}
		// init throws on an empty boDef, so this branch is reached only when initialize was
		// already true; the input then replaces data without merging.
		if (BeanUtils.isEmpty(getBoDef())) {
			LoggerFactory.getLogger(this.getClass()).warn("业务数据为空！");
			this.data = data;
			return;
		}
		// Empty input leaves data as it was after the initialization above.
		if(StringUtil.isEmpty(data)){
			return;
		}
		
		
		// With these options a missing path reads as null or an empty result instead of throwing,
		// so absent keys in either record do not abort the merge.
		Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS).addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
		ReadContext readContext = JsonPath.using(conf).parse(data);
		Object tempJson = null;
		if(BeanUtils.isNotEmpty(this.getBoDef())) {
			// Input shaped {code:{...}}, where code is the definition code, is unwrapped to the
			// inner object, so wrapped and bare records merge the same way.
			tempJson = readContext.read("$." + this.getBoDef().getCode());
		}
		if(BeanUtils.isNotEmpty(tempJson)) {
			data = JsonUtil.getJSONString(tempJson);
		}
		//获取Model的Map对象
		String jsonModel = initJson(getBoDef());
		ReadContext modelReadContext = JsonPath.using(conf).parse(jsonModel);
		Map<String, Object> modelMap = modelReadContext.json();
		//获取本数据对象的Map对象
		ReadContext srcReadContext = JsonPath.using(conf).parse(this.data);
		WriteContext srcWriteContext = JsonPath.using(conf).parse(this.data);
		Map<String, Object> srcMap = srcReadContext.json();
		//获取传入数据的Map对象	
		ReadContext targetReadContext = JsonPath.using(conf).parse(data);
		Map<String, Object> targetMap = targetReadContext.json();
		
		
		//根对象
		//属性等
		//关系（子对象）
		//一对一关系的替换（本数据对象属性变化、子对象增减等）
		//一对多关系的替换（本数据对象属性变化、子对象循环替换（有PK、无PK、移除PK时的处理机制））
		
		String path = "";
		Filter filternull = null;
		Set<String> modelKeySet = modelMap.keySet();
		for(String modelKey : modelKeySet) {
			Object srcValue = null;
			Object targetValue = null;
			Map<String, Object> srcSubMap = null;
			Map<String, Object> targetSubMap = null;
			List<Map<String, Object>> srcSubMapList = null;
			List<Map<String, Object>> targetSubMapList = null;
			Set<String> srcSubKeySet = null;
			BoDefPo subModelEntity = null;
			path = "$." + modelKey;
			LoggerFactory.getLogger(getClass()).debug("path------>{}", path);
			
			// A key absent from the input keeps its source value; a key present with null or empty
			// content is still processed, which for subs means deletion.
			if(!targetMap.containsKey(modelKey)) {
				continue;
			}
			
			//子对象（子表）
			if(getBoDef().isSubDef(modelKey)) {
				subModelEntity = getBoDef().getSubDef(modelKey);
				// The sub definition must have a PK attribute; its code is the field used to match
				// source and target records.
				String subPk = subModelEntity.getPkAttr().getCode();
				
				if(BoRelation.ONE2ONE.getValue().equals(subModelEntity.getRelation())) {
					Object srcObject = srcMap.get(modelKey);
					if(BeanUtils.isNotEmpty(srcObject)) {
						// A non-empty one-to-one value must be a JSON object; a list here throws.
						if(!(srcObject instanceof Map)) {
							throw new BaseException("子对象数据格式要求对象，并非集合或列表，请检查传入值！");
						}else {
							srcSubMap = (Map<String, Object>)srcObject;
						}
					}
					//如果根据path获取的数据为空，说明该子表在存在变化，删除，不进行合并处理。
					if(null == srcSubMap || srcSubMap.size() == 0) {
						 
						srcWriteContext.delete(path, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
					}
					Object targetObject = targetMap.get(modelKey);
					if(BeanUtils.isNotEmpty(targetObject)) {
						if(!(targetObject instanceof Map)) {
							throw new BaseException("子对象数据格式要求对象，并非集合或列表，请检查传入值！");
						}else {
							targetSubMap = (Map<String, Object>)targetObject;
						}
					}
					//如果传入数据中该子对象为空，删除源数据中的该子对象
					if(null == targetSubMap || targetSubMap.size() == 0) {
						srcWriteContext.delete(path, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
						continue;
					}
					
					//暂不支持子对象的相互转变，即当源数据对应的键下的PK值为空，目标如果对应的健下存在PK值为空，则进行替换。反之，源数据存在PK值，则不能通过该方式进行合并
					//如果源数据下子对象不存在PK属性或者PK属性值为空，则判断是否为对象变更，如果是，进行替换，否则，源数据对象不变
					srcValue = srcReadContext.read(path + "." + subPk);
					if(null == srcValue || "".equals(srcValue)) {
						srcWriteContext.delete(path, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
					}
					//如果目标数据下子对象不存在PK属性，则进行替换
					if(! targetSubMap.containsKey(subPk)) {
						targetValue = targetReadContext.read(path);
						srcWriteContext.set(path, targetValue, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
					}else {
						targetValue = targetReadContext.read(path + "." + subPk);
						//如果PK值为空或与源数据的PK值不同，则进行替换
						if(null == targetValue || "".equals(targetValue) || !targetValue.equals(srcValue)) {
							targetValue = targetReadContext.read(path);
							srcWriteContext.set(path, targetValue, filternull);
							LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
						}else {//如果目标数据存在PK属性，并且PK值相同，则遍历子对象的属性，存在就替换，不存在不做处理
							if(null == srcSubMap || srcSubMap.size() == 0) {
								continue;
							}
							srcSubKeySet = srcSubMap.keySet();
							// Only keys already in the source object are overwritten; keys present
							// only in the target are not added on this path. Example: source
							// {id:1,a:1} and target {id:1,a:2,b:3} give {id:1,a:2}.
							for(String srcSubKey : srcSubKeySet) {
								// path now points at one field; it is rebuilt from modelKey at the
								// top of the outer loop for the next key.
								path = "$." + modelKey + "." + srcSubKey;
								LoggerFactory.getLogger(getClass()).debug("path------>{}", path);
								if(!targetSubMap.containsKey(srcSubKey)) {
									continue;
								}
								if(subModelEntity.isSubDef(srcSubKey)) {
									throw new BaseException("暂不支持N级子对象的合并！");
								}
								targetValue = targetReadContext.read(path);
								srcWriteContext.set(path, targetValue, filternull);
								LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
							}
						}
						
					}
				}else if(BoRelation.ONE2MANY.getValue().equals(subModelEntity.getRelation())) {
					Object srcObject = srcMap.get(modelKey);
					if(BeanUtils.isNotEmpty(srcObject)) {
						// A non-empty one-to-many value must be a list; an object here throws.
						if(!(srcObject instanceof List)) {
							throw new BaseException("子对象数据格式要求集合或列表，请检查传入值！");
						}else {
							srcSubMapList = (List<Map<String, Object>>)srcObject;
						}
					}
					//如果根据path获取的数据为空，说明该子表在存在变化，删除，不进行合并处理。
					if(null == srcSubMapList || srcSubMapList.isEmpty()) {
						srcWriteContext.delete(path, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
					}
					
					Object targetObject = targetMap.get(modelKey);
					if(BeanUtils.isNotEmpty(targetObject)) {
						if(!(targetObject instanceof List)) {
							throw new BaseException("子对象数据格式要求集合或列表，请检查传入值！");
						}else {
							targetSubMapList = (List<Map<String, Object>>)targetObject;
						}
					}
					//如果传入数据中该子对象为空，删除源数据中的该子对象
					if(null == targetSubMapList || targetSubMapList.isEmpty()) {
						srcWriteContext.delete(path, filternull);
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
						continue;
					}
					//有PK
					Filter filterHasPk = Filter.filter(Criteria.where(subPk)
							.exists(true)).and(Criteria.where(subPk).empty(false));
					// path + "[?]" with the filter selects the matching rows of the list at path.
					List<Map<String, Object>> targetHasPkDataList = targetReadContext.read(path + "[?]",filterHasPk);
					
					//目标数据无PK数据，替换
					if(targetHasPkDataList.isEmpty()) {
						targetValue = targetReadContext.read(path);
						srcWriteContext.set(path, targetValue, filternull);
						continue;
					}
					
					//存在PK数据时的处理，此种种情况存在无法控制的情况（如果用户将所有产品的PK值清空的话，此逻辑只能按照目标数据进行处理）
					List<Object> pks = new ArrayList<>();
					for(Map<String, Object> hasPkData : targetHasPkDataList) {
						pks.add(hasPkData.get(subPk));
					}
					LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
					//移除不存在的PK值（目标源数据中不存在的PK值，需要删除）
					Filter filterPkNotIn = Filter.filter(Criteria.where(subPk)
							.exists(false)).or(Criteria.where(subPk).empty(true));
					
					Filter filterPkNotIn1 = Filter.filter(Criteria.where(subPk)
							.exists(true)).and(Criteria.where(subPk).empty(false)).and(Criteria.where(subPk).nin(pks));
						srcWriteContext.delete(path + "[?]", filterPkNotIn.or(filterPkNotIn1));
						LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
						
						Filter filterPkIn = Filter.filter(Criteria.where(subPk)
								.exists(true)).and(Criteria.where(subPk).empty(false)).and(Criteria.where(subPk).in(pks));
						
						// Reads the pre-merge list to find which rows to update; each set call
						// then uses filtePk to write into the row with that PK in the edited copy.
						List<Map<String, Object>> resultMapList = srcReadContext.read(path + "[?]",filterPkIn);
						for(Map<String, Object> resultMap : resultMapList) {
							for(Map<String, Object> targetResultMap : targetHasPkDataList) {
								// Target PKs come from rows filtered to non-empty values, so get
								// never returns null here.
								if(targetResultMap.get(subPk).equals(resultMap.get(subPk))) {
									Object subPkValue = targetResultMap.get(subPk);
									Filter filtePk = Filter.filter(Criteria.where(subPk)
											.exists(true)).and(Criteria.where(subPk).is(subPkValue));
									
									srcSubKeySet = resultMap.keySet();
									for(String srcSubKey : srcSubKeySet) {
										LoggerFactory.getLogger(getClass()).debug("path------>{}", path + "[?]." + srcSubKey);
										// As in the one-to-one case, only keys the source row
										// already has are overwritten.
										if(!targetResultMap.containsKey(srcSubKey)) {
											continue;
										}
										if(subModelEntity.isSubDef(srcSubKey)) {
											throw new BaseException("暂不支持N级子对象的合并！");
										}
										targetValue = targetResultMap.get(srcSubKey);
										srcWriteContext.set(path + "[?]." + srcSubKey, targetValue, filtePk);
										LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
									}
								}
							}
						}
						
						Filter filterNoPk = Filter.filter(Criteria.where(subPk)
								.exists(false)).or(Criteria.where(subPk).empty(true));
						// Target rows without a PK are treated as new and appended; a target row
						// whose PK matches no source row is neither updated nor appended. Example:
						// source [{id:1,q:2},{id:2,q:3},{q:9}] and target [{id:1,q:5},{q:7}] give
						// pks [1], drop the id 2 row and the row without id, set q of id 1 to 5
						// and append {q:7}, leaving [{id:1,q:5},{q:7}].
						List<Map<String, Object>> targetNoPkDataList = targetReadContext.read(path + "[?]",filterNoPk);
						if(!targetNoPkDataList.isEmpty()) {
							for(Map<String, Object> newData : targetNoPkDataList) {
								srcWriteContext.add(path, newData, filternull);
								LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
							}
						}
					
				}else {//目前对象关系只有一对一和一对多两种
					throw new BaseException("暂不支持根对象类型为【" +subModelEntity.getRelation() + "】的数据合并！");
				}
				continue;
			} 
			//属性
			if(getBoDef().isAttr(modelKey)) {
				targetValue = targetReadContext.read(path);
				srcWriteContext.set(path, targetValue, filternull);
				LoggerFactory.getLogger(getClass()).debug("data------>{}", srcWriteContext.jsonString());
			}
			
			
		}
		this.data = srcWriteContext.jsonString();
		// Runs after data holds the merged text, because rewriteDataPK writes through set, which
		// parses this.data.
		rewriteDataPK();
	}
	
	
	
	/**
	 * 并不做数据合并处理，直接以传入对象为主
	 */
	public void setData(String data) {
		//若传入空数据，则不进行处理
		if(StringUtil.isEmpty(data)) return;
		//若传入的数据不属于JSON数据，报错
		if(JsonUtil.isNotJson(data)) throw new BaseException("数据格式不合法，请传入json数据");
		// Marking initialized stops a later init from replacing this text with the default record.
		this.initialize = true;
		this.data = data;
	}
	
	public String getData() {
		return data;
	}
	
	/**
	 * Reads by a dotted path after handlerPath maps a leading definition code to $; any exception,
	 * such as unparsable data, yields null.
	 */
	public Object get(String key) {
		try {
			Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS).addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
			ReadContext readContext = JsonPath.using(conf).parse(data);
			String path = handlerPath(key);
			return readContext.read(path);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * On "{}" data it first calls init, which builds the default record unless already
	 * initialized; the value is then written at the mapped path and the re-serialized text
	 * replaces data.
	 */
	public void set(final String key, final Object val) {
		if (isEmpty()) {
			init();
		}
		Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS).addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
		Filter filternull = null;
		WriteContext writeContext = JsonPath.using(conf).parse(data);
		String path = handlerPath(key);
		writeContext.set(path, val, filternull);
		data = writeContext.jsonString();
	}


	@JsonIgnore
	public String getDataType() {
		return "json";
	}
	
	@JsonIgnore
	public Boolean isEmpty() {
		return "{}".equals(data);
	}
	
	/**
	 * Deletes the value at the mapped path and stores the re-serialized text.
	 */
	public void removeKeyAndValue(final String key){
		Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS).addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        Filter filternull = null;
        WriteContext writeContext = JsonPath.using(conf).parse(data);
        String path = handlerPath(key);
        writeContext.delete(path,filternull);
        data = writeContext.jsonString();
	}
	
	@JsonIgnore
	public String getBoName() {
		if(BeanUtils.isEmpty(this.boDef)) return null;
		return getBoDef().getName();
	}
	
	/**
	 * Changes the name on the boDef object itself; nothing happens when boDef is empty.
	 */
	public void setBoName(String boName) {
		if(BeanUtils.isNotEmpty(this.boDef)) {
			getBoDef().setName(boName);
		}
	}
	
	/**
	 * Stores the other model's data text as the value, so the record holds a JSON string, not a
	 * nested object; toMap in instData2Map parses such text back into maps.
	 */
	public void setDataObject(String key, DataObjectModel dataObject) {
		set(key, dataObject == null ? null : dataObject.getData());
	}
	
	/**
	 * Each element is a model's data text, so the list is written as an array of strings.
	 */
	public void setDataObjects(String key, List<DataObjectModel> list) {
		List<Object> ary = new ArrayList<Object>();
		for(DataObjectModel dataObject : list) {
			ary.add(dataObject.getData());
		}
		set(key, ary);
	}
	
	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public Boolean isInitialize() {
		return initialize;
	}
	
	public void setInitialize(Boolean initialize) {
		this.initialize = initialize;
	}
	
	/**
	 * 根据表单传的json参数，获取业务表单数据时，第一层为业务对象的表名，如：data={master:{}},
	 * 而从业务实例数据中获取时，并不会有master。如：{name:"张三"}。
	 * 若取值路径中有表名，该方法会去掉第一个表名，以符合实例语法。
	 * @param path 属性路径。
	 * @return 正确路径。
	 */
	private String handlerPath(String path){
		
		// Example with definition code order: order.name becomes $.name, while name and item.name
		// stay unchanged; with no boDef any leading segment is replaced.
		Pattern regex = Pattern.compile("^(\\w+)\\..*");
        Matcher regexMatcher = regex.matcher(path);
        //检查取值字段是有"."的
        if (regexMatcher.find()) {
        	//取得第一个路径
            String pathFirstNode = regexMatcher.group(1);
            //如果dataobject的定义为空时,获取到的第一个路径
            //如果dataobject中的主表与第一个路径名相同
            if(BeanUtils.isEmpty(this.getBoDef()) || pathFirstNode.equals(this.getBoDef().getCode())){
            	//去掉路径中的第一个主表值
            	return path.replaceFirst(pathFirstNode, "\\$");
            }
        } 
        //没有点分隔的，说明结构是正确的
		return path;
	}
	
	/**
	 * Wraps data under the definition code so keys read as code.key, then toMap turns nested JSON
	 * text into maps and lists; boDef must be set.
	 */
	public Map<String,Object> instData2Map(){
		String mapJson = "{"+this.getBoDef().getCode()+":"+ this.data + "}";
		// Form json 转换为Map
		Map<String, Object> map = JsonUtil.getMapFromJson(mapJson);
		//控制属性也转换为Map
		//List转换为Map
		toMap(map);
		return map;
	}
	
	
	
/**
	 * 根据字段路径获取字段的属性
	 * @param path
	 * @return
	 */
	public BoAttributePo getAttributeByPath(final String path){
		//去掉path中的[]下标
		final String newPath = path.replaceAll("\\[.*\\]","");
		// Only the second segment is matched, against root attributes: order.items[0].qty becomes
		// order.items.qty and looks up items, so sub attribute paths find nothing unless a root
		// attribute has that code.
		final String[] pathAry = newPath.split("\\.");
		if(pathAry.length < 2)return null;
		
		BoAttributePo attr = null;
		final List<BoAttributePo> attributes = this.getBoDef().getAttrList();
		for(int i = 0; i < attributes.size(); i++){
			BoAttributePo boAttribute = attributes.get(i);
			if(pathAry[1].equals(boAttribute.getCode())){
				attr = boAttribute;
				break;
			}
		}
		return attr;
	}
	
	/**
	 * 根据路径获取子对象定义
	 * @param path
	 * @return
	 */
	public BoDefPo getSubBoDefByPath(final String path){
		//去掉path中的[]下标
		final String newPath = path.replaceAll("\\[.*\\]","");
		// The last segment names the sub: order.items[0] becomes order.items and returns what
		// getSubMap holds for items.
		final String[] pathAry = newPath.split("\\.");
		if(pathAry.length < 2)return null;
		
		final Map<String,BoDefPo> subBoDefMap = this.getBoDef().getSubMap();
		return subBoDefMap.get(pathAry[pathAry.length - 1]);
	}

	/**
	 * Walks the map in place, replacing values whose text is a JSON object or array with parsed
	 * maps or lists of maps and recursing into them; empty parsed results are stored as null.
	 * Putting values for existing keys during the entry loop leaves the key set unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void toMap(Map<String, Object> map){
		
		Map<String, Object> tmpMap = null;
		List<Map<String, Object>> tmpListMap = null;
		
		if(BeanUtils.isEmpty(map)) return;
		
		String key = null;
		String value = null;
		Object valueObject = null;
		
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			key = entry.getKey();
			valueObject = entry.getValue();
			if (valueObject == null) continue;
			value = valueObject.toString();
			
			//如果值是json对象
			if (JsonUtil.isJsonObject(value)) {
				tmpMap = JsonUtil.getMapFromJson(value);
				if (BeanUtils.isEmpty(tmpMap))
					tmpMap = null;
				
				map.put(key, tmpMap);
				//递归
				toMap(tmpMap);
			} else if (JsonUtil.isJsonArray(value)) {//值为json数组
				tmpListMap = JsonUtil.getDTOList(value);
				
				if(BeanUtils.isEmpty(tmpListMap))
					tmpListMap = null;
				else
					for (Map<String, Object> tMap: tmpListMap) {
						toMap(tMap);
					}
				
				map.put(key, tmpListMap);
			}
		}
	}
	
	/**
	 * Missing or empty values become "", which the numeric getters treat as blank and turn into
	 * null.
	 */
	public String getString(final String key){
		final Object obj = get(key);
		if(BeanUtils.isNotEmpty(obj)){
			return obj.toString();
		}else{
			return "";
		}
	}
	
	public Integer getInt(final String key){
		// Thousands separators are removed first, so "1,234" yields 1234; other non-numeric text
		// throws NumberFormatException from Integer.parseInt.
		final String value = getString(key).replaceAll(",","");
		if(StringUtil.isBlank(value)) return null;
		return Integer.parseInt(value);
	}
	
	public Long getLong(final String key){
		// Same comma stripping and blank-to-null rule as getInt.
		final String value = getString(key).replaceAll(",","");
		if(StringUtil.isBlank(value)) return null;
		return Long.parseLong(value);
	}
	
	public Float getFloat(final String key){
		// Same comma stripping and blank-to-null rule as getInt.
		final String value = getString(key).replaceAll(",","");
		if(StringUtil.isBlank(value)) return null;
		return Float.parseFloat(value);
	}
	
	public Short getShort(final String key){
		// Same comma stripping and blank-to-null rule as getInt.
		final String value = getString(key).replaceAll(",","");
		if(StringUtil.isBlank(value)) return null;
		return Short.parseShort(value);
	}
	
	public Boolean getBoolean(final String key){
		String value = getString(key);
		// Blank reads as false, and Boolean.parseBoolean is true only for "true" in any case, so
		// "1" or "yes" read as false.
		value = StringUtil.isBlank(value) ? "false" : value;
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * 根据字段路径获取定义的Date属性类型的格式，转换为Date类型返回
	 * @param key
	 * @return Date
	 * @exception BaseException
	 */
	public Date getDate(String key) {
		// The format comes from the attribute found for the path; without one the single-argument
		// DateFormatUtil.parse is used. Any parse failure is rethrown as BaseException naming the
		// value and format.
		BoAttributePo attribute = getAttributeByPath(key);
		String dateString = getString(key);
		if(BeanUtils.isEmpty(dateString))return null;
		
		String format ="";
		if(BeanUtils.isNotEmpty(attribute)){
			format = attribute.getFormat();
		}
		try {
			if(BeanUtils.isEmpty(format)){
				return DateFormatUtil.parse(dateString);
			}else{
				return DateFormatUtil.parse(dateString, format);
			}
		} catch (Exception e) {
			throw new BaseException("将获取的值转换为Date类型时出错了,日期的值:"+dateString+",日期的格式:"+format);
		}
	}
	
	/**
	 * 是否控制转发总线能力的开关
	 * @return boolean
	 */
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	public boolean isControlTransferEnabled(){
		// READ_ONLY lets Jackson write this flag out but ignore it on input; the value comes from
		// the business.control.transfer.form.enabled property, false when unset.
		return AppUtil.getProperty("business.control.transfer.form.enabled", Boolean.class ,false );
	}
	
	/**
	 * 将id替换到data内
	 */
	private void rewriteDataPK() {
		// Builds code.pk so handlerPath turns it into $.pk: with code order, PK field id and id
		// 42, the record's id field is set to 42. A blank id leaves data untouched.
		if(StringUtil.isBlank(this.id))return;
		String pk = this.boDef.getPk();
		String boCode = this.boDef.getCode();
		set(boCode +"."+ pk, this.id);
	}
}
