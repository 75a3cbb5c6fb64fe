package com.platform.perf.commons.util.checksum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * Entries are the "path=md5" lines of cksum.db, with paths relative to the root dir. The TreeSets
 * keep the printed output sorted.
 */
public class PathCommand extends Command {

	private Map<String,Object> args =new HashMap<String,Object>();
	protected Set<String> deletedFiles=new TreeSet<String>();
	protected Set<String> modifiedFiles=new TreeSet<String>();
	protected Set<String> errorInfo=new TreeSet<String>();
	protected Set<File> filesUnderInputPath=new HashSet<File>();
	protected Map<String,String> filesCksumDB=new HashMap<String,String>();

	public String execute() {
		File cksumDBFile=(File)args.get("cksumdb");
		Boolean verbose=(Boolean)args.get("verbose");
		String arg=(String)args.get("arg");
		String pa_top_absolute_dir =(String)args.get("rootDir");
		if(logger.isDebugEnabled()){
			logger.debug("The Arguments: "+"pa_top_absolute_dir: "+pa_top_absolute_dir+" arg:"+arg+" verbose:"+verbose+" cksumDBFile: "+cksumDBFile.getAbsolutePath());
		}
		String inputPath =replacePathDelimeter(arg, File.separator);
		// Only the first occurrence of the root path is removed, so both absolute paths under the
		// root and relative paths resolve against the root.
		inputPath=StringUtils.replace(inputPath, pa_top_absolute_dir, "",1);
		File inputPathFile=new File(pa_top_absolute_dir+File.separator+inputPath);
		inputPath=inputPathFile.getAbsolutePath();
		if(logger.isDebugEnabled()){
			logger.debug("inputPathFile: "+inputPathFile.getAbsolutePath());
		}

		//get the list of all files under the specified input folder, path is relative to pa root dir
		getFilesUnderPath(this.filesUnderInputPath, inputPathFile);
		if(logger.isDebugEnabled()){
			logger.debug("filesUnderInputPath: ");
			for(File file:filesUnderInputPath){
				logger.debug(file.getAbsolutePath());
			}
		}

		//load the properties in the cksum.db file, the key is item path, the value is md5-cksum of the file
		filesCksumDB=loadProperties(cksumDBFile);
		if(logger.isDebugEnabled()){
			logger.debug(filesCksumDB);
		}

		retriveChangedFiles(pa_top_absolute_dir, verbose, inputPathFile);

		printOutResult(modifiedFiles, deletedFiles, errorInfo);

		return "";
	}

	public void putValue(String key, Object value) {
		args.put(key, value);
	}

	public Object getValue(String key) {
		return args.get(key);
	}

	/**
	 * An entry counts as deleted when its file is not found under the input path. The MD5 is
	 * compared only for files that exist. The process exits when no DB entry falls under the input
	 * path: with -1 if the path does not exist, otherwise with 0.
	 */
	protected void retriveChangedFiles(String pa_top_absolute_dir,
			boolean verbose, File inputPathFile) {
		Set<Map.Entry<String, String>> kv= filesCksumDB.entrySet();

		String path=null;
		String orignalMD5=null;//md5 in the cksum DB
		String currentMD5=null;//current md5
		File cksumDBItemFile=null;

		boolean isModifiedOrDeleted=false;
		for(Map.Entry<String, String> entry:kv){
			path=entry.getKey();
			path=replacePathDelimeter(path, File.separator);
			if(!isInScopeOfInputPath(inputPathFile.getAbsolutePath(), pa_top_absolute_dir+File.separator+path)){//not inputPath folder's file, no need to proceed
				continue;
			}else{
				isModifiedOrDeleted=true;
			}
			cksumDBItemFile=new File(pa_top_absolute_dir+File.separator+path);
			// This depends on File.equals, so the file is matched only when it is built exactly
			// the same way as during the directory walk.
			if(filesUnderInputPath.contains(cksumDBItemFile)){
				//file exists

				//1. calculate the md5 of the file
				orignalMD5=entry.getValue();
				try {
					currentMD5=createFileMD5(cksumDBItemFile);
				} catch (Exception e) {
					logger.error(messageUtil.getMessage("perf.checksum.md5.calculate.error",cksumDBItemFile.getAbsolutePath()));
					errorInfo.add(messageUtil.getMessage("perf.checksum.md5.calculate.error",cksumDBItemFile.getAbsolutePath()));
					continue;
				}
				//2. compare with the md5 in the cksum.db file
				if(cksumDBItemFile.getAbsolutePath().endsWith("perf.conf") || cksumDBItemFile.getAbsolutePath().endsWith("TasksDB.properties") || cksumDBItemFile.getAbsolutePath().endsWith("TasksDB.script")){
					//ignore 'perf.conf' and the TasksDB files
					continue;
				}else if(!currentMD5.equals(orignalMD5)){
				//3. record the modified file
					if(verbose){
						// In verbose mode the stored path carries both digests, which also changes
						// how the TreeSet orders it.
						path+=LINE_SEPARATOR+"  original md5="+orignalMD5+LINE_SEPARATOR+"  current md5="+currentMD5+LINE_SEPARATOR;
					}
					modifiedFiles.add(path);
				}

			}else{
				//file deleted
				deletedFiles.add(path);
			}
		}

		if(!isModifiedOrDeleted){
			if(!inputPathFile.exists()){
				if (logger.isDebugEnabled()) {
					logger.debug(messageUtil.getMessage("perf.checksum.inputpath.notUnderPA.error"));
				}
				System.out.println(messageUtil.getMessage("perf.checksum.inputpath.notUnderPA.error"));
				System.exit(-1);
			}
			System.out.println(messageUtil.getMessage("perf.checksum.notCriticalFile.info",inputPathFile.getAbsolutePath()));
			System.exit(0);
		}
	}

	protected void printOutResult(Set<String> modifiedFiles,
			Set<String> deletedFiles, Set<String> errorInfo) {
		System.out.println(messageUtil.getMessage("perf.checksum.modified.info",COMMON_SEPARATOR));
		for(String modified:modifiedFiles){
			System.out.println(modified);
		}
		System.out.println(messageUtil.getMessage("perf.checksum.total.info",Integer.valueOf(modifiedFiles.size())));
		System.out.println(messageUtil.getMessage("perf.checksum.modified.info",COMMON_SEPARATOR));

		System.out.println();
		System.out.println();

		System.out.println(messageUtil.getMessage("perf.checksum.deleted.info",COMMON_SEPARATOR));
		for(String deleted:deletedFiles){
			System.out.println(deleted);
		}
		System.out.println(messageUtil.getMessage("perf.checksum.total.info",Integer.valueOf(deletedFiles.size())));
		System.out.println(messageUtil.getMessage("perf.checksum.deleted.info",COMMON_SEPARATOR));

		System.out.println();
		System.out.println();

		System.out.println(messageUtil.getMessage("perf.checksum.unexpected.info",COMMON_SEPARATOR));
		for(String error:errorInfo){
			System.out.println(error);
		}
		System.out.println(messageUtil.getMessage("perf.checksum.total.info",Integer.valueOf(errorInfo.size())));
		System.out.println(messageUtil.getMessage("perf.checksum.unexpected.info",COMMON_SEPARATOR));
	}

	protected String createFileMD5(File file) throws Exception{
		String cksum="";
		char[] hexChar = {
				 '0' , '1' , '2' , '3' , '4' , '5' ,'6' , '7' , '8' ,
				 '9' , 'a' , 'b' , 'c' , 'd' , 'e' ,'f'
		};

		InputStream fis=null;
		StringBuilder sb=null;
		try {
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// read returns -1 at end of stream. It returns 0 only for an empty buffer, which
			// cannot happen here.
			while((numRead = fis.read(buffer)) > 0) {
			 md5.update(buffer, 0, numRead);
			}
			byte[] b = md5.digest();
			// The result is 32 lowercase hex chars. For example, byte 0xA3 becomes "a3": the high
			// nibble indexes 'a' and the low nibble indexes '3'.
			sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				sb.append( hexChar[( b[ i] & 0xf0) >>> 4] ); // 高四位
				sb.append( hexChar[ b[ i] & 0xf]); // 低四位
			 }
			cksum= sb.toString();
			fis.close();
		} catch (Exception e) {
			if(fis!=null){
				try {
					fis.close();
				}catch(Throwable e1){}
			}
			throw e;
		}
		return cksum;
	}

	/**
	 * Checks whether the checksum DB item path lies under the input path, comparing segment by segment.
	 */
	protected boolean isInScopeOfInputPath(String inputPath,String cksumDBItemPath){
		if(StringUtils.isNotBlank(inputPath) && StringUtils.isNotBlank(cksumDBItemPath)){
			String[] inputPathSplit=inputPath.split(Matcher.quoteReplacement(File.separator));
			String[] cksumDBItemPathSplit=cksumDBItemPath.split(Matcher.quoteReplacement(File.separator));
			if(inputPathSplit==null || cksumDBItemPathSplit==null){
				return false;
			}
			if(cksumDBItemPathSplit.length<inputPathSplit.length){
				//inputpath:/opt/a/b  cksumDBItemPath:/opt/a
				return false;
			}
			for(int i=0; i<inputPathSplit.length;i++){
				if(!inputPathSplit[i].equals(cksumDBItemPathSplit[i])){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected void getFilesUnderPath(Set<File> fileSet,File file2){

		// listFiles returns null for an unreadable directory, which is listed as one that cannot be
		// checked.
		if(file2.exists() && file2.isDirectory()){
			File[] files=file2.listFiles();
			if(files==null){
				errorInfo.add(file2.getAbsolutePath());
				return;
			}
			for(File f:files){
				getFilesUnderPath(fileSet,f);
			}
		}else if(file2.exists()){
			fileSet.add(file2);
		}
	}

	/**
	 * Replaces the '/' or '\' separators in the path with the given string.
	 */
	protected String replacePathDelimeter(String path,String withStr) {
		if(path.contains("/")){
			return StringUtils.replace(path, "/", withStr);
		}else if(path.contains("\\")){
			return StringUtils.replace(path, "\\", withStr);
		}
		return path;
	}

	/**
	 * A line is kept only when '=' is neither its first nor its last character, so entries with an
	 * empty key or an empty value are dropped. The key and value are split at the first '='.
	 * Duplicate keys keep the last value. A file that cannot be read ends the process with -1, as a
	 * missing one does.
	 */
	protected HashMap<String, String> loadProperties(File propFile){
		HashMap<String, String> prop=new HashMap<String, String>();

		BufferedReader fileReader=null;
		try{
			fileReader=new BufferedReader(new FileReader(propFile));
			String line="";
			line=fileReader.readLine();
			while(line!=null){
				line=line.trim();
				if(!line.equals("")){
					if(line.indexOf(Command.PROPERTY_SEPERATOR)>0 &&
							line.indexOf(Command.PROPERTY_SEPERATOR) <line.length()-1){
						String key=line.substring(0, line.indexOf(Command.PROPERTY_SEPERATOR)).trim();
						String value=line.substring(line.indexOf(Command.PROPERTY_SEPERATOR)+1).trim();
						prop.put(key,value);
					}
				}
				line=fileReader.readLine();
			}
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(messageUtil.getMessage("perf.checksum.cksumdb.read.error",propFile.getAbsolutePath()));
			System.exit(-1);
		}finally{
			if(fileReader!=null){
				try{
					fileReader.close();
				}catch(Throwable t){}
			}
		}
		return prop;
	}
}
