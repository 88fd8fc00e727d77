/*
 * Holds an ordered list of outline items that callers append to one at a time and read back
 * through the live list.
 */
package com.melveto.pdf;

import java.util.ArrayList;

public class OutLine {
	private ArrayList<OutLineItem> datas = new ArrayList<OutLineItem>();

	public ArrayList<OutLineItem> getDatas() {
		return datas;
	}
	
	public void addOutLineItem(OutLineItem item) {
		datas.add(item);
	}
}
