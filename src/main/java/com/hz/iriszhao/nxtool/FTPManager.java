/*
 * Wraps one Apache Commons Net FTPClient for a connect, change directory, upload and disconnect
 * sequence. ftpConnect creates the client that ftpChangeDir, ftpUpload and ftpDisconnect then
 * share, so those three act on the session it opened. Each method catches IOException, logs it and
 * reports failure through its boolean result instead of throwing.
 */
package com.hz.iriszhao.nxtool;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPManager {

    private static final String TAG = FTPManager.class.getSimpleName();
    /**
     * Null until ftpConnect runs; each connect replaces it with a fresh client, and ftpDisconnect
     * treats null as never connected.
     */
    private FTPClient ftpClient = null;

    public boolean ftpConnect(String host, int port, String username, String pwd){
        boolean loginResult = false;

        try {
            ftpClient = new FTPClient();

            Log.d(TAG,"Trying to connect ftp server "+host+" :"+ port);
            ftpClient.connect(host,port);

            // Login is tried only when the server's greeting reply is a positive completion;
            // otherwise loginResult stays false. Binary type keeps file bytes unchanged in
            // transfer, and passive mode has the client open each data connection.
            if(FTPReply.isPositiveCompletion(ftpClient.getReplyCode())){
                Log.d(TAG, "Trying to login to the ftp server");
                loginResult = ftpClient.login(username,pwd);
                Log.d(TAG, "Login result:"+loginResult);
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"Cannot connect to server "+ host);
        }

        return loginResult;
    }

    /**
     * Returns true when never connected; a failed logout returns false, and the connection is
     * closed either way.
     */
    public boolean ftpDisconnect(){
        if(ftpClient == null){
            return true;
        } else {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Cannot disconnect from ftp server");
                try {
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
                return false;
            }
        }
    }

    public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory){
        boolean uploadResult = false;

        try (FileInputStream srcFileStream = new FileInputStream(srcFilePath)) {
            // The name is resolved against the server's current working directory, so ftpChangeDir
            // must run first to upload elsewhere; a missing local file raises
            // FileNotFoundException and yields false.
            uploadResult = ftpClient.storeFile(desFileName,srcFileStream);
        } catch (IOException e) {
            Log.d(TAG,"Upload failed:" +e.getLocalizedMessage());
            e.printStackTrace();
        }

        return uploadResult;
    }

    public boolean ftpChangeDir(String directory){
        boolean result = false;
        try {
            result = ftpClient.changeWorkingDirectory(directory);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"Change directory failed:"+ e.getLocalizedMessage());
        }
        return result;
    }

}
