/*
 * Builds a named set of SQLExceptionTransformer instances once, at class load, from an XML
 * resource on the classpath, and serves them by name. Each Transformer element names a transformer
 * class. Its DataAccessException children give exception names, classes and comma-separated SQL
 * state lists, which become the two maps each transformer reads.
 */
package com.platform.perf.commons.jdbc;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * SQLException转换工厂类
 *
 */
public class TransformerFactory {
	//实例化自己
	private static TransformerFactory factory = new TransformerFactory();

	private Logger logger = LoggerManager.getLogger(TransformerFactory.class);

	//定义存放转换器集合的集合
	private Map<String, SQLExceptionTransformer> transformers;

	/**
	 * Runs during static initialization, and InvalidConfigurationException is unchecked, so a bad
	 * configuration makes loading the class fail instead of yielding a partly filled factory.
	 */
	private TransformerFactory() {
		//初始化转换器的集合
		transformers = new LinkedHashMap<String,SQLExceptionTransformer>();
		//获得转换器配置文件的输入流
		InputStream is = TransformerFactory.class.getResourceAsStream("/com/platform/perf/commons/jdbc/transformer.xml");
		//读取配置文件并根据文件填充转换器集合
	    try {
	        // The stream is closed in finally whether configure returns or throws.
	        configure(is);
	    } finally {
	        IOUtil.closeQuietly(is);
	    }
	}

	public static TransformerFactory getInstance() {
		return factory;
	}
	
	/**
	 * 
	 *@Title: configure
	 *@Description: 根据配置文件实例化所有的sql’转换器实例，并将其存放与转换器集合中
	 *@param is
	 */
	private void configure(InputStream is) {
		// An unreadable document, an unknown class name, a class with no usable no-argument
		// constructor, or one that is not a SQLExceptionTransformer all end up wrapped in
		// InvalidConfigurationException.
		try {
			//生成读取文件的读取器
			SAXReader reader = new SAXReader(false);
			//生成文档树
			Document document = reader.read(is);
			//获得根节点
			Element rootEle = document.getRootElement();
			SQLExceptionTransformer transformer = null;
			//获得所有转换器实例的节点集合
			Iterator iTran = rootEle.elementIterator("Transformer");
			// A repeated transformer Name replaces the earlier instance but keeps the earlier
			// insertion position in the LinkedHashMap.
			while ( iTran.hasNext() ) {
				//转换器实例节点元素
				Element eleTran = (Element) iTran.next();
				//获得转换器实例的名称
				String tranName = eleTran.valueOf("@Name");
				//获得转换器实例类的全名
				String tranClassName = eleTran.valueOf("@Class");
				//获得转换器实例的类
				Class clazz = Class.forName(tranClassName);
				//实例化转换器实例
				transformer = (SQLExceptionTransformer) clazz.newInstance();
				//定义转换器实例中异常类Map
				Map<String, Class> mapClass = new LinkedHashMap<String, Class>();
				//定义转换器实例中异常对应错误码的Map
				Map<String, List> mapProps = new LinkedHashMap<String, List>();
				//循环得到当前转换器下所有的异常实例节点集合
				Iterator iEx = eleTran.elementIterator("DataAccessException");
				while ( iEx.hasNext() ) {
					//获得异常节点实例
					Element eleEx = (Element) iEx.next();
					//获得异常节点的名称
					String exName = eleEx.valueOf("@Name");
					//获得异常节点的类的全名
					String exClassName = eleEx.valueOf("@Class");
					//将异常类放入到Map中
					mapClass.put(exName, Class.forName(exClassName));
					//循环取得当前异常下所有属性对应的错误码
					Element eleProps = eleEx.element("Properties");
					// An exception without a Properties element is still put in mapClass but gets
					// no code list, so SQLStateTransformer, which walks only mapProperties, can
					// never select it.
					if ( eleProps != null ) {
						String s = eleProps.getStringValue();
						// Codes are trimmed after splitting, so "23000, 23505" yields the list
						// ["23000", "23505"].
						String[] arr = s.split(",");
						List<String> list = new ArrayList<String>();
						for ( int i = 0; i < arr.length; i++ ) {
							list.add(arr[i].trim());
						}
						mapProps.put(exName, list);
					}
				}
				transformer.setMapClass(mapClass);
				transformer.setMapProperties(mapProps);
				transformers.put(tranName, transformer);
			}
		}catch (Exception ex) {//NOSONAR
			throw new InvalidConfigurationException(ex);
		}
	}
	
	/**
	 * 
	 *@Title: getTransformer
	 *@param name
	 */
	public SQLExceptionTransformer getTransformer(String name) {
		// Only a null name is rejected; a name that was never configured returns null.
		if ( null == name )
			throw new IllegalArgumentException();
		return transformers.get(name);
	}
}
