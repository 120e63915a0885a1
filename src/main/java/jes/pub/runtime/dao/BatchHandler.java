/*
 * MybatisBatchDAO.execute calls doIt once for each item that getDatas returns.
 */
package jes.pub.runtime.dao;

import java.util.List;

public interface BatchHandler<M, T> {
	List<T> getDatas();

	void doIt(M mapper, T data);
}
