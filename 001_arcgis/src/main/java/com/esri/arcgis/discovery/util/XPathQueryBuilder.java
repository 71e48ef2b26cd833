package com.esri.arcgis.discovery.util;

/**
 * Builds the text of an XPath query: a path of elements, each with optional filters.
 * Example: ANY_DEPTH, addElement("a"), openFilter(), addFilter("b", "=", "c"), closeFilter()
 * gives {@code //a[b='c']}.
 */
public class XPathQueryBuilder {

	public enum XPathQuerySearchType { CURRENT_CONTEXT, ANY_DEPTH }

	private final StringBuilder query = new StringBuilder();
	private boolean firstElement = true;
	private boolean firstFilter = true;

	public XPathQueryBuilder(XPathQuerySearchType searchType) {
		query.append(searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "./");
	}

	public void addElement(String name) {
		if (!firstElement) {
			query.append('/');
		}
		query.append(name);
		firstElement = false;
	}

	public void openFilter() {
		query.append('[');
		firstFilter = true;
	}

	/** Adds the condition {@code name operator 'value'}; conditions of one filter are joined by "and". */
	public void addFilter(String name, String operator, String value) {
		if (!firstFilter) {
			query.append(" and ");
		}
		query.append(name).append(operator).append('\'').append(value).append('\'');
		firstFilter = false;
	}

	public void closeFilter() {
		query.append(']');
	}

	public String toXPath() {
		return query.toString();
	}
}
