/*
 * Declares native methods bound from a library that is loaded when the class is first initialized;
 * if loading fails the error is only printed, and any native call afterwards throws
 * UnsatisfiedLinkError.
 */
package com.hpplay.happyplay;

public class aaceld {
    static {
        try {
            System.loadLibrary("hpplayaudio");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native void CloseFdkDecoder();

    public native int FdkDecodeAudio(short[] sArr, Integer num, byte[] bArr, int i);

    public native int FdkDecodeAudioFun1(byte[] bArr, int i, byte[] bArr2, Integer num, String str, String str2);

    public native int FdkDecodeAudioFun2(byte[] bArr, int i, byte[] bArr2, Integer num);

    public native int FdkDecodeAudioFun3(byte[] bArr, int i, byte[] bArr2, Integer num);

    public native void FdkDecodeAudioFun6(byte b);

    public native int InitFdkAacDecoder();

    public native void Wait(int i);
}
