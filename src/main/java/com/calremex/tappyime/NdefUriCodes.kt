/*
 * Holds byte values for the URI identifier code that begins an NFC Forum URI record payload. Each
 * code stands for the prefix in its trailing comment, and a reader puts that prefix before the
 * remaining payload bytes to rebuild the full URI.
 */
package com.calremex.tappyime

object NdefUriCodes {
    /**
     * Code zero means the payload after this byte already holds the whole URI, with nothing added
     * in front.
     */
    const val URICODE_NOPREFIX: Byte = 0x00

    const val URICODE_HTTPWWW: Byte = 0x01 //http://www.
    const val URICODE_HTTPSWWW: Byte = 0x02 //https://www.
    const val URICODE_HTTP: Byte = 0x03 //http://
    const val URICODE_HTTPS: Byte = 0x04 //https://
    const val URICODE_TEL: Byte = 0x05 //tel:
    const val URICODE_MAILTO: Byte = 0x06 //mailto:
    /**
     * The expanded prefix carries the anonymous user name and password inside the URI text itself.
     */
    const val URICODE_FTP_ANON: Byte = 0x07 //ftp://anonymous:anonymous@
    const val URICODE_FTP_FTP: Byte = 0x08 //ftp://ftp.
    const val URICODE_FTPS: Byte = 0x09 //ftps://
    const val URICODE_SFTP: Byte = 0x0A //sftp://
    const val URICODE_SMB: Byte = 0x0B //smb://
    const val URICODE_NFS: Byte = 0x0C //nfs://
    const val URICODE_FTP: Byte = 0x0D //ftp://
    const val URICODE_DAV: Byte = 0x0E //dav://
    const val URICODE_NEWS: Byte = 0x0F //news:
    const val URICODE_TELNET: Byte = 0x10 //telnet://
    const val URICODE_IMAP: Byte = 0x11 //imap:
    const val URICODE_RTSP: Byte = 0x12 //rtsp://
    const val URICODE_URN: Byte = 0x13 //urn:
    const val URICODE_POP: Byte = 0x14 // pop:
    const val URICODE_SIP: Byte = 0x15 //sip:
    const val URICODE_SIPS: Byte = 0x16 //sips:
    const val URICODE_TFTP: Byte = 0x17 //tftp:
    const val URICODE_BTSPP: Byte = 0x18 //btspp://
    const val URICODE_BTL2CAP: Byte = 0x19 //btl2cap://
    const val URICODE_BTGOEP: Byte = 0x1A //btgoep://
    const val URICODE_TCPOBEX: Byte = 0x1B //tcpobex://
    const val URICODE_IRDAOBEX: Byte = 0x1C //irdaobex://
    const val URICODE_FILE: Byte = 0x1D //file://
    const val URICODE_URN_EPC_ID: Byte = 0x1E //urn:epc:id:
    const val URICODE_URN_EPC_TAG: Byte = 0x1F // urn:epc:tag:
    const val URICODE_URN_EPC_PAT: Byte = 0x20  //urn:epc:pat:
    const val URICODE_URN_EPC_RAW: Byte = 0x21 // urn:epc:raw:
    /**
     * Several prefixes share a start (urn:, urn:epc:, urn:epc:id:), so choosing a code for a URI
     * by prefix needs the longest match, such as 0x1E, to be tried before this shorter one.
     */
    const val URICODE_URN_EPC: Byte = 0x22  //urn:epc:
    const val URICODE_URN_NFC: Byte = 0x23  //urn:nfc:
}
