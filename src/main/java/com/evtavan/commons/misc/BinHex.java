package com.evtavan.commons.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Contains methods for encoding and decoding binary data into human readable form.
 */
public final class BinHex {
	/**
	 * Encodes binary data into human readable form.
	 * @param in binary data input stream
	 * @return encoded data
	 * @throws IOException i/o error or invalid binary data
	 */
	public static String encode(InputStream in) throws IOException{
       	StringBuffer result = new StringBuffer();
    	int b;
    	while ((b=in.read())!=-1){
    		result.append(byteToHex((byte)b));
    	}
    	return result.toString();
	}
	/**
	 * Encodes binary data into human readable form.
	 * @param in binary data
	 * @return encoded data
	 * @throws IOException i/o error or invalid binary data
	 */
	public static String encode(byte[] in) throws IOException{
		return encode(new java.io.ByteArrayInputStream(in));
	}
	/**
	 * Decodes human readable form.
	 * @param in encoded data
	 * @param out decoded binary data output stream
	 * @throws IOException i/o error or invalid encoded data
	 */
	public static void decode(String in, OutputStream out) throws IOException{
		int len = in.length();
		if (len % 2!=0)
			throw new DecodingException("invalid length of encoded string - "+len);
		len/=2;
		for (int i=0;i<len;i++){
			out.write(hexToByte(
					new char[]{in.charAt(i*2), in.charAt(i*2+1)}
			));
		}
	}
	/**
	 * Decodes human readable form.
	 * @param in encoded data 
	 * @return decoded data
	 * @throws IOException i/o error or invalid encoded data
	 */
	public static byte[] decode(String in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decode(in, out);
		return out.toByteArray();
	}
	public static class DecodingException extends IOException{
		DecodingException(String message){
			super(message);
		}
	}
	private static final char[] HEX = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};  
	/**
	 * Converts a byte of binary data to two HEX characters.
	 * @param data binary data
	 * @return HEX characters
	 */
	public static char[] byteToHex(byte data){
		return new char[]{HEX[(data>>4)&0x0f], HEX[data&0x0f]};
	}
	/**
	 * Converts two HEX characters to binary data.
	 * @param data HEX characters
	 * @return binary data
	 */
	public static byte hexToByte(char[] data) throws DecodingException{
		if (data.length!=2)
			throw new DecodingException("invalid HEX characters array length - "+data.length);
		byte result = 0;
		if (data[0]>='0' && data[0]<='9')
			result |= (data[0] - '0') << 4;
		else if (data[0]>='A' && data[0]<='F')
			result |= (data[0] - 'A' + 10) << 4;
		else if (data[0]>='a' && data[0]<='f')
			result |= (data[0] - 'a' + 10) << 4;
		else
			throw new DecodingException("invalid first HEX character - "+data[0]);	
		if (data[1]>='0' && data[1]<='9')
			result |= (data[1] - '0') & 0x0f;
		else if (data[1]>='A' && data[1]<='F')
			result |= (data[1] - 'A' + 10) & 0x0f;
		else if (data[1]>='a' && data[1]<='f')
			result |= (data[1] - 'a' + 10) & 0x0f;
		else
			throw new DecodingException("invalid second HEX character - "+data[1]);
		return result;
	}
	
	public static String objectToString(Object obj) throws IOException{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	new ObjectOutputStream(baos).writeObject(obj);
    	return encode(baos.toByteArray());
	}
	
	public static Object stringToObject(String str) throws IOException, ClassNotFoundException{
		ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(decode(str))
		);
		return in.readObject();
	}
	
	
    private BinHex(){}
	
}
