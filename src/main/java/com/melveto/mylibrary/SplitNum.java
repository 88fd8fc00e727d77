package com.melveto.mylibrary;

public class SplitNum {
	// 100 and above are written as a letter (A = 10x) followed by the last digit
	public static String split_num(int sn) {
		int i = sn/10;
		if(i<1){
			return "0"+sn;
		}
		if(i<10){
			return ""+sn;
		}
		i += 65;
		// Example: 123 gives 'C3', since 12+65-10 is 'C', followed by the last digit.
		String ret = "" + (char) (i-10) + String.valueOf(sn%10);
		return ret;
	}

	public static int toInt(String split_num) {
		if(split_num == null){
			return 0;
		}
		
		try{
			if(split_num.length()>1){
				char c = split_num.charAt(0);
				if(c<65||c>90){
					return Integer.parseInt(split_num);	
				}
				else{
					// Example: 'C3' gives 2*10+100+3 = 123. Null or unparseable text gives 0.
					return (c-65)*10 + 100 + Integer.parseInt(split_num.substring(1));
				}
			}
			else{
				return Integer.parseInt(split_num);
			}
		}catch(Exception e ){
			return 0;
		}
	}
}
