/*
 * Builds fixed-layout request messages for two card transactions, sends each over TCP and returns
 * the raw reply text. msgDeal and msgsend each join header and body fields padded to fixed widths,
 * write the length prefix with Msg.addMsgLength and the check code with Msg.addMAC, then pass the
 * message to sendAndRecMsg. Exchanges are serialised by one static lock shared across all
 * instances. Server address, device number and timeout are static fields shared by every caller.
 */
package com.nordatec.kssmk.card.message;

import android.annotation.SuppressLint;
import android.os.StrictMode;

import com.nordatec.kssmk.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgOpt {
	
	public static String zdsbbh="AB1234567890";	//终端设备编号
	public static String dsName="10.4.80.33";	//服务器ip
	/**
	 * Used both as the connect timeout and as the read timeout.
	 */
	public static int timeout=100000;	//连接与读取超时，毫秒
	
	public final String SUCCESS = "0000";
	private String result;
	private static final Object lock = new Object();
	
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Only "0000" and "1000" have text; any other code gives "", and a null code throws.
	 */
	public String GetResponse(String strCode) {
		String str = "";
		if(strCode.equals(SUCCESS)){
			str = "通讯成功";
		}else if(strCode.equals("1000")){
			str = "远程主机无响应";
		}
		return str;
	}
	
	/**
	 * 发送交易报文（含MAC1）
	 */
	@SuppressLint("SimpleDateFormat")
	public String msgDeal(String kjsq,int jyqje,int mon1,String kh,String random,String mac1,String mybbh,String sfbs){

		// New formatter instances are made on each call because SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat rq = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat formatTime =new SimpleDateFormat("HH:mm:ss");
		String msgLength = "000000";																				//数据包长度
		String bwbz = "0"; 																									//包尾标识
		String reqLSH = "00000745  ";																				//请求流水号
		String jym = "31059";																						//交易码
		String khdm = "940000"; 																					//客户代码
		// Padding keeps each field at a fixed offset, but a value already wider than the width is
		// not cut, and that shifts every later field.
		khdm = Msg.appendBlankRight(khdm, 11);																		//客户代码
		String jyjgh = "940001";																					//交易机构号
		jyjgh = Msg.appendBlankRight(jyjgh, 9);																	//交易机构号
		String jyrq = rq.format(new Date());																					//交易日期
		String jysj = formatTime.format(new Date());																	//交易时间
		String czyh = "3";																						//操作员号
		czyh = Msg.appendBlankRight(czyh, 8);																		//操作员号
		String xym = "0000";																						//校验码
		String messageCheckNo = "00000000";																		//通讯校验码
		String jylx = "0291";																					//交易类型
		String zdjyrq = rq.format(new Date());	
		String zdjysj =formatTime.format(new Date());
		String zxljjylsh = "0000000003";																			//终端交易流水号
		String kjyjsq = kjsq; 																			//卡计数器
		kjyjsq = Msg.appendBlankRight(kjyjsq, 5);															    //卡计数器
		// 金额超出±100000时偏移Integer.MIN_VALUE
		String jyqje1 = Util.toAmountString(((jyqje > 100000 || jyqje < -100000 ? jyqje - Integer.MIN_VALUE : jyqje)/100.0f));  
		// Cent amounts are divided by 100 and reformatted with two decimals; the
		// Util.toAmountString result must be parseable by BigDecimal. For example, mon1 = 1050
		// gives "10.50" before padding to 14.
		DecimalFormat format = new DecimalFormat("0.00");
		jyqje1= format.format(new BigDecimal(jyqje1));
		String jyqye = Msg.appendBlankRight(jyqje1, 14); 														//交易前余额
		String jyje1 = Util.toAmountString((mon1/100.0f));
		jyje1= format.format(new BigDecimal(jyje1));
		String jyje = Msg.appendBlankRight(jyje1, 14); 														//交易金额
		// Header widths add up to 6+1+10+5+11+9+10+8+8+4+8 = 80, so messageCheckNo sits at
		// characters 72 to 79, exactly the slot that addMAC overwrites.
		String	messageHead = msgLength+bwbz+reqLSH+jym+khdm+jyjgh+jyrq+jysj+czyh+xym+messageCheckNo;
		// kh, random, mac1, mybbh and sfbs are joined as given, so their lengths set the offsets
		// of the fields after them.
		String messageBody =jylx+kh+zdsbbh+kjyjsq+jyqye+jyje+zdjyrq+zdjysj+zxljjylsh+mybbh+sfbs+random+mac1;
		String message = Msg.addMsgLength(messageHead+messageBody);
		// Type 0 makes createaSecret use 97 as its modulus.
		int macType = 0 ;  			//mac码类别
		message = Msg.addMAC(message,macType);
		return sendAndRecMsg(dsName,message,6986);
	}

	/**
	 * 发送交易报文
	 */
	@SuppressLint("SimpleDateFormat")
	public String msgsend(String kjsq,int jyqje,int mon1,String kh,String random,String mybbh,String sfbs){
		
		SimpleDateFormat rq = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat formatTime =new SimpleDateFormat("HH:mm:ss");	
		String msgLength = "000000";																				//数据包长度
		String bwbz = "0";																									//包尾标识
		String reqLSH = "00000745  ";																				//请求流水号
		String jym = "31034";		
		String khdm = "900010"; 																					//客户代码
		khdm = Msg.appendBlankRight(khdm, 11);																		//客户代码
		String jyjgh = "900011";
		jyjgh = Msg.appendBlankRight(jyjgh, 9);																	//交易机构号
		String jyrq = rq.format(new Date());																					//交易日期
		String jysj = formatTime.format(new Date());																	//交易时间
		String czyh = "3";																						//操作员号
		czyh = Msg.appendBlankRight(czyh, 8);																		//操作员号
		String xym = "0000";																						//校验码
		String messageCheckNo = "00000000";																		//通讯校验码
		// The body dates here use the compact yyyyMMdd and HHmmss forms, while the header keeps
		// the slashed forms.
		SimpleDateFormat rq1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat formatTime1 =new SimpleDateFormat("HHmmss");
		String jylx = "0693";																					//交易类型
		String zdjyrq = rq1.format(new Date());	
		String zdjysj =formatTime1.format(new Date());
		String zxljjylsh = "0000000003";																			//终端交易流水号
		String kjyjsq = kjsq;																					//卡计数器
		kjyjsq = Msg.appendBlankRight(kjyjsq, 5);															    //卡计数器
		// 金额超出±100000时偏移Integer.MIN_VALUE
		String jyqje1 = Util.toAmountString(((jyqje > 100000 || jyqje < -100000 ? jyqje - Integer.MIN_VALUE : jyqje)/100.0f));
		DecimalFormat format = new DecimalFormat("0.00");
		jyqje1= format.format(new BigDecimal(jyqje1));
		String jyqye = Msg.appendBlankRight(jyqje1, 14); 														//交易前余额
		String jyje1 = Util.toAmountString((mon1/100.0f));
		jyje1= format.format(new BigDecimal(jyje1));
		String jyje = Msg.appendBlankRight(jyje1, 14); 														//交易金额
		String	messageHead = msgLength+bwbz+reqLSH+jym+khdm+jyjgh+jyrq+jysj+czyh+xym+messageCheckNo;
		String messageBody =jylx+kh+zdsbbh+kjyjsq+jyqye+jyje+zdjyrq+zdjysj+zxljjylsh+random;
		String message = Msg.addMsgLength(messageHead+messageBody);
		int macType = 0;  																								//mac码类别
		message = Msg.addMAC(message,macType);
		return sendAndRecMsg(dsName,message,6975);
	}

	// 发送报文并接收返回数据
	private String sendAndRecMsg(String dsName,String message,int SERVERPORT) {
		//加锁，避免多次调用
		synchronized(lock){
			String result = "";
			BufferedReader br = null;
			OutputStream ops = null;
			Socket socket = new Socket();
			try {
				// Replaces the calling thread's policy with one that only logs disk and network
				// access, so this network call is not stopped by a stricter policy on that thread.
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());
				InetAddress serverAddr = InetAddress.getByName(dsName);
				InetSocketAddress isa = new InetSocketAddress(serverAddr, SERVERPORT);  	//连接超时设置
				socket.connect(isa, timeout);
				socket.setSoTimeout(timeout);
				ops = socket.getOutputStream();
				DataOutputStream dos = new DataOutputStream(ops);
				System.out.println("=========================================== APP Send Msg:"+message);
				// ISO-8859-1 writes one byte per character, matching the single-byte decoding used
				// for the reply.
				dos.write(message.getBytes("ISO-8859-1"));
				dos.flush();

				br = new BufferedReader(new InputStreamReader(
						socket.getInputStream(), "ISO-8859-1"));
				char[] ch = new char[106];
				int n = 0, len;
				// Reads until 106 characters arrive or the stream ends; longer replies are cut at
				// 106, and shorter ones are returned as received.
				while (n < ch.length && (len = br.read(ch, n, ch.length - n)) > 0) {
					n += len;
				}
				String mstr = String.valueOf(ch, 0, n);
				if (mstr != null) {
					result = mstr;
				}
				br.close();
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					// Closing the socket in finally also closes its streams on every path.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	
}
