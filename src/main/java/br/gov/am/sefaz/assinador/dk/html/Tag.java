/*
 * Builds one HTML element as a string. The constructor fixes a lower-cased tag name, attr and
 * html/append fill in attributes and inner content, and export renders them. Children are added by
 * exporting a child Tag and appending its text, so the child becomes a string at append time and
 * later changes to it are not seen.
 */
package br.gov.am.sefaz.assinador.dk.html;

import java.util.HashMap;
import java.util.Map;

public class Tag {

	private String tagName;
	private String innerHtml;
	/**
	 * Keys are lower-cased on insert, so a repeated key in any case replaces the earlier value.
	 * HashMap keeps no order, so export may list attributes in any order.
	 */
	private Map<String, String> attrs;
	private boolean closeTag;

	public Tag(String tagName) {
		this.tagName = tagName.toLowerCase();
		this.attrs = new HashMap<String, String>();
		this.innerHtml = null;
		this.closeTag = true;
	}

	public Tag(String tagName, boolean closeTag) {
		this.tagName = tagName.toLowerCase();
		this.attrs = new HashMap<String, String>();
		this.innerHtml = null;
		this.closeTag = closeTag;
	}

	/**
	 * Unlike the constructors, this keeps the name's case as given.
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void html(String innerHtml) {
		// Content is trimmed, so leading or trailing whitespace is lost; null clears the content.
		if (innerHtml != null) {
			innerHtml = innerHtml.trim();
		}
		this.innerHtml = innerHtml;
	}

	public void append(String html) {
		if (html != null) {
			html = html.trim();
		}
		if (this.innerHtml == null) {
			this.innerHtml = html;
		} else {
			this.innerHtml = new StringBuilder(this.innerHtml).append(html).toString();
		}
	}

	public void append(Tag tag) {
		append(tag.export());
	}

	public void attr(String key) {
		// A null value makes export write the bare name, e.g. attr("checked") renders as <input
		// checked>.
		attr(key, null);
	}

	public void attr(String key, String value) {
		if (value != null) {
			value = value.trim();
		}
		this.attrs.put(key.toLowerCase(), value);
	}

	public String export() {
		StringBuilder sb = new StringBuilder(new StringBuilder("<").append(tagName).toString());
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			sb.append(new StringBuilder(" ").append(attr.getKey()).toString());
			String value = attr.getValue();
			if (value != null) {
				sb.append(new StringBuilder("=\"").append(attr.getValue()).append("\"").toString());
			}
		}
		sb.append(">");
		if (innerHtml != null) {
			sb.append(innerHtml);
		}
		// When closeTag is false, no closing tag is written even if inner content was set.
		if (closeTag) {
			sb.append(new StringBuilder("</").append(tagName).append(">").toString());
		}
		return sb.toString();
	}
}
