/*
 * Provides the app's file utilities: it maps marker-prefixed logical names onto paths under the
 * app files directory, copies bytes between files, streams, assets and a public directory under
 * /mnt/sdcard, and sizes, deletes, copies, zips and unzips directory trees. convertName is the hub
 * for names: convertDirectory first normalizes separators, then the first character picks a dir*
 * prefix, and any relative result is anchored at getUserDir; esFile and existsFile depend on it.
 * The dir* fields are static state fixed at class load. zip recurses with one shared
 * ZipOutputStream and buffer, and unzip checks each entry against the target before writing.
 * Instance methods are reached through the eager getInstance singleton and keep no per-instance
 * state.
 */
package net.brileria.passmobile.net;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.brileria.passmobile.gui.GuiHandler;

public class MFileHandler {
	/**
	 * Marker characters compared by convertName against the first character of a logical name,
	 * each selecting the directory prefix that replaces it.
	 */
	public static final char MXINIADP = 'a';
	public static final char MXINIJOCR = 'j';
	public static final char MXINIDOC = ']';
	public static final char MXINIGERICOEXE = '[';
	/**
	 * Given as a numeric char code rather than a literal, but used exactly like the other markers
	 * in the convertName switch.
	 */
	public static final char MXINIENTRATELEXE = 39;
	public static final char MXINILAS = '$';
	public static final char MXINIHLP = '}';
	public static final char MXINICHM = '{';
	public static final char MXINITMP = '~';
	/**
	 * Matched by convertName without adding any prefix and without moving start past the first
	 * character.
	 */
	public static final char MXINIDIRETTO = '&';


	/**
	 * Tag used for every Log call in this class.
	 */
	private static String LOG_TAG = "PM_MFileHandler";
	/**
	 * Relative folder names that end in File.separator, so convertName can append the rest of the
	 * name directly after them.
	 */
	private static final String MXDEFADP = "adp" + File.separator;
	private static final String MXDEFDOC = "datimxdv" + File.separator;
	private static final String MXDEFJOCR = "jocr" + File.separator;
	private static final String MXDEFGERICOEXE = "gericoexe" + File.separator;
	private static final String MXDEFENTRATELEXE = "entratelexe" + File.separator;
	
	/**
	 * Left empty, so the $, }, { and ~ markers only strip their first character and add no folder.
	 */
	private static String dirInstall = "";
	private static String dirLaser = "";
	private static String dirHlp = "";
	private static String dirChm = "";
	private static String dirTmp = "";
	/**
	 * Evaluated once at class initialization while dirInstall is still empty, so for example
	 * dirAdp is just "adp/", a relative path that convertName later anchors at getUserDir.
	 */
	private static String dirAdp = dirInstall + MXDEFADP;
	private static String dirDoc = dirInstall + MXDEFDOC;
	private static String dirJOcr = dirInstall + MXDEFJOCR;
	private static String dirGericoExe = dirInstall + MXDEFGERICOEXE;
	private static String dirEntratelExe = dirInstall + MXDEFENTRATELEXE;

	
	
	/**
	 * Builds the databases path as a sibling of the activity's files directory, so GuiHandler must
	 * already have an inner activity.
	 */
	public static String getDatabasesPath() {
		
		return GuiHandler.getInstance().getInnerAppActivity().getFilesDir().getParentFile().getAbsolutePath() + "/databases";
	}
	
	public static String getPackageNameToUseForPublicDirInSdCard()
	{
		
		return "net.brileria.passmobile";
	}
	
	/**
	 * Fixed mount path plus package name plus separator; the trailing separator lets callers
	 * append file names directly.
	 */
	public static String getPublicDirInSDCard() {
		String dirSDCard = "/mnt/sdcard/";
		dirSDCard += getPackageNameToUseForPublicDirInSdCard()+File.separator;
		
		
		return dirSDCard;
	}
	
	/**
	 * Tries base + current millis + suffix first, e.g. "/x/rep<millis>.txt". Only if that exists
	 * does it try "/x/rep0.txt" up to "/x/rep99.txt", stopping at the first free one; if all 100
	 * exist, the last candidate tried is returned.
	 */
	public static String getUniqueFilePath(String filePathWithoutNumber, String suffixWithDot)
	{
		String filePath = filePathWithoutNumber+System.currentTimeMillis();
		filePath += suffixWithDot;
		
		if (new File(filePath).exists())
		{
			for (int i = 0; i < 100; i++)
			{
				filePath =  filePathWithoutNumber+i+suffixWithDot;
				if (!new File(filePath).exists())
					break;
			}
		}
		
		return filePath;
	}
	
	/**
	 * Unlike getPublicDirInSDCard, the result has no trailing separator.
	 */
	public static String getPublicTempDirInSDCard() {
		String dirSDCard = getPublicDirInSDCard();
		dirSDCard += "temp";
		return dirSDCard;
	}
	
	public static String getPathInSDCardForFileName(String fileName) {
		String dirSDCard = getPublicDirInSDCard();
		dirSDCard += fileName;
		return dirSDCard;
	}

	
	/**
	 * Uses mkdir rather than mkdirs and ignores the results, so each level is created only if its
	 * parent already exists. The doubled separator before "temp" is collapsed by java.io.File's
	 * path normalization.
	 */
	private static void createDirsInsideSDCard() {
		String dirSDCard = getPublicDirInSDCard();
		File dirSD = new File(dirSDCard);
		dirSD.mkdir();
		
		dirSDCard += File.separator+"temp";
		File dirSDCartTmp = new File(dirSDCard);
		dirSDCartTmp.mkdir();
	}
	

	
	/**
	 * Created eagerly when the class loads; the private constructor keeps getInstance the only way
	 * to get an instance.
	 */
	private static MFileHandler singleton = new MFileHandler();
	private MFileHandler(){};
	public static MFileHandler getInstance(){
		return singleton;
	}
	

	
	/**
	 * Returns false both for missing paths and for paths that are regular files.
	 */
	public boolean checkDirectory(String dirname){
		File d = new File(dirname);
		if (d.isDirectory())
			return true;
		else
			return false;
	}

	/**
	 * Each byte b at 1-based position counter adds (b + counter) % 65535 to the sum, and the sum
	 * wraps to 32 bits. Example: bytes 65 and 66 give (65+1) + (66+2) = 134. A missing file throws
	 * FileNotFoundException before any stream is opened.
	 */
	public long checksumFile(String filename) throws IOException{
		File file = new File(filename);
		if (file.exists() == false)
			throw new FileNotFoundException();
		InputStream input = null;
		try{
			input = new BufferedInputStream(new FileInputStream(file));
			int b;
			int counter = 1;
			long sum = 0;
			// Each step adds less than 65535, so one modulo after the addition keeps the sum
			// inside the unsigned 32-bit range.
			final long MAX_ULONG = 4294967296L; //2^32

			while((b = input.read()) != -1){
			
				sum += ((b + counter) % 65535);
				counter +=1;

				if (sum >= MAX_ULONG)
					sum %= MAX_ULONG;
				
			}

			input.close();
		
			return sum;
			
		}
		catch(FileNotFoundException e){
			throw e;
		}
		catch(IOException e){
			if (input!=null)
				input.close();
			throw e;
		}
	}
	
	
	/**
	 * Sums file lengths recursively. Example: a directory with a 10-byte file and sub/ holding a
	 * 5-byte file gives 15. It returns -1 if any listing returns null (a missing path, or an
	 * unreadable directory) or if a recursive call throws. A regular file returns its own length.
	 */
	public static long getFileSize(File dir, boolean withLog) {
		// Kept false, so only the per-file message below can log; it prints the running total, not
		// that file's size.
		boolean logLevel1 = false;
		long result = 0;
		if (!dir.isFile()){
			if (withLog && logLevel1){
				Log.e(LOG_TAG,"Directory ingresso "+dir.getAbsolutePath());
			}
			File fileList[] = dir.listFiles();
			if (fileList == null)
				return -1;
			int size = fileList.length;
			
			for (int count = 0; count < size; count++) {
				File f = fileList[count];
				if  (!f.isFile()){
					try
					{
						if (withLog && logLevel1){
							Log.e(LOG_TAG,"Sottodirectory ingresso "+(count+1)+"/"+fileList.length+" "+f.getAbsolutePath());
						}
						long lresult =  getFileSize(f,withLog);
						if (withLog && logLevel1){
							Log.e(LOG_TAG,"Sottodirectory uscita "+f.getAbsolutePath()+": "+lresult+" bytes");
						}
						// A -1 from a subdirectory poisons the whole result and stops the scan
						// instead of being added.
						if (lresult != -1)
							result += lresult; 
						else
						{
							result = -1;
							break;
						}
					}
					catch (Throwable e) {
						result = -1;
						break;
					}
				}
				else
				{
		
						result += f.length();
						if (withLog){
							Log.e(LOG_TAG,"File "+(count+1)+"/"+fileList.length+" "+f.getAbsolutePath()+": "+result+" bytes");
						}
				}
			}
			if (withLog && logLevel1){
				Log.e(LOG_TAG,"Directory uscita "+dir.getAbsolutePath()+": "+result+" bytes");
			}
			return result;
		}
		else
			return dir.length();

	}	
	
	
	/**
	 * Example on Android: "ax.dat" starts with the MXINIADP marker, becomes "adp/x.dat", and since
	 * that is relative it returns getUserDir() + "adp/x.dat". Any name whose first character
	 * happens to equal a marker is treated this way. Names starting with other characters are
	 * copied whole. Null or empty input is returned unchanged.
	 */
	public String convertName(String filename) {
		String retName = filename;
		if (filename == null || filename.length() == 0)
			return filename;
		
		// Backslashes are turned into the platform separator before the first character is
		// examined.
		String name = convertDirectory(filename);

		StringBuffer sb = new StringBuffer(name.length());

		
		int start = 0;

		
		switch(name.charAt(0)) {
			case MXINIADP:		{ sb.append(dirAdp); start = 1; break;		}
			case MXINIJOCR:		{ sb.append(dirJOcr); start = 1; break;		}
			case MXINIDOC:		{ sb.append(dirDoc); start = 1; break;		}
			case MXINIGERICOEXE:{ sb.append(dirGericoExe); start = 1; break;}
			case MXINIENTRATELEXE:{ sb.append(dirEntratelExe); start = 1; break;}
			case MXINILAS: 		{ sb.append(dirLaser); start = 1; break;	}
			case MXINIHLP:		{ sb.append(dirHlp); start = 1; break;		}
			case MXINICHM:		{ sb.append(dirChm); start = 1; break;		}
			case MXINITMP: 		{ sb.append(dirTmp); start = 1; break;		}
			case MXINIDIRETTO:	{ break;										}
			}
		
		// Copies from start, so a matched marker character is dropped and the prefix takes its
		// place.
		for(int i=start; i < name.length() ; i++)
			sb.append(name.charAt(i));
		
		retName = sb.toString();
		File f = new File(retName);
		// The absolute check runs after prefixing, so "/data/x" stays as it is while every
		// relative result is placed under the app files directory.
		if (!f.isAbsolute())
		{
			retName =  getUserDir() + retName;
		}

		return retName;
	}
	

	/**
	 * Files directory of the MGlobal context, with a trailing separator so convertName can
	 * concatenate directly.
	 */
	public String getUserDir()
	{
		String absolutePath = MGlobal.getContext().getFilesDir().getAbsolutePath()+File.separator;
		return absolutePath;
	}
	
	 /**
	  * mode is not used. Returns 1 only when the converted name is an existing regular file;
	  * directories and missing paths give 0.
	  */
	 public int esFile(String filename,int mode){
		 boolean isFile = existsFile(filename);
		 if (isFile == false)
			 return 0;
		 else
			 return 1;
	 }
	 
	  
	 /**
	  * Resolves the logical name through convertName before testing, so callers pass names with
	  * markers, not real paths.
	  */
	 private boolean existsFile(String filename){
		 filename = convertName(filename);
		 File f = new File(filename);
		 return f.isFile();
	 }

	 
	 
	 /**
	  * Copies one byte at a time and reports progress in a dialog through
	  * MGlobal.application.invokeLater. The dialog is kept in a final list so the anonymous
	  * runnables can share the object created later. sizeForUpdateProgress must be non-zero,
	  * otherwise the modulo throws ArithmeticException. The target is created or truncated.
	  */
	 public static void copyWithProgressDialog(String filename1, final String filename2, final String message, final int sizeForUpdateProgress) throws IOException{	
		 final ArrayList<MFileTransferDialog> dialog = new ArrayList<MFileTransferDialog>(); 
		 final File file1 = new File(filename1);
		 BufferedInputStream input=null;
		 BufferedOutputStream output=null;
		 // Read before copying and used as the dialog's maximum; a missing source gives 0 here and
		 // then fails when opened.
		 final long length = file1.length();
		 try{
				input = new BufferedInputStream(new FileInputStream(filename1));
				output= new BufferedOutputStream(new FileOutputStream(filename2));
				
				//Display dialog
				MGlobal.application.invokeLater(new Runnable() {
					public void run() {
						dialog.add(new MFileTransferDialog(MGlobal.getContext()));
						dialog.get(0).setMaxLongValue(length);
						dialog.get(0).setMessage(message);
						GuiHandler.getInstance().getInnerAppActivity().showCurrentDialog(dialog.get(0));
					}
				});

				int b;
				long counter = 0;
				while ( (b = input.read() ) != -1){	
					output.write(b); 
					 counter++;
					 // One update is posted per sizeForUpdateProgress bytes. Example: 10,000 bytes
					 // with size 4,096 posts updates at 4,096 and 8,192.
					 if ((counter % (sizeForUpdateProgress)) == 0)
					 {
						 // Effectively final copy of the counter that the posted runnable can
						 // capture.
						 final long c = counter;
						 
						 //Update dialog
						MGlobal.application.invokeLater(new Runnable() {
							public void run() {
								// Update and dismiss runnables check the list first, so they do
								// nothing if the creation runnable has not added the dialog yet.
								if (dialog.size() > 0) {
									MFileTransferDialog d = dialog.get(0);
									if (d != null)
										d.setProgressLongValue(c);							
								}
							}
						});
					 }					
				}
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
			finally {
				
				//Erase dialog
				MGlobal.application.invokeLater(new Runnable() {
					public void run() {
						if (dialog.size() > 0) {
							MFileTransferDialog d = dialog.get(0);
							if (d != null)
							{
								d.setProgressLongMaxValue();				
								GuiHandler.getInstance().getInnerAppActivity().dismissCurrentDialog(d);
							}
						} 
					}
				});
			
			}
	 	 }		 
	
	 
	 /**
	  * The caller's stream is wrapped and then closed here on both success and failure. The target
	  * file is created or truncated.
	  */
	 public static void copyInputStream(InputStream i, String filename2) throws IOException{	
		 BufferedInputStream input=null;
		 BufferedOutputStream output=null;
		 try{
				input = new BufferedInputStream(i);
				output= new BufferedOutputStream(new FileOutputStream(filename2));

				int b;
				while ( (b = input.read() ) != -1)
					output.write(b); 
				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 
	 

	
	
	 /**
	  * Byte-by-byte copy that creates or truncates filename2; both streams are closed before the
	  * exception is rethrown.
	  */
	 public static void copy(String filename1, String filename2) throws IOException{	
		 BufferedInputStream input=null;
		 BufferedOutputStream output=null;
		 try{
				input = new BufferedInputStream(new FileInputStream(filename1));
				output= new BufferedOutputStream(new FileOutputStream(filename2));

				int b;
				while ( (b = input.read() ) != -1)
					output.write(b); 
				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 

	 /**
	  * outputFilePath is the full path of the target file, not a folder; assetFileName is opened
	  * through AssetManager relative to the assets root.
	  */
	 public static void copyAssetToDirectory(Context context, String assetFileName, String outputFilePath) throws IOException
	 {
		    AssetManager assetManager = context.getResources().getAssets();
		    BufferedInputStream input=null;
		    BufferedOutputStream output=null;
			try {
				input = new BufferedInputStream(assetManager.open(assetFileName));
				output= new BufferedOutputStream(new FileOutputStream(outputFilePath));

				int b;
				while ( (b = input.read() ) != -1)
					output.write(b); 
				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}			
	 }
	 
	 /**
	  * Overwrites the file instead of appending.
	  */
	 public static void copyStringToFileinSdCard(String text, String fileNameInSdCard) throws IOException {
		 copyStringToFileinSdCard(text,fileNameInSdCard,false);
	 }
	 
	 public static void copyStringToFileinSdCard(String text, String fileNameInSdCard, boolean append) throws IOException
	 {
			// Only logs whether the text is pure ASCII; getBytes below still runs and puts the
			// charset's replacement byte in place of unmappable characters.
			Log.d(LOG_TAG,"String is ASCII? "+ Charset.forName("ASCII").newEncoder().canEncode(text));
			byte[] stringAsciiToSave = text.getBytes("ASCII");
			copyByteArrayToFileinSdCard(stringAsciiToSave,fileNameInSdCard,append);
	 }
	 
	 /**
	  * fileNameInSdCard is relative to getPublicDirInSDCard. With append true the bytes are added
	  * at the end of an existing file. Returns the absolute path that was written.
	  */
	 public static String copyByteArrayToFileinSdCard(byte[] byteArray, String fileNameInSdCard, boolean append) throws IOException
	 {
		 BufferedInputStream input = null;
		 BufferedOutputStream output = null;
		 try {
		    input = new BufferedInputStream(new ByteArrayInputStream(byteArray));
			int b;
			String pathAbsolute = getPublicDirInSDCard()+fileNameInSdCard; 
			output= new BufferedOutputStream(new FileOutputStream(pathAbsolute,append));
			while ( (b = input.read() ) != -1)
				output.write(b); 
			input.close();
			output.close();

			return pathAbsolute;
		
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}			
	 }
	 
	 /**
	  * Example: parent "/p", oldPrefix "v1_", newPrefix "v2_" renames "/p/v1_data" to
	  * "/p/v2_data". File.delete removes only empty directories. Results are only logged, never
	  * returned.
	  */
	 public void renameSubDirectoriesFromPrefixToNewPrefix(String parentDirectoryPath, final String oldPrefix, String newPrefix, boolean delete)
	 {
		 //Controllo se esistono directories con oldPrefix nella directory parentDirectoryPath e in tal caso le rinomino sostituendo oldPrefix con newPrefix
		 //Se newPath esiste le cancello prima di rinominare e se esiste e poi viene vietata la cancellazione la rinomina fallira.
		 if (parentDirectoryPath == null || parentDirectoryPath.length() == 0)
			 return;
		 File parentDirectory = new File(parentDirectoryPath);
		 if (!parentDirectory.exists() || !parentDirectory.isDirectory())
			 return;
		 
		 // Only subdirectories are listed, so plain files with the old prefix are never renamed.
		 File[] subDirectories = parentDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file){
				if (file.exists() && file.isDirectory()){
					return true;
				}
					
				else
					return false;
			}} );
		 for (int i = 0; i < subDirectories.length; i++)
		 {
			File subDirectory = subDirectories[i];
			String subDirectoryName = subDirectory.getName(); 
			if (subDirectoryName.startsWith(oldPrefix))
			{
				String suffix = subDirectoryName.substring(oldPrefix.length(),subDirectoryName.length());
				String newSubDirectoryName = newPrefix+suffix;
				String oldSubDirectoryPath = subDirectory.getAbsolutePath();
				// Built from the parent string as passed, not from its absolute or canonical form.
				String newSubDirectoryPath = parentDirectoryPath + File.separator + newSubDirectoryName; 
				File newDirectory = new File(newSubDirectoryPath);
				if (newDirectory.exists() && delete)
				{
					Log.e(LOG_TAG, "Delete dir: "+newSubDirectoryPath);
					boolean deleted = newDirectory.delete();
					Log.e(LOG_TAG, "Risultato delete dir: "+newSubDirectoryPath+" "+deleted);
				}
				
				Log.e(LOG_TAG, "Rename dir: "+oldSubDirectoryPath+" -> "+newSubDirectoryPath);
				boolean renamed = subDirectory.renameTo(newDirectory);
				Log.e(LOG_TAG, "Risultato rename dir: "+renamed);
				Log.e(LOG_TAG, "Old dir: "+subDirectory+" "+subDirectory.exists());
				Log.e(LOG_TAG, "New dir: "+newDirectory+" "+newDirectory.exists());
			} 
		 }
		 
	 }	 
	 
	 /**
	  * Removes the whole tree, including the directory itself.
	  */
	 public static boolean deleteDirectory(File directory) {
		 return _deleteDirectory(directory,true,true);
	 }
	 
	 /**
	  * Keeps the directory itself. With deleteSubDirectories false the recursion passes false down
	  * as well, so every file in the tree is deleted but all subdirectories stay as empty folders.
	  */
	 public static boolean deleteFilesInDirectory(File directory, boolean deleteSubDirectories) {
		 return _deleteDirectory(directory,false,deleteSubDirectories);
	 }
	 
	 /**
	  * Deletion continues past failures and reports them at the end. A path that is not a
	  * directory logs and returns false at once.
	  */
	 private static boolean _deleteDirectory(File directory, boolean deleteDirectory, boolean deleteSubDirectories) {
	    if(directory.isDirectory())
	    {
	    	File[] files = directory.listFiles();
	    	boolean success = true;
	    	  
	    	 if (files != null)
	    	 for (int i = 0; i < files.length; i++) {
		           File file = files[i];
		           if(file.isDirectory()) {
		              // Equivalent to success = success && result of the subdirectory, so one
		              // failure keeps the overall result false.
		              if (!_deleteDirectory(file,deleteSubDirectories,deleteSubDirectories) || !success)
		            	   success = false;
		              else
		            	   success = true;
		           } else 
		           {
		           if (!file.delete()) {
		             Log.e(LOG_TAG,"Failed to delete file "+file);
		              success = false;
		           }
		           } 
		        }//for
	    	if (deleteDirectory)
	    	{
	    		if (!directory.delete()) {
	    			Log.e(LOG_TAG,"Failed to delete directory "+directory);
	    			success = false;
	    		}
	         
	         return success;	        	
	    	}
	        
	        return success;       
		
	    }
	    else
        {
  		  Log.e(LOG_TAG,"Failed to delete directory "+directory+" because is not a directory");
            return false;
        }
	  }

	 
	 
	 /**
	  * destDir must already exist for the top-level files, because only subdirectories are created
	  * here, with mkdir. It stops at the first failure, and anything already copied is left in
	  * place.
	  */
	 public static boolean copyDirectory(File sourceDir, File destDir) {
			boolean success = false;
			if (!sourceDir.isDirectory())
				return false;
			
			success = true;
			
			File[] files = sourceDir.listFiles();
			if (files != null)
			for (int i = 0; i < files.length; i++) {
				File source = files[i];
				
				if (source.isDirectory()) {
					File subSourceDir = source;
					String subSourceDirName = subSourceDir.getName();
					File subDestDir = new File(destDir,subSourceDirName);
					if (!subDestDir.exists())
					{
						subDestDir.mkdir();
						if (!subDestDir.exists())
							success = false;
					}
					// The nested condition reduces to success = copyDirectory(subSourceDir,
					// subDestDir).
					if (success) 
						if (success && copyDirectory(subSourceDir,subDestDir))
							success = true;
						else 
							success = false;
					
				} else {
					File sourceFile = source;
					String sourceFileName = sourceFile.getName();
					File destFile = new File(destDir,sourceFileName);
					try {
						copy(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
					} catch (Exception e) {
						success = false;
					}
				}
				
				if (!success)
					break;
			}
			
			return success;
			
			
		 }	 

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so "/t/abc" is not taken as being inside "/t/ab".
	 */
	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		String basePath = baseDirectory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePathWithSeparator = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePathWithSeparator);
	}

	//targetDirectory e' la directory dove va installato lo zippato/la directory di installazione
public static File unzip(File fileInput, File targetDirectory) throws IOException  {
		int BUFFER_SIZE = 8192;
		boolean log = false;
		boolean setDateDestinationFile = true;
		boolean createDirectoryZipped = true;
		boolean deleteTargetDirectoryIfExists = true;
		byte[] buffer = null;
		File targetDirectoryOriginal = targetDirectory;
		// A null target or an input that is not a regular file throws RuntimeException, not
		// IOException.
		if (targetDirectory == null || !fileInput.isFile())
			throw new RuntimeException("Parametri errati unzip");
		
		if (createDirectoryZipped)
		{
			String fileInputName = fileInput.getName();
			// Only the last extension is removed: "a.b.zip" gives "a.b", and a name without a dot
			// is used whole.
			int pos = fileInputName.lastIndexOf(".");
			if (pos != -1)
				fileInputName = fileInputName.substring(0,pos);
			targetDirectory = new File(targetDirectory+File.separator+fileInputName);
			if (targetDirectory.exists() && deleteTargetDirectoryIfExists)
			{
				if (log) Log.e(LOG_TAG,"Cancellazione directory: "+targetDirectory);
				// A failed delete of the old extraction aborts before any entry is read.
				if (!deleteDirectory(targetDirectory))
					throw new RuntimeException("Errore cancellazione directory unzip: "+targetDirectory.getAbsolutePath());
			}
		}
		long startT = System.currentTimeMillis();
		ZipInputStream zis = new ZipInputStream(
		    new BufferedInputStream(new FileInputStream(fileInput)));
		try {
		    ZipEntry ze;
		    while ((ze = zis.getNextEntry()) != null) {
		    	String nextName = ze.getName();
		    	boolean isDirectory = ze.isDirectory();

		        // Backslash separators in entry names are turned into '/', so archives written
		        // with either separator produce the same tree.
		        if (nextName.indexOf("\\") != -1)
		        	nextName = nextName.replace('\\','/');
		        
		    	// A name ending in '/' is handled as a directory even when the entry itself is not
		    	// flagged as one.
		    	if (nextName.endsWith("/"))
		    	{
		    		isDirectory = true;

		    	}
		    	
		    	
		        File file = new File(targetDirectory+File.separator+nextName);
		        // The containment check runs before any folder or file is created for the entry,
		        // so names with ".." cannot write outside the target.
		        if (!isInsideDirectory(targetDirectory, file))
		        	throw new IOException("Il percorso della entry esce dalla directory di destinazione: "+ze.getName());
		        File directory;
		        if (isDirectory)
		        	directory = file;
		        else
		        	directory = file.getParentFile();
		        if (directory.exists())
		        {
		        	if (!directory.isDirectory())
		        		throw new FileNotFoundException("Il percorso esiste ma non \u00e8 una directory: "+directory.getAbsolutePath());
		        }
		        else
		        {
		        	boolean bmkdirs = directory.mkdirs();
		            if (log) Log.e(LOG_TAG, "Ritorno mkdirs: "+bmkdirs);
		            if (log) Log.e(LOG_TAG, "Esistenza: "+targetDirectory.exists());
		            if (log) Log.e(LOG_TAG, "IsDirectory: "+targetDirectory.isDirectory());
		            
		            // Success is judged by the actual state of the path, not by the mkdirs return
		            // value. Before failing, a shell command writes this process's open files,
		            // filtered by pid, into unzip_log.txt in the folder passed by the caller. Any
		            // error from that command is only logged.
		            if (!directory.isDirectory())
		            {
		            	try
		            	{
		            		//Scrive i file aperti dal processo in un log per diagnosticare l'errore
		            		int pid = android.os.Process.myPid();
		            		String[] cmd = {"/system/bin/sh", "-c", "lsof | grep "+pid+" > "+ targetDirectoryOriginal+File.separator+"unzip_log.txt"};
		            	    Runtime.getRuntime().exec(cmd);
		            	}
						catch (Exception e)
						{
							Log.e(LOG_TAG, Log.getStackTraceString(e));
						}
		            		throw new FileNotFoundException("Impossibile creare il percorso: "+directory.getAbsolutePath()+" "+directory.isFile());
		            }
		        }
		        // Directory entries carry no data, so once their folder exists the loop moves to
		        // the next entry.
		        if (isDirectory)
		        	continue;
		        
		   	    OutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
		        try {
		        	int size;
			        // One 8 KB buffer is allocated on the first file and reused for every later
			        // entry.
			        if (buffer == null)
			        	buffer = new byte[BUFFER_SIZE];
			        // zis.read returns -1 at the end of the current entry, so only this entry's
			        // bytes are written to the file.
			        while ((size = zis.read(buffer)) != -1) {
			          fout.write(buffer, 0, size);

			        }
		        }
		        finally {
					fout.close();
		        }
		        if (setDateDestinationFile)
		        {
		        	long zipEntrytime = ze.getTime();
		        	// ZipEntry.getTime returns -1 when the entry has no time, so those files keep
		        	// the time of extraction.
		        	if (zipEntrytime > 0)
		        	{
		        		boolean bSetTime = file.setLastModified(zipEntrytime);
		        		if (log)
		        		{
		        			GregorianCalendar cal = new GregorianCalendar();
		        			cal.setTimeInMillis(zipEntrytime);
		        			String stringDate = MLogger.getStringFromCalendar(cal, false);
		        			Log.e(LOG_TAG, ze.getName()+" impostazione dataUltimaModifica a "+zipEntrytime+" ("+stringDate+"): "+bSetTime);
		        		}
		        	}
		        }
		    }
		    if (log)
		    {
		        long endT = System.currentTimeMillis();
		        long sizeOriginal = fileInput.length();
		        long diffT = endT - startT;
		        diffT = diffT / 1000;
		        Log.e(LOG_TAG, "Fine unzip. Bytes: "+sizeOriginal+" Seconds: "+diffT);
		    }
		} finally  {
		    zis.close();
		}
		return targetDirectory;
	}
	
	  /**
	   * Directories are always accepted so that zip can descend into them. Extensions can be given
	   * with or without the dot ("txt" becomes ".txt"), and the match is a case-sensitive
	   * endsWith. An empty array rejects every file.
	   */
	  public static FileFilter createFileFilterFromExtensions(final String[] extensions)
	  {
		  FileFilter fileFilter = new FileFilter()
		  {
			@Override
			public boolean accept(File file)
			{
				boolean accepted = false;
				if (!file.isDirectory())
				{
					for (int i = 0; i < extensions.length; i++)
					{
						String ext = extensions[i];
						String fileNamePointSuffix;
						if (ext.startsWith("."))
							fileNamePointSuffix = ext;
						else
							fileNamePointSuffix = "."+ext;

						if (file.getName().endsWith(fileNamePointSuffix))
						{
							accepted = true;
							break;
						}
					}
				}
				else
					accepted = true;
				return accepted;
			}
		  };
		  return fileFilter;
	  }
	
	/**
	 * Entry names are relative to fileInput. For a folder "/d" containing a.txt and sub/b.txt, the
	 * entries are "a.txt", "sub/" and "sub/b.txt", and "d" itself is not included. A single file
	 * becomes one entry with its own name.
	 */
	public static File zip(File fileInput, FileFilter filter, File fileOutput) throws IOException {
		byte[] buffer = new byte[8192];
		File zipFile = zip(fileInput, filter, fileOutput, buffer, null, null);
		return zipFile;
	}
	
	/**
	 * A null zos marks the top-level call, which opens the output and is the only one to close it
	 * on success. Recursive calls receive the shared stream and the path prefix so far.
	 */
	private static File zip(File fileInput, FileFilter filter, File fileOutput, byte[] buffer, ZipOutputStream zos, String zipFilePath) throws IOException {
		boolean log = false;
		ZipOutputStream stream = null;
		try {
		if (zos == null)
			stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileOutput)));
		else
			stream = zos;
		File[] list;
		// A missing input throws RuntimeException.
		if (!fileInput.exists())
			throw new RuntimeException("File '"+fileInput.getName()+"' non esistente");
		if (fileInput.isDirectory())
			list = fileInput.listFiles();
		else
		{
			list = new File[1];
			list[0] = fileInput;
		}
		// The null check covers listFiles failing on an unreadable folder, which is then treated
		// as empty.
		for (int i = 0; list != null && i < list.length; i++)
        {
			if (log) Log.e(LOG_TAG,"Zip file: "+list[i]);
			boolean accepted = true;
			if (filter != null)
				accepted = filter.accept(list[i]);
			// A directory rejected by the filter falls into the else branch, where accepted is
			// false, so it is skipped with all its contents.
			if (list[i].isDirectory() && accepted)
			{
				long lastModifiedTime = list[i].lastModified();
				String zipFilePathDirectory;
				if (zipFilePath == null)
					zipFilePathDirectory = list[i].getName();
				else
					zipFilePathDirectory = zipFilePath + File.separator + list[i].getName();
				// le entry di tipo directory terminano con il separatore
				String zipFilePathDirectoryWithSeparator = zipFilePathDirectory + File.separator;
				if (log) Log.e(LOG_TAG,"Creazione zip entry directory: "+zipFilePathDirectoryWithSeparator);
				ZipEntry ze = new ZipEntry(zipFilePathDirectoryWithSeparator);
				ze.setTime(lastModifiedTime);
				stream.putNextEntry(ze);
				stream.closeEntry();
                // Recurses with the prefix without its trailing separator, so children are named
                // prefix + separator + name.
                zip(list[i], filter, fileOutput, buffer, stream, zipFilePathDirectory);
			}
			else
			{
				//Escludo dallo zip il file dello zip stesso
				if (!list[i].getAbsolutePath().equals(fileOutput.getAbsolutePath()) && accepted)
				{
					long length = list[i].length();
					long lastModifiedTime = list[i].lastModified();
					String zipFilePathFileName;
					if (zipFilePath == null)
						zipFilePathFileName = list[i].getName();
					else
						zipFilePathFileName = zipFilePath + File.separator + list[i].getName();
					BufferedInputStream  fis = new BufferedInputStream (new FileInputStream(list[i]));
					long time1 = 0;
					if (log) 
					{
						time1 = System.currentTimeMillis();
						Log.e(LOG_TAG,"Creazione zip entry file: "+zipFilePathFileName);
					}

						try {
						ZipEntry ze = new ZipEntry(zipFilePathFileName);
						ze.setTime(lastModifiedTime);
						stream.putNextEntry(ze);
							int size;
							if (buffer == null)
								buffer = new byte[8192];
							while ((size = fis.read(buffer)) != -1) {
								stream.write(buffer, 0, size);
							}
							stream.flush();
					        stream.closeEntry();
						} finally {
					        fis.close();
						}
					        
					        
					if (log) 
					{	
						long time2 = System.currentTimeMillis();
						long diffT = time2 - time1;
						diffT = diffT / 1000;
						Log.e(LOG_TAG,"Fine creazione zip entry file. Bytes: "+length+" Seconds: "+diffT+" Buffer: "+buffer.length);
					}
		        }
		      }
	    }
		// Only the top-level call closes the stream, which also writes the zip's central
		// directory.
		if (zos == null)
			stream.close();
		return fileOutput;
		}
		catch (Exception e)
		{
			if (stream != null)
			{
				try {
					stream.close();
				} catch (Exception e1) {
				}
			}
			throw e;
		}
	}

	

	
	/**
	 * Plain string prefix test; it neither normalizes paths nor checks separator boundaries.
	 */
	private boolean isSubPathFromPath(String fullPath, String prefixPath)
	{
		return fullPath.startsWith(prefixPath);
	}
	
	/**
	 * Returns what follows the prefix, e.g. "/i/dir/x" with "/i/" gives "dir/x". A path without
	 * the prefix throws RuntimeException.
	 */
	private String getSubPathFromPath(String fullPath, String prefixPath)
	{
		if (!isSubPathFromPath(fullPath,prefixPath))
			throw new RuntimeException("Il path '"+fullPath+"' non inizia con '"+prefixPath+"'");
		
		return fullPath.substring(prefixPath.length());
	}
	
	/**
	 * Creates the missing parent folders of a file path, not the path itself.
	 */
	private void createDirsInPath(String fullPath)
	{
		File fileDirs = new File(fullPath);
		fileDirs.getParentFile().mkdirs(); 
	}
	
	/**
	 * Mirrors a file located under MGlobal.DIRINSTALL into the public directory at the same
	 * relative path, e.g. DIRINSTALL + "dir/x" goes to getPublicDirInSDCard() + "dir/x". The
	 * parent folders are created first.
	 */
	public void copyInSDCard(String filename1) throws IOException{	
		String pathInSdCard = getPublicDirInSDCard();
		pathInSdCard+=getSubPathFromPath(filename1,MGlobal.DIRINSTALL);
		createDirsInPath(pathInSdCard);
		MFileHandler.getInstance().copy(filename1, pathInSdCard);
	}
	
	/**
	 * filename2 is a plain name in the app's private files directory: openFileOutput rejects names
	 * that contain path separators. The file is written in MODE_PRIVATE and replaces any existing
	 * content.
	 */
	public static void copyForAndroid(String filename1, String filename2) throws IOException{	
		 BufferedInputStream input=null;
		 BufferedOutputStream output=null;
		 try{
				input = new BufferedInputStream(new FileInputStream(filename1));
				output= new BufferedOutputStream(GuiHandler.getInstance().getInnerAppActivity().openFileOutput(filename2, Context.MODE_PRIVATE));

				int b;
				while ( (b = input.read() ) != -1)
					output.write(b); 
				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 
	 
	/**
	 * Copies through a 16 KB direct buffer. compact keeps any bytes a write left behind, and after
	 * end of input a final flip and drain loop writes whatever is still in the buffer.
	 */
	public static void copy2(String filename1, String filename2) throws IOException{	
		 FileChannel input=null;
		 FileChannel output=null;
		 try{	
			 input = new FileInputStream(filename1).getChannel();
			 output = new FileOutputStream(filename2).getChannel();
			
				
			  ByteBuffer buffer =
			           ByteBuffer.allocateDirect(16 * 1024);
			       while (input.read(buffer) != -1)
			       {
			           buffer.flip();
			           output.write(buffer);
			           buffer.compact();
			       }
			       buffer.flip();
			       while (buffer.hasRemaining())
			       {
			           output.write(buffer);
			       }

				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 
	 
	/**
	 * Each chunk read is written out until the buffer is empty and then cleared, so nothing
	 * remains after the read loop ends.
	 */
	public static void copy3(String filename1, String filename2) throws IOException{	
		 FileChannel input=null;
		 FileChannel output=null;
		 try{	
			 input = new FileInputStream(filename1).getChannel();
			 output = new FileOutputStream(filename2).getChannel();
			
				
			  ByteBuffer buffer =
			           ByteBuffer.allocateDirect(16 * 1024);
			  while (input.read(buffer) != -1) {
				  
					  buffer.flip();
					  while(buffer.hasRemaining())
						  output.write(buffer);
					  buffer.clear(); 
					 
				  
			  }

				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 
	 
	/**
	 * A single transferTo call from position 0 for the source's size at the time of the call.
	 */
	public static void copy4(String filename1, String filename2) throws IOException{	
		 FileChannel input=null;
		 FileChannel output=null;
		 try{	
			 input = new FileInputStream(filename1).getChannel();
			 output = new FileOutputStream(filename2).getChannel();
			
				
			         input.transferTo(0, input.size(), output);

				
				input.close();
				output.close();
			}
			catch(IOException e){
				if (input!=null)
					input.close();
				if (output!=null)
					output.close();
				throw e;
			}
	 	 }		 
	  
  

    /**
     * Replaces the other platform's separator with the local one; on Android '/' is local, so
     * "a\\b" becomes "a/b". Other characters are copied unchanged.
     */
    public String convertDirectory(String filename) {
        char c_r, c_s;
        c_s = File.separatorChar;
        if (c_s == '/')
            c_r = '\\';
        else
            c_r = '/';
        StringBuffer buffer = new StringBuffer();
        for (int i = 0;i < filename.length();i++) {
            char ch = filename.charAt(i);
            if (ch == c_r)
                buffer.append(c_s);
            else
                buffer.append(ch);
        }
        return buffer.toString();
     }


    
	/**
	 * An empty mask becomes "*.*", which match accepts for every name. The result keeps the order
	 * of the input array.
	 */
	public File[] filter(File[] files, String mask) {
		ArrayList<File> list = new ArrayList<File>();
		
		if (mask.length() == 0) 
			mask= "*.*";
		
		for(int i=0; i< files.length;i++)
        {
			
			if(  match(files[i].getName(), mask) ) {
				list.add(files[i]);
			}
		
        }
		return list.toArray(new File[0]);
		
	}
	
	
	
	/**
	 * With returnDirectory true, the list starts with "\\.." and matching folders are prefixed
	 * with a backslash, e.g. "\\sub", next to plain file names. With false, only regular files are
	 * kept.
	 */
	public String[] filter2(File[] files, String mask,boolean returnDirectory) {
		ArrayList<String> list = new ArrayList<String>();
		
		if (mask.length() == 0) 
			mask= "*.*";
		
		if (returnDirectory)
			list.add("\\..");
		
		for(int i=0; i< files.length;i++)
        {
			
			if(  match(files[i].getName(), mask) ) {
				if (returnDirectory)
				{
					if (files[i].isDirectory()) 
						list.add("\\"+files[i].getName());
					else
						list.add(files[i].getName());
				}
				else
				{
					if (files[i].isFile()) 
						list.add(files[i].getName());					
				}
			}
		
        }
		String[] values =  list.toArray(new String[0]);
		
		return values;
	}

	

	/**
	 * Case-insensitive DOS-style wildcards: '*' skips to the next '.' (or to the end) in both mask
	 * and name, '?' consumes one character, and any other character must match. Example: "*.txt"
	 * matches "Notes.TXT", while "a.b.txt" fails because '*' stops at the first dot. "*.*" matches
	 * everything.
	 */
	public boolean match(String n, String filemask)   {
	       boolean match = true;
	       // A name without a dot gets one appended when the mask has one, so "README" matches the
	       // mask "*.".
	       if (filemask.indexOf('.') != -1)
	       {
	    	   if (n.indexOf('.') == -1)
	    		   n+=".";
	       }
	       char c,d;
	       int i=0,j=0;
	       boolean empty = false;
	       if (filemask.compareTo("*.*") == 0)
	           empty = true;
	       while (!empty) {
	           if ( (i == filemask.length()) || (j == n.length()) ) {
	               break;
	           } else
	           c = filemask.charAt(i);
	           switch (c) {
	           case '*':
	               int k;
	               k = filemask.indexOf('.', i);
	               if (k == -1)
	                   i = filemask.length();
	               else
	                   i = k;
	               k = n.indexOf('.', j);
	               if (k == -1) {
	                   j = n.length();
	               } else
	                   j = k;
	               break;
	           case '?':
	               ++i;
	               ++j;
	               break;
	           default:
	               d = n.charAt(j);
	               if (Character.toLowerCase(c) == Character.toLowerCase(d)) {
	                   ++i;
	                   ++j;
	               } else {
	                   match = false;
	                   empty = true;
	               }
	           }
	           // Mask used up while the name still has characters means no match.
	           if (i == filemask.length())
	           {
	        	   if  (j < n.length())
	        		   match = false;
	               break;
	           }
	       }
	       // A name used up before the mask is finished means no match: "abc" against "ab" stops
	       // at j == 2 with i == 2.
	       if (j == n.length() && i != filemask.length())
	           match = false;
	       return match;
	   }

/**
 * Returns {lastModified, lastModified, lastModified, length} for an existing path, or an empty
 * array when it does not exist.
 */
public long[] stat(String filename) {
	
	long[] out = new long[0];
	File f = new File(filename);
	if (f.exists() == true){
		long l = f.lastModified() ;
		// access and creation times are not available: the last modified time is used
		long getLastAccessTime = l;
		long getCreationTime =  l;
		long length = f.length();
		out = new long[]{l,getLastAccessTime,getCreationTime,length};
	}
	return out;
}

/**
 * With onlyEmpty true it removes only an empty directory and otherwise throws
 * MDirectoryNotEmptyException. With false it deletes the whole tree and stops at the first
 * failure, leaving earlier deletions done.
 */
public void deleteDirectory(String dirName, boolean onlyEmpty) throws MFileException
{
	int nestedLevel=0;
	deleteDirectory(dirName,onlyEmpty,nestedLevel);
}

private void deleteDirectory(String dirName, boolean onlyEmpty, int nestedLevel) throws MFileException
{
	//delete a directory
	File dir = new File(dirName);
	if (dir.isDirectory() == false)
		throw new MFileException(dirName+" non e' una directory");
	if (!onlyEmpty)
	{
		// The top directory is level 0, so levels 0 to 19 are allowed and a directory at level 20
		// throws before anything inside it is deleted.
		if (nestedLevel >= 20)
		{
			throw new MFileException("troppi direttori annidati");
		}
		File[] list = dir.listFiles();
		for (int i=0; i< list.length;i++)
		if (list[i].isFile())
		{
			boolean success = list[i].delete();
			if (!success)
				throw new MFileException("Il file " + list[i].getAbsolutePath() + " non e' cancellabile");	
		}
		else
		{
			try {
				deleteDirectory(list[i].getAbsolutePath(),onlyEmpty,nestedLevel + 1);	
			} catch (MFileException e) {
				throw e;
			}
		}
		// Reached only after every child is gone, because any failure has already thrown.
		boolean success = dir.delete();
		if (!success)
			throw new MFileException("La directory (vuota) " + dir.getAbsolutePath() +  " non e' cancellabile");	
	}
	else {
		File[] list = dir.listFiles();
		if (list.length != 0)
			throw new MDirectoryNotEmptyException();
		
		boolean success = dir.delete();
		if (!success)
			throw new MFileException("La directory (vuota) " + dir.getAbsolutePath() +  " non e' cancellabile");			
	}
}


/**
 * Returns the parent of the canonical path, not the path itself: "/a/b/../c" becomes "/a/c" and
 * returns "/a". A path with no parent gives "". An IOException is wrapped in MFileException.
 */
public String getRealDirectory(String dirName) throws MFileException
{
	String retFile = "";
	File dir = new File(dirName);
	try {
		File parent = dir.getCanonicalFile();
		String parentDir = parent.getParent();
		if (parentDir != null)
			retFile = parentDir;
	} catch (IOException e) {
		throw new MFileException(e);
	}
	return retFile;	
}


}
