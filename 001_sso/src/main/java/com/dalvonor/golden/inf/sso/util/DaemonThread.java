/*
 * Thread whose constructor marks it as a daemon before it can be started.
 */
package com.dalvonor.golden.inf.sso.util;

/**
 * 后台守护线程，不阻止JVM退出
 *
 */
public class DaemonThread extends Thread {

	public DaemonThread() {
		setDaemon(true);
	}
}
