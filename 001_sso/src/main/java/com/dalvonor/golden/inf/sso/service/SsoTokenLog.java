/*
 * Keeps the center's token records in the sso_token_log table. Creating a token inserts a full
 * row, validating or refreshing updates only the visit count and access time, and destroying sets
 * the status to ended. findSsoTokenInfoFromDB reads a valid row back, and a timeout sweep ends
 * rows that have not been touched recently. Every call opens and closes its own connection from
 * the injected DataSource, and every SQLException surfaces as an IllegalStateException.
 */
package com.dalvonor.golden.inf.sso.service;

import com.dalvonor.golden.inf.sso.mdp.model.SsoTokenInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * token记录保存在数据库表sso_token_log中(建表语句：classpath:sql/sso_token_log.sql)
 *
 */
public class SsoTokenLog implements ITokenLog {

	private static final String STATUS_VALID = "0";
	private static final String STATUS_END = "1";
	/**
	 * Column order shared by the insert and the select: the insert binds getters in this order
	 * after the token, and findSsoTokenInfoFromDB reads result columns 1 to 21 in the same order,
	 * so reordering or adding a column means changing all three places.
	 */
	private static final String COLUMNS = "app_code,status,user_ip,explorer_type,user_id,user_code,user_name,"
			+ "org_id,org_code,org_name,department_id,department_code,department_name,memo,user_type,"
			+ "other_info1,other_info2,other_info3,other_info4,visit_count,update_time";

	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 同步写入，失败时抛出异常，createToken因此返回""
	 */
	public void onCreateToken(String token, SsoTokenInfo s) {
		// 22 placeholders: the token plus the 21 columns. visitCount and updateTime are boxed
		// primitives, so they are never bound as null.
		update("insert into sso_token_log(token," + COLUMNS
				+ ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", token,
				s.getAppCode(), s.getStatus(), s.getUserIp(), s.getExplorerType(),
				s.getUserId(), s.getUserCode(), s.getUserName(), s.getOrgId(),
				s.getOrgCode(), s.getOrgName(), s.getDepartmentId(),
				s.getDepartmentCode(), s.getDepartmentName(), s.getMemo(),
				s.getUserType(), s.getOtherInfo1(), s.getOtherInfo2(),
				s.getOtherInfo3(), s.getOtherInfo4(), s.getVisitCount(),
				s.getUpdateTime());
	}

	/**
	 * Validation and refresh store the same two fields; validInfo is not written.
	 */
	public void onValidateToken(String token, SsoTokenInfo tokenInfo, String validInfo) {
		updateVisit(token, tokenInfo);
	}

	public void onRefreshToken(String token, SsoTokenInfo tokenInfo) {
		updateVisit(token, tokenInfo);
	}

	/**
	 * The row is kept and only its status changes to ended, so a later findSsoTokenInfoFromDB for
	 * this token returns null.
	 */
	public void onDestroyToken(String token, SsoTokenInfo tokenInfo) {
		update("update sso_token_log set status=? where token=?", STATUS_END, token);
	}

	/**
	 * 有效(status=0)的token记录，没有则返回null
	 */
	public SsoTokenInfo findSsoTokenInfoFromDB(String token) {
		// Restricting to status "0" makes ended and timed-out tokens look the same as unknown ones
		// to the caller.
		String sql = "select " + COLUMNS + " from sso_token_log where token=? and status=?";
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = prepare(conn, sql, token, STATUS_VALID);
				ResultSet rs = ps.executeQuery()) {
			// No matching row gives null. If several valid rows share the token, only the first
			// one the database returns is read.
			if (!rs.next()) {
				return null;
			}
			SsoTokenInfo s = new SsoTokenInfo();
			s.setAppCode(rs.getString(1));
			s.setStatus(rs.getString(2));
			s.setUserIp(rs.getString(3));
			s.setExplorerType(rs.getString(4));
			s.setUserId(rs.getString(5));
			s.setUserCode(rs.getString(6));
			s.setUserName(rs.getString(7));
			s.setOrgId(rs.getString(8));
			s.setOrgCode(rs.getString(9));
			s.setOrgName(rs.getString(10));
			s.setDepartmentId(rs.getString(11));
			s.setDepartmentCode(rs.getString(12));
			s.setDepartmentName(rs.getString(13));
			s.setMemo(rs.getString(14));
			s.setUserType(rs.getString(15));
			s.setOtherInfo1(rs.getString(16));
			s.setOtherInfo2(rs.getString(17));
			s.setOtherInfo3(rs.getString(18));
			s.setOtherInfo4(rs.getString(19));
			// JDBC getInt and getLong return 0 for SQL NULL, so a missing count or time reads as
			// 0.
			s.setVisitCount(rs.getInt(20));
			s.setUpdateTime(rs.getLong(21));
			return s;
		} catch (SQLException e) {
			throw new IllegalStateException("查询token失败：token=" + token, e);
		}
	}

	/**
	 * 超过timeoutMinutes分钟未访问的有效token置为结束
	 */
	public void updateSessionTimeOutStatus(int timeoutMinutes) {
		// The L suffix makes the multiplication long: 40,000 minutes is 2,400,000,000 ms, which
		// would overflow int. With 30 minutes, rows untouched for more than 1,800,000 ms are
		// ended.
		long minUpdateTime = System.currentTimeMillis() - timeoutMinutes * 60000L;
		update("update sso_token_log set status=? where status=? and update_time<?",
				STATUS_END, STATUS_VALID, minUpdateTime);
	}

	private void updateVisit(String token, SsoTokenInfo s) {
		update("update sso_token_log set visit_count=?,update_time=? where token=?",
				s.getVisitCount(), s.getUpdateTime(), token);
	}

	/**
	 * try-with-resources closes the statement and returns the connection even when executeUpdate
	 * throws; the exception message carries the SQL but not the bound values.
	 */
	private void update(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = prepare(conn, sql, params)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("sso_token_log更新失败：" + sql, e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// Every nullable value here is a string field, so nulls are typed as VARCHAR for
			// drivers that need a type for a null.
			if (params[i] == null) {
				ps.setNull(i + 1, Types.VARCHAR);
			} else {
				// setObject leaves the mapping of String, Integer and Long values to the driver.
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}
}
