/*
 * Builds SQL by reflecting over entity fields and runs it on a caller-supplied JDBC Connection,
 * mapping result rows back into objects through getList. Write paths walk the declared fields in
 * order and append one placeholder and one getter value per mapped column, so placeholders and
 * values stay aligned. Read paths start from "select * from table where 1=1", add the
 * specification text and bind its linked values in list order. Every method reuses the single ps
 * field and closes it in a finally block, so an instance runs one statement at a time. The
 * connection is never closed or committed here, and dialect subclasses supply the insert and may
 * replace paging.
 */
package com.zennevel.xpersistence.builder;

import com.zennevel.xpersistence.annotation.Column;
import com.zennevel.xpersistence.annotation.ID;
import com.zennevel.xpersistence.annotation.SkipUpdatable;
import com.zennevel.xpersistence.processor.AnnotationUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbsQueryBuidler<T> implements QueryBuilder<T> {
	/**
	 * Statements are logged here; showSql controls this everywhere except count, which always
	 * logs.
	 */
	protected Log logger = LogFactory.getLog(getClass());
	protected Connection conn;
	/**
	 * Shared by all methods: each call assigns a fresh statement here and closes it in its finally
	 * block, so two queries must not overlap on one instance.
	 */
	protected PreparedStatement ps;
	protected boolean showSql = true;
	/**
	 * Entity type that the finders instantiate and whose table they query; update and save use the
	 * runtime class of their argument instead.
	 */
	protected Class<T> clz;
	
	public AbsQueryBuidler(Connection conn, Class<T> clz) {
		this.conn = conn;
		this.clz = clz;
	}

	public int update(T obj) throws Exception {
		Class<?> clazz = obj.getClass();
		String tableName = AnnotationUtils.getTableName(obj.getClass());
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(String.format("update %s set ", tableName));

		Field fieldId = null;
		String columnIdName = "";
		List<Object> values = new ArrayList<Object>();

		Field[] fields = clazz.getDeclaredFields();

		// Placeholders and values are appended together in declared-field order, so each ? lines
		// up with its value; fields whose column name resolves to null are skipped.
		for (Field field : fields) {
			ID id = field.getAnnotation(ID.class);
			if (id != null) {
				fieldId = field;
				columnIdName = AnnotationUtils.getColumnName(field);
			} else {
				SkipUpdatable skipUpdatable = field.getAnnotation(SkipUpdatable.class);
				if (skipUpdatable == null) {
					String columnName = AnnotationUtils.getColumnName(field);
					if (columnName != null) {
						queryBuilder.append(String.format(" %s = ? ,", columnName));
						values.add(PropertyUtils.getProperty(obj, field.getName()));
					}
				}
			}
		}

		// The ID value goes last because its ? is the one in the WHERE clause appended below.
		// Example: fields id(@ID), name, age give "update t set  name = ? , age = ?  where id = ?
		// " bound to [name, age, id].
		values.add(fieldId == null ? 0 : PropertyUtils.getProperty(obj, fieldId.getName()));

		String queryString = queryBuilder.toString();
		// Cuts the trailing comma left by the last " col = ? ," fragment.
		queryString = queryString.substring(0, queryString.length() - 1);
		queryString += String.format(" where %s = ? ", columnIdName);

		if (showSql) {
			logger.info("[X-PERSISTENCE] QUERY STRING -> " + queryString);
		}

		int rowUpdatedNumber = 0;
		try {

			ps = conn.prepareStatement(queryString);

			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}

			rowUpdatedNumber = ps.executeUpdate();
		} finally {
			close(ps);
		}

		return rowUpdatedNumber;
	}

	/**
	 * Loads every row of clz's table; an empty table gives an empty list.
	 */
	public List<T> findAll() throws Exception {
		String tableName = AnnotationUtils.getTableName(clz);
		List<T> list = null;
		String queryString = String.format("select * from %s ", tableName);
		
		if (showSql) {
			logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", queryString));
		}
		
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(queryString);
			rs = ps.executeQuery();
			list = getList(rs, clz);
		}finally {
			close(rs);
			close(ps);
		}
		
		return list;
	}

	/**
	 * Runs a count query and then a page query with the same specification text and values, writes
	 * the page bounds into pageable, and returns pageable together with the rows. An index below 1
	 * becomes 1 and a size below 1 becomes 50.
	 */
	public PagingData<List<T>> findAll(Specification specification, Pageable pageable) throws Exception {
		int page_idx = pageable.getIndex();
		int page_size = pageable.getSize();
		if (page_idx < 1) {
			page_idx = 1;
		}
		if (page_size < 1) {
			page_size = 50;
		}
		String tableName = AnnotationUtils.getTableName(clz);
		List<T> list = null;
		// "where 1=1" is already a complete condition, so specification text can be appended
		// directly, or nothing at all.
		StringBuilder queryString = new StringBuilder(String.format("select * from %s where 1=1 ", tableName));
		String spec = "";
		List<Object> values = new ArrayList<Object>();
		if (specification != null) {
			// This method uses build() where the unpaged finders use getQueryString(); the linked
			// values bind in list order to both queries.
			spec = specification.build();
			values.addAll(specification.getLinkedValue());
		}
		String sqlCount = String.format("select count(1) total_record from %s where 1=1 ", tableName);
		sqlCount += spec;
		int index = 1;
		ResultSet rsCount = null;
		int total_record = 0;
		try {
			if (showSql) {
				logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sqlCount));
			}

			ps = conn.prepareStatement(sqlCount);
			for (Object v : values) {
				ps.setObject(index++, v);
			}
			rsCount = ps.executeQuery();
			// Only the first row is read; a count query returns a single row.
			while (rsCount.next()) {
				total_record = rsCount.getInt("total_record");
				break;
			}
		} finally {
			close(rsCount);
			close(ps);
		}

		// Example: 120 records, size 50, index 3 give total_page ceil(2.4) = 3, begin 101 and,
		// because 151 > 120, end 120. Index 1 gives begin 1 and end 50. With no records, all three
		// are 0.
		int total_page = (int) Math.ceil((double) total_record / (double) page_size);
		int begin_idx = 0;
		int end_idx = 0;
		if (total_record != 0) {
			begin_idx = ((page_idx - 1) * page_size) + 1;
		}
		if (begin_idx + page_size > total_record) {
			end_idx = total_record;
		} else {
			end_idx = begin_idx + page_size - 1;
		}
		pageable.setBegin_index(begin_idx);
		pageable.setEnd_index(end_idx);
		pageable.setTotal_page(total_page);
		pageable.setTotal_record(total_record);
		queryString.append(spec);
		StringBuilder sqlSelectSb = new StringBuilder(queryString.toString());

		String sqlSelect = sqlSelectSb.toString();
		if (pageable.getSorter() != null && !pageable.getSorter().isEmpty()) {
			sqlSelectSb.append(" order by ");
			// Sorter entries go into the SQL exactly as given, then the final comma is cut off.
			pageable.getSorter().forEach(s -> sqlSelectSb.append(s).append(","));
			sqlSelect = sqlSelectSb.substring(0, sqlSelectSb.length() - 1);
		}

		// Standard OFFSET/FETCH paging. Its two placeholders follow all specification values, so
		// the offset ((page_idx - 1) * page_size, which is 100 for index 3 and size 50) and the
		// size are appended last.
		sqlSelect += " offset ? rows fetch next ? rows only";
		values.add((page_idx - 1) * page_size);
		values.add(page_size);

		index = 1;
		ResultSet rs = null;
		try {
			if (showSql) {
				logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sqlSelect));
			}
			ps = conn.prepareStatement(sqlSelect);
			for (Object v : values) {
				ps.setObject(index++, v);
			}
			rs = ps.executeQuery();
			list = getList(rs, clz);
		} finally {
			close(rs);
			close(ps);
		}

		PagingData<List<T>> pagingData = new PagingData<List<T>>();
		pagingData.setPageable(pageable);
		pagingData.setData(list);

		return pagingData;
	}

	/**
	 * Unpaged, unsorted query; a null specification selects the whole table.
	 */
	public List<T> findAll(Specification specification) throws Exception {
		List<T> list = null;
		String tblName = AnnotationUtils.getTableName(clz);
		ResultSet rs = null;
		List<Object> values = null;
		try {
			String sql = String.format("SELECT * FROM %s WHERE 1=1", tblName);
			if (specification != null) {
				sql += specification.getQueryString();
				values = specification.getLinkedValue();
			}

			if (showSql) {
				logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sql));
			}

			ps = conn.prepareStatement(sql);
			int i = 1;
			if (values != null) {
				for (Object value : values) {
					ps.setObject(i++, value);
				}
			}

			rs = ps.executeQuery();
			list = getList(rs, clz);
		} finally {
			close(rs);
			close(ps);
		}

		return list;
	}
	
	/**
	 * Same as the previous finder, plus an ORDER BY built from the sorter entries when the list is
	 * non-empty.
	 */
	public List<T> findAll(Specification specification,List<String> sorter) throws Exception {
		List<T> list = null;
		String tblName = AnnotationUtils.getTableName(clz);
		ResultSet rs = null;
		List<Object> values = null;
		try {
			StringBuilder sqlSb = new StringBuilder(String.format("SELECT * FROM %s WHERE 1=1", tblName));
			if (specification != null) {
				sqlSb.append(specification.getQueryString());
				values = specification.getLinkedValue();
			}
			boolean sorted = sorter != null && !sorter.isEmpty();
			if (sorted) {
				sqlSb.append(" order by ");
				sorter.forEach(s -> sqlSb.append(s).append(","));
			}
			// drop the trailing comma of the order by list
			String sql = sorted ? sqlSb.substring(0, sqlSb.length() - 1) : sqlSb.toString();
			if (showSql) {
				logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sql));
			}

			ps = conn.prepareStatement(sql);
			int i = 1;
			if (values != null) {
				for (Object value : values) {
					ps.setObject(i++, value);
				}
			}

			rs = ps.executeQuery();
			list = getList(rs, clz);
		} finally {
			close(rs);
			close(ps);
		}

		return list;
	}

	/**
	 * Builds a new X with its no-arg constructor for each row. For each result column, it scans
	 * the declared fields, keeps the last one whose resolved column name equals the trimmed column
	 * name, and writes the value by reflection. Columns with no matching field are ignored, and a
	 * null ResultSet gives an empty list.
	 */
	public <X> List<X> getList(ResultSet rs, Class<X> clazz) throws Exception {
		List<X> list = new ArrayList<X>();
		if (rs == null) {return list;}
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		X t = null;
		while (rs.next()) {
			t = clazz.newInstance();
			for (int i = 0; i < columnCount; i++) {
				String columnName = metaData.getColumnName(i + 1).trim();
				Field[] fields = clazz.getDeclaredFields();
				Field field = null;
				for (Field f : fields) {
					String fieldName = AnnotationUtils.getColumnName(f);
					if (fieldName != null && fieldName.equals(columnName)) {
						field = f;
					}
				}
				if (field != null) {
					boolean isAccessible = field.isAccessible();
					field.setAccessible(true);
					Object value = rs.getObject(columnName);
					// A primitive field takes the boxed value, which Field.set unwraps. Any other
					// field goes through Class.cast, which throws ClassCastException when the
					// driver's Java type differs from the field type.
					field.set(t, field.getType().isPrimitive() ? value : field.getType().cast(value));
					// Restores the earlier accessibility flag, leaving the field as it was found.
					field.setAccessible(isAccessible);
				}
			}
			list.add(t);
		}

		return list;
	}

	/**
	 * Implemented per dialect: saveRetuning passes either one column name or an empty array and
	 * uses only the first element returned.
	 */
	public abstract List<Object> saveRetuningList(T obj, String[] returningColumns) throws Exception;

	/**
	 * Returns the first returned value, or null when the list is null or empty.
	 */
	public Object saveRetuning(T obj, String returningColumn) throws Exception {
		List<Object> objects = null;
		if (returningColumn != null) {
			objects = saveRetuningList(obj, new String[] { returningColumn });
		} else {
			objects = saveRetuningList(obj, new String[] {});
		}

		return objects != null && !objects.isEmpty() ? objects.get(0) : null;
	}

	public Long save(T obj) throws Exception {
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		Field field = Arrays.stream(fields).filter(f -> f.getAnnotation(ID.class) != null).findFirst().orElse(null);
		if (field != null) {
			return ((BigDecimal) saveRetuning(obj, field.getAnnotation(Column.class).name())).longValue();
		} else {
			return (Long) saveRetuning(obj, null);
		}
	}

	/**
	 * Null-safe close that prints and swallows errors, so cleanup in finally never replaces the
	 * exception thrown by the statement itself.
	 */
	public void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void close(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null specification is rejected up front, so a bare "where 1=1" that would delete every row
	 * never reaches the database.
	 */
	public int delete(Specification specification) throws Exception {
		if (specification == null) {
			throw new NullPointerException("Specification is null !!!");
		}
		int deleteRows = 0;
		try {
			String sql = String.format("delete from %s where 1=1 ", AnnotationUtils.getTableName(clz));
			sql += specification.getQueryString();
			if (showSql) {
				logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sql));
			}
			ps = conn.prepareStatement(sql);
			int i = 1;
			for (Object o : specification.getLinkedValue()) {
				ps.setObject(i++, o);
			}
			deleteRows = ps.executeUpdate();
		} finally {
			close(ps);
		}
		return deleteRows;
	}

	/**
	 * Fetches and maps every matching row, then returns only the first one, or null when nothing
	 * matches.
	 */
	public T findFirst(Specification specification,List<String> sorter) throws Exception {
		List<T> list = findAll(specification,sorter);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
	
	public T findFirst() throws Exception {
		List<T> list = findAll();
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
	
	public T findFirst(Specification specification) throws Exception {
		List<T> list = findAll(specification);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * Counts matching rows, binding the specification's linked values in order; returns 0 if no
	 * row comes back.
	 */
	public long count(Specification specification) throws Exception {
		long count = 0;
		String sql = String.format("select count(1) c from %s where 1=1",AnnotationUtils.getTableName(clz));
		if (specification != null) {
			sql += specification.getQueryString();
		}
		
		logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", sql));
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			if (specification != null) {
				int i = 1;
				for (Object v : specification.getLinkedValue()) {
					ps.setObject(i++, v);
				}
			}
			
			rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				count = rs.getLong("c");
			}
		}finally {
			close(rs);
			close(ps);
		}
		return count;
	}
	
	/**
	 * A null specification counts the whole table.
	 */
	public long count() throws Exception {
		return count(null);
	}
}
