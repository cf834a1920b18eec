/*
 * Wraps zip4j for three jobs. It packs one file into an AES-256 encrypted zip at the strongest
 * deflate level, and it extracts an archive with a password. It also extracts into a fixed temp
 * folder and returns the first name listed there.
 */
package app.util;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import app.AppConfig2;
import nxd.util.FileUtil;

public class ZipUtil {

	/* 以密碼壓縮一個檔案 */
	public static void zipFileEncrypted(String fileName, String destZipFile,String password) throws ZipException {
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_ULTRA);
		
		zipParameters.setEncryptFiles(true);
		zipParameters.setEncryptionMethod(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_AES);
		zipParameters.setAesKeyStrength(net.lingala.zip4j.util.Zip4jConstants.AES_STRENGTH_256);
    
		// The password and the AES settings travel in zipParameters, so they apply to the entry
		// added here.
		zipParameters.setPassword(password);
		ZipFile zipFile = new ZipFile(destZipFile);
		zipFile.addFile(new File(fileName), zipParameters);		
	}
	
	/* 以密碼解壓縮 zipfile 的內容 */
    public static void unzipFileEncrypted(String zipfile, String destPath,String password) throws ZipException {
        ZipFile zFile = new ZipFile(zipfile);
        // The password is set only when the archive reports itself encrypted, so a plain archive
        // extracts whatever password is passed, null included.
        if (zFile.isEncrypted())
            zFile.setPassword(password);
        zFile.extractAll(destPath);
    }	
	
	/* 解壓縮 zipfile, 並傳回解壓後的第一個檔案
	 * 解壓後的檔案還是存在, 需要由呼叫者來刪除
	 * Returns : 解壓後的第一個檔案名稱 (含路徑), 若無解壓檔案則傳回空字串
	 */
	public static String extractFirstFile(String zipfile,String password) throws ZipException {
		// Every call extracts into this one folder under AppConfig2.tmpDir. The name returned is
		// whatever FileUtil.listFiles puts at index 0, so which file counts as first depends on
		// the order of that listing.
		String tmpPath = AppConfig2.tmpDir+"/nxz";
		unzipFileEncrypted(zipfile, tmpPath, password);
		
		String[] tmparr = FileUtil.listFiles(tmpPath);
		if (tmparr==null || tmparr.length<=0) return "";
		
		return tmparr[0];
	}	
}
