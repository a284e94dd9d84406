/*
 * Round-trips strings through zlib compression and Base64. compressAndEncode turns UTF-8 text into
 * deflated bytes and then a Base64 string, and decodeAndInflate undoes those steps in reverse
 * order. Each direction reads its output from a single deflate or inflate call into an 8192-byte
 * buffer. The log calls only print intermediate values.
 */
package com.zendarel.chuixue.InvoiceApplication.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {
    public static String compressAndEncode(String originString) throws UnsupportedEncodingException {
        Log.d("hhhh", "原始数据 =" + originString);
        byte[] input = originString.getBytes("UTF-8");
        // Compress the bytes
        byte[] output = new byte[8192];
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        // finish() marks the input as complete, so the single deflate call can emit the whole
        // stream, trailer included, rather than holding data back for more input.
        compresser.finish();
        int compressedDataLength = compresser.deflate(output);

        compresser.end();

        // Only the first compressedDataLength bytes are output; the rest of the 8192-byte buffer
        // is unused zeros.
        byte[] finalOutputArray = Arrays.copyOfRange(output, 0, compressedDataLength);
        Log.d("hhhh","压缩后 ="+new String(finalOutputArray,"UTF-8"));

        // Base64.DEFAULT inserts line breaks into long output, which the DEFAULT decode in
        // decodeAndInflate accepts.
        String encodedString = Base64.encodeToString(finalOutputArray, Base64.DEFAULT);
        Log.d("hhhh","64压缩后 ="+new String(encodedString.getBytes(),"UTF-8"));
        return new String(encodedString.getBytes(),"UTF-8");
    }

    public static String decodeAndInflate(String encodeString) throws Exception{
        byte[] encodedDataBytes = encodeString.getBytes("UTF-8");

        byte[] decodedBytes = Base64.decode(encodedDataBytes, Base64.DEFAULT);
        Log.d("hhhh","64解压后 ="+new String(decodedBytes,"UTF-8"));

        Inflater decompresser = new Inflater();
        decompresser.setInput(decodedBytes, 0, decodedBytes.length);
        byte[] result = new byte[8192];
        int resultLength = decompresser.inflate(result);
        decompresser.end();

        Log.d("hhhh","解压后 ="+new String(result,0,resultLength,"UTF-8"));
        // Decode the bytes into a String
        return new String(result, 0, resultLength, "UTF-8");


    }
}
