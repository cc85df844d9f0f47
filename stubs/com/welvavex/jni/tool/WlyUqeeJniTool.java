// Stand-in for the native game library's bridge: it only records that the account switch was told.
package com.welvavex.jni.tool;

public class WlyUqeeJniTool {
	public static int exchangeAccCalls = 0;

	public static void exchangeAcc() {
		exchangeAccCalls++;
	}
}
