package ths.jdp.core.dao.base;

import java.util.List;

import org.mybatis.spring.support.SqlSessionDaoSupport;

/**
 * Stand-in for the ths.jdp framework: the class behind the "jdpDao" bean.
 */
public class JdpDao<T> extends SqlSessionDaoSupport implements IDao<T> {

	public List<T> list(Object param, String sqlId) {
		return getSqlSession().selectList(sqlId, param);
	}
}
