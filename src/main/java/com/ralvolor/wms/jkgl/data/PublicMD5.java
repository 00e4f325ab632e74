/*
 * Builds a request signature: getSign hashes fixed strings plus the current Unix time in seconds
 * with MD5 through EncoderByMd5, and returns the Base64 text in lower case.
 */
package com.ralvolor.wms.jkgl.data;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PublicMD5 {
		public static String EncoderByMd5(String str)
		        throws NoSuchAlgorithmException, UnsupportedEncodingException {
		    // Every Java platform must provide MD5, so the NoSuchAlgorithmException path is not
		    // expected to run.
		    MessageDigest md5 = MessageDigest.getInstance("MD5");
		    byte[] bs = md5.digest(str.getBytes("utf-8"));

		    // A 16-byte digest encodes to 24 chars, below the 76-char line length of the old
		    // sun.misc.BASE64Encoder, so the output is the same.
		    return Base64.getEncoder().encodeToString(bs);
		}

		public static String getSign(String str){
			String sign="";
			String an="22222222";
			String  gw="3333333333";
			String  wms="444444444";
			try {
				
			// Seconds, not milliseconds, so the signature changes once per second; for example
			// 1234567 ms gives ts "1234".
			Long currentTime = System.currentTimeMillis() / 1000;
			String   ts  = Long.toString(currentTime);
			// Only "1" adds the third constant; any other value, null included, hashes two
			// constants plus ts.
			if("1".equals(str)){
				sign = EncoderByMd5(an + gw + wms +ts).toLowerCase();
			}else{
				sign = EncoderByMd5(an + gw + ts).toLowerCase();
			}
			
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace(); // 异常捕捉
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace(); // 异常捕捉
			}
			// Stays an empty string if hashing threw.
			return sign;
			 
		}
		
		/**
		 * 测试函数MD5
		 * @param args
		 */
		public static void main(String args[]) {
			try {
				System.out.println(getSign("0"));
				System.out.println(getSign("1"));
			}catch (Exception e) {
				e.printStackTrace(); // 异常捕捉
			}

		}
}
