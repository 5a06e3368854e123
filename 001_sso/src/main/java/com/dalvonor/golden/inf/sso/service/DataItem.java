/*
 * URL holder whose time starts at creation and is reset on each read.
 */
package com.dalvonor.golden.inf.sso.service;

class DataItem{
	String url = null;
	long time = System.currentTimeMillis();
}
