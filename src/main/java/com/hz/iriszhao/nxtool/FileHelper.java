/*
 * Writes text to a single file named by rmaTxtName in the app's external files directory.
 * writeRMAFile replaces the whole content with UTF-8 text, while appendRMAFile adds one line at
 * the end; both create the file when absent and return its File whether or not writing worked,
 * with errors only printed.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public class FileHelper {
    private static String TAG = FileHelper.class.getSimpleName();
    private Context context;
    private String rmaTxtName = "rma.txt";

    public FileHelper(Context context) {
        this.context = context;
    }


    //Write UTF-8 format string to file
    public File writeRMAFile(String string) {
        File file = new File(context.getExternalFilesDir(null).getPath()+"/"+ rmaTxtName);
        try {
            if(!file.exists()){
                Log.d(TAG, "file not exist, try to create a new one."); // 如果文件不存在，就创建新文档
                try {
                    // False means the file already existed or could not be made; the write below
                    // is attempted either way.
                    boolean newFile_result = file.createNewFile();
                    if(newFile_result)
                        Log.d(TAG, "create succeed.");
                    else
                        Log.d(TAG, "create failure.");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // 覆盖写入文件内容
            try (FileOutputStream fos = new FileOutputStream(context.getExternalFilesDir(null).getPath()+"/"+ rmaTxtName);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
                // The stream is opened without the append flag, so earlier content is truncated;
                // closing the writer first flushes its buffered characters.
                osw.write(string);
            }
            Log.d(TAG, "export successful");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    //write string to file, it will append to end of old file.
    public  File appendRMAFile(String string){

        File file = new File(context.getExternalFilesDir(null).getPath()+"/"+rmaTxtName);
        // Each appended entry ends with CRLF, so successive calls give one entry per line.
        String newString = string + "\r\n";

        try{
            if(!file.exists()){
                Log.d(TAG, "file not exist, try to create a new one."); // 如果文件不存在，就创建新文档
                try {
                    boolean newFile_result = file.createNewFile();
                    if(newFile_result)
                        Log.d(TAG, "create succeed.");
                    else
                        Log.d(TAG, "create failure.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Mode rwd writes content through to storage on each write; seeking to the current
            // length places the new bytes after the old ones.
            try (RandomAccessFile accessFile = new RandomAccessFile(file, "rwd")) {
                accessFile.seek(file.length());
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                accessFile.write(newString.getBytes());
            }

        }catch (Exception e){ e.printStackTrace(); }
        return file;
    }

}
