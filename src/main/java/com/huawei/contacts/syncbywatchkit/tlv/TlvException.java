package com.huawei.contacts.syncbywatchkit.tlv;

/**
 * Define tlv exception
 */
public class TlvException extends Exception {
    /**
     * The constructor is package-private, so only classes in this tlv package create this
     * exception.
     */
    private static final long serialVersionUID = 5890366740586663788L;

    /**
     * Constructor
     *
     * @param msg exception msg
     */
    TlvException(String msg) {
        super(msg);
    }
}
