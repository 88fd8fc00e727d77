/*
 * Holds one series for a user as parsed from a JSON object: a DownloadDTO summarising the series,
 * plus the list of SeriesDTO entries for its books. setSeriesInfo must run before getFirst or
 * getList return anything, since both are null until then.
 */
package com.melveto.mylibrary;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SeriesDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesInfo {
	private String user_num;
	private String series_num;
	private DownloadDTO first;
	private ArrayList<SeriesDTO> list;
	
	public SeriesInfo(String user_num, String series_num) {
		this.user_num = user_num;
		this.series_num = series_num;
	}
	
	/**
	 * first takes its book_num, split_num, file_type and name from the entry with the smallest
	 * series_count. On a tie the earlier entry wins because the comparison is strict, and with an
	 * empty book array these fields stay unset. A missing key makes getString throw JSONException.
	 */
	public void setSeriesInfo(JSONObject jobj) throws JSONException {
		first = makeDownloadSeries(jobj);
		first.setUser_num(user_num);
		first.setSeries_num(series_num);
		
		JSONArray jarr = jobj.getJSONArray("book");
		SeriesDTO min = null;
		list = new ArrayList<>();
		for (int i = 0; i < jarr.length(); i++) {
			SeriesDTO temp = makeSeries(jarr.getJSONObject(i));
			if (min == null) {
				min = temp;
			} else if(min.getSeries_count() > temp.getSeries_count()) {
				min = temp;
			}
			list.add(temp);
		}
		
		if (min != null) {
			first.setBook_num(min.getBook_num());
			first.setSplit_num(min.getSplit_num());
			first.setFile_type(min.getFile_type());
			first.setName(min.getSplit_name());
		}
	}
	
	private DownloadDTO makeDownloadSeries(JSONObject jobj) throws JSONException {
		DownloadDTO obj = new DownloadDTO();
		obj.setService_type(ServiceType.B2C_SERIES);
		
		obj.setTitle(jobj.getString("name"));
		obj.setComplete_yn(jobj.getString("complete_yn").equals("Y")?1:0);
		
		return obj;
	}
	
	private SeriesDTO makeSeries(JSONObject jobj) throws JSONException {
		SeriesDTO obj = new SeriesDTO();
		
		// Blank counts are skipped, leaving the DTO's default; non-numeric ones make parseInt
		// throw.
		String value = jobj.getString("series_count");
		if(null != value && !"".equals(value.trim()))
			obj.setSeries_count(Integer.parseInt(value));
		
		value = jobj.getString("aud_count");
		if(null != value && !"".equals(value.trim()))
			obj.setAud_count(Integer.parseInt(value));
		
		obj.setUser_num(user_num);
		obj.setBook_num(jobj.getString("book_num"));
		obj.setSplit_num(jobj.getString("split_num"));
		obj.setFile_type(jobj.getString("file_type"));
		obj.setTitle(jobj.getString("title"));
		obj.setSplit_name(jobj.getString("split_name"));
		
		return obj;
	}

	public String getSeries_num() {
		return series_num;
	}

	public DownloadDTO getFirst() {
		return first;
	}

	public ArrayList<SeriesDTO> getList() {
		return list;
	}

	/**
	 * Returns an empty list before setSeriesInfo has run.
	 */
	public ArrayList<String> getBooknumList(){
		ArrayList<String> result = new ArrayList<String>();
		if(null == list)
			return result;
		
		for(SeriesDTO dto : list) {
			result.add(dto.getBook_num());
		}
		return result;
	}
	
	/**
	 * Two series are equal when series_num matches, whatever their user_num; hashCode throws on a
	 * null series_num.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof SeriesInfo) {
			result = ((SeriesInfo)o).series_num.equals(series_num);
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return series_num.hashCode();
	}
}
