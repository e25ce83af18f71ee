/*
 * Loads the app's key/value settings from an encoded manifest meta-data entry when constructed,
 * and in debug mode first logs SHA-1 and MD5 fingerprints of each signing certificate. The
 * constructor runs InitializeConfig once. It reads the entry through ReadMetaData, decodes it with
 * DechipherScript and parses it into the configs table, which ReadConfig and ReadConfigLong then
 * query. Every read returns a default (empty string or 0) and logs instead of throwing.
 */
package com.allatia;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class AppConfig {

	Activity m_context;

	public AppConfig(Activity context) {
		m_context = context;
		InitializeConfig();
	}

	private void Log(String message) {
		JNexusInterface.PrintDebug("AppConfig: "+message);
	}

	/**
	 * Map from config key to value, filled only by InitializeConfig; line breaks are stripped from
	 * both.
	 */
	private Hashtable configs;
	
	private void InitializeConfig() {
		
		if(JNexusInterface.DebugMode) {
			try {
				PackageInfo info = m_context.getPackageManager().getPackageInfo(
						m_context.getPackageName(), 
						PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					StringBuilder str = new StringBuilder();
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					byte[] bytes = md.digest();
					Log("MY SHA1 KEY String: " + Base64.encodeToString(bytes, Base64.DEFAULT));
	
					if(str.length() > 0)
						str.delete(0, str.length() - 1);
	
	                // Each digest byte becomes two lowercase hex digits followed by a colon, e.g.
	                // 0x0A,0xFF gives "0a:ff:", and the trailing colon is removed after the loop.
	                for (byte b : bytes) {
	                    String temp = Integer.toHexString(b & 0xFF);
	                    while (temp.length() < 2) 
	                        temp = "0" + temp;
	                    str.append(temp);
	                    str.append(':');
	                }
	                if (str.length() > 0) {
	                	str.deleteCharAt(str.length() - 1);
	                }
	                Log("MY SHA1 KEY HASH: " + str.toString());
	
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(signature.toByteArray());
					byte[] md5Bytes = md5.digest();
	                if(str.length() > 0)
	                	str.delete(0, str.length());
	                for (byte b : md5Bytes) {
	                    String temp = Integer.toHexString(b & 0xFF);
	                    while (temp.length() < 2) 
	                        temp = "0" + temp;
	                    str.append(temp);
	                    str.append(':');
	                }
	                if (str.length() > 0) {
	                	str.deleteCharAt(str.length() - 1);
	                }
	                Log("MY MD5 KEY HASH: " + str.toString());
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				Log(e.getMessage());
			}
		}


		try {
			configs = new Hashtable();
			
			String appConfig = DechipherScript(ReadMetaData("com.allatia.config"));
			// Entries are expected as key=value separated by semicolons. An empty meta-data value
			// decodes to one empty entry, and malformed Base64 throws into the outer catch, so in
			// both cases the table stays empty.
			String[] confItems = appConfig.split(";");
			for (String string : confItems) {
				try {
					// An entry without '=' makes items[1] throw and is skipped; with several '='
					// only the text up to the second one is kept, so "a=b=c" stores b under a.
					String[] items = string.replace("\n", "").replace("\r", "").split("=");
					configs.put(items[0], items[1]);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			Log("Config) = ''");
		}
	}
	
	public String ReadConfig(String key)
	{
		// A missing key makes get return null, so toString throws and the caller receives an empty
		// string.
		String ret;
		try {
			ret = configs.get(key).toString();
		} catch (Exception e) {
			ret = "";
			Log("ReadConfig('"+key+"') = '' "+e.getMessage());
		}
		return ret;
	}	

	public long ReadConfigLong(String key)
	{
		// A missing key gives "" and non-numeric text fails to parse, so both return 0; "42"
		// returns 42.
		long ret;
		try {
			ret = Long.parseLong(ReadConfig(key));
		} catch (Exception e) {
			ret = 0;
			Log("ReadConfigLong('"+key+"') = ''"+e.getMessage());
		}
		return ret;
	}	
	
	public String ReadMetaData(String metaDataKey)
	{
		String ret;
		try
		{
			ApplicationInfo ai;
	        // A missing metaData bundle or absent key makes the lookup or toString throw, which
	        // ends in the catch with an empty string.
	        ai = m_context.getPackageManager().getApplicationInfo(m_context.getComponentName().getPackageName(), PackageManager.GET_META_DATA);
	        Object value = ai.metaData.get(metaDataKey);
	        String val = "";
	        if (value instanceof String) val = (String) value;
	        else val = value.toString();
	        Log("ReadMetaData: "+metaDataKey+" = "+val);
	        if(val == null) val = "";
	        ret = val;
		}
		catch(Exception e)
		{
			ret = "";
			Log("ReadMetaData: "+metaDataKey+" = '' "+e.getMessage());
		}
		return ret;
	}
	
	// ROT13 on the letters, then Base64 decoding
	private String DechipherScript(String script) {
		// Only ASCII letters rotate, e.g. 'a' becomes 'n' and 'N' becomes 'A'; digits, '+', '/'
		// and '=' pass through, so the Base64 alphabet survives for the decode step.
		StringBuilder dechiphered = new StringBuilder();

		for(int i=0; i<script.length(); i++) {
			char letter = script.charAt(i);
			if (letter>='a' && letter<='m') letter += 13;
			else if (letter>='n' && letter<='z') letter -= 13;
			else if (letter>='A' && letter<='M') letter += 13;
			else if (letter>='N' && letter<='Z') letter -= 13;
			dechiphered.append(letter);
		}
		byte[] data = Base64.decode(dechiphered.toString(), Base64.DEFAULT);

		return new String(data);
	}
}
