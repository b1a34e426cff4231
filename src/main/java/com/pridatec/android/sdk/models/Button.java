/*
 * Button model bound by Jackson, ignoring unknown JSON keys, and stored in Nitrite through
 * Mappable read and write under the keys title, payload, url, type and options.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Button implements Mappable, Serializable {

	/**
	 * The empty-string defaults hold only until read runs, which assigns all four strings
	 * unconditionally, so keys missing from the Document become null.
	 */
	private String title = "";
	private String payload = "";
	private String type = "";
	private String url = "";
	private List<Option> options;

	public List<Option> getOptions() {
		return options;
	}

	public String getPayload() {
		return payload;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void read(NitriteMapper mapper, Document document) {
		if (document != null) {
			setTitle((String) document.get("title"));
			setPayload((String) document.get("payload"));
			setUrl((String) document.get("url"));
			setType((String) document.get("type"));

			// options is read only when present; the unchecked cast fails only for a non-List
			// value, which is printed and leaves options as it was.
			if (document.containsKey("options")) {
				try {
					setOptions((List<Option>) document.get("options"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Document write(NitriteMapper mapper) {
		Document document = new Document();
		document.put("title", getTitle());
		document.put("payload", getPayload());
		document.put("url", getUrl());
		document.put("type", getType());

		// A null options list is left out, so reading the Document back keeps the object's
		// existing options.
		if (getOptions() != null) {
			document.put("options", getOptions());
		}

		return document;
	}
}
