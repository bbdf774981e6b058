package com.valbetro.qo.util;

import com.valbetro.util.RO;

public class CLC8Util
{
    static org.apache.log4j.Logger logger =
        org.apache.log4j.Logger.getLogger(CLC8Util.class.getName());

    static int loadState = 0;

    static {
        String OS = null;
        try {
            System.load("c:\\windows\\NT88J.dll"); // for windows

        } catch (Exception e) {
            logger.error("CLC8Util.DLL load failed" + e);
        }
        // Because the catch only takes Exception, this line runs only if load returns or throws an
        // Exception.
        loadState = 1; // set even when the load failed
    }

    public native int getLastErrC(RO o_ro);

    byte[] terminator = new byte[1]; // zero byte appended after the encoded text

    public CLC8Util()
    {
    }


    /** Encodes a String as GBK bytes followed by a zero terminator.
     * @param s String to encode
     * @return the encoded bytes plus the terminator, or null if encoding failed
     */
    private byte[] encodeGbkTerminated(String s)
    {
        // For "ab" the result is 3 bytes: the two GBK bytes, then the zero terminator. If s is
        // null or GBK is unavailable, the exception is caught and null is returned.
        byte _udata[] = (byte[]) null;
        try {
            byte[] straoto = s.getBytes("gbk");
            _udata = new byte[straoto.length + terminator.length];
            System.arraycopy(straoto, 0, _udata, 0, straoto.length);
            System.arraycopy(terminator, 0, _udata, straoto.length,
                             terminator.length);

        } catch (Exception e) {
            System.out.println("error" + e);
        }
        return _udata;
    }


    // same as encodeGbkTerminated
    private byte[] encodeGbkTerminatedCopy(String s)
    {
        byte _udata[] = (byte[]) null;
        try {
            byte[] straoto = s.getBytes("gbk");
            _udata = new byte[straoto.length + terminator.length];
            System.arraycopy(straoto, 0, _udata, 0, straoto.length);
            System.arraycopy(terminator, 0, _udata, straoto.length,
                             terminator.length);

        } catch (Exception e) {
            System.out.println("error" + e);
        }
        return _udata;
    }


}
