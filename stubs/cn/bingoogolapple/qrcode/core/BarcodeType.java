/* Replacement for the scanner library (not served): which barcodes a scanner decodes. */
package cn.bingoogolapple.qrcode.core;

public enum BarcodeType {
    ONLY_CODE_128
}
