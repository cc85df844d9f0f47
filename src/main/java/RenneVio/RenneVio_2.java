/*
 * Maps four known config keys to fixed strings or a string resource and returns an empty string
 * for any other key.
 */
package RenneVio;

import com.welvavex.lying.maingame.cbsg.mi.R;
import com.welvavex.lying.maingamesnsfun.Wly_Uqee;

public class RenneVio_2
{

	public static  String getSnsfunConfig(String keyString){
		String	keyValue = "";
		if (keyString.equals("apk_name")) {
			keyValue = "com/welvavex/lying/maingamesnsfun/";
		}
		else   if (keyString.equals("chanel_name")) {
			keyValue = "";
		}
		else  if (keyString.equals("show_tips")) {
			keyValue = "true";
		}
		else  if (keyString.equals("snsfun_cbsg_key")) {	
			// Needs the static activity on Wly_Uqee to be set first, or this branch throws.
			keyValue = com.welvavex.lying.maingamesnsfun.Wly_Uqee.activity.getString(R.string.snsfun_cbsg_key); //得到配置的key
		}
		System.out.println(keyString+":"+keyValue);
		return keyValue;
	}
}
