package cn.jpush.android.a;

/**
 * A message kept in the RPC message store: c is its alert, d its id.
 */
public final class d {
    public String c;
    public String d;
}
