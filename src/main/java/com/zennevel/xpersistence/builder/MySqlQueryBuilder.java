/*
 * MySQL dialect of the builder. It builds INSERT statements from the non-ID, non-@SkipInsertable
 * mapped fields and reads back generated keys. save goes through saveRetuning into
 * saveRetuningList and expects a BigInteger key, and paging uses "limit offset,count" in place of
 * OFFSET/FETCH.
 */
package com.zennevel.xpersistence.builder;

import com.zennevel.xpersistence.annotation.Column;
import com.zennevel.xpersistence.annotation.ID;
import com.zennevel.xpersistence.annotation.SkipInsertable;
import com.zennevel.xpersistence.processor.AnnotationUtils;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public class MySqlQueryBuilder<T> extends AbsQueryBuidler<T> {

	public MySqlQueryBuilder(Connection conn, Class<T> clz) {
		super(conn, clz);
	}

	@Override
	public List<Object> saveRetuningList(T obj, String[] returningColumns) throws Exception {
		Class<?> clazz = obj.getClass();
		String tableName = AnnotationUtils.getTableName(obj.getClass());
		StringBuilder queryHeaderStringBuilder = new StringBuilder();
		queryHeaderStringBuilder.append(String.format("insert into %s (", tableName));

		StringBuilder queryBodyStringBuilder = new StringBuilder();
		queryBodyStringBuilder.append("values (");

		List<Object> values = new ArrayList<Object>();
		Field[] fields = clazz.getDeclaredFields();

		for (Field field : fields) {
			ID id = field.getAnnotation(ID.class);
			// The ID column is never inserted; its value comes back only through generated keys,
			// when save asks for it.
			if (id == null) {
				SkipInsertable skipInsert = field.getAnnotation(SkipInsertable.class);
				if (skipInsert == null) {
					String columnName = AnnotationUtils.getColumnName(field);
					if (columnName != null) {
						queryHeaderStringBuilder.append(String.format("%s,", columnName));
						queryBodyStringBuilder.append("?,");
						values.add(PropertyUtils.getProperty(obj, field.getName()));
					}
				}
			}
		}

		String queryHeaderString = queryHeaderStringBuilder.toString();
		String queryBodyString = queryBodyStringBuilder.toString();

		// Cuts the trailing comma before closing each list. Example: columns name and age give
		// "insert into t (name,age) values (?,?)".
		queryHeaderString = String.format("%s) ", queryHeaderString.substring(0, queryHeaderString.length() - 1));
		queryBodyString = String.format("%s)", queryBodyString.substring(0, queryBodyString.length() - 1));
		String queryString = queryHeaderString + queryBodyString;

		if (showSql) {
			logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", queryString));
		}

		List<Object> objs = new ArrayList<Object>();
		try {
			// Column names go to prepareStatement only when some are requested, which is what
			// makes generated keys available afterwards.
			if (returningColumns.length > 0) {
				ps = conn.prepareStatement(queryString, returningColumns);
			} else {
				ps = conn.prepareStatement(queryString);
			}

			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}

			ps.executeUpdate();

			// Only the first generated-key row is read, and its columns are taken by position, one
			// per requested name.
			ResultSet rs = returningColumns.length > 0 ? ps.getGeneratedKeys() : null;
			try {
				if (rs != null && rs.next()) {
					for (int i = 0; i < returningColumns.length; i++) {
						objs.add(rs.getObject(i + 1));
					}
				}
			} finally {
				close(rs);
			}
		} finally {
			close(ps);
		}

		return objs;
	}
	
	@Override
	public Long save(T obj) throws Exception {
		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		Field field = Arrays.stream(fields)
				.filter(f -> f.getAnnotation(ID.class) != null)
				.findFirst().orElse(null);
		if(field != null) {
			return ((BigInteger)saveRetuning(obj, field.getAnnotation(Column.class).name())).longValue();		
		}else {
			return (Long)saveRetuning(obj, null);
		}
	}
	
	@Override
	public PagingData<List<T>> findAll(Specification specification,Pageable pageable) throws Exception{
		int page_idx = pageable.getIndex();
		int page_size = pageable.getSize();
		if(page_idx < 1) {page_idx = 1;}
		if(page_size < 1) {page_size = 50;}
		String tableName = AnnotationUtils.getTableName(clz);
		List<T> list = null;
		StringBuilder queryString = new StringBuilder(String.format("select * from %s where 1=1 ", tableName));
		String spec = "";
		List<Object> values = new ArrayList<Object>();
		if(specification != null) {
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
			while (rsCount.next()) {
				total_record = rsCount.getInt("total_record");
				break;
			}			
		}finally {
			close(rsCount);
			close(ps);
		}
		
		// Example: 45 records, size 20, index 3 give 3 pages, begin 41 and, because 61 > 45, end
		// 45.
		int total_page = (int) Math.ceil((double)total_record / (double)page_size);
		int begin_idx = 0;
		int end_idx = 0;
		if(total_record != 0) {
			begin_idx = ((page_idx - 1) * page_size) + 1;
		}
		if(begin_idx + page_size > total_record) {
			end_idx = total_record;
		}else {
			end_idx = begin_idx + page_size - 1;
		}
		pageable.setBegin_index(begin_idx);
		pageable.setEnd_index(end_idx);
		pageable.setTotal_page(total_page);
		pageable.setTotal_record(total_record);
		queryString.append(spec);
		StringBuilder sqlSelectSb = new StringBuilder(queryString.toString());
		
		String sqlSelect = sqlSelectSb.toString();
		if(pageable.getSorter() != null && !pageable.getSorter().isEmpty()) {
			sqlSelectSb.append(" order by ");
			pageable.getSorter().forEach(s -> sqlSelectSb.append(s).append(","));
			sqlSelect = sqlSelectSb.substring(0, sqlSelectSb.length() - 1);
		}
		
		// In "limit ?,?" the first placeholder is the number of rows to skip, (page_idx - 1) *
		// page_size (40 for index 3 and size 20), and the second is the page size. Both bind after
		// the specification values.
		sqlSelect += " limit ?,? ";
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
}
