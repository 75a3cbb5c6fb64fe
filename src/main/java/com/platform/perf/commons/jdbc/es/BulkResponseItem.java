/*
 * Wraps one entry of an Elasticsearch bulk response. It reads index, type, id and status from the
 * entry's "index" or "update" object and judges success by the status range.
 */
package com.platform.perf.commons.jdbc.es;

import java.util.Map;

/**
 * ES bulk item对象
 *
 */
public class BulkResponseItem {
	
	/**
	 * ES索引
	 */
	String index;
	
	/**
	 * ES类型
	 */
	String type;
	
	/**
	 * docId
	 */
	String id;
	
	/**
	 * 状态
	 */
	int status;
	
	/**
	 * 操作类型
	 */
	String operation;
	
	@SuppressWarnings("unchecked")
	public BulkResponseItem(Map<String, Object> item){
		
		// bulk操作类型
		Map<String, Object> content = null;
		// "index" is checked first, so an entry holding both keys is read as an index operation;
		// an entry with neither key leaves the strings null and status at 0.
		if(item.containsKey("index")){
			content = (Map<String, Object>)item.get("index");
			operation = "index";
		}else if(item.containsKey("update")){
			content = (Map<String, Object>)item.get("update");
			operation = "update";
		}
		
		// 生成对象
		if (content != null) {
			// All four keys must be present because toString is called on each value; the status
			// is parsed from its text form.
			index = content.get("_index").toString();
			type = content.get("_type").toString();
			id = content.get("_id").toString();
			status = Integer.parseInt(content.get("status").toString());
		}
	}
	
	/**
	 * 获取ES索引
	 * @return
	 */
	public String getIndex() {
		return index;
	}
	
	/**
	 * 获取ES类型
	 * @return
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * 获取docId
	 * @return
	 */
	public String getID() {
		return id;
	}
	
	public String getOperation(){
		return operation;
	}
	
	/**
	 * 获取状态
	 * @return
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * 判断是否失败
	 * @return
	 */
	public boolean isFailed(){
		// Only 2xx counts as success: 201 is not failed, but 409 is, and so is an unread entry
		// whose status is 0.
		if (status >= 200 && status < 300)
			return false;
		else
			return true;
	}

}
