/*
 * Generic persistence contract keyed by String ids, with save, update, single and bulk lookup, and
 * deletion by item or by id.
 */
package com.ixratec.s3manager;

import java.util.List;
import java.util.Set;

public interface Repository<T> {
	void save(T item);
	T findById(String id);
	void delete(T item);
	void update(T item);
	void deleteById(String id);	
	List<T> findAllByIds(Set<String> ids);

}
