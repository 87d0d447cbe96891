/*
 * Converts objects to and from byte arrays with standard Java serialization; bytes2Object reads
 * back what object2Bytes wrote.
 */
package com.ximalaya.subting.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TypeConvertHelpler {
	/** 
	 * 把字节数组转换为对象 
	 * @param bytes 
	 * @return 
	 * @throws java.io.IOException 
	 * @throws ClassNotFoundException 
	 */ 
	public static Object bytes2Object(byte[] bytes) throws IOException, ClassNotFoundException { 
	   ByteArrayInputStream bais = new ByteArrayInputStream(bytes); 
	   ObjectInputStream is = new ObjectInputStream(bais); 
	    // Throws ClassNotFoundException when the serialized class is not on the classpath.
	    return is.readObject(); 
	} 
	    
	    
	/** 
	 * 把可序列化对象转换成字节数组 
	 * @param obj 
	 * @return 
	 * @throws java.io.IOException 
	 */ 
	public static byte[] object2Bytes(Object obj) throws IOException{ 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		ObjectOutputStream os = new ObjectOutputStream(baos); 
		// obj must implement Serializable, or writeObject throws NotSerializableException.
		os.writeObject(obj); 
		return baos.toByteArray(); 
	} 
}
