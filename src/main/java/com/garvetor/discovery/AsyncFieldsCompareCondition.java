package com.garvetor.discovery;

import com.rj.common.xmlparser.Document;

import java.util.HashMap;

/**
 * A fields comparison that an asynchronous field (AsyncPing, AsyncSNMP, AsyncOpenTcpPorts) applies
 * to each row before taking that row's address into its list; asyncFieldName names the field it
 * serves. The item itself does not evaluate it.
 */
public class AsyncFieldsCompareCondition extends FieldsCompareCondition {
	public String asyncFieldName = null;

	public AsyncFieldsCompareCondition(Document docCondition, DiscoveryItem parentDiscoveryItem) {
		super(docCondition, parentDiscoveryItem);
		this.method = "Async_Fields_Compare";
	}

	@Override
	public void load() {
		super.load();
		this.asyncFieldName = config.getValue("strAsyncFieldName", (String) null);
	}

	@Override
	String fieldsXml() {
		return super.fieldsXml() + "\t\t<strAsyncFieldName>" + this.asyncFieldName + "</strAsyncFieldName>\n";
	}

	@Override
	public void fromMap(HashMap<String, String> row) {
		super.fromMap(row);
		this.asyncFieldName = row.get("strAsyncFieldName");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> _result = super.toMap();
		_result.put("strAsyncFieldName", this.asyncFieldName);
		return _result;
	}

	@Override
	public DiscoveryCondition copyCondition() {
		AsyncFieldsCompareCondition result = new AsyncFieldsCompareCondition(null, parentItem);
		result.fromMap(this.toMap());
		return result;
	}
}
