/*
 * Holds a link URL with its start and end offsets.
 */
package com.talderex.highlife.utils;

class LinkSpec {
	String url;
	int start;
	int end;
}
