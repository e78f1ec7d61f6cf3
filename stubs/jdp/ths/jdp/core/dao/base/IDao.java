package ths.jdp.core.dao.base;

import java.util.List;

/**
 * Stand-in for the ths.jdp framework: runs the MyBatis statement sqlId.
 */
public interface IDao<T> {

	List<T> list(Object param, String sqlId);
}
