/*
 * Builds objects from query rows by reflection: each public method named set plus a column name,
 * compared case-insensitively, gets that column's value from the cursor's current row. The row
 * methods first build a ColumnNames map from lower-cased column name to index, then for each row
 * create an instance with the no-argument constructor, match setters, and let invoke convert the
 * value to the setter's first parameter type. Callers must place the cursor on a row first; the
 * list methods read it and then advance with moveToNext. The checked reflection exceptions are
 * swallowed and turn into null or a shorter list.
 */
package com.melveto.mylibrary.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ObjectFactory {

	private ObjectFactory() {}

	/**
	 * Used to reach the private helpers and the inner class ColumnNames, which needs an enclosing
	 * ObjectFactory instance.
	 */
	private static ObjectFactory INSTANCE = new ObjectFactory();

	/**
	 * Creates an instance of the named class, or returns null on failure.
	 */
	public static <T> T newInstance(String claz) {
		try {
			return (T) Class.forName(claz).newInstance();
		} catch (Throwable e) {
			return null;
		}
	}

	public static <T> T newInstance(String clazz, Class<?>[] arguType,
			Object[] args) {
		try {
			// getConstructor finds only a public constructor whose parameter types match arguType
			// exactly; args are passed in that order, and any failure gives null.
			return (T) Class.forName(clazz).getConstructor(arguType)
					.newInstance(args);
		} catch (Throwable e) {
			return null;
		}
	}

	public static <T> T resultSet2DTO(Class<T> className, String fieldName,
			Cursor resultSet) {
		try {
			Class<?> clazz = Class.forName(className.getName());
			// fieldName is a prefix after set: with null or empty, setTitle maps to column title;
			// with Msg, "setMsgTitle".substring(0, 6) equals setMsg, and the rest, Title, maps to
			// column title.
			fieldName = (fieldName == null ? "" : fieldName);
			Object obj = clazz.newInstance();
			Method[] methods = clazz.getMethods();
			ColumnNames columns = INSTANCE.getColumnsNames(resultSet);
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();
				// The length check needs at least one character after the prefix, so a method
				// named just set is skipped and substring cannot run past the end of the name.
				if (!(methodName instanceof String) || fieldName == null
						|| (methodName.length() <= (fieldName.length() + 3))
						|| !("set" + fieldName).equals(methodName
								.substring(0, fieldName.length() + 3)))
					continue;
				// get lower-cases its key, so setImg_url finds column img_url; a setter with no
				// matching column gets -1 and is not called.
				int index = columns.get(methodName.substring(fieldName.length()
						+ 3));
				if (index > -1) {
					// Only the first parameter type steers the conversion; a setter of a type that
					// invoke does not handle is never called.
					Class[] argus = methods[i].getParameterTypes();
					INSTANCE.invoke(methods[i], obj, index, resultSet, argus[0]);
				}
			}
			columns.clear();
			return (T) obj;
		} catch (ClassNotFoundException e) {} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (InstantiationException e) {}
		return null;
	}

	public static <T> ArrayList<T> resultSet2DTOList(Class<T> className,
			String fieldName, Cursor rset) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			Class<?> clazz = Class.forName(className.getName());
			fieldName = (fieldName == null ? "" : fieldName);
			Method[] methods = clazz.getMethods();
			ColumnNames columns = INSTANCE.getColumnsNames(rset);
			// The do-while reads the current row before its first moveToNext, so the cursor must
			// already be on a row; the loop ends when moveToNext reports no further row.
			do {
				Object obj = clazz.newInstance();
				for (int i = 0; i < methods.length; i++) {
					String methodName = methods[i].getName();
					if (!(methodName instanceof String)
							|| fieldName == null
							|| (methodName.length() <= (fieldName.length() + 3))
							|| !("set" + fieldName).equals(methodName
									.substring(0, fieldName.length() + 3)))
						continue;
					int index = columns.get(methodName.substring(fieldName
							.length() + 3));
					if (index > -1) {
						Class[] argus = methods[i].getParameterTypes();
						INSTANCE.invoke(methods[i], obj, index, rset, argus[0]);
					}
				}
				list.add((T) obj);
			} while (rset.moveToNext());
			columns.clear();
		} catch (ClassNotFoundException e) {} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (InstantiationException e) {}
		// If an exception is swallowed partway, the objects built up to that point are returned.
		return list;
	}

	public static <T> ArrayList<T> resultSet2DTOList(Class<T> className,
			String fieldName, Cursor rset, int startIndex, int endIndex) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			Class<?> clazz = Class.forName(className.getName());
			fieldName = (fieldName == null ? "" : fieldName);
			Method[] methods = clazz.getMethods();
			ColumnNames columns = INSTANCE.getColumnsNames(rset);
			// index counts rows from 1 starting at the cursor's current row, and rows outside
			// startIndex to endIndex are stepped over without building objects. With startIndex 3
			// and endIndex 4, rows 1 and 2 are passed, rows 3 and 4 become objects, and index 5
			// ends the loop.
			int index = 1;
			do {
				if (index >= startIndex && index <= endIndex) {
					Object obj = clazz.newInstance();
					for (int i = 0; i < methods.length; i++) {
						String methodName = methods[i].getName();
						if (!(methodName instanceof String)
								|| fieldName == null
								|| (methodName.length() <= (fieldName.length() + 3))
								|| !("set" + fieldName).equals(methodName
										.substring(0, fieldName.length() + 3)))
							continue;
						int field = columns.get(methodName
								.substring(fieldName.length() + 3));
						if (field > -1) {
							Class[] argus = methods[i].getParameterTypes();
							INSTANCE.invoke(methods[i], obj, field, rset,
									argus[0]);
						}
					}
					list.add((T) obj);
				}
				index++;
			} while (index <= endIndex && rset.moveToNext());
			columns.clear();
		} catch (ClassNotFoundException e) {} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (InstantiationException e) {}
		return list;
	}

	/**
	 * Same mapping for a JDBC ResultSet, whose 1-based indexes come from the ResultSet version of
	 * getColumnsNames, with boolean and date and time types added.
	 */
	private Object invoke(Method methods, Object obj, int index, ResultSet rset,
			Class<?> argu) throws IllegalAccessException,
			InvocationTargetException, SQLException {
		if (String.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getString(index));
		} else if (int.class.getName().equals(argu.getName())) {
			Integer i;
			try {
				// The column text is parsed first; if it is not a valid integer, getInt is tried,
				// and 0 is used if that also throws NumberFormatException.
				i = new Integer(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getInt(index);
				} catch (NumberFormatException e2) {
					i = 0;
				}
			}
			return methods.invoke(obj, i);
		} else if (double.class.getName().equals(argu.getName())) {
			Double i;
			try {
				i = new Double(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getDouble(index);
				} catch (NumberFormatException e2) {
					i = 0.0;
				}
			}
			return methods.invoke(obj, i);
		} else if (long.class.getName().equals(argu.getName())) {
			Long i;
			try {
				i = new Long(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getLong(index);
				} catch (NumberFormatException e2) {
					i = 0L;
				}
			}
			return methods.invoke(obj, i);
		} else if (boolean.class.getName().equals(argu.getName())) {
			Boolean b;
			try {
				// new Boolean(String) gives true only for the text true in any letter case and
				// false for anything else, including null.
				b = new Boolean(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					b = rset.getBoolean(index);
				} catch (NumberFormatException e2) {
					b = false;
				}
			}
			return methods.invoke(obj, b);
		} else if (Date.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getDate(index));
		} else if (java.sql.Date.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getDate(index));
		} else if (Time.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getTime(index));
		} else if (Timestamp.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getTimestamp(index));
		}
		return null;
	}

	/**
	 * JDBC columns are numbered from 1, so indexes here start at 1, and each column's Java class
	 * name is kept as well.
	 */
	private ColumnNames getColumnsNames(ResultSet rset) throws SQLException {
		ColumnNames columns = new ColumnNames();
		ResultSetMetaData rsmd = rset.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			columns.put(rsmd.getColumnLabel(i), i, rsmd.getColumnClassName(i));
		}
		return columns;
	}

	/**
	 * Cursor columns are numbered from 0; the class name is recorded as String because a Cursor
	 * gives only names here.
	 */
	private ColumnNames getColumnsNames(Cursor rset) {
		ColumnNames columns = new ColumnNames();
		String[] columnNames = rset.getColumnNames();
		for (int i = 0; i < columnNames.length; i++) {
			columns.put(columnNames[i], i, "String");
		}
		return columns;
	}

	/**
	 * Converts the cursor column for String, int, double and long setters; for any other parameter
	 * type the setter is not called and null is returned.
	 */
	private Object invoke(Method methods, Object obj, int index, Cursor rset,
			Class<?> argu) throws IllegalAccessException,
			InvocationTargetException, SQLiteException {
		if (String.class.getName().equals(argu.getName())) {
			return methods.invoke(obj, rset.getString(index));
		} else if (int.class.getName().equals(argu.getName())) {
			Integer i;
			try {
				// For a NULL column getString gives null, Integer parsing then throws
				// NumberFormatException, and the value falls back to getInt.
				i = new Integer(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getInt(index);
				} catch (NumberFormatException e2) {
					i = 0;
				}
			}
			return methods.invoke(obj, i);
		} else if (double.class.getName().equals(argu.getName())) {
			Double i;
			try {
				i = new Double(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getDouble(index);
				} catch (NumberFormatException e2) {
					i = 0.0;
				}
			}
			return methods.invoke(obj, i);
		} else if (long.class.getName().equals(argu.getName())) {
			Long i;
			try {
				i = new Long(rset.getString(index));
			} catch (NumberFormatException e1) {
				try {
					i = rset.getLong(index);
				} catch (NumberFormatException e2) {
					i = 0l;
				}
			}
			return methods.invoke(obj, i);
		}
		return null;
	}

	/**
	 * Keys are lower-cased on both put and get, so names that differ only in case share one entry
	 * and the last put index wins.
	 */
	private class ColumnNames {
		private Map<String, MetaInfo> map = new HashMap<String, MetaInfo>();

		public void clear() {
			map.clear();
		}

		/**
		 * Returns -1 for a null or unknown name, which callers treat as no matching column.
		 */
		public int get(String key) {
			if (key != null && map.containsKey(key.toLowerCase())) {
				return map.get(key.toLowerCase()).getIndex();
			}
			return -1;
		}

		public void put(String key, int index, String className) {
			if (key != null) {
				MetaInfo info = new MetaInfo(index, className);
				this.map.put(key.toLowerCase(), info);
			}
		}

		public void remove(String key) {
			if (key != null) {
				this.map.remove(key.toLowerCase());
			}
		}

		public int size() {
			return this.map.size();
		}

		/**
		 * Pairs a column's index with its class name; lookups read only the index.
		 */
		private class MetaInfo {
			private String className;
			private int index;

			private MetaInfo(int index, String className) {
				this.index = index;
				this.className = className;
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}

			public String getClassName() {
				return className;
			}

			public void setClassName(String className) {
				this.className = className;
			}
		}
	}
}
