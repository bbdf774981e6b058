/*
 * Converts phone numbers to and from a disguised "cphone" form in one of three modes chosen by
 * cphoneMode, and converts them back. init builds three substitution tables by encrypting every
 * 5-, 4- and 3-digit string with Crypt.encrypt_2 and keeping digits of the result, then loads the
 * cphone table into the id/phone maps. Mode 1 replaces middle digits with *code* through those
 * tables, mode 2 registers the number and returns *** plus its id, and mode 3 encrypts the whole
 * number. toPhone reverses each form, and the toPhoneLine methods find such tokens in free text.
 * All state is static and shared; until init has run the tables and maps are empty, so lookups
 * miss and input comes back unchanged.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 *  电话号码的加密、隐藏与解码。
 *
 *  三种模式（cphoneMode）：
 *   1  按数字映射表，把号码中间几位换成 *映射值* 的形式，解码时反向查表。
 *   2  号码登记到cphone表，以 *** 加 id_cphone 的形式表示。
 *   3  用Crypt加密号码，显示时隐藏中间4位。
 *
 *  映射表：5位->4位、4位->3位、3位->2位，由加密结果中的数字得出，
 *  重复时自增，以保证同一结果下末位数字唯一，便于反查。
 */
public class CPhone {

	/**
	 * Every 5-digit string from 00000 to 99999 in ascending order, filled by buildBit5Maps and
	 * read by initDb to write table rows; the 4- and 3-digit lists below hold the same for their
	 * lengths.
	 */
	static ArrayList fiveDigitNumbers = new ArrayList();
	static ArrayList fourDigitNumbers = new ArrayList();
	static ArrayList threeDigitNumbers = new ArrayList();

	/*
		bit5ToBit4: key=bit5 value=bit4
		bit4ToBit3: key=bit4 value=bit3
		bit3ToBit2: key=bit3 value=bit2
	*/
	static HashMap bit5ToBit4 = new HashMap();//结果

	/**
	 * Each list holds every bit5ToBit4 key mapped to that code, and no two keys in one list share
	 * a last digit, so decodeMasked can pick the single key ending with the phone's visible last
	 * digit.
	 */
	static HashMap bit4Index = new HashMap();// 以4位结果为key，存对应的5位串，方便反查。
	/**
	 * Keys are 4 middle digits plus the phone's last digit, values are 3-digit codes, built the
	 * same way as bit5ToBit4.
	 */
	static HashMap bit4ToBit3 = new HashMap();//结果
	
	/**
	 * Same role as bit4Index for the 3-digit codes of bit4ToBit3.
	 */
	static HashMap bit3Index = new HashMap();
	/**
	 * id_cphone to phone, filled by reloadDbPhones and registerCPhone and read by lookupPhone to
	 * resolve *** and xxx forms.
	 */
	static HashMap idToPhone = new HashMap();
	/**
	 * Phone to id_cphone, so registerCPhone reuses a known id instead of inserting a second row.
	 */
	static HashMap phoneToId = new HashMap();
	/**
	 * Keys are 2 middle digits plus the last digit, values are 2-digit codes; bit2Index is its
	 * reverse index with the same last-digit rule.
	 */
	static HashMap bit3ToBit2 = new HashMap();
	static HashMap bit2Index = new HashMap();

	/**
	 * Shared service and response objects used by initDb for its inserts.
	 */
	static DoService doService = new DoService();
	static QueryService queryService = new QueryService();
	static DoResponseI response = new DoResponse();
	static Logger logger = Logger.getLogger(CPhone.class.getName());

	/**
	 * Read on every call, so changing it switches how toCPhone, toPhone and the line scanners
	 * behave without rebuilding anything.
	 */
	public static int cphoneMode = 1; // 1:映射隐藏模式 ，2:存cphone表模式,3:加密模式
	/**
	 * Key for every Crypt.encrypt_2/decrypt_2 call, including table building, so the mode-1 codes
	 * depend on it.
	 */
	private static String encryptKey = "ENCRYPT_KEY_PLACEHOLDER!";

	static boolean initialized = false;
	/**
	 * Gates the extra console and log tracing in the conversion and build methods.
	 */
	static boolean debugEnabled = false;
	/**
	 * Set only by a successful reloadDbPhones; init reads it to report failure.
	 */
	private static boolean dbPhonesLoaded = false;

	/**
	 * Keeps whatever encryptKey is current.
	 */
	public static int init(int type) {
		return init(type , null);
	}
	
	/**
	 *@param type	cphone系统启用的模式
	 *@param ekey	6位时替换默认密钥的后缀
	 **/
	public static int init(int type , String ekey) {
		// Any other ekey, including null, leaves the key as it is.
		if(ekey!=null && ekey.trim().length()==6) {
			encryptKey="012345678901234567"+ekey;
			logger.debug("CPhone init use newKey");
		}
		
		// The tables are rebuilt from the current key on every init, whatever the mode: 100000 +
		// 10000 + 1000 encryptions.
		buildBit5Maps();
		buildBit4Maps();
		buildBit3Maps();

		cphoneMode = type;
		// Reset first so a failed reload yields -1; by then the tables and mode have already been
		// replaced, and initialized is left unchanged.
		dbPhonesLoaded = false;
		reloadDbPhones();//重载入库
		if(!dbPhonesLoaded)
			return -1;

		initialized = true;

		return 0;
	}

	/**
	 * Accepts three shapes: the *** or xxx id form, which is accepted even if the id is unknown,
	 * the partially masked mode-1 form, and the encrypted form.
	 */
	public static boolean isCPhone(String t_phone) {
		if(t_phone==null)
			return false;
		if(t_phone.startsWith("***"))//***加id_cphone
			return true;
		if(t_phone.startsWith("xxx"))//xxx加id_cphone
			return true;
			
		boolean b =  isPartiallyMasked(t_phone);
		if(b)
			return b;
		
		return isEncryptedPhone(t_phone);
	}

	/**
	 * Recognised by shape alone: after trimming, 18 or 37 characters with '-' at indices 6 and 13;
	 * the other characters are not checked.
	 */
	static boolean isEncryptedPhone(String t_phone) {
		if(t_phone==null)
			return false;
		t_phone=t_phone.trim();
		if( (t_phone.trim().length()==18) && (t_phone.charAt(6)=='-') && (t_phone.charAt(13)=='-'))
			return true;
		if( (t_phone.trim().length()==37) && (t_phone.charAt(6)=='-') && (t_phone.charAt(13)=='-'))
			return true;
		return false;
	}
	
	/** 以***或xxx开头的id形式号码 */
	static boolean isMaskedPhone(String t_phone) {
		if(t_phone==null)
			return false;
		if(t_phone.startsWith("***"))
			return true;
		if(t_phone.startsWith("xxx"))
			return true;
		
		return false;
	}

	/**
	 * 	判断一个字符串是否由*隐藏了中间部分的号码
	 * */
	static boolean isPartiallyMasked(String t_phone) {
		if(t_phone==null)
			return false;
		if(t_phone.length()<9)
			return false;
		
		if( !Character.isDigit(t_phone.charAt(0)) )//数字0~9
			return false;
	
		int len = t_phone.length();
		
		int i = t_phone.indexOf("*");
		int j = t_phone.lastIndexOf("*");
		
		if(i==j)
			return false;
		
		if(j!=len-5)
			return false;
		if( (i==len-10) || (i==len-9) || (i==len-8))
			return true;

		return false;
	}
	
	/** 是否全部为数字 */
	static boolean isAllDigits(String t_phone){
		if(t_phone==null)
			return false;
		if(t_phone.trim().length()==0)
			return false;
		for(int i=0;i<t_phone.length();i++){
			if( !Character.isDigit(t_phone.charAt(i)) )//数字0~9
				return false;
		}
		return true;
	}
	
	/**
	 * Mode 3 encrypts. Mode 1 masks all-digit input and resolves id forms to the real number
	 * before masking, returning any other text as it is. Any other mode stores the number and
	 * returns its *** id form.
	 */
	public static String toCPhone(String phone) {
		if(debugEnabled)
			System.out.println("toCPhone toCPhone  cphoneMode=" + cphoneMode +" phone="+phone);
		if(debugEnabled)
			logger.debug("toCPhone toCPhone  cphoneMode=" + cphoneMode+" phone="+phone);
			
		if (phone == null)
			return null;
		phone = phone.trim();//去左右空格
		
		if (cphoneMode == 3)
			return toCPhone3Crypt(phone);//简化模式
		if (cphoneMode == 1){
			if(isAllDigits(phone) || phone.startsWith("xxx") || phone.startsWith("***") ){ //是数字，或是特殊领头符。
				if(phone.startsWith("xxx") || phone.startsWith("***")){
					// An unknown id comes back from lookupPhone in its id form, which is not all
					// digits, so toCPhoneMode1 returns it unchanged.
					return toCPhoneMode1(lookupPhone(phone));
				}
				return toCPhoneMode1(phone);
			}
			return phone;
		}
		
		//其它模式
		if(isPartiallyMasked(phone))
			return registerCPhone(decodeMasked(phone));//会写入cphone表
		
		return registerCPhone(phone);
	}

	public static String toCPhone3Crypt(boolean isplain , String phone) throws Exception{
		if(isplain) //是否为明文
			return phone;
		return toCPhone3Crypt(phone);
	}

	/**
	 * Only in mode 3, and only for all-digit numbers of 6 to 16 characters; if encryption throws,
	 * the error is logged and the plain number is returned.
	 */
	public static String toCPhone3Crypt(String phone) {
		if (cphoneMode != 3)
			return phone;
		if (phone == null)
			return null;
		phone = phone.trim();// 去左右空格
	
		//number
		if(!isAllDigits(phone))
			return phone;
		
		//不加密
		if (phone.length() < 6 || phone.length() > 16)
			return phone;
	
		//length 6 to 16
		String result = phone;
		try {
			result = Crypt.encrypt_2(encryptKey, phone);
		} catch (Exception e) {
			logger.error("toCPhone3Crypt error =" + e.toString());
		}
		return result;
	}

	/**简化模式下的显示，隐藏号码中间部分。
	 * @param simple 为true时原样返回
	 * **/
	public static String toCPhone3Disp(boolean simple,String phone) throws Exception {
		if (cphoneMode != 3)
			return phone;
		
		//简单模式
		if (simple)
			return phone;
		
		return toCPhone3Disp(phone);
	}

	/**简化模式下的显示，隐藏号码中间部分。**/
	public static String toCPhone3Disp(String phone) throws Exception {
		if (phone == null)
			return null;
		phone = phone.trim();// 去左右空格

		//number
		if(!isAllDigits(phone))
			return phone;
		
		int len = phone.length();
		if(len<6 || len>16)
			return phone;
		if(len==6)
			return "**"+phone.substring(2);
		if(len==7)
			return "***"+phone.substring(3);
		if(len==8)
			return "****"+phone.substring(4);
		if(len==9)
			return (phone.substring(0,1))+"****"+phone.substring(5);
		if(len==10)
			return (phone.substring(0,2))+"****"+phone.substring(6);
		if(len==11)
			return (phone.substring(0,3))+"****"+phone.substring(7);
		if(len==12)
			return (phone.substring(0,4))+"****"+phone.substring(8);
		if(len==13)
			return (phone.substring(0,5))+"****"+phone.substring(9);
		if(len==14)
			return (phone.substring(0,6))+"****"+phone.substring(10);
		if(len==15)
			return (phone.substring(0,7))+"****"+phone.substring(11);
		if(len==16)
			return (phone.substring(0,8))+"****"+phone.substring(12);
	
		return phone;
	}

	/**
	 * Numbers shorter than 7 digits are returned as they are. Mobile numbers and numbers of 12 or
	 * more digits take the final path, which keys on four digits before the last four. A table
	 * miss always returns the number unchanged, so decodeMasked can invert every masked result.
	 */
	static String toCPhoneMode1(String phone) {
		if (phone == null)
			return null;
		phone = phone.trim();//去左右空格
	
		//number
		if(!isAllDigits(phone))
			return phone;
	
		String bit, endStr, re ;

		int len = phone.length();
		if(debugEnabled)
			System.out.println("toCPhone1 len="+len+" phone="+phone);
		if(debugEnabled)logger.debug("toCPhone1 len="+len+" phone="+phone);
		if (len < 7)  //不加密
			return phone;

		// Non-mobile numbers of 9 to 11 digits skip the area code from Mobile.getAreaCode, and the
		// digits between it and the last four form the middle. A middle of 4, 3 or 2 digits
		// selects bit5ToBit4, bit4ToBit3 or bit3ToBit2. For example, an 11-digit number with a
		// 4-digit area code has a 3-digit middle.
		if (len < 12 && ComUtil.isMobile(phone) == false) {
			if(len>=9) {
				endStr = phone.substring(len - 1);
				logger.debug("endStr="+endStr);
				String areaCode = Mobile.getAreaCode(phone);
				logger.debug("areaCode="+areaCode);
				String prefix="";
				if(areaCode.trim().length()==0){
					// Without an area code, the four digits before the last four are used.
					bit = phone.substring(len - 8, len - 4);
				}else {
					//跳过区号
					bit = phone.substring(areaCode.length(), len - 4);
				}
				logger.debug("bit.len="+bit.length());
				if(bit.length()==4){
					String bit2 = bit+endStr;//最后一个字符
					re = (String) bit5ToBit4.get(bit2);
					
					if(re==null)
						return phone;
						
					re = phone.substring(0, len - 8) + "*" + re+ "*" + phone.substring(len - 4);
					return re;
				}
				if(bit.length()==3){
					String bit2 = bit+endStr;//最后一个字符
					re = (String) bit4ToBit3.get(bit2);
					
					if(re==null)
						return phone;
	
					// The prefix here is the first len-7 digits, which is exactly the area code
					// because the middle is len-4 minus the area-code length, which equals 3.
					re = phone.substring(0, len - 7) + "*" + re+ "*" + phone.substring(len - 4);
					return re;
				}
				if(bit.length()==2){
					String bit2 = bit+endStr;//最后一个字符
					re = (String) bit3ToBit2.get(bit2);
					
					if(re==null)
						return phone;
						
					re = phone.substring(0, len - 6) + "*" + re+ "*" + phone.substring(len - 4);
					return re;
				}
			}else if(len==8){
				endStr = phone.substring(len - 1);
				
				if(debugEnabled)
					logger.debug("endStr="+endStr);
				if(debugEnabled)
					System.out.println();
				bit = phone.substring(len - 7, len - 4);
				
				if(debugEnabled)
					logger.debug("bit3="+bit);
				if(debugEnabled)
					System.out.println("bit3="+bit);
			
				bit = bit+endStr;
				if(debugEnabled)
					logger.debug("bit3+endStr="+bit);
				if(debugEnabled)
					System.out.println("bit3+endStr="+bit);
				re = (String) bit4ToBit3.get(bit);
	
				if(re==null)
					return phone;
					
				re = phone.substring(0, len - 7) + "*" + re+ "*" + phone.substring(len - 4);
				if(debugEnabled)
					logger.debug("toCPhone1 len="+len+" re="+re);
				if(debugEnabled)
					System.out.println("toCPhone1 len="+len+" re="+re);
				return re;
			}else if(len==7){
				endStr = phone.substring(len - 1);
				bit = phone.substring(len - 6, len - 4);
				bit = bit+endStr;
				re = (String) bit3ToBit2.get(bit);
				if(re==null)
					return phone;
					
				re = phone.substring(0, len - 6) +"*"+ re+ "*" + phone.substring(len - 4);
				return re;
			}
			return phone;
		}
	
		//最后一位字符	
		endStr = phone.substring(len - 1);
	
		// 取后8位中的前4位
		bit = phone.substring(len - 8, len - 4);
	
		//是否存在
		bit = bit+endStr; //最后一个字符
		re = (String) bit5ToBit4.get(bit);
		
		if(re==null)
			return phone;
			
		re = phone.substring(0, len - 8) + "*"+ re+ "*" + phone.substring(len - 4);
		return re;
	}

	/**
	 * Input that is not all digits is returned as it is. A known number returns "***" + its cached
	 * id. Otherwise a do_cphone Insert stores the number, the generated id is read from
	 * id_cphone_generated, and both maps are updated. Any exception is logged and the plain number
	 * is returned.
	 */
	static String registerCPhone(String phone) {
		if (phone == null)
			return null;
		phone = phone.trim();//去左右空格
		//number
		if(!isAllDigits(phone))
			return phone;
		
		String re = "***";
		String str = (String) phoneToId.get(phone);
		if (str == null) {
			try {
				DoResponseI pResponse = new DoResponse();
				DoService server = null;
				DoRequestLocal request = new DoRequestLocal("do_cphone");
				request.setParameter("action", "Insert");
				request.setParameter("id_cphone", "自动");
				request.setParameter("phone", phone);
				request.setParameter("_igore_cphone_", "true");

				server = new DoService();
				server.execute(request, pResponse);

				String idphone = pResponse.getParameter("id_cphone_generated");
				idToPhone.put(idphone, phone);
				phoneToId.put(phone, idphone);
				
				//手机号同时登记加0或去0的形式
				String phone2 = phone;
				// For a mobile number, the form with a leading 0 added or removed is also
				// inserted. phoneToId maps that variant to the first id, so both forms return the
				// same id later, while the variant's own generated id resolves to it through
				// idToPhone.
				if(ComUtil.isMobile(phone)){
					if(phone.startsWith("0"))
						phone2=phone.substring(1);
					else
						phone2="0"+phone;
				}
				
				if(!phone2.equals(phone)){//转换
					request = new DoRequestLocal("do_cphone");
					request.setParameter("action", "Insert");
					request.setParameter("id_cphone", "自动");
					request.setParameter("phone", phone2);
					request.setParameter("_igore_cphone_", "true");
	
					server.execute(request, pResponse);
	
					idToPhone.put(pResponse.getParameter("id_cphone_generated"), phone2);
					phoneToId.put(phone2, idphone);
				}
	
				re += idphone;
				return re;
			} catch (Exception e) {
				logger.error("toCPhone2 error =" + e);
				return phone;
			}
		}
		re += str;
		return re;
	}

	/** 对应cphone模式2，手机号转化为cphone手机号，用于do关联表记录保存 */
	public static String getPhone11ForCPhone(String phone) {
		if(cphoneMode != 2){
			return phone;
		}
			
		String realPhone=lookupPhone(phone);
		if(ComUtil.isMobile(realPhone)==false){//非手机号不换
			return phone;
		}

		String phone2=realPhone;
		if(phone2.startsWith("0"))
			phone2=phone2.substring(1);
		else 
			phone2="0"+phone2;
		return registerCPhone(phone2);
	}
	
	/********************************解码******************************/

	public static String toPhone(String cphone) {
		if (cphone == null)
			return null;
		cphone = cphone.trim();
     
		if (!isCPhone(cphone))
			return cphone;
		
		// 加密存储格式，长度为18或37
		if (isEncryptedPhone(cphone)) {
			int len = cphone.length();
			if( (len!=37) && (len != 18))
				return cphone;
			String re = cphone;
			try {
				re = Crypt.decrypt_2(encryptKey, cphone);
			} catch (Exception e) {
				logger.error("toPhone error =" + e.toString());
			}
			return re;
		}

		// 查询出真正的phone
		if (isMaskedPhone(cphone) ) {
			logger.debug("isCPhone2");
			return decodeMasked(lookupPhone(cphone));
		}
		//如果是“*”部分隐藏，
		return decodeMasked(cphone);
	}

	/**
	 * 根据隐藏规则反查被*隐藏的号码。
	 * */
	static String decodeMasked(String cphone) {
		if (cphone == null)
			return null;
		
		logger.debug("toPhone1 ...");
     
		cphone = cphone.trim();
     
		if (!isCPhone(cphone))
			return cphone;
		
		
		int len = cphone.length();
		String endStr;
		
		endStr = cphone.substring(len - 1);
		int i=cphone.indexOf("*");
		int j=cphone.lastIndexOf("*");
		String bit =cphone.substring(i+1,j);
		ArrayList al = null;
		if(bit.length()==4){
			al = (ArrayList) bit4Index.get(bit);
		}else if(bit.length()==3){
			al = (ArrayList) bit3Index.get(bit);
		}else if(bit.length()==2){
			al = (ArrayList) bit2Index.get(bit);
		}
		
		if(al==null)
			return cphone;
			
		for(int k=0;k<al.size();k++) {
			String vax = (String) al.get(k);
			if(vax.endsWith(endStr)){
				vax = cphone.substring(0,i)+vax.substring(0,vax.length()-1)+cphone.substring(j+1);
				
				return vax;
			}
		}
			
		return cphone;
	}
	
	/**
	 * The first three characters are dropped to get the id; an unknown id returns the input
	 * unchanged.
	 */
	static String lookupPhone(String phone) {
		if(phone==null)
			return null;
		if (!phone.startsWith("xxx") && !phone.startsWith("***"))
			return phone;
		String phoneId = phone.substring(3);
		String t_phone = (String) idToPhone.get(phoneId);
		if (t_phone == null)
			return phone; // 脏数据
		return t_phone;
	}

	/***********************end 解码******************************/

	static int initDb() {
		buildBit5Maps();
		buildBit4Maps();
		buildBit3Maps();

		try {
			DoRequestLocal request = new DoRequestLocal("do_fastsql");
			request.setParameter("action", "fastSQL");
			request.setParameter("_db_id_", "cphone");
			
			for (int i = 0; i < fiveDigitNumbers.size(); i++) {
				String bit5 = (String)fiveDigitNumbers.get(i);
				String t_bit4 = (String)bit5ToBit4.get(bit5);
				request.setParameter("_log_", "0");
				request.setParameter("_statement_",	"insert into bit5_bit4(bit5,bit4) values('" + bit5+ "','" + t_bit4 + "')");
				doService.execute(request, response);
			}

			for (int i = 0; i < fourDigitNumbers.size(); i++) {
				String bit4 = (String)fourDigitNumbers.get(i);
				String bit3 = (String)bit4ToBit3.get(bit4);
				request.setParameter("_log_", "0");
				request.setParameter("_statement_", "insert into bit4_bit3(bit4,bit3) values('" + bit4 + "','" + bit3 + "')");
				doService.execute(request, response);
			}

			for (int i = 0; i < threeDigitNumbers.size(); i++) {
				String bit3 = (String) threeDigitNumbers.get(i);
				String bit2 = (String) bit3ToBit2.get(bit3);
				request.setParameter("_log_", "0");
				request.setParameter("_statement_",	"insert into bit3_bit2(bit3,bit2) values('" + bit3 + "','" + bit2 + "')");
				doService.execute(request, response);
			}
		} catch (Exception e) {
			logger.error("initDB error =" + e.toString());
		}
		return 0;
	}

	/**
	 * 5位转成4位加密
	 */
	static String encryptTo4Digits(String bit5) {
		try {
			String psr = Crypt.encrypt_2(encryptKey, bit5);
			String s = "";
			int n = 0;

			for(int i=0;i<psr.length();i++){
				if (Character.isDigit(psr.charAt(i))) { // 数字
					s += psr.charAt(i);
					if((n++)==3)
						break;
				}
			}
			
			if(s.equals("3538") || s.equals("7375")){
				logger.debug(" encrypt bit5="+bit5+" s="+s+" psr="+psr);
			}
			return s;
		} catch (Exception e) {
			logger.error("convert5bitTo4bit=" + e);
			return null;
		}
	}

	/**
	 * 4位转成3位加密
	 */
	static String encryptTo3Digits(String bit4) {
		try {
			String psr = Crypt.encrypt_2(encryptKey, bit4);
			String s = "";
			int n = 0;

			for (int i = 0; i < psr.length(); i++) {
				if (Character.isDigit(psr.charAt(i))) { // 数字
					s += psr.charAt(i);
					if((n++)==2)
						return s;
				}
			}
			return s;
		} catch (Exception e) {
			logger.error("convert4bitTo3bit=" + e);
			return null;
		}
	}

	/**
	 * 3位转成2位加密
	 */
	static String encryptTo2Digits(String bit3) {
		try {
			String psr = Crypt.encrypt_2(encryptKey, bit3);
			String s = "";
			int n = 0;
			for (int i = 0; i < psr.length(); i++) {
				if (Character.isDigit(psr.charAt(i))) {
					s += psr.charAt(i);
					if((n++)==1)
						return s;
				}
			}
			return s;
		} catch (Exception e) {
			logger.error("convert3bitTo2bit=" + e);
			return null;
		}
	}

	/**
	 * Each key is given its zero-padded 4-digit code. If the code's index list already holds a key
	 * with the same last digit, the code is increased by one, wrapping from 9999 to 0000, and
	 * checked again. There are 10000 keys per last digit and 10000 codes, so every code ends up
	 * with exactly ten keys, one per last digit, and a free code is always found within 10000
	 * steps.
	 */
	static int buildBit5Maps() {
		bit5ToBit4.clear();
		bit4Index.clear();
		fiveDigitNumbers.clear();
		//只能自己写5个for循环了
		int i1=0,i2=0,i3=0,i4=0,i5=0;
		for(int n1=0;n1<10;n1++){
			String n1s = String.valueOf(i1+n1);
			for(int n2=0;n2<10;n2++){
				String n2s = String.valueOf(i2+n2);
				for(int n3=0;n3<10;n3++){
					String n3s = String.valueOf(i3+n3);
					for(int n4=0;n4<10;n4++){
						String n4s = String.valueOf(i4+n4);
						for(int n5=0;n5<10;n5++){
							String n5s = String.valueOf(i5+n5);
							String alls = n1s+n2s+n3s+n4s+n5s;
							String str5 = alls;
							fiveDigitNumbers.add(alls);
							String str4 = encryptTo4Digits(str5);
							if(str4.length()<4){
								if(str4.length()==3){
									str4="0"+str4;
								}else if(str4.length()==2){
									str4="00"+str4;
								}else if(str4.length()==1){
									str4="000"+str4;
								}else if(str4.length()==0){
									str4="0000";
								}
							}
			
							//////////////////////////////////////////////////////
							//冲突时自增，次数用尽则退出
							for(int k=0;k<20001;k++){
								if(k==20000){
									logger.debug("k="+k +" alls="+alls+" no enough num");
									System.exit(0);
								}
								//如果有相同字符串，则自增1
								ArrayList al = (ArrayList) bit4Index.get(str4);
								if(al!=null){
									boolean bb=false;
									for(int m=0;m<al.size();m++) {
										String vax = (String) al.get(m);
										if(vax.endsWith(n5s)){
											// For example, if key 12348 gets code 0421 and 0421
											// already holds a key ending in 8, it tries 0422, then
											// 0423, and so on; the modulo and padding keep the
											// code four characters long.
											int qu =	(Integer.valueOf(str4).intValue()+1)%10000;
											if(qu>=1000){
												str4 = String.valueOf(qu);
											}else if(qu>=100){
												str4 = "0"+String.valueOf(qu);
											}else if(qu>=10){
												str4 = "00"+String.valueOf(qu);
											}else {
												str4 = "000"+String.valueOf(qu);
											}
											
											bb=true;
											break;
										}
									}
									if(bb){
										continue;
									}else {//没有
										bit5ToBit4.put(alls, str4);
										al.add(alls);
										break;
									}
								}else {
										bit5ToBit4.put(alls, str4);
										ArrayList al2 = new ArrayList();
										al2.add(alls);
										bit4Index.put(str4,al2);
										break;
								}
							}
						}
					}
				}
			}
		}

		logger.debug("result size="+ bit5ToBit4.size()+"　allnum5="+fiveDigitNumbers.size());
		logger.debug("cph_ph_4bit.size="+ bit4Index.size());
		
		String adfasdf = (String) bit5ToBit4.get("12998");
		logger.debug("12998v="+ adfasdf);
		return 0;
	}

	/** --------   4 位 ---start------------------------------------ */
	static int buildBit4Maps() {
		bit4ToBit3.clear();
		bit3Index.clear();
		fourDigitNumbers.clear();
		// 只能自己写5个for循环了
		int i1=0,i2=0,i3=0,i4=0,i5=0;
		if(debugEnabled)
			logger.debug("buildFor3Bit ");
		if(debugEnabled)
			System.out.println("buildFor3Bit ");
		for(int n1=0;n1<10;n1++){
			String n1s = String.valueOf(i1+n1);
			for(int n2=0;n2<10;n2++){
				String n2s = String.valueOf(i2+n2);
				for(int n3=0;n3<10;n3++){
					String n3s = String.valueOf(i3+n3);
					for(int n4=0;n4<10;n4++){
						String n4s = String.valueOf(i5+n4);
						String alls = n1s+n2s+n3s+n4s;
						String str4 = alls;
						fourDigitNumbers.add(alls);
						String str3 = encryptTo3Digits(str4);
						if(str3.length()<3){
							if(str3.length()==2){
								str3="0"+str3;
							}else if(str3.length()==1){
								str3="00"+str3;
							}else if(str3.length()==0){
								str3="000";
							}
						}
		
						//////////////////////////////////////////////////////
						//冲突时自增，次数用尽则退出
						for(int k=0;k<1001;k++){
							if(k==1000){
								logger.debug("k="+k +" alls="+alls+" no enough num");
								System.exit(0);
							}
							
							//如果有相同字符串，则自增1
							ArrayList al = (ArrayList) bit3Index.get(str3);
							if(al!=null){
								boolean bb=false;
								//如果已经包含了n4s，要自增，
								for(int m=0;m<al.size();m++) {
									
									String vax = (String) al.get(m);
									if(vax.endsWith(n4s)){
										int qu = (Integer.valueOf(str3).intValue()+1)%1000;
										if(qu>=100){
											str3 = String.valueOf(qu);
										}else if(qu>=10){
											str3 = "0"+String.valueOf(qu);
										}else 
											str3 = "00"+String.valueOf(qu);
										bb=true;
										break;
									}
								}
								if(bb){
									continue;
								}else { //没有，可以存你进去了
									if(alls.equals("2222")){
										logger.debug("put2 k="+k+",alls="+alls+" str3="+str3+"　al.size="+al.size());
									}
									if(alls.equals("2222")){
										System.out.println("put k="+k+",alls="+alls+" str3="+str3+"　al.size="+al.size());
									}
	
									bit4ToBit3.put(alls, str3);
									al.add(alls);
									break;
								}
							}else {
								if(alls.equals("2222")){
									logger.debug("put k="+k+",alls="+alls+" str3="+str3+"　al.size=0");
								}
								if(alls.equals("2222")){
									System.out.println("put k="+k+",alls="+alls+" str3="+str3+"　al.size=0");
								}
				
								bit4ToBit3.put(alls, str3);
								ArrayList al2 = new ArrayList();
								al2.add(alls);
								bit3Index.put(str3,al2);
								break;
							}
						}
					}
				}
			}
		}
		logger.debug("result size="+ bit4ToBit3.size()+"　allnum4="+ fourDigitNumbers.size());
		logger.debug("cph_ph_3bit.size="+ bit3Index.size());
		return 0;
	}
	/** --------   4 位 ---end------------------------------------ */
	
	
					
	/** --------   3 位 ---start------------------------------------ */
	static int buildBit3Maps() {
		bit3ToBit2.clear();
		bit2Index.clear();
		threeDigitNumbers.clear();
		//只能自己写5个for循环了
		int i1=0,i2=0,i3=0,i4=0,i5=0;
		for(int n1=0;n1<10;n1++){
			String n1s = String.valueOf(i1+n1);
			for(int n2=0;n2<10;n2++){
				String n2s = String.valueOf(i2+n2);
				for(int n3=0;n3<10;n3++){
					String n3s = String.valueOf(i4+n3);
					String alls = n1s+n2s+n3s;
					String str3 = alls;
					threeDigitNumbers.add(alls);
					String str2 = encryptTo2Digits(str3);
					if(str2.length()<2){
						if(str2.length()==1){
							str2="0"+str2;
						}else if(str2.length()==0){
							str2="00";
						}
					}
	
					//////////////////////////////////////////////////////
					//冲突时自增，次数用尽则退出
					for(int k=0;k<101;k++){
						if(k==100){
							logger.debug("k="+k +" alls="+alls+" no enough num");
							System.exit(0);
						}
						//如果有相同字符串，则自增1
						ArrayList al = (ArrayList) bit2Index.get(str2);
						if(al!=null){
							boolean bb=false;
							//如果已经包含了n3s，要自增，
							for(int m=0;m<al.size();m++)  {
								String vax = (String) al.get(m);
								if(vax.endsWith(n3s)){
									// A value from 1 to 9 is padded to "0n", and a wrap to 0
									// becomes "00".
									int qu =  (Integer.valueOf(str2).intValue()+1)%100;
									if(qu>=10){
										str2 = String.valueOf(qu);
									}else if(qu>=1){
										str2 = "0"+String.valueOf(qu);
									}else 
										str2 = "00";
									bb=true;
									break;
								}
							}
							if(bb){
								continue;
							}else { //没有，可以存你进去了
								bit3ToBit2.put(alls, str2);
								al.add(alls);
								break;
							}
						}else {
							bit3ToBit2.put(alls, str2);
							ArrayList al2 = new ArrayList();
							al2.add(alls);
							bit2Index.put(str2,al2);
							break;
						}
					}
				}
			}
		}

		logger.debug("result size="+ bit3ToBit2.size()+"　allnum3="+ threeDigitNumbers.size());
		logger.debug("cph_ph_2bit.size="+ bit2Index.size());
		return 0;
	}
	/** --------   3 位 ---end------------------------------------ */

	/**
	 * 替换原文中的加密号码，在其后追加解密结果
	 * **/
	public static String toPhoneLine(String text){
 		if (cphoneMode == 1) {//数字
 			return toPhoneLine_1(text);
 		}
 		return toPhoneLine_2(text);
 	}

	/**
	 * 替换原文中的加密号码，在其后追加解密结果（数字与*组成的号码）
	 * **/
     public static String toPhoneLine_1(String text){
 		if (text == null)
 			return text;
 		if (text.trim().length() == 0)
 			return text;
 		
 		char c;
 		String re = "";
 		//待检查的号码子串
  		String cpeTmp="";
  		for (int i = 0; i < text.length(); i++) {
 			c = text.charAt(i);
 			re += c;
 			if(Character.isDigit(c) || c=='*'){
 				cpeTmp+=c;
 			}else if(Character.isDigit(c) || c=='*'){
 				cpeTmp+=c;
 			}else{
 				if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
 					String myphone=toPhone(cpeTmp);
					re +="  <span style=\"color:Red;\"> 解密后["+myphone+"]</span> ";
 					cpeTmp="";
 				}else{
 					cpeTmp="";
 				}
 			}
 		} 
 		//处理结尾处剩下的子串
 		if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
			String myphone=toPhone(cpeTmp);
 			re +=" 解密["+myphone+"] ";
 			cpeTmp="";
 		}
 		return re;
 	}

	/**
	 * 替换原文中的加密号码，在其后追加解密结果（数字、x与*组成的号码）
	 * **/
    public static String toPhoneLine_2(String text){
		if (text == null)
			return text;
		if (text.trim().length() == 0)
			return text;
		
		char c;
		String re = "";
		//待检查的号码子串
 		String cpeTmp="";
 		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			re += c;
			if(Character.isDigit(c) || c=='x' || c=='*'){
				cpeTmp+=c;
			}else if(Character.isDigit(c) || c=='x' || c=='*'){
				cpeTmp+=c;
			}else{
				if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
					String myphone=toPhone(cpeTmp);
					re +="  <span style=\"color:Red;\"> 解密后["+myphone+"]</span> ";
					cpeTmp="";
				}else{
					cpeTmp="";
				}
			}
		} 
		//处理结尾处剩下的子串
		if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
			String myphone=toPhone(cpeTmp);
			re +=" 解密["+myphone+"] ";
			cpeTmp="";
		}
		return re;
	}

		/**
		 * Same mode split as toPhoneLine, but the tokens are replaced rather than annotated.
		 */
		public static String toPhoneLine2(String text){
	 		if (cphoneMode == 1) {//数字
	 			return toPhoneLine2_1(text);
	 		}
	 		return toPhoneLine2_2(text);
	 	}

		/**
		 * 原地把加密号码替换为解密结果（数字与*组成的号码）
		 * **/
	     public static String toPhoneLine2_1(String text){
	 		if (text == null)
	 			return text;
	 		if (text.trim().length() == 0)
	 			return text;
	 		
	 		char c;
	 		
	 		String re = "";
	 		//待检查的号码子串
	  		String cpeTmp="";
	  		for (int i = 0; i < text.length(); i++) {
	 			c = text.charAt(i);
	 			re += c;
	 			if(Character.isDigit(c) || c=='*'){
	 				cpeTmp+=c;
	 			}else if(Character.isDigit(c) || c=='*'){
	 				cpeTmp+=c;
	 			}else{
	 				if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
	 					int len=cpeTmp.length();
	 					String myphone=CPhone.toPhone(cpeTmp);
				        re=re.substring(0,re.length()-len-1)+myphone+c;
	 					cpeTmp="";
	 				}else{
	 					cpeTmp="";
	 				}
	 			}
	 		} 
	 		//处理结尾处剩下的子串
	 		if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
	 			int len=cpeTmp.length();
	 			String myphone=CPhone.toPhone(cpeTmp);
	 			re=re.substring(0,re.length()-len)+myphone;
	 			cpeTmp="";
	 		}
	 		return re;
	 	}

		/**
		 * 原地把加密号码替换为解密结果（数字与x组成的号码）
		 * **/
	    public static String toPhoneLine2_2(String text){
			if (text == null)
				return text;
			if (text.trim().length() == 0)
				return text;
			
			char c;
			
			String re = "";
			//待检查的号码子串
	 		String cpeTmp="";
	 		for (int i = 0; i < text.length(); i++) {
				c = text.charAt(i);
				re += c;
				if(Character.isDigit(c) || c=='x'){
					cpeTmp+=c;
				}else if(Character.isDigit(c) || c=='x'){
					cpeTmp+=c;
				}else{
					if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
						int len=cpeTmp.length();
						String myphone=CPhone.toPhone(cpeTmp);
						re=re.substring(0,re.length()-len-1)+myphone+c;
						cpeTmp="";
					}else{
						cpeTmp="";
					}
				}
			} 
			//处理结尾处剩下的子串
			if(isCPhone(cpeTmp)){//如果cphone子串曾经存在
				int len=cpeTmp.length();
				String myphone=CPhone.toPhone(cpeTmp);
				re=re.substring(0,re.length()-len)+myphone;
				cpeTmp="";
			}
			return re;
		}

        /**
         * Each part from MySplit.splitSColon goes through toCPhone and is followed by ';',
         * including the last part.
         */
        public static String toCPhoneLine(String dispStr) throws Exception{
        	StringBuffer sb = new StringBuffer(128) ;
        	String src[] = MySplit.splitSColon(dispStr);
        	for(int i=0;i<src.length;i++)
        		sb.append(toCPhone(src[i])).append(";");
        	return sb.toString();
        }     

	/**
	 * Reads every cphone row in one query with the page-row limit lifted and closes the service
	 * even if the query throws. The first element of the result holds the row list. The maps are
	 * added to, not cleared, so earlier entries stay unless a row replaces them. dbPhonesLoaded
	 * becomes true only after all rows are stored.
	 */
	static void reloadDbPhones() {
	        try {
	        	QueryService service = new QueryService();
	        	QueryRequestI request = new QueryRequestLocal("qo_fastsql");
	        	request.setParameter("_statement_","select * from cphone ");
	        	request.setParameter("_ignoreMaxPageRows_","1");
	        	ArrayList al=null;
				ArrayList mainal = null;
				try {
					mainal = service.getMultipleRows(request);
				} finally {
					service.close();
				}

				
				if(mainal == null)
					throw new Exception("reloadDBCPhone2 error: mainal==null");
				
				
				al = (ArrayList)  mainal.get(0);
				if(al == null)
					throw new Exception("reloadDBCPhone2 error: al==null");

				
				//导入
				for(int i = 0; i < al.size(); i++){
					MyHashMap mh = (MyHashMap) al.get(i);
					String id_cphone = mh.get2("id_cphone");
					String phone = mh.get2("phone");
					idToPhone.put(id_cphone, phone);
					phoneToId.put(phone, id_cphone);	
				}
				logger.debug("reloadDBCPhone2 init ok, row cnt="+al.size());
				dbPhonesLoaded = true;
	    	
			} catch (Exception e) {
				logger.error("reloadDBCPhone2 error="+e);
			}
		}
}
