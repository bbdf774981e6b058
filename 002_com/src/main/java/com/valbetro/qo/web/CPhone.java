/*
 * Masks a phone number by replacing the 2 to 4 digits before its last four with a code of the same
 * length, wrapped in asterisks, and turns such a masked number back into the real one. init fills
 * three pairs of static tables by encrypting every 5-, 4- and 3-digit string with Crypt and
 * keeping digits of the ciphertext as the code. toCPhone looks a code up from the hidden digits
 * plus the last digit, and toPhone uses the reverse lists to restore them. Both rely on the tables
 * being built first, and saveMappingsToDb writes the same tables to a database.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CPhone{
  /**
   * Every input string in ascending order ("00000" to "99999" here), filled by the matching build
   * method and read by saveMappingsToDb to insert rows in that order.
   */
  static ArrayList bit5List = new ArrayList();
	static ArrayList bit4List = new ArrayList();
	static ArrayList bit3List = new ArrayList();

	/**
	 * Maps each 5-character key (4 hidden digits followed by the number's last digit) to its
	 * 4-digit code.
	 */
	static HashMap bit5ToBit4Map = new HashMap();
	/**
	 * Reverse of bit5ToBit4Map: code to the list of keys that share it, at most 10, with no two
	 * keys ending in the same digit, so the last digit picks exactly one.
	 */
	static HashMap bit4Map = new HashMap();
	static HashMap bit4ToBit3Map = new HashMap();
	static HashMap bit3Map = new HashMap();
    /**
     * Same pairing one size down: 3-character keys to 2-digit codes, with bit2Map as the reverse
     * lists.
     */
    static HashMap bit3ToBit2Map = new HashMap();
	static HashMap bit2Map = new HashMap();
	
	static DoService dbService = new DoService();
	static QueryService queryService = new QueryService();
	/**
	 * One response object is reused for every insert in saveMappingsToDb.
	 */
	static DoResponseI dbResponse = new DoResponse();
	
	static Logger logger = Logger.getLogger(CPhone.class.getName());
	  
	/**
	 * Must run before toCPhone or toPhone, otherwise the maps are empty and both return their
	 * input unchanged; each builder clears and refills its shared static tables.
	 */
	public static int init(){
		buildBit5Table();
		buildBit4Table();
		buildBit3Table();	
		
		return 0;
	}
	
	/**
	  * 是否是虚拟手机号码
	  */
	public static boolean isCPhone(String cphone){
		// The input must start with a digit.
		if(cphone == null || cphone.length() == 0) return false;
		if(!Character.isDigit(cphone.charAt(0))) return false;
		
		int len = cphone.length();
		int startPos = cphone.indexOf("*");
		int endPos = cphone.lastIndexOf("*");
		// Requires two different asterisks, the last one followed by exactly four characters, and
		// a code of 4, 3 or 2 characters between them; for "138*abcd*5678" the length is 13, the
		// first asterisk is at 3 = 13-10 and the last is at 8 = 13-5, so the result is true.
		if(startPos != endPos && endPos == (len-5)
				&&
				(startPos == (len-10) || startPos == (len-9) || startPos == (len-8)) ){ //必须在倒数第10,9,8位上.
			return true;
		}
		else
		   	return false;
	}
	
	/**
	  * 包含非数字字符返回 false;
	  */
	public static boolean isNumberStrict(String value){
        // Blank input is rejected; any other whitespace fails the digit loop, and
        // Character.isDigit also accepts non-ASCII Unicode digits.
        if(value == null || value.trim().length() == 0){
            return false;
        }
        for(int i=0;i<value.length();i++){
            if(Character.isDigit(value.charAt(i))){
                ;
            }
            else
                return false;
        }
        return true;
    }
	
	/**
	 * 转为虚拟号码，如 138*xxxx*5678：末4位前的几位数字按映射表替换并用*包围，末4位保留。
	 * 含非数字字符、不足7位或无对应映射时直接返回原号码 
	 * @param	phone
	 * @return	虚拟号码
	 */
	public static String toCPhone(String phone){
		if(phone == null) return null;
		
		phone = phone.trim();
		
		if(!isNumberStrict(phone)){
			return phone;
		}
		
		int len = phone.length();
		if(len < 7) return phone;
		// Numbers shorter than 12 that ComUtil.isMobile rejects take the landline paths; all
		// others mask the four digits before the last four.
		if(len < 12 
			&& !ComUtil.isMobile(phone)){
			
			if(len >= 9){	//9~11位固定电话
				// The prefix is cut at len-8 whatever the area code length, so it only lines up
				// with the hidden digits when bit has 4 digits.
				String left = phone.substring(0,len-8);
				String end = phone.substring(len-1);
				logger.debug("endStr="+end);
				String areaCode = Mobile.getAreaCode(phone);
				logger.debug("areaCode="+areaCode);
		
				String bit = "";
				// With an area code, every digit between it and the last four is hidden, and only
				// 2, 3 or 4 hidden digits are handled; any other count falls through to return the
				// number unchanged.
				if (areaCode.trim().length() == 0 ) { //无区号
					bit = phone.substring(len-8,len-4);
				} else {	//含区号
					bit = phone.substring(areaCode.length(),len-4);
				}
				logger.debug("bit.len="+bit.length());
		
				int bitLen = bit.length();
				// The key is the hidden digits plus the last digit, which is what lets toPhone
				// choose among keys that share a code.
				if(bitLen == 4){
					String d4 = bit;
					String d1 = (String)bit5ToBit4Map.get(d4+end);
					if(d1 == null) return phone;
					return left+"*"+d1+"*"+phone.substring(len-4);
					
				}else if(bitLen == 3){
					// A 3-digit code keeps the prefix before len-7, so the first asterisk lands
					// where isCPhone expects it (len-7 = new length - 9).
					String d4 = bit;
					String d1 = (String)bit4ToBit3Map.get(d4+end);
					if(d1 == null) return phone;
					return phone.substring(0,len-7)+"*"+d1+"*"+phone.substring(len-4);
					
				}else if(bitLen == 2){
					// A 2-digit code keeps the prefix before len-6, which puts the first asterisk
					// at new length - 8.
					String d4 = bit;
					String d1 = (String)bit3ToBit2Map.get(d4+end);
					if(d1 == null) return phone;
					return phone.substring(0,len-6)+"*"+d1+"*"+phone.substring(len-4);
				}
				return phone;
			}
			
			// For "12345678", bit is "234" and end is "8", so key "2348" is looked up and the
			// result is "1*" + code + "*5678".
			if(len == 8) {	//8位号码
				String end = phone.substring(len-1);
				String bit = phone.substring(len-7,len-4);
				String d4 = bit;
				String d1 = (String)bit4ToBit3Map.get(d4+end);
				if(d1 == null) return phone;
				return phone.substring(0,len-7)+"*"+d1+"*"+phone.substring(len-4);
			}

			// For "1234567", bit is "23" and the key is "237", giving "1*" + two-digit code +
			// "*4567".
			if(len == 7) {	//7位号码
				String end = phone.substring(len-1);
				String bit = phone.substring(len-6,len-4);
				String d4 = bit;
				String d1 = (String)bit3ToBit2Map.get(d4+end);
				if(d1 == null) return phone;
				return phone.substring(0,len-6)+"*"+d1+"*"+phone.substring(len-4);
			}
			
			return phone;
			
		} 
		else {
		    // For "13812345678", bit is "1234" and end is "8", so key "12348" gives "138*" +
		    // four-digit code + "*5678".
		    String end = phone.substring(len-1);
	        String bit = phone.substring(len-8,len-4);
			String d1 = (String)bit5ToBit4Map.get(bit+end);
			if(d1 == null) return phone;
			return phone.substring(0,len-8)+"*"+d1+"*"+phone.substring(len-4);
		}
	}
	
	/**
	  * not CPhone or no mapping: return the trimmed input
	  */ 
	public static String toPhone(String cphone){
		if(cphone == null) return null;
		
		cphone = cphone.trim();
		
		// Anything isCPhone rejects, including an unmasked number, is returned trimmed as it is.
		if(!isCPhone(cphone)) {
			return cphone;			
		}
		
		// The last digit is kept in clear by toCPhone and selects the candidate whose key ends
		// with it.
		String end = cphone.substring(cphone.length()-1);
	
		int startPos = cphone.indexOf("*");
		int endPos = cphone.lastIndexOf("*");
		String bit = cphone.substring(startPos+1,endPos);
		
		ArrayList nums=null;
		int bitlen = bit.length();
		
		// Code lengths 4, 3 and 2 select the reverse table; isCPhone allows no other length.
		if(bitlen == 4){					//4位的映射码
			nums = (ArrayList)bit4Map.get(bit);
		}else if(bitlen == 3){			//3位的映射码
			nums = (ArrayList)bit3Map.get(bit);
		}else if(bitlen == 2){			//2位的映射码
			nums = (ArrayList)bit2Map.get(bit);
		}
		if(nums == null) return cphone;
		
		for(int i=0;i<nums.size();i++){
			String candidate = (String)nums.get(i);
			// Candidates under one code never share a last digit, so at most one matches; dropping
			// that digit gives the original hidden digits.
			if(candidate.endsWith(end)){
				return cphone.substring(0,startPos)+candidate.substring(0,candidate.length()-1)+cphone.substring(endPos+1);
			}
		}
		
		return cphone;
	}
	
	/**
	  *save mapping tables to db.
	  */ 
	static int saveMappingsToDb(){
		
		// Each pair of tables is built on demand, so this can run without init.
		if(bit5ToBit4Map.isEmpty()) buildBit5Table();
		if(bit4ToBit3Map.isEmpty()) buildBit4Table();
		if(bit3ToBit2Map.isEmpty()) buildBit3Table();

		try {
	 	
		  // A single request is reused for all rows; only _statement_ changes between inserts.
		  DoRequestLocal rqt = new DoRequestLocal("do_fastsql"); 
		  rqt.setParameter("action","fastSQL");
		  rqt.setParameter("_db_id_","cphone"); 

    		for(int i=0;i<bit5List.size();i++){  
						
    			String bit5 = (String)bit5List.get(i);
    			String bit4 = (String)bit5ToBit4Map.get(bit5);

    			rqt.setParameter("_log_","0");
    			rqt.setParameter("_statement_","insert into bit5_bit4(bit5,bit4) values('"+bit5+"','"+bit4+"')");
    			dbService.execute(rqt,dbResponse);
			
    		}

    		for(int i=0;i<bit4List.size();i++){  
						
    			String bit4 = (String)bit4List.get(i);
    			String bit3 = (String)bit4ToBit3Map.get(bit4);

    			rqt.setParameter("_log_","0");
    			rqt.setParameter("_statement_","insert into bit4_bit3(bit4,bit3) values('"+bit4+"','"+bit3+"')");
    			dbService.execute(rqt,dbResponse);
			
    		}

       		for(int i=0;i<bit3List.size();i++){  
						
    			String bit3 = (String)bit3List.get(i);
    			String bit2 = (String)bit3ToBit2Map.get(bit3);

    			rqt.setParameter("_log_","0");
    			rqt.setParameter("_statement_","insert into bit3_bit2(bit3,bit2) values('"+bit3+"','"+bit2+"')");
    			dbService.execute(rqt,dbResponse);
			
    		}

		}catch(Exception ex){
			// The first failing insert ends all three loops, and 0 is still returned.
			logger.error("initDB error ="+ex.toString());
		}
		
		return 0;
	}

	//5位转4位
	static String convert5BitTo4Bit(String str){
			try{
				// Crypt.encrypt_2 with the key from Crypt.getKey produces the ciphertext; only its
				// digit characters are kept.
				String encStr = Crypt.encrypt_2(Crypt.getKey(),str);
				
				String rst = "";
				int n=0;
				for(int i=0;i<encStr.length();i++){
					if(Character.isDigit(encStr.charAt(i))){
						rst += String.valueOf(encStr.charAt(i));
						// n is 3 when the fourth digit has just been added, so at most 4 digits
						// are returned; fewer come back if the ciphertext holds fewer digits, and
						// null on an exception.
						if(n++==3) {
							return rst;
						}
					}
				} 
	
				return rst;
				
			}catch(Exception ex){
				logger.error("convert5bitTo4bit="+ex);
			};
	
			return null;
		}
	
		//4位转3位
		static String convert4BitTo3Bit(String str){
			try{
				String encStr = Crypt.encrypt_2(Crypt.getKey(),str);
				
				String rst = "";
				int n=0;
				for(int i=0;i<encStr.length();i++){
					if(Character.isDigit(encStr.charAt(i))){
						rst += String.valueOf(encStr.charAt(i));
						// Returns once three digits are collected.
						if(n++==2) {
							return rst;
						}
					}
				} 
	
				return rst;
				
			}catch(Exception ex){
				logger.error("convert4bitTo3bit="+ex);
			};
	
			return null;
		}

		//3位转2位
		static String convert3BitTo2Bit(String str){
			try{
				String encStr = Crypt.encrypt_2(Crypt.getKey(),str);
				
				String rst = "";
				int n=0;
				for(int i=0;i<encStr.length();i++){
					if(Character.isDigit(encStr.charAt(i))){
						rst += String.valueOf(encStr.charAt(i));
						// Returns once two digits are collected.
						if(n++==1) {
							return rst;
						}
					}
				} 
	
				return rst;
				
			}catch(Exception ex){
				logger.error("convert3bitTo2bit="+ex);
			};
	
			return null;
		}
	

		/**
		 * Gives each of the 100000 five-digit keys a four-digit code; 10000 codes times 10 last
		 * digits is exactly 100000 slots, so every key fits only if probing fills every slot.
		 */
		static int buildBit5Table(){
			bit5ToBit4Map.clear();
			bit4Map.clear();
			bit5List.clear();
			int d4=0;
			int d2=0;
			int d5=0;
			int d1=0;
			int d3=0;
			
			for(int i=0;i<10;i++){
				String n1 = String.valueOf(d4+i);
				for(int j=0;j<10;j++){
					String n2 = String.valueOf(d2+j);
					for(int k=0;k<10;k++){
						String n3 = String.valueOf(d3+k);
						for(int m=0;m<10;m++){
							String n4 = String.valueOf(d5+m);
							for(int p=0;p<10;p++){
								String n5 = String.valueOf(d1+p);
								String alls;
								alls = n1+n2+n3+n4+n5;
								bit5List.add(alls);
								String post3 = convert5BitTo4Bit(alls);
								// A short code is padded with leading zeros, so "57" becomes
								// "0057".
								if(post3.length()<4){
									if(post3.length() == 3)
										post3 = "0"+post3;
									else if(post3.length() == 2)
										post3 = "00"+post3;
									else if(post3.length() == 1)
										post3 = "000"+post3;
									else if(post3.length() == 0)
										post3 = "0000";
								}
								
								//处理一对多的情况
								for(int attempt=0;attempt<20001;attempt++){
									
									// Reaching 20000 probes (twice around all codes) means no slot
									// was found, and the process is terminated.
									if(attempt == 20000){
										logger.debug("k="+attempt+" alls="+alls+" no enough num");
										System.exit(0);
									}
										
																		
									// An unused code is taken at once and starts a new reverse
									// list.
									ArrayList nums = (ArrayList)bit4Map.get(post3);
									if(nums == null){
										bit5ToBit4Map.put(alls,post3);
										nums = new ArrayList();
										nums.add(alls);
										bit4Map.put(post3,nums);
										break; //break是指跳出cell for
									}
									else{
										//同一映射码下末位数字不能重复
										boolean bFoundUnFixed=false;
										// A code is already full for this key when one of its keys
										// ends with the same last digit n5.
										for(int l=0;l<nums.size();l++){
											String snum = (String)nums.get(l);
											if(snum.endsWith(n5)){
												bFoundUnFixed = true;
												break;
											}
										}
										
										
										if(bFoundUnFixed){
											// Linear probing: the next code, wrapping 9999 to
											// 0000, keeps four digits by zero padding.
											int ipost = (Integer.valueOf(post3).intValue()+1)%10000;
											if(ipost>=1000)
												post3 = String.valueOf(ipost);
											else if(ipost>=100)
												post3 = "0"+String.valueOf(ipost);
											else if(ipost>=10)
												post3 = "00"+String.valueOf(ipost);
											else
												post3 = "000"+String.valueOf(ipost);
										
										}else {
											bit5ToBit4Map.put(alls,post3);
											nums.add(alls);
											break; //break是指跳出cell for
										}
										
									}
								}
								
							}
						}
					}
				}
			}
			
			logger.debug("result size="+bit5ToBit4Map.size()+"\u3000allnum5="+bit5List.size());
			logger.debug("cph_ph_4bit.size="+bit4Map.size());
			
			return 0;
		}
			
		//build 4 bit table .
		static int buildBit4Table(){
			// Same scheme as buildBit5Table for 4-digit keys and 3-digit codes: 1000 codes times
			// 10 last digits covers the 10000 keys.
			bit4ToBit3Map.clear();
			bit3Map.clear();
			bit4List.clear();
			int d4=0;
			int d2=0;
			int d1=0;
			int d3=0;
			
			for(int i=0;i<10;i++){
				String n1 = String.valueOf(d4+i);
				for(int j=0;j<10;j++){
					String n2 = String.valueOf(d2+j);
					for(int k=0;k<10;k++){
						String n3 = String.valueOf(d3+k);
						for(int m=0;m<10;m++){
							String n4 = String.valueOf(d1+m);
							String alls;
							alls = n1+n2+n3+n4;
							bit4List.add(alls);
							
							String post3 = convert4BitTo3Bit(alls);
							if(post3.length()<3){
								if(post3.length() == 2)
									post3 = "0"+post3;
								else if(post3.length() == 1)
									post3 = "00"+post3;
								else if(post3.length() == 0)
									post3 = "000";
							}
													
							//处理一对多的情况
							for(int attempt=0;attempt<1001;attempt++){
								// 1000 probes cover every code once before the process is
								// terminated.
								if(attempt == 1000){
									logger.debug("k="+attempt+" alls="+alls+" no enough num");
									System.exit(0);
								}
									
																	
								ArrayList nums = (ArrayList)bit3Map.get(post3);
								if(nums == null){
									bit4ToBit3Map.put(alls,post3);
									nums = new ArrayList();
									nums.add(alls);
									bit3Map.put(post3,nums);
									break; //break是指跳出cell for
								}
								else{
									//同一映射码下末位数字不能重复
									boolean bFoundUnFixed=false;
									for(int l=0;l<nums.size();l++){
										String snum = (String)nums.get(l);
										if(snum.endsWith(n4)){
											bFoundUnFixed = true;
											break;
										}
									}
									
									
									if(bFoundUnFixed){
										// Probing wraps 999 to 000.
										int ipost = (Integer.valueOf(post3).intValue()+1)%1000;
										if(ipost>=100)
											post3 = String.valueOf(ipost);
										else if(ipost>=10)
											post3 = "0"+String.valueOf(ipost);
										else
											post3 = "00"+String.valueOf(ipost);
									
									}else {
										bit4ToBit3Map.put(alls,post3);
										nums.add(alls);
										break; //break是指跳出cell for
									}
									
								}
							}
										
						}
					}
				}
			}
			
			logger.debug("result size="+bit4ToBit3Map.size()+"\u3000allnum4="+bit4List.size());
			logger.debug("cph_ph_3bit.size="+bit3Map.size());
			
			return 0;
		}

		//build 3 bit table   
		static int buildBit3Table(){
			// Same scheme again for 3-digit keys and 2-digit codes: 100 codes times 10 last digits
			// covers the 1000 keys.
			bit3ToBit2Map.clear();
			bit2Map.clear();
			bit3List.clear();
			int d4=0;
			int d2=0;
			int d3=0;
			int d1=0;
			
			for(int i=0;i<10;i++){
				String n1 = String.valueOf(d4+i);
				for(int j=0;j<10;j++){
					String n2 = String.valueOf(d2+j);
					for(int k=0;k<10;k++){
						String n3 = String.valueOf(d1+k);
						
						String alls;
						alls = n1+n2+n3;
						bit3List.add(alls);
						
						String post2 = convert3BitTo2Bit(alls);
						if(post2.length()<2){
							if(post2.length() == 1)
								post2 = "0"+post2;
							else if(post2.length() == 0)
								post2 = "00";
						}
												
						//处理一对多的情况
						for(int l=0;l<101;l++){
							// Here the loop index l counts the probes, up to 100 codes.
							if(l == 100){
								logger.debug("k="+l+" alls="+alls+" no enough num");
								System.exit(0);
							}
								
																
							ArrayList nums = (ArrayList)bit2Map.get(post2);
							if(nums == null){
								bit3ToBit2Map.put(alls,post2);
								nums = new ArrayList();
								nums.add(alls);
								bit2Map.put(post2,nums);
								break; //break是指跳出cell for
							}
							else{
								//同一映射码下末位数字不能重复
								boolean bFoundUnFixed=false;
								for(int n=0;n<nums.size();n++){
									String snum = (String)nums.get(n);
									if(snum.endsWith(n3)){
										bFoundUnFixed = true;
										break;
									}
								}
								
								
								if(bFoundUnFixed){
									// Probing wraps 99 to "00".
									int ipost = (Integer.valueOf(post2).intValue()+1)%100;
									if(ipost>=10)
										post2 = String.valueOf(ipost);
									else if(ipost>=1)
										post2 = "0"+String.valueOf(ipost);
									else
										post2 = "00";
								
								}else {
									bit3ToBit2Map.put(alls,post2);
									nums.add(alls);
									break; //break是指跳出cell for
								}
								
							}
						}
									
					}
				}
			}
			
			logger.debug("result size="+bit3ToBit2Map.size()+"\u3000allnum3="+bit3List.size());
			logger.debug("cph_ph_2bit.size="+bit2Map.size());
			
			return 0;
		}
		
}
