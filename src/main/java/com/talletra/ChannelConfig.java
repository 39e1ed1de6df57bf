/*
 * Loads channel and billing settings into static fields. loadChannelConfig reads the "channel"
 * asset, undoes a repeating-key XOR over its bytes and parses them in a fixed order. Call it only
 * after GameActivity has been created, because it opens the asset through
 * GameActivity.getInstance().
 */
package com.talletra;

import billing.channel.item.data.ChannelInfo;

import com.seltenor.sevn.game.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 读取渠道号的配置文件
 */
public final class ChannelConfig 
{
	/**渠道号*/
	public static int channelCode = 0;
	/**渠道名*/
	public static String channelName = "";
	/**子渠道ID*/
	public static String subChannelId = "";
	/**子渠道名*/
	public static String subChannelName = "";
	/**计费的key*/
	public static String appKey = "";
	/**计费所用URL*/
	public static String payUrl = "";
	/**计费方式*/
	public static byte payType = 0;
	/**计费标记*/
	public static byte payFlag = 0;
	/**道具信息*/
	public static ChannelInfo[] channelInfos = null;
	/**道具信息的映射ID*/
	public static int[] channelInfoIds = null;
	/**子渠道*/
	public static boolean hasSubChannel = false;
	/**服务器URL*/
	public static String serverUrl = "";
	/**服务器名*/
	public static String serverName = "";
	/**服务类型*/
	public static int serviceLevel = 0;
	/**游戏网址*/
	public static String supportUrl = "";
	/**是否启用计费*/
	public static boolean isPayEnabled = false;
	/**附加设置*/
	public static String[]extraStrings = new String[]{"",""};
	/**支持平台*/
	public static byte platformFlag = 0;
	/**登录方式*/
	public static byte loginFlag = 0;
	/**服务条款URL*/
	public static String agreementUrl = "";
	/**版号审查*/
	public static boolean isCompliant = false;
	/**版本号*/
	public static String versionName = "";

	/**
	 * 初始化渠道配置
	 * @return 是否读取成功
	 */
	public static boolean loadChannelConfig()
	{
		boolean bOK = true;
		try {
			InputStream is = GameActivity.getInstance().getAssets().open("channel");
			// The key repeats: byte i is combined with key[i % key.length], so with this 16-byte
			// key, byte 17 uses key[1].
			byte[]key = "sample2009sample".getBytes();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[]buf = new byte[2048];
			int len = 0;
			// Collects the whole asset into memory, stopping when read returns 0 or -1, before any
			// byte is decoded.
			while((len = is.read(buf)) > 0)
			{
				bos.write(buf,0,len);
			}
			byte[]srcBuf = bos.toByteArray();
			bos.close();
			for(int i = 0; i < srcBuf.length; i++)
			{
				srcBuf[i] = (byte)(srcBuf[i] ^ key[i % key.length]);
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(srcBuf);
			DataInputStream dis = new DataInputStream(bis);
			// Fields are read in a fixed binary order, and readUTF expects a two-byte length
			// followed by modified UTF-8, so any change in the stored layout misreads every field
			// after it.
			channelCode = dis.readShort();
			hasSubChannel = dis.readByte() == 1;
			channelName = dis.readUTF();
			// The two sub-channel strings are present only when the preceding byte was 1.
			if(hasSubChannel)
			{
				subChannelId = dis.readUTF();
				subChannelName = dis.readUTF();
			}
			appKey = dis.readUTF();
			payUrl = dis.readUTF();
			supportUrl = dis.readUTF();
			isPayEnabled = dis.readByte()==1;
			extraStrings[0] = dis.readUTF();
			extraStrings[1] = dis.readUTF();
			// infoLen is a signed byte, so a stored value above 127 reads as negative and, like 0,
			// skips item parsing and leaves channelInfos null.
			byte infoLen = dis.readByte();
			payType = dis.readByte();
			if(infoLen > 0)
			{
				channelInfos = new ChannelInfo[infoLen];
				channelInfoIds = new int[infoLen];
				for(int i = 0; i < infoLen; i ++)
				{
					channelInfoIds[i] = dis.readInt();
					int infoBufLen = dis.readInt();
					byte[]infoBuf = new byte[infoBufLen];
					dis.read(infoBuf);
					channelInfos[i] = ChannelInfo.parse(infoBuf, infoBufLen);
				}
			}
			serverUrl = dis.readUTF();
			serverName = dis.readUTF();
			serviceLevel = dis.readByte();
			versionName = dis.readUTF();
			loginFlag = dis.readByte();
			platformFlag = dis.readByte();
			agreementUrl = dis.readUTF();
			isCompliant = dis.readByte()==1;
			dis.close();
			bis.close();
		} catch (Exception e) {
			// Any exception, including running out of bytes, makes the method return false; fields
			// assigned before the failure keep their new values.
			bOK = false;
			e.printStackTrace();
		}
		return bOK;
	}
}
