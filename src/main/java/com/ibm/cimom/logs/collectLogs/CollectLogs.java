package com.ibm.cimom.logs.collectLogs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Searches the current directory and its subdirectories for .log files and
 * collects them into a single zip file, collectedLogs.zip.
 */
public class CollectLogs {

	// Global variables
	private static final String ZIPNAME = "/collectedLogs.zip";
	/**
	 * Accumulates across calls to adjustPath, which only appends to it, so each call's result also
	 * holds the entries of every earlier call.
	 */
	private static java.util.Vector adjusted = new java.util.Vector();
	private static String separator     = File.separator;
	/**
	 * Shared accumulator for the recursive search; every level adds to this one Vector, so calling
	 * the search a second time would add duplicate entries.
	 */
	private static java.util.Vector filenames = new java.util.Vector();
	



	/**
	 * Collects the log files found under the current directory into collectedLogs.zip.
	 * 
	 * Without arguments the zip is created in the current directory. If a pathname is
	 * passed in, the zip is created in that directory; a missing directory is created first.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		String zipFileName  = null;
		String currentDir = null;
		
		try {
			File currDir = new File(".");
			currentDir = currDir.getCanonicalPath();

			// Canonical path, so the found files and the entry names built from them are absolute
			// paths.
			Vector logfiles = findAllLogFilesAndDirs(new File(currentDir));
			if (logfiles.isEmpty())
				System.out.println("\nNo logfiles found in the directory " + currentDir+"\n");


			File zipFile = null;
			File destination = new File(currentDir);
			if((args == null) || (args.length == 0) ){
				zipFile = new File(destination + ZIPNAME);
				zipFileName = zipFile.toString();
			}
			else if (new File(args[0]).exists()){
				// ZIPNAME starts with a separator, so "out" gives "out/collectedLogs.zip".
				zipFile = new File (args[0]+ZIPNAME);
				zipFileName = zipFile.toString();
			}
			else {
				// create a new dir and put the collected logs in it
				boolean success = (new File(args[0])).mkdir();
				if (!success) {
					System.out.println("Failed to create the directory " + args[0]);
					return;
				}else{
					zipFile = new File (args[0]+ZIPNAME);
					zipFileName = zipFile.toString();
				}// else
			}// else

			// The same Vector serves as files and entry names, so each entry is named by the
			// file's full path. With no files, zipFiles returns before creating anything, though a
			// directory from args[0] may already exist.
			zipFiles(logfiles, logfiles, zipFileName);


		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Finds and stores the files ending in .log in the given directory and,
	 * recursively, in all of its subdirectories.
	 *  
	 * @param dir
	 * @return - Vector containing all log files found so far
	 * @exception - IOException
	 */
	private static java.util.Vector findAllLogFilesAndDirs(final File dir) throws java.io.IOException {
		try {
			File[] fileList     = dir.listFiles();

			// listFiles gives null for a non-directory or unreadable directory; the results
			// gathered so far are returned unchanged.
			if(fileList == null){
				return filenames;
			}

			for(int i = 0; i < fileList.length; i++){

				/** find files in a sub directory **/
				File parent = new File(dir,fileList[i].getName());
				// Null when the entry is a file; only used in the directory branch.
				File[] children = parent.listFiles();

				if(!parent.isDirectory()) { 
					String path = fileList[i].toString();
					// Entries directly in dir match if ".log" appears anywhere after the first
					// character, for example "a.log.old".
					if (path.indexOf(".log") > 0){ 
						filenames.add(fileList[i]);
					}
				}
				// check all entries of this subdirectory; unreadable ones are skipped
				else if (children != null) for (int j = 0; j <children.length; j++) {

					File child = children[j];

					/** files directly in the subdirectory **/
					if(!child.isDirectory()){
						String path = children[j].toString();
						// Entries one level down must end in "log" after the last dot, ignoring
						// case.
						if (path.substring(path.lastIndexOf(".")+1,path.length()).equalsIgnoreCase("log")){
							filenames.add(children[j]);
						}
					}

					/** checks deeper levels under **/
					else{
						if (child.listFiles() != null) {
							// The recursive call applies the contains-".log" rule to the child's
							// own files.
							findAllLogFilesAndDirs(child);
						} 
					} //else
				} //else


			}/**end for**/
		} catch (IOException e) {

		}
		return filenames;
	}/**end findAllLogFilesAndDirs**/


	/**
	 * Finds the files (not directories) directly in the given directory whose
	 * path contains ".log".
	 * 
	 * @param db2Dir
	 * @return - Vector of the files found
	 * @exception - IOException
	 */
	private static java.util.Vector findAllFiles(final File db2Dir) throws java.io.IOException {
		java.util.Vector db2Files = new java.util.Vector();  // DB2 Vector  

		File[] fileList     = db2Dir.listFiles();
		
		if(fileList != null){
			for(int i = 0; i < fileList.length; i++){

				File file = fileList[i];
				if ((!file.isDirectory()) && (file.toString().indexOf(".log")  >=0)){
					db2Files.add(fileList[i]);					}
				}//end for
			}//if (fileList != null)
			else{
				return db2Files;
			}
			return db2Files;
		}/**end findAllFiles**/

	/**
	 * Zips the given files, skipping those whose path contains ".zip".
	 * @param fileList        files to be zipped
	 * @param zipFilenameList entry names in the zip, by the same index as fileList
	 * @param zipFileName     path of the zip file to create
	 **/	
	private static void zipFiles(java.util.Vector fileList, Vector zipFilenameList , String zipFileName ){

		int BUFFER = 2048; 

		try {
			if(fileList.isEmpty()){
				System.out.println("No files to be zipped !!");
				return;
			}

			BufferedInputStream origin           = null;
			FileOutputStream dest                    = new FileOutputStream(zipFileName);   
			ZipOutputStream out                  = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[]                          = new byte[BUFFER];        

			try {
			for(int i = 0; i < fileList.size(); i++) { /*** zipping files in a directory**/

				// Any path containing ".zip" is skipped, for example "x.zip.log".
				if(fileList.elementAt(i).toString().indexOf(".zip")<0){
					System.out.println("Adding file: " + fileList.elementAt(i));
					FileInputStream fi 				  = new FileInputStream(fileList.elementAt(i).toString());
					origin 							  = new BufferedInputStream(fi, BUFFER);
					ZipEntry entry  = new ZipEntry((zipFilenameList.elementAt(i).toString()));	
					try {
					out.putNextEntry(entry);

					int count;

					// Reads up to BUFFER bytes at a time; -1 marks end of file.
					while((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);	}
					} finally {
					origin.close();
					}
				}
			}
			} finally {
			// Closing writes the zip's central directory; without it the archive cannot be read.
			// An exception ends the loop, skips the success message and is only printed.
			out.close();
			}

			System.out.println("\n--------------------------------------------------------------------------------------------------");
			System.out.println("Zipfile has been created and can be found in: "+zipFileName);
			System.out.println("--------------------------------------------------------------------------------------------------\n");


		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}/**end zipFiles**/

	/**
	 * Builds the entry names for the zip file from the given file names, according to type:
	 * 
	 * <p>1: collectedLogs/director/..., relative to installDir
	 * <p>2: collectedLogs/WAS/..., relative to installDir
	 * <p>3: collectedLogs/DB2/ followed by the plain file name
	 * <p>4: collectedLogs/TSANM/..., relative to installDir
	 * 
	 * @param filenames
	 * @param installDir
	 * @param type
	 * @return - java.util.Vector of Strings of the new path/name for the file for storage in zip file
	 */

	private static java.util.Vector adjustPath(java.util.Vector filenames, String installDir, int type){
		String entry;
		String newDir = "";
		String s = "";
		switch(type){
		case 1:

			for(int i = 0; i < filenames.size(); i++){
				entry   = filenames.elementAt(i).toString();

				// Drops installDir plus 5 more characters: with installDir of length 10, the name
				// starts at index 15. A shorter path throws StringIndexOutOfBoundsException.
				s       = entry.substring((installDir.length()+5), entry.length());
				File dir1 = new File("collectedLogs/director/"+s);
				newDir = dir1.toString();

				adjusted.addElement(newDir);
			}
			break;

		case 2:

			for(int i = 0; i < filenames.size(); i++){
				entry = filenames.elementAt(i).toString();
				s = entry.substring((installDir.length()+6), entry.length());
				File dir2 = new File("collectedLogs/WAS/"+s);
				newDir = dir2.toString();

				adjusted.addElement(newDir);
			}// WAS for
			break;

		case 3:

			for (int i=0; i < filenames.size(); i++){
				entry = filenames.elementAt(i).toString();
				// With no separator, last is -1 and the whole string is kept.
				int last = entry.lastIndexOf(separator);
				s       = entry.substring(last+1,
						entry.length());
				File dir3 = new File("collectedLogs/DB2/"+ s);
				newDir = dir3.toString();

				adjusted.addElement(newDir);
			}
			break;
			
		case 4:

			for(int i = 0; i < filenames.size(); i++){
				entry   = filenames.elementAt(i).toString();

				s       = entry.substring((installDir.length()+5), entry.length());
				File dir1 = new File("collectedLogs/TSANM/"+s);
				newDir = dir1.toString();

				adjusted.addElement(newDir);
			}

		}// switch

		// For a type other than 1 to 4 nothing is added.
		return adjusted;
	}/**end of  adjustPath **/
	

}
