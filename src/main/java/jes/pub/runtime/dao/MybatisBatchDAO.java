package jes.pub.runtime.dao;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a handler's statements with the mapper of the shared SqlSessionTemplate (SIMPLE executor), so they join
 * the caller's transaction; a separate BATCH session would make mybatis-spring refuse the executor change.
 */
@Component
public class MybatisBatchDAO {
	private SqlSessionTemplate sqlSessionTemplate;

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	public <M, T> void execute(Class<M> mapperClass, BatchHandler<M, T> handler) {
		List<T> datas = handler.getDatas();
		// A null list does nothing. An empty list still fetches the mapper but runs nothing.
		if (datas == null) {
			return;
		}
		M mapper = sqlSessionTemplate.getMapper(mapperClass);
		// Items run in list order. An exception from doIt stops the loop and propagates, and the
		// earlier statements stay with the caller's transaction.
		for (T data : datas) {
			handler.doIt(mapper, data);
		}
	}
}
