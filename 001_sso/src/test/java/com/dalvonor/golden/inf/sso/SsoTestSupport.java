/*
 * Test helper that sets up the token store in an in-memory H2 database with the DDL from the
 * classpath, wires it into TokenLogUtil, runs ad-hoc SQL against it, and polls for conditions that
 * background threads make true later.
 */
package com.dalvonor.golden.inf.sso;

import static org.junit.Assert.fail;

import com.dalvonor.golden.inf.sso.service.SsoTokenLog;
import com.dalvonor.golden.inf.sso.util.TokenLogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The SSO center's token store as the application sets it up: H2 in Oracle mode (the stand-in for
 * the Oracle database) with the shipped DDL, set into TokenLogUtil through SsoTokenLog.
 */
public class SsoTestSupport {

	public static DataSource startTokenStore(String dbName) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the script, the token log and the tests' own queries all see the same tables.
		ds.setURL("jdbc:h2:mem:" + dbName + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		execute(ds, "runscript from 'classpath:sql/sso_token_log.sql'");
		SsoTokenLog tokenLog = new SsoTokenLog();
		tokenLog.setDataSource(ds);
		// TokenLogUtil is set statically, so this store serves every test in the JVM until another
		// call replaces it.
		TokenLogUtil.setTokenLog(tokenLog);
		return ds;
	}

	public static void execute(DataSource ds, String sql, Object... params) throws Exception {
		try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			ps.execute();
		}
	}

	public static String queryString(DataSource ds, String sql, Object... params) throws Exception {
		try (Connection conn = ds.getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			try (ResultSet rs = ps.executeQuery()) {
				// Returns the first column of the first row, or null when there is no row.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** Waits up to 10 s for what the center's log threads write in the background. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms. Once the 10 s deadline passes, fail throws AssertionError, which ends
		// the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
