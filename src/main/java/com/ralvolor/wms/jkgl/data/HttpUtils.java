/*
 * Sends blocking HTTP requests through HttpURLConnection and returns the response body as one
 * string. sendGet builds its query string with getStrParam and appends it to the URL, while
 * sendPost writes a JSON string as the request body. Both use a 5-second connect timeout and a
 * 15-second read timeout, decode the body with the caller's charset and join its lines with the
 * line breaks removed; failures propagate as exceptions.
 */
package com.ralvolor.wms.jkgl.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpUtils {
	/**   
	 * @Description: 执行GET请求，并返回结果
	 * 
	 * @param url 请求地址
	 * @param parms 请求参数值
	 * @param charset 编码字符
	 * @return String 结果字符
	 */
	   public static String sendGet(String url, Map parms, String charset) throws Exception {  
		   String responseContent = null;
	        //创建get请求对象
	        URL uu=null;
	        // With an empty map getStrParam returns an empty string, so the URL ends in a bare
	        // '?'.
	        String urll=url+"?"+getStrParam(parms,charset);
	    System.out.println("httpURLGet:"+urll);
		uu=new URL(urll);			 
		HttpURLConnection conn = (HttpURLConnection) uu.openConnection();
		conn.setConnectTimeout(5000);	      
		conn.setRequestMethod("GET");       
		conn.connect();
	      
		conn.setReadTimeout(15*1000);
		//获得结果
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),charset));
		String line = "";
		StringBuilder builder = new StringBuilder(1024);
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		responseContent = builder.toString();
		reader.close();
		conn.disconnect();
		return responseContent;
		}
	   
	   /**   
		 * @Description: 传过来的数据转化为name=value&name=value的形式
		 * 
		 * @param parms 传过参数
		 * @param charset 编码字符
		 * @return String 结果字符
		 */
	   public static String getStrParam(Map<String, Object> parms,String charset) {  
		   String parmm = "";
	        // Appends '&key=value' for each entry in the map's iteration order, URL-encoding only
	        // the value; keys are added as they are.
	        Iterator it = parms.keySet().iterator();
			while (it.hasNext())
			{
				String str = (String) it.next();
				Object value = parms.get(str);		
				
				try {
					// If the charset is unsupported, encode throws before the assignment, so that
					// pair is logged and left out.
					parmm= parmm+"&"+str+"="+URLEncoder.encode(value.toString(),charset);
				} catch (UnsupportedEncodingException e ) {
					e.printStackTrace();
				}
			}
			
			// Strips the leading '&': a map iterating a=1 then b="x y" gives 'a=1&b=x+y'.
			if(parmm.indexOf("&")==0) {
				parmm=parmm.substring(1);
			}
		return parmm;
	   }

	   /**
		 * @Description: Post请求，以JSON形式发送请求体
		 * 
		 * @return String 结果字符
		 */
	   public static String sendPost(String url, String jsonParam,String charset) throws Exception {  
	        String responseContent = null;
	        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();  
			   conn.setConnectTimeout(5000);	      
			   conn.setRequestMethod("POST");   
			   //设置请求头
			   conn.setRequestProperty("Accept", "*/*");
			   conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			   // Enables the request body; getOutputStream below throws without it.
			   conn.setDoOutput(true);
			   
			   OutputStream outstream = conn.getOutputStream();
			   outstream.write(jsonParam.getBytes(charset));
	         outstream.flush();
	        //获得结果
	        conn.setReadTimeout(15*1000);
			// Reading the response sends the written body and waits for the reply; an HTTP error
			// status makes getInputStream throw.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
		
			String line = "";
			StringBuilder builder = new StringBuilder(1024);
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			responseContent = builder.toString();
			reader.close();
			
	        outstream.close();
	        //断开连接，释放资源
	        conn.disconnect();
	        return responseContent;
	    }
	   /***
	    * sendPost测试函数
	    * @param args
	    */
	   public static void main(String[] args) {		  
			   // Manual check: posts a small JSON object holding non-ASCII text to a local service
			   // and prints the reply.
			   String str = "{\"a\":\"s是前后s\"}";  
			   
			   try {
				   String t = sendPost("http://localhost:8081/ERPService/aa", str,"utf-8");
				   System.out.println(t + "|||||||||||||||");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			   
		}
}
